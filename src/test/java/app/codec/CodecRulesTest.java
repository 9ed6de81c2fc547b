/*
 * Tests the app.codec helpers that run on a plain JVM: varint and length-prefixed string encoding,
 * Base64 chunk joining, code point range codecs, hex, map hashing, ordered closing of resources,
 * time-limited leases, pooled records, line reading and key pair creation. Each test builds its
 * input by hand and checks either a round trip or an exact expected value. The lease test drives
 * time through an injected clock, so no test sleeps or waits.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.DecoderException;
import org.junit.Test;

/** The rules of app/codec's leaf files that need no Android. */
public class CodecRulesTest {

    @Test
    public void varintsRoundTripAndTheirSizeMatchesTheEncoding() throws IOException {
        // These values sit on the size boundaries: 127 is the largest one-byte varint, 128 the
        // smallest two-byte one, and Long.MAX_VALUE has 63 bits, so it needs nine seven-bit
        // groups.
        for (long value : new long[] {0, 127, 128, Long.MAX_VALUE}) {
            byte[] encoded = VarintCodec.encodeVarint(value);
            assertEquals(VarintCodec.getVarintSize(value), encoded.length);
            assertEquals(value, VarintCodec.readVarint(new ByteArrayInputStream(encoded)));
        }
        // 300 is binary 100101100; its low seven bits 0101100 (0x2C) plus the continuation bit
        // give 0xAC, and 300 >> 7 = 2 gives the final 0x02.
        assertArrayEquals(new byte[] {(byte) 0xAC, 0x02}, VarintCodec.encodeVarint(300));
    }

    @Test
    public void varintErrorPaths() {
        // Negative input is rejected with ArithmeticException instead of being given a ten-byte
        // encoding.
        assertThrows(ArithmeticException.class, () -> VarintCodec.encodeVarint(-1));
        // a continuation bit with nothing after it
        assertThrows(IOException.class, () -> VarintCodec.readVarint(new ByteArrayInputStream(new byte[] {(byte) 0x80})));
        // ten groups of seven bits go past 64 bits
        byte[] tooLong = new byte[10];
        java.util.Arrays.fill(tooLong, 0, 9, (byte) 0x80);
        // Nine groups carry zero payload, so the tenth byte's 1 would land at bit 63, which is the
        // sign bit of a long.
        tooLong[9] = 1;
        assertThrows(ArithmeticException.class, () -> VarintCodec.readVarint(new ByteArrayInputStream(tooLong)));
    }

