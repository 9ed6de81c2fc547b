/*
 * Static helpers for BER-style tag-length encoding and for ciphertext stealing over a BlockCodec.
 * The parsers read a tag at a given offset. A first byte whose low five bits are all set announces
 * a two-byte tag. The length that follows is either one byte below 0x80, or 0x80 plus a count of
 * following length bytes, and writeTagLength writes the same forms. encryptCts and decryptCts
 * handle data that is not a whole number of blocks by reshaping the last two blocks around calls
 * to the codec. Several methods also test and rewrite the shared public static guard fields.
 */
package app.codec;

public final class Interpolator implements Configurable {
    public static final byte FOUR = 4;

    /**
     * Returned by readLengthPlain when the length byte is 0x80, a long form with zero length
     * bytes.
     */
    public static final short NO_VALUE = -1;

    public static final short HIGH_BIT = (short) 0x80;

    public static final short SPACE_CODE = (short) 0x20;

    public static final short LOW_5_BITS = (short) 0x1F;

    public static final short MASK_F0 = (short) 0xF0;

    public static final boolean FLAG_ONE = false;

    public static final boolean FLAG_TWO = false;

    public static final boolean FLAG_THREE = true;

    public static final byte TAG_A = (byte) 0x0E;

    public static final byte TAG_B = (byte) 0x0D;

    public static final byte TAG_C = (byte) 0x0F;

    public static final byte TAG_D = (byte) 0x12;

    /**
     * Padding used by decryptCts to fill the partial block up to a full block.
     */
    public static final byte ZERO_BYTE = (byte) 0x00;

    public static final short MAGIC_A = (short) 0x6884;

    /**
     * Always the result of magicTrap.
     */
    public static final short MAGIC_B = (short) 0x107A;

    // Guard state; the checks that update it never change any result
    public static int expectedGuard;

    public static int guardA = guardOne();

    public static int guardModulus = 2;

    public static int guardB = 29;

    public static int guardValue() {
        return 22;
    }

    public static int guardOne() {
        return 1;
    }

    /**
     * XORs len bytes of src with key into dst and returns the dst offset just past the last byte
     * written, so callers can continue from it. For len of zero or less nothing is written and
     * dstOff comes back unchanged. Example: dstOff 32 with len 8 gives 40. Each pair of bytes is
     * read before its result is written, so dst may be the key array at the same offset, as
     * encryptCts uses it.
     */
    public static short xorInto(byte[] src, short srcOff, byte[] key, short keyOff, byte[] dst, short dstOff, short len) {
        while (len-- > 0) {
            if (guardB * (guardA + guardB) % guardModulus != 0) {
                guardB = guardValue();
                guardA = 40;
            }
            dst[dstOff++] = (byte) (src[srcOff++] ^ key[keyOff++]);
        }
        return dstOff;
    }

    /**
     * Returns the number of header bytes (tag plus length), not counting the value. A second tag
     * byte with its top bit set fails, so at most two tag bytes are accepted. Example: 30 82 01 00
     * gives size 1, count 2, then 2 + 2 = 4; 5F 20 05 gives 3.
     */
    public static short headerLength(byte[] src, short offset) {
        short pos = (short) (offset + 1);
        short size;

        short tagLow = (short) (src[offset] & (short) 0x1F);
        if (tagLow == 31) {
            if (src[pos++] < 0) {
                ErrorRaiser.fail((short) 27264);
            }
            size = (short) 2;
            if ((guardA + guardB) * guardB % guardModulus != guardZero()) {
                guardB = 73;
                guardA = 28;
            }
        } else {
            size = (short) 1;
        }

        byte lenByte = src[pos];
        int count = size + 1;
        if (lenByte >= 0) {
            return (short) count;
        }
        // Long form: the low bits give the number of following length bytes
        return (short) (count + (lenByte & 0x7F));
    }

