package app.codec;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Searches the bytes of a file section for any of a set of byte patterns ({@link ElfReader}). */
public final class SymbolTable {
    private SymbolTable() {
    }

    /** For each pattern, the length of its longest proper prefix that is also a suffix, at each length. */
    public static int[][] buildTables(ByteArrayKey[] patterns) {
        int[][] tables = new int[patterns.length][];
        for (int p = 0; p < patterns.length; p++) {
            byte[] pattern = patterns[p].bytes;
            // table[i] is the border length of the first i bytes, and table[0] and table[1] stay
            // 0. Example: pattern ABAB gives 0 0 0 1 2.
            int[] table = new int[pattern.length + 1];
            for (int i = 1, k = 0; i < pattern.length; i++) {
                while (k > 0 && pattern[i] != pattern[k]) {
                    k = table[k];
                }
                if (pattern[i] == pattern[k]) {
                    k++;
                }
                table[i + 1] = k;
            }
            tables[p] = table;
        }
        return tables;
    }

    /**
     * Reads size bytes from the file's pointer and returns the index of the first pattern to be
     * completed in them, or -1 when none is.
     */
    public static int searchSection(RandomAccessFile file, ByteArrayKey[] patterns, int[][] tables, long size) throws IOException {
        int[] matched = new int[patterns.length];
        // Reads one byte at a time, so the file pointer ends just past the last byte read.
        for (long read = 0; read < size; read++) {
            int b = file.read();
            // End of file before size bytes ends the search with no match.
            if (b < 0) {
                return -1;
            }
            for (int p = 0; p < patterns.length; p++) {
                byte[] pattern = patterns[p].bytes;
                // An empty pattern is skipped and never matches.
                if (pattern.length == 0) {
                    continue;
                }
                int k = matched[p];
                // The cast makes the unsigned read value comparable with the signed pattern bytes.
                while (k > 0 && (byte) b != pattern[k]) {
                    k = tables[p][k];
                }
                if ((byte) b == pattern[k]) {
                    k++;
                }
                // When several patterns complete on the same byte, the lowest index wins.
                if (k == pattern.length) {
                    return p;
                }
                matched[p] = k;
            }
        }
        return -1;
    }
}