    @Test
    public void stringsAreWrittenWithTheirVarintLength() throws IOException {
        JsonNameList out = new JsonNameList();
        // 200 is above 127, so the length prefix takes two bytes and the encoded length is 2 + 200
        // = 202.
        String text = "x".repeat(200);
        out.writeString(text);
        byte[] bytes = out.toByteArray();
        assertEquals(JsonNameList.encodedLength(text), bytes.length);
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        // The varint prefix is read first, and every byte after it is the UTF-8 body.
        assertEquals(200, VarintCodec.readVarint(in));
        assertEquals(text, new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void theEncodedLengthOfANonAsciiStringCountsItsBytes() throws IOException {
        JsonNameList out = new JsonNameList();
        // These 24 characters include two ü, each two bytes in UTF-8, so the body is 26 bytes and
        // the one-byte prefix makes 27.
        String text = "Türschloss für Zimmer 12";
        out.writeString(text);
        assertEquals(out.toByteArray().length, JsonNameList.encodedLength(text));
    }

    @Test
    public void oneChunkIsItsBase64AndTheHiddenSeparatorStopsTheRoundTrip() {
        byte[] chunk = {1, 2, 3, 4, 5, 6};
        // A single chunk is joined with no separator, so the result is just its Base64.
        assertEquals(Base64.getEncoder().encodeToString(chunk), ChunkCodecKt.chunksToString(new byte[][] {chunk}));
        // An empty string splits into zero chunks, not one empty chunk.
        assertEquals(0, ChunkCodecKt.chunksFromString("").length);
        // The separator is a hidden string; its stand-in gives "", so the parts split back
        // into single characters that are not Base64: BaseStorage reports this as a decryption failure.
        byte[] joined = ChunkCodecKt.bytesFromChunks(new byte[][] {chunk, {7, 8, 9}});
        assertThrows(DecoderException.class, () -> ChunkCodecKt.stringToChunks(joined));
    }

    @Test
    public void codePointsMapToTheirRangeAndBack() {
        // Code point 0 belongs to the two-byte codec; the ASCII codec covers only 1 to 0x7F, as
        // the isInRange(0) check below confirms.
        assertSame(CodePointCodec.twoByteCodec, CodePointCodec.forCodePoint(0));
        assertSame(CodePointCodec.asciiCodec, CodePointCodec.forCodePoint('A'));
        assertSame(CodePointCodec.twoByteCodec, CodePointCodec.forCodePoint(0x80));
        assertSame(CodePointCodec.threeByteCodec, CodePointCodec.forCodePoint(0x800));
        for (int codePoint : new int[] {0, 1, 0x7F, 0x80, 0x7FF, 0x800, 0xFFFF}) {
            CodePointCodec codec = CodePointCodec.forCodePoint(codePoint);
            assertEquals(codePoint, codec.toGlobal(codec.toLocal(codePoint)));
            assertTrue(codec.isInRange(codePoint));
        }
        // Global index 200 maps to local index 200 - 127 = 73.
        assertEquals(73, new Tables().toLocal(200));
    }

    @Test
    public void localIndicesWrapWithinTheirRange() {
        // ASCII local indices wrap modulo its 127 code points and are offset by one: local 127
        // wraps to 0, giving 1, and local -1 becomes 126, giving 0x7F.
        assertEquals(1, new AsciiCodec().toGlobal(127));
        assertEquals(0x7F, new AsciiCodec().toGlobal(-1));
        // The range is 0 plus 0x80 to 0x7FF, which is 1921 code points; -5 wraps to 1916, and 1916
        // + 127 = 2043, while local 1921 wraps to 0.
        assertEquals(2043, new Tables().toGlobal(-5));
        assertEquals(0, new Tables().toGlobal(1921));
        // The three-byte range 0x800 to 0xFFFF holds 0xF800 code points, so local 0xF800 wraps
        // back to 0x800.
        assertEquals(0xFFFF, new ThreeByteCodec().toGlobal(-1));
        assertEquals(0x800, new ThreeByteCodec().toGlobal(0xF800));
        assertFalse(new AsciiCodec().isInRange(0));
        assertFalse(new Tables().isInRange(100));
        assertFalse(new ThreeByteCodec().isInRange(0x10000));
    }

    @Test
    public void hexNeedsItsHiddenDigitTable() {
        // Empty input gives empty output in both directions.
        assertEquals("", HexCodec.bytesToHex(new byte[0]));
        assertEquals(0, HexCodec.hexToBytes("").length);
        // The digit table is a hidden string (empty here), and each digit is read through a class
        // whose name is hidden too.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> HexCodec.bytesToHex(new byte[] {0x1F}));
        assertThrows(ClassNotFoundException.class, () -> HexCodec.hexToBytes("1f"));
    }

    @Test
    public void mapsHashAsSha256OfEachKeyAndValueInBase64() throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", 7);
        map.put("name", "door");
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // Keys and values are concatenated in insertion order with no separators, and 7 becomes
        // "7"; the LinkedHashMap keeps that order, so the expected input is "id7namedoor".
        String expected = Base64.getEncoder().encodeToString(sha256.digest("id7namedoor".getBytes()));
        assertEquals(expected, MapDigestKt.hashEntries(map));
    }

    @Test
    public void aScopeClosesInReverseOrderAndRethrowsTheFirstFailure() {
        List<String> closed = new ArrayList<>();
        ResourceScope scope = new ResourceScope();
        scope.track((Closeable) () -> closed.add("first"));
        scope.track((Closeable) () -> {
            closed.add("second");
            throw new IOException("second failed");
        });
        scope.track((Closeable) () -> {
            closed.add("third");
            throw new IOException("third failed");
        });
        // Closing runs in reverse order and every closer still runs; the first failure, from
        // "third", is the one thrown, and the later "second" failure does not replace it.
        IOException error = assertThrows(IOException.class, scope::close);
        assertEquals("third failed", error.getMessage());
        assertEquals(List.of("third", "second", "first"), closed);
    }

    @Test
    public void aLeaseIsHeldByOneOwnerUntilReleasedAndItsDelayPasses() {
        // The clock reads this one-element array, so the test can move time forward by assigning
        // to it.
        long[] now = {1000};
        LeaseClaim lease = new LeaseClaim(() -> now[0]);
        Object first = new Object();
        Object second = new Object();
        assertTrue(lease.tryAcquire(first));
        assertFalse(lease.tryAcquire(second));
        // Only the owner can release the lease; any other caller gets false and the claim stays in
        // place.
        assertFalse(lease.release(second));
        // The claim is kept until 1000 + 500 = 1500, so at time 1000 the second owner is still
        // refused.
        assertTrue(lease.releaseAfter(first, 500));
        assertFalse(lease.tryAcquire(second));
        now[0] = 1500;
        // At exactly the end of the delay the lease is free again.
        assertTrue(lease.tryAcquire(second));
        assertTrue(lease.isOwner(second));
        // still held more than 20 s after it was claimed
        now[0] = 21501;
        // The second claim started at 1500, and 21501 - 1500 = 20001 ms is past 20 s, so
        // tryAcquire throws instead of returning false.
        assertThrows(IllegalStateException.class, () -> lease.tryAcquire(first));
    }

    @Test
    public void recycledRecordsAreReusedAndKeepCopies() {
        byte[] data = {1, 2};
        PooledRecord record = PooledRecord.obtain("a", 1, data, 10L);
        // obtain keeps its own copy of the array, so changing the caller's array afterwards does
        // not reach the record.
        data[0] = 9;
        assertArrayEquals(new byte[] {1, 2}, record.getData());
        record.recycle();
        assertTrue(record.isInPool());
        PooledRecord again = PooledRecord.obtain("b", 2, new byte[] {3}, 20L);
        // After recycle, the next obtain hands back the same instance with the new fields set and
        // no longer marked as in the pool.
        assertSame(record, again);
        assertFalse(again.isInPool());
        assertEquals("b", again.getName());
    }

    @Test
    public void inputFileNeedsItsHiddenModeAndLinesReadBack() throws IOException {
        File file = File.createTempFile("input", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // RandomAccessFile refuses the empty mode that stands in for the hidden one
        assertThrows(IllegalArgumentException.class, () -> new InputFile(file));
        // Lines come back without their newline characters.
        assertEquals(List.of("1", "2"), List.of(IoUtils.readLines(write("1\n2\n"))));
        // A file that does not exist gives null instead of an exception.
        assertEquals(null, IoUtils.readLines(file.getPath() + ".missing"));
    }

    @Test
    public void keyPairsNeedTheirHiddenKeyStoreName() {
        // the key store type is a hidden string: the empty stand-in names no store
        assertThrows(KeyStoreException.class, () -> KeyPairFactory.createKeyPair(null, "alias"));
    }

    /**
     * Writes the text to a temporary file that is deleted on exit and returns its path for
     * readLines.
     */
    private static String write(String text) throws IOException {
        File file = File.createTempFile("lines", ".txt");
        file.deleteOnExit();
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }
}