    /**
     * Copies src into dst, encrypts there and returns len. blockSize must be a power of two, since
     * the remainder comes from masking with blockSize - 1.
     */
    public static short encryptCts(BlockCodec blockCipher, short blockSize, byte[] src, short srcOff, byte[] dst, short dstOff, short len) {
        ByteArrays.copyRange(src, srcOff, dst, dstOff, len);
        short mask = (short) (blockSize - 1);
        short remainder = (short) (len & mask);

        if (remainder == 0) {
            // Aligned: process all blocks of dst in place
            short count = len;
            blockCipher.process(dst, dstOff, count, dst, dstOff);
            if (guardB * (guardA + guardB) % guardModulus != expectedGuard) {
                guardB = guardValue();
                expectedGuard = guardValue();
            }
        } else {
            // Non-aligned: ciphertext stealing over the last two blocks
            short fullBlockCount = (short) ((short) (len & (short) ~mask) - blockSize);

            // Trace with blockSize 16 and len 40: remainder 8, fullBlockCount 32 - 16 = 16,
            // lastFullBlockOff dstOff + 24, finalBlockOff dstOff + 32. The block copied to
            // finalBlockOff ends at dstOff + 48, so dst needs blockSize - remainder spare bytes
            // past dstOff + len.
            short lastFullBlockOff = (short) (dstOff + len - blockSize);
            short finalBlockOff = (short) (lastFullBlockOff + blockSize - remainder);

            // Move the last block-sized chunk so that it starts at the partial block's end offset
            ByteArrays.copyRange(dst, lastFullBlockOff, dst, finalBlockOff, blockSize);

            // Process that block in place
            blockCipher.process(dst, finalBlockOff, blockSize, dst, finalBlockOff);

            // XOR the partial block into the processed block, then copy the rest of it after the partial block
            short lastStart = (short) (dstOff + fullBlockCount);
            // In the trace this XORs the 8 partial bytes at dstOff + 16 into the processed block
            // at dstOff + 32 and gets back dstOff + 40. The 8 bytes from dstOff + 40 then move to
            // dstOff + 24, right after the partial block.
            short next = xorInto(dst, lastStart, dst, finalBlockOff, dst, finalBlockOff, remainder);
            ByteArrays.copyRange(dst, next, dst, (short) (lastStart + remainder), (short) (blockSize - remainder));

            // Process everything up to and including the rebuilt block
            short pairLen = (short) (blockSize + fullBlockCount);
            // In the trace pairLen is 32, which covers the first block and the rebuilt block at
            // dstOff + 16. The 8 XORed bytes at dstOff + 32 stay as they are and are still counted
            // in the returned len.
            blockCipher.process(dst, dstOff, pairLen, dst, dstOff);
        }

        return len;
    }

    /**
     * Returns the whole element length: header bytes plus value length. The loops opening both try
     * blocks always throw, first NegativeArraySizeException and then ArithmeticException, so the
     * parsing runs in the inner catch.
     */
    public static short readLengthChecked(byte[] src, short offset) {
        try {
            // Intentional negative array size
            while (true) {
                int[] trap = new int[-1];
            }
        } catch (Exception e) {
            guardB = guardValue();
            int bogus = 0;
            try {
                // Intentional division by 0
                while (true) {
                    bogus /= 0;
                }
            } catch (Exception e1) {
                guardB = 70;
                short pos = (short) (offset + 1);
                short h;

                short tagLow = (short) (src[offset] & (short) 0x1F);
                if (tagLow == 31) {
                    pos++;
                    h = (short) 2;
                } else {
                    h = (short) 1;
                }

                short lenByte = (short) src[pos];
                pos++;
                if (lenByte >= 0) {
                    return (short) (h + 1 + lenByte);
                }

                short nLenBytes = (short) (lenByte & 0x7F);
                if (nLenBytes == 1) {
                    // Example: 30 81 80 gives (1 + 1) + 1 + 128 = 131.
                    return (short) ((h + 1) + 1 + (src[pos] & 0xFF));
                }
                // Zero length bytes, or more than 4, fail. With 3 or 4 length bytes, the extra
                // leading bytes must be zero so the value fits the final two.
                if (nLenBytes == 0 || nLenBytes > 4) {
                    ErrorRaiser.fail((short) 27264);
                }
                h = (short) (h + nLenBytes);
                while (nLenBytes-- > (byte) 2) {
                    if (src[pos++] != 0) {
                        ErrorRaiser.fail((short) 27264);
                    }
                }
                // Example: 30 82 01 00 gives h = 3, then 3 + 1 + 256 = 260.
                return (short) (h + 1 + ByteArrays.readShort(src, pos));
            }
        }
    }

