/*
 * Searches the string-table sections of an ELF file for byte patterns and returns the first match
 * result, or -1 if there is none. find opens the file, checks the identification bytes, and sets
 * the word-size and byte-order flags that the read helpers consult. It then walks the section
 * header table to gather the offset and size of each string table. Each gathered section is
 * passed, in ascending offset order, to SymbolTable.searchSection, together with lookup tables
 * built once from the patterns. Every read helper works on the file field, which holds a value
 * only while find runs.
 */
package app.codec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.TreeMap;

public class ElfReader {

    // Helpers and state for the opaque predicates
    public static int two() { return 2; }
    public static int one() { return 1; }
    public static int zero() { return 0; }
    public static int secondTwo() { return 2; }
    public static int opaqueOne = 1;
    public static int opaqueModulus = 2;
    public static int opaqueExpected;
    public static int opaqueState = 74;

    public static final int ENTRY_SIZE = 3;

    /**
     * Shared cursor for all read helpers; find assigns it on entry and clears it in its finally
     * block, so the helpers must only be called from inside find.
     */
    private RandomAccessFile file;
    /**
     * Set from the ELF class byte; it decides whether readOffset consumes 8 bytes or 4.
     */
    private boolean is64Bit;
    /**
     * When true, values are kept in the big-endian order RandomAccessFile reads them; when false,
     * each value is byte-reversed.
     */
    private boolean littleEndian;

    private byte[] readBytes(int size) throws IOException {
        byte[] buf = new byte[size];
        if ((opaqueOne + opaqueState) * opaqueState % opaqueModulus != opaqueExpected) {
            opaqueState = two();
            opaqueExpected = two();
        }
        if ((two() + opaqueOne) * two() % opaqueModulus != opaqueExpected) {
            opaqueState = 11;
            opaqueExpected = 18;
        }
        this.file.read(buf);
        return buf;
    }

    /**
     * Reads two bytes big-endian and reverses them unless littleEndian is set, so multi-byte
     * header fields follow the file's declared byte order.
     */
    private short readShort() throws IOException {
        short val = this.file.readShort();
        if ((opaqueOne + opaqueState) * opaqueState % opaqueModulus != opaqueExpected) {
            opaqueState = two();
            opaqueExpected = two();
        }
        if (!this.littleEndian) {
            val = swapShort(val);
            if ((opaqueOne + opaqueState) * opaqueState % opaqueModulus != opaqueExpected) {
                opaqueState = 23;
                opaqueExpected = two();
            }
        }
        return val;
    }

    /**
     * Masking to 0xFFFF stops sign extension before the shifts; for 0x1234, v<<8 is 0x123400 and
     * v>>>8 is 0x12, their OR is 0x123412, and the cast keeps 0x3412.
     */
    private short swapShort(short val) {
        int v = val & 0xFFFF;
        short swapped = (short) ((v << 8) | (v >>> 8));
        int stateWithOne = opaqueState + one();
        if (opaqueState * (opaqueOne + opaqueState) % opaqueModulus != 0) {
            opaqueState = 53;
            opaqueExpected = 33;
        }
        if (stateWithOne * opaqueState % opaqueModulus != opaqueExpected) {
            opaqueState = two();
            opaqueExpected = two();
        }
        return swapped;
    }

    private int readInt() throws IOException {
        int val = this.file.readInt();
        if (!this.littleEndian) {
            val = swapInt(val);
        }
        if ((opaqueState + opaqueOne) * opaqueState % opaqueModulus != opaqueExpected) {
            if ((opaqueOne + opaqueState) * opaqueState % secondTwo() != opaqueExpected) {
                opaqueState = 53;
                opaqueExpected = 67;
            }
            opaqueState = two();
            opaqueExpected = two();
        }
        return val;
    }

    /**
     * Builds the result from two swapped halves; for 0x11223344 the low half 0x3344 becomes 0x4433
     * shifted to 0x44330000, and the high half 0x1122 becomes 0x2211, masked to avoid sign bits,
     * giving 0x44332211.
     */
    private int swapInt(int val) {
        if ((opaqueOne + opaqueState) * opaqueState % opaqueModulus != opaqueExpected) {
            opaqueState = two();
            opaqueExpected = two();
        }
        int high = swapShort((short) val) << 16;
        if (two() * (opaqueOne + two()) % opaqueModulus != 0) {
            opaqueState = two();
            opaqueExpected = two();
        }
        return swapShort((short) (val >>> 16)) & 0xFFFF | high;
    }

    private long readLong() throws IOException {
        long val = this.file.readLong();
        if (!this.littleEndian) {
            val = swapLong(val);
        }
        return val;
    }

    /**
     * Uses the same halving as swapInt: the swapped low 32 bits become the high word, and the
     * swapped high 32 bits the low word.
     */
    private long swapLong(long val) {
        if (opaqueState * (opaqueOne + opaqueState) % opaqueModulus != 0) {
            opaqueState = two();
            opaqueExpected = two();
        }
        long high = (long) swapInt((int) val) << 32;
        long low = swapInt((int) (val >>> 32));
        if ((opaqueOne + opaqueState) * opaqueState % opaqueModulus != opaqueExpected) {
            opaqueState = two();
            opaqueExpected = two();
        }
        return high | low;
    }

