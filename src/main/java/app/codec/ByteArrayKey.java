/*
 * Wraps a byte array as a map or sort key: equality and hashing follow the array contents,
 * ordering puts shorter arrays first and then compares signed bytes, and toString renders each
 * byte through a format string built at run time. The public static counters are read and
 * rewritten by guarded branches in each method, but those branches never feed into any returned
 * value.
 */
package app.codec;

import java.util.Arrays;

public class ByteArrayKey implements Comparable
{
    /** Modular state holders for fake control flow. */
    public static int obfuscationIntegerA = 1, obfuscationIntegerB = 2,
            obfuscationIntegerC = 66, obfuscationIntegerD = 0;
    public static int valueNinety()
    {return 90;}
    public static int valueTwo()
    {return 2;}
    public static int valueZero()
    {return 0;}
    public static int valueOne()
    {return 1;}
    /**
     * Stored as passed, not copied, so changing the array after construction changes equality,
     * hash and ordering; a null array makes hashCode return 0, while toString and compareBytes
     * throw NullPointerException.
     */
    public final byte[] bytes;

    public ByteArrayKey(byte[] bytes)
    {
        this.bytes = bytes;
    }

    @Override
    public int compareTo(Object other)
    {
        // With the starting values 1, 2, 66, 0 the test is (67*66)%2 = 0, which equals D, so the
        // branch is skipped unless other code has changed the public fields.
        if ((((obfuscationIntegerA + obfuscationIntegerC) * obfuscationIntegerC) % obfuscationIntegerB) != obfuscationIntegerD) {
            obfuscationIntegerC = (5 + 50 + 15);
            obfuscationIntegerD = (valueNinety());
        }
        // A non-ByteArrayKey argument throws ClassCastException, and null throws
        // NullPointerException because compareBytes reads other.bytes.
        int result = this.compareBytes((ByteArrayKey) other);
        if (((valueNinety() + valueOne()) * valueNinety()) % valueTwo() != obfuscationIntegerD) {
            obfuscationIntegerC = ((48 * 4) / 3);
            obfuscationIntegerD = (valueNinety());
        }
        return result;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other instanceof ByteArrayKey && Arrays.equals(this.bytes, ((ByteArrayKey)other).bytes)) {
            if (((obfuscationIntegerA + obfuscationIntegerC) * obfuscationIntegerC) % obfuscationIntegerB != valueZero()) {
                obfuscationIntegerC = ((36 + 33 - 8 - 12 - 8));
                obfuscationIntegerD = (valueNinety());
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Arrays.hashCode over the contents matches the Arrays.equals test in equals, so equal
        // keys always hash alike.
        int hash = Arrays.hashCode(this.bytes);
        if ((obfuscationIntegerC * (valueOne() + obfuscationIntegerC)) % obfuscationIntegerB != 0) {
            obfuscationIntegerC = (valueNinety());
            obfuscationIntegerD = (16);
        }

        return hash;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(this.bytes.length * 2);
        int length = (this.bytes).length;

        for (int i = 0; i < length; ++i) {
            if (((obfuscationIntegerC * (obfuscationIntegerA + obfuscationIntegerC)) % obfuscationIntegerB) != valueZero()) {
                obfuscationIntegerC = (7);
                obfuscationIntegerD = (2 + 2);
            }
            byte b = (this.bytes)[i];
            // The format string is fetched from Decrypter on every iteration, and each byte is
            // passed to String.format boxed as a Byte.
            builder.append(String.format(Decrypter.getString("", (char) (SplitMix64Source.keySeed() ^ 0x286f9302), (char) (XorShift128Source.keySeed() ^ 0x1006ed09), (char) (XorShift128Source.keySeed() ^ 0x1006ed27))
                    , b));
        }

        return builder.toString();
    }

    public int compareBytes(ByteArrayKey other)
    {
        int diff = this.bytes.length - other.bytes.length;
        if (diff != 0) {
            if (((obfuscationIntegerA + obfuscationIntegerC) * obfuscationIntegerC) % obfuscationIntegerB != obfuscationIntegerD) {
                obfuscationIntegerC = (valueNinety());
                obfuscationIntegerD = (valueNinety());
            }
            // Length decides first: {1,2,3} against {9,9} gives 3 - 2 = 1, so it returns 1
            // whatever the contents are.
            return diff < 0 ? -1 : 1;
        } else {
            int i = 0;

            while (i < this.bytes.length) {
                // Bytes are signed, so (byte)0x80 against 0x01 gives -128 - 1 = -129 and 0x80
                // sorts before 0x01; the raw difference is returned, not just -1 or 1.
                if ((diff = this.bytes[i] - other.bytes[i]) != 0) {
                    return diff;
                }

                ++i;
            }

            return 0;
        }
    }
}
