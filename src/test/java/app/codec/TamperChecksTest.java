/*
 * Exercises the SDK's tamper-check helpers one by one: an ELF string-table scan run on a
 * hand-built ELF file, the ordering of pattern keys, the CRC32 trace checksum and labelled
 * logging, and an AES decrypting stream. Each step that resolves a class by name is expected to
 * stop there with ClassNotFoundException.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.assaabloy.seos.access.internal.util.HexUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The SDK's tamper checks and their helpers (IntegrityChecker.runGuard, which ends the process, is
 * never called). Hidden strings are empty here, so the reflective checks stop at Class.forName("").
 */
@RunWith(RobolectricTestRunner.class)
public class TamperChecksTest {

    /**
     * Each test gets a fresh directory, deleted afterwards, so the ELF files never collide between
     * tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 64-bit little-endian ELF file whose one string table (besides the section names) holds text. */
    private File elf(String name, String strings) throws IOException {
        // Section-name table: ".shstrtab" starts at offset 1 and ".strtab" at offset 11, the
        // sh_name values used in the headers below.
        byte[] names = "\0.shstrtab\0.strtab\0".getBytes(StandardCharsets.US_ASCII);
        byte[] table = ("\0" + strings + "\0").getBytes(StandardCharsets.US_ASCII);
        // Section headers follow the 64-byte ELF header and both tables; for "good.so", 64 + 19 +
        // 14 = 97.
        int shoff = 64 + names.length + table.length;
        ByteBuffer out = ByteBuffer.allocate(shoff + 3 * 64).order(ByteOrder.LITTLE_ENDIAN);
        // Identification bytes: magic, 64-bit class, little-endian data, version 1, zero-padded to
        // 16 bytes.
        out.put(new byte[] {0x7F, 'E', 'L', 'F', 2, 1, 1, 0}).put(new byte[8]);
        out.putShort((short) 3).putShort((short) 0xB7).putInt(1).putLong(0).putLong(0).putLong(shoff).putInt(0);
        // Header sizes of 64 bytes, no program headers, three section headers, and section 1 as
        // the section-name table.
        out.putShort((short) 64).putShort((short) 0).putShort((short) 0).putShort((short) 64).putShort((short) 3).putShort((short) 1);
        out.put(names).put(table);
        // Section 0 is the all-zero null section.
        out.put(new byte[64]);
        // String-table section (type 3) at offset 64, aligned to 1.
        out.putInt(1).putInt(3).putLong(0).putLong(0).putLong(64).putLong(names.length).putInt(0).putInt(0).putLong(1).putLong(0);
        // Second string table, named at offset 11, placed right after the name table.
        out.putInt(11).putInt(3).putLong(0).putLong(0).putLong(64 + names.length).putLong(table.length).putInt(0).putInt(0).putLong(1).putLong(0);
        File file = folder.newFile(name);
        Files.write(file.toPath(), out.array());
        return file;
    }

    @Test
    public void theElfScanStopsWhereItOpensTheFileAndItsSearchFindsAPatternOnlyInATamperedTable() throws IOException {
        ByteArrayKey[] patterns = {new ByteArrayKey("frida".getBytes(StandardCharsets.US_ASCII)), new ByteArrayKey("xposed".getBytes(StandardCharsets.US_ASCII))};
        File good = elf("good.so", "libc.so\0open");
        File tampered = elf("tampered.so", "libc.so\0libxposed_art");
        // InputFile's open mode is a hidden string, empty here: the file never opens, so every scan is -1
        assertThrows(IllegalArgumentException.class, () -> new InputFile(tampered));
        assertEquals(-1, new ElfReader().find(tampered, patterns));
        assertEquals(-1, new ElfReader().find(good, patterns));

        // the search the scan runs on each string table
        int[][] tables = SymbolTable.buildTables(patterns);
        // 64 + 19 = 83, the file offset of the .strtab bytes.
        long strtab = 64 + "\0.shstrtab\0.strtab\0".length();
        try (RandomAccessFile file = new RandomAccessFile(tampered, "r")) {
            file.seek(strtab);
            // The space stands in for the embedded NUL, and the + 2 adds the leading and trailing
            // NULs, giving the table's full length; 1 matches the index of the only pattern
            // present.
            assertEquals(1, SymbolTable.searchSection(file, patterns, tables, "libc.so libxposed_art".length() + 2));
        }
        try (RandomAccessFile file = new RandomAccessFile(good, "r")) {
            file.seek(strtab);
            // Neither pattern occurs in "libc.so" or "open", so the search returns -1.
            assertEquals(-1, SymbolTable.searchSection(file, patterns, tables, "libc.so open".length() + 2));
        }
    }