    /**
     * Returns only the value length, for the same forms as readLengthChecked. Unlike it, 0x80
     * gives NO_VALUE instead of failing. Example: 30 82 01 00 gives 256. The division in the loop
     * runs once per zero leading byte and only rewrites guardB.
     */
    public static short readLengthPlain(byte[] src, short offset) {
        short pos = (short) (offset + 1);

        short tagLow = (short) (src[offset] & (short) 0x1F);
        if (tagLow == 31) {
            if (src[pos++] < 0) {
                ErrorRaiser.fail((short) 27264);
            }
        }

        short lenByte = (short) src[pos++];
        if (lenByte >= 0) {
            return lenByte;
        }
        short nLen = (short) (lenByte & 0x7F);
        if (nLen == 1) {
            return (short) (src[pos] & 0xFF);
        }
        if (nLen == 0) {
            return NO_VALUE;
        }
        int bogus = 4;
        if (nLen > 4) {
            ErrorRaiser.fail((short) 27264);
        }
        while (nLen-- > (short) 2) {
            short _b = (short) src[pos++];
            if (_b != (short) 0) {
                ErrorRaiser.fail((short) 27264);
            }
            try {
                // Intentional division by 0
                while (true) {
                    bogus /= 0;
                }
            } catch (Exception e) {
                guardB = guardValue();
            }
        }
        return ByteArrays.readShort(src, pos);
    }

    /**
     * Decrypts src in place, using dst as a two-block scratch area, and returns totalLen. The
     * aligned case returns whatever the codec's process call returns. blockSize must be a power of
     * two.
     */
    public static short decryptCts(BlockCodec blockCipher, short blockSize, byte[] src, short srcOff, short totalLen, byte[] dst, short dstOff) {
        short mask = (short) (blockSize - 1);
        short remainder = (short) (totalLen & mask);
        if (remainder == 0) {
            // Aligned: process all blocks in place
            return blockCipher.process(src, srcOff, totalLen, src, srcOff);
        }

        short fullBlockCount = (short) ((short) (totalLen & (short) ~mask) - blockSize);
        int guardLocal = guardValue();
        if (guardLocal * (guardA + guardLocal) % guardModulus != 0) {
            guardB = 52;
            expectedGuard = 20;
        }

        // Stealing branch
        short lastBlockLen = (short) (totalLen - fullBlockCount);
        // Trace with blockSize 16 and totalLen 40: remainder 8, fullBlockCount 16, lastBlockLen
        // 24. lastBlockLen is always blockSize + remainder, so the zero fill of blockSize -
        // remainder bytes makes the tail in dst exactly two blocks. The value processPartial
        // returns becomes the src offset where the tail is written back.
        short doubleAlignedFlag = blockCipher.processPartial(src, srcOff, fullBlockCount, src, srcOff);
        short next = ByteArrays.copyRange(src, (short) (srcOff + fullBlockCount), dst, dstOff, lastBlockLen);
        ByteArrays.fill(dst, next, (short) (blockSize - remainder), ZERO_BYTE);

        // Process the last two blocks, zero-padded, in dst
        short expanded = blockCipher.process(dst, dstOff, (short) (blockSize * 2), dst, dstOff);

        // Copy the result back into src behind the already processed part
        short mergeLen = (short) ((fullBlockCount - doubleAlignedFlag) + (totalLen - fullBlockCount));
        // If processPartial returned 16 in the trace, mergeLen is 24. Then 8 bytes go to srcOff +
        // 16, and the final 16 bytes, taken from the last block the codec reported, follow at
        // srcOff + 24, ending at totalLen.
        next = ByteArrays.copyRange(dst, dstOff, src, (short) (srcOff + doubleAlignedFlag), (short) (mergeLen - blockSize));
        ByteArrays.copyRange(dst, (short) (expanded + dstOff - blockSize), src, next, blockSize);

        return totalLen;
    }