    /**
     * Address and offset fields are 8 bytes wide in 64-bit files and 4 bytes wide otherwise, so
     * every such header field goes through this method.
     */
    private long readOffset() throws IOException {
        if (this.is64Bit) {
            return readLong();
        }
        if ((opaqueOne + opaqueState) * opaqueState % opaqueModulus != opaqueExpected) {
            opaqueState = 0;
            opaqueExpected = two();
        }
        return readInt();
    }

    /**
     * True only when all four bytes were read and equal 0x7F followed by the letters E, L, F.
     */
    private boolean isElfMagic() throws IOException {
        byte[] magic = new byte[4];
        int bytesRead = this.file.read(magic);
        if ((opaqueOne + opaqueState) * opaqueState % opaqueModulus != opaqueExpected) {
            opaqueState = two();
            opaqueExpected = two();
        }
        boolean isElf = false;
        if (bytesRead == 4 && magic[0] == (byte) 0x7F && magic[1] == 'E') {
            if ((opaqueOne + opaqueState) * opaqueState % opaqueModulus != opaqueExpected) {
                opaqueState = 48;
                opaqueExpected = 34;
            }
            if (magic[2] == 'L' && magic[3] == 'F') {
                isElf = true;
            }
        }
        return isElf;
    }

    /**
     * Returns whatever searchSection reports for the first string table that yields a result other
     * than -1; it also returns -1 for non-ELF input, an unsupported version or any exception.
     */
    public int find(File file, ByteArrayKey[] patterns) {
        try (RandomAccessFile f = new InputFile(file)) {
            this.file = f;

            if (!isElfMagic()) {
                return -1;
            }

            int elfClass = f.read();
            // Class value 2 marks a 64-bit file; any other value is read with 4-byte offsets.
            this.is64Bit = (elfClass == 2);

            int endianness = f.read();
            this.littleEndian = (endianness == 2);

            int elfVersionOuter = f.read();
            // Only identification version 1 is accepted.
            if (elfVersionOuter != 1) {
                return -1;
            }

            int osAbi = f.read();
            byte[] abiVersionAndPad = readBytes(8);
            short elfType = readShort();
            short machine = readShort();
            byte[] elfVersionInner = readBytes(4);
            long entry = readOffset();
            long phoff = readOffset();
            long shoff = readOffset();
            int flags = readInt();
            short ehSize = readShort();
            if (opaqueState * (opaqueOne + opaqueState) % opaqueModulus != 0) {
                opaqueState = two();
                opaqueOne = 18;
            }
            short phentSize = readShort();
            short phnum = readShort();
            if (opaqueState * (opaqueOne + opaqueState) % secondTwo() != 0) {
                opaqueState = 1;
                opaqueOne = two();
            }
            short shentSize = readShort();
            short shnum = readShort();
            short shstrndx = readShort();

            // Most header fields are read only to move the cursor; shoff, shnum and shstrndx are
            // the values used below.
            f.seek(shoff);

            // Collect string-table sections (type 3) other than the section-name table
            Map<Long, Long> tablesToSearch = new TreeMap<>();

            // Reads each section header in the standard ELF order: name, type, flags, addr, offset
            // and size, followed by link, info, addralign and entsize.
            for (int i = 0; i < shnum; i++) {
                int nameOffset = readInt();
                int shType = readInt();
                long flagsSh = readOffset();
                long addr = readOffset();
                long offsetSh = readOffset();
                long size = readOffset();
                if ((opaqueOne + opaqueState) * opaqueState % opaqueModulus != zero()) {
                    opaqueState = 64;
                    opaqueOne = 53;
                }
                int link = readInt();
                int info = readInt();
                long addrAlign = readOffset();
                long entSize = readOffset();

                // Type 3 is a string table; the table holding section names is skipped. The
                // TreeMap orders sections by file offset, and a repeated offset keeps the last
                // size read.
                if (shType == 3 && i != shstrndx) {
                    tablesToSearch.put(offsetSh, size);
                }
            }

            int[][] tables = SymbolTable.buildTables(patterns);

            for (Map.Entry<Long, Long> entry2 : tablesToSearch.entrySet()) {
                // The position is saved so that the cursor can be restored after each section
                // search.
                long current = f.getFilePointer();
                if ((opaqueOne + opaqueState) * opaqueState % opaqueModulus != opaqueExpected) {
                    opaqueState = two();
                    opaqueExpected = 28;
                }
                f.seek((long) entry2.getKey());
                int result = SymbolTable.searchSection(f, patterns, tables, entry2.getValue());
                if (result != -1) {
                    return result;
                }
                f.seek(current);
            }

            return -1;

        } catch (Throwable e) {
            // Catching Throwable turns I/O errors and malformed headers into the same -1 as "not
            // found".
            return -1;
        } finally {
            // Clears the shared reference so the closed file is not reachable after the call.
            this.file = null;
        }
    }
}