    @Test
    public void patternKeysOrderByLengthThenBySignedBytes() {
        ByteArrayKey ab = new ByteArrayKey(new byte[] {1, 2});
        // Length decides first: {1, 2} sorts before the longer {1, 2, 0} even though it is its
        // prefix.
        assertTrue(ab.compareTo(new ByteArrayKey(new byte[] {1, 2, 0})) < 0);
        assertTrue(ab.compareTo(new ByteArrayKey(new byte[] {1})) > 0);
        // With equal lengths, the result is the difference of the first unequal signed bytes: 1 -
        // (-128) = 129.
        assertEquals(1 - (byte) 0x80, new ByteArrayKey(new byte[] {1}).compareTo(new ByteArrayKey(new byte[] {(byte) 0x80})));
        assertEquals(0, ab.compareTo(new ByteArrayKey(new byte[] {1, 2})));
        assertEquals(new ByteArrayKey(new byte[] {1, 2}), ab);
        assertEquals(new ByteArrayKey(new byte[] {1, 2}).hashCode(), ab.hashCode());
    }

    @Test
    public void theTraceChecksumIsTheCrc32OfTheTextAndTheTracerLogsUnderItsLabel() throws Throwable {
        CRC32 crc = new CRC32();
        crc.update("libapp.so:4096".getBytes());
        // The checksum is the CRC32 value cast to int and formatted as lowercase hex with no
        // leading zeros.
        assertEquals(Integer.toHexString((int) crc.getValue()), TraceLogger.checksum("libapp.so:4096"));
        assertNotEquals(TraceLogger.checksum("libapp.so:4096"), TraceLogger.checksum("libapp.so:4097"));

        new TraceLogger("scan").logLabelled("done");
        // ShadowLog captures the warning, whose message begins with the tracer's label.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.WARN && log.msg.startsWith("scan")));
        // the tracer's other steps look their guards up by hidden class names
        assertThrows(ClassNotFoundException.class, () -> TraceLogger.newTracer("scan"));
        assertThrows(ClassNotFoundException.class, () -> TraceLogger.calibrate("scan"));
    }

    @Test
    public void theDecryptingStreamGivesTheKnownAesPlaintextAndTheHelperStopsAtItsHiddenGuards() throws Exception {
        // NIST SP 800-38A, F.2.2 (CBC-AES128 decrypt), first block
        byte[] key = HexUtils.toBytes("2b7e151628aed2a6abf7158809cf4f3c");
        byte[] iv = HexUtils.toBytes("000102030405060708090a0b0c0d0e0f");
        byte[] ciphertext = HexUtils.toBytes("7649abac8119b246cee98e9b12e9197d");
        // NoPadding fits here because the ciphertext is exactly one 16-byte block.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        try (InputStream in = new DecryptingInputStream(new ByteArrayInputStream(ciphertext), cipher)) {
            // The stream reports all 16 plaintext bytes as available before any read.
            assertEquals(16, in.available());
            assertArrayEquals(HexUtils.toBytes("6bc1bee22e409f96e93d7e117393172a"), in.readAllBytes());
        }

        // Each helper stops at its class lookup before it uses the key or IV.
        assertThrows(ClassNotFoundException.class, () -> AesCipherHelper.decryptBlock(ciphertext, key, iv));
        assertThrows(ClassNotFoundException.class, () -> AesCipherHelper.encryptBlock(ciphertext, key, iv));
        assertThrows(ClassNotFoundException.class, () -> AesCipherHelper.openDecryptingStream(new ByteArrayInputStream(ciphertext), key, iv));
    }
}