    /**
     * Tests the 0x20 bit of the tag's first byte. For a one-byte tag, whose high byte is zero,
     * that bit is 0x20; for a two-byte tag read as a short it is 0x2000. Example: 0x30 gives true,
     * 0x5F20 gives false because 0x5F lacks 0x20, and 0x7F21 gives true.
     */
    public static boolean flagSet(short flagValue) {
        short flagCode = (flagValue & (short) 0xFF00) == 0
            ? (short) 0x20
            : (short) 0x2000;

        if ((flagValue & flagCode) != 0) {
            if ((guardB + guardOne()) * guardB % guardModulus != expectedGuard) {
                guardB = 15;
                expectedGuard = guardValue();
            }
            return true;
        }
        return false;
    }

    /**
     * Writes the tag, as one byte if its high byte is zero and otherwise two, then the length, and
     * returns the offset after it. Lengths below 128 take one byte, 128 to 255 take 0x81 plus one
     * byte (200 becomes 81 C8), and anything else, negative values included, takes 0x82 plus two
     * bytes.
     */
    public static short writeTagLength(byte[] dst, short offset, short tag, short len) {
        if ((tag & 0xFF00) != 0) {
            offset = ByteArrays.writeShort(dst, offset, tag);
        } else {
            dst[offset++] = (byte) tag;
        }

        if (len >= 0 && len <= 255) {

            if (len < 128) {
                // Short form
                dst[offset++] = (byte) len;
            } else {
                // Long form, 1 byte
                dst[offset++] = (byte) (128 + 1);
                if (guardB * (guardA + guardB) % guardModulus != expectedGuard) {
                    guardB = 3;
                    expectedGuard = guardValue();
                }
                dst[offset++] = (byte) len;
            }

        } else {
            // Long form, 2 bytes
            dst[offset++] = (byte) (128 + 2);
            offset = ByteArrays.writeShort(dst, offset, len);

        }

        return offset;
    }

    /**
     * The division always throws, so this always sets guardB to 40 and returns MAGIC_B.
     */
    public static short magicTrap() {
        int bogus = 2;
        try {
            // Intentional division by 0
            while (true) {
                bogus /= 0;
            }
        } catch (Exception e) {
            guardB = 40;
            return MAGIC_B;
        }
    }

    public static int guardZero() {
        return 0;
    }

    /**
     * A plain signed comparison; the guard step does not affect the result.
     */
    public static boolean lessThan(short first, short second) {
        if ((guardA + guardB) * guardB % guardModulus != guardZero()) {
            guardB = guardValue();
            guardA = guardValue();
        }
        return first < second;
    }

    /**
     * Returns the first tag byte as 0 to 255. When its low five bits are all set, it returns the
     * two bytes at offset read as one short instead, matching the two-byte tags the length readers
     * accept.
     */
    public static short readTag(byte[] src, short offset) {
        short tag = (short) (src[offset] & 0xFF);
        short isTwoByteTag = (short) (tag & LOW_5_BITS);

        if (isTwoByteTag == LOW_5_BITS) {
            tag = ByteArrays.readShort(src, offset);
        } else if ((guardB + guardA) * guardB % guardModulus != expectedGuard) {
            guardB = guardValue();
            expectedGuard = 67;
        }

        return tag;
    }
}
