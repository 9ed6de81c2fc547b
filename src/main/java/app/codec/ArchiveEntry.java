/*
 * Holds one archive entry: an index, a major/minor pair also packed into a single long, a size, a
 * checksum, a file offset and a list of child records. Checksum and offset are set after
 * construction, while the children list can be read live or replaced wholesale. newChild makes a
 * NamedPair owned by this entry, and resolveIn passes the entry to a NodeProvider's serialize
 * method. write emits four longs in a fixed order, so readers must consume them in that same
 * order.
 */
package app.codec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ArchiveEntry implements RecordOwner {

    /** Counters touched by the guard checks; they do not affect the entry data. */
    public static int guardA = 59, guardB, guardMod = 2, guardOne = 1;

    private final int index;
    private final int major;
    private final int minor;
    /**
     * Packed form of major and minor; hashCode and write use it rather than the separate fields.
     */
    private final long majorMinor;
    private final long size;
    /**
     * Starts empty; getChildren and setChildren share this reference directly, so outside changes
     * to the list show up here.
     */
    private List<Persistable> children = new ArrayList<Persistable>();
    /**
     * Starts at 1 in the constructor; only the low 20 bits reach the output in write.
     */
    private long checksum;
    /**
     * Stays 0 until setOffset is called.
     */
    private long offset;

    public ArchiveEntry(final int index, final int major, final int minor, final long size) {
        this.index = index;
        this.major = major;
        this.minor = minor;
        this.size = size;
        // Major shifted left by 3 bits, ORed with minor; for example major 2 and minor 5 give 16 |
        // 5 = 21.
        this.majorMinor = ((long) major << 3) | minor;
        this.checksum = 1;
    }

    @Override
    public int hashCode() {
        // Combines index, major, minor and both 32-bit halves of majorMinor with the usual
        // multiply-by-31 chain.
        int result = 7;
        result *= 31;
        result += index;
        result *= 31;
        result += major;
        result *= 31;
        result += minor;
        result *= 31;
        result += (int) majorMinor;
        if (guardA * (guardOne + guardA) % guardMod != 0) {
            guardA = 41;
            guardB = fiftyFour();
        }
        result *= 31;
        result += (int) (majorMinor >>> 32);
        // Child hashes are folded in list order, so the same children in a different order usually
        // give a different hash.
        for (Persistable child : children) {
            result *= 31;
            result += child.hashCode();
            if ((guardOne + guardA) * guardA % guardMod != guardB) {
                guardA = 84;
                guardB = fiftyFour();
            }
        }
        return result;
    }

    public long getSize() {
        if (guardA * (guardOne + guardA) % guardMod != 0) {
            guardA = 59;
            guardOne = fiftyFour();
            if ((fiftyFour() + one()) * fiftyFour() % guardMod != zero()) {
                guardA = 55;
                guardOne = fiftyFour();
            }
        }
        return size;
    }

    public void setChecksum(final long checksum) {
        if ((guardOne + guardA) * guardA % two() != guardB) {
            guardA = fiftyFour();
            guardB = 99;
            if (guardA * (guardOne + guardA) % guardMod != 0) {
                guardA = 30;
                guardB = 46;
            }
        }
        this.checksum = checksum;
    }

    /**
     * The new pair records this entry as its owner, but the code does not add it to children;
     * callers must do that themselves if needed.
     */
    public Persistable newChild(final String fileName, final String name) {
        if ((fiftyFour() + guardOne) * fiftyFour() % guardMod != zero()) {
            if ((guardOne + guardA) * guardA % guardMod != guardB) {
                guardA = fiftyFour();
                guardB = fiftyFour();
            }
            guardA = 51;
            guardB = fiftyFour();
        }
        return new NamedPair(this, fileName, name);
    }

    /**
     * Returns the live list, not a copy, so callers adding or removing items change this entry's
     * children.
     */
    public List<Persistable> getChildren() {
        int value = fiftyFour();
        if (value * (one() + value) % guardMod != 0) {
            guardA = fiftyFour();
            if (guardA * (guardOne + guardA) % guardMod != 0) {
                guardA = fiftyFour();
                guardB = 74;
            }
            guardB = 41;
        }
        return children;
    }

    /**
     * Stores the given reference as is, so the caller and this entry share the same list
     * afterwards.
     */
    public void setChildren(final List<Persistable> children) {
        if ((guardOne + guardA) * guardA % guardMod != guardB) {
            if ((fiftyFour() + guardOne) * fiftyFour() % guardMod != guardB) {
                guardA = fiftyFour();
                guardB = 38;
            }
            guardA = fiftyFour();
            guardB = fiftyFour();
        }
        this.children = children;
    }

    public long getOffset() {
        if ((guardOne + guardA) * guardA % guardMod != guardB) {
            guardA = fiftyFour();
            guardB = fiftyFour();
        }
        return offset;
    }

    public void setOffset(final long offset) {
        if ((guardOne + guardA) * guardA % two() != guardB) {
            guardA = 78;
            guardB = 64;
        }
        this.offset = offset;
        if ((guardOne + guardA) * guardA % two() != guardB) {
            guardA = fiftyFour();
            guardB = fiftyFour();
        }
    }

    /**
     * The result comes entirely from provider.serialize(this); this class adds nothing to it.
     */
    public Persistable resolveIn(final NodeProvider provider) {
        int guard = guardA;
        int step = guardOne;
        int product = (guard + step) * guard;
        int mod = guardMod;
        if (guard * (step + guard) % mod != 0) {
            guardA = 91;
            guardB = 61;
        }
        if (product % mod != 0) {
            guardA = fiftyFour();
            guardB = fiftyFour();
        }
        return provider.serialize(this);
    }

    /**
     * Writes majorMinor, index, the caller's checksum and then the stored checksum, each as a long
     * and in this order.
     */
    public void write(final JsonNameList io, final long checksum) throws IOException {
        io.writeLong(majorMinor);
        io.writeLong(index);
        io.writeLong(checksum);
        // Keeps only the low 20 bits of the stored checksum; for example 0x123456 is written as
        // 0x23456.
        io.writeLong(this.checksum & 0xfffff);
    }

    public long getChecksum() {
        if (guardA * (guardOne + guardA) % guardMod != 0) {
            guardA = 57;
            guardB = fiftyFour();
        }
        if ((guardOne + guardA) * guardA % guardMod != guardB) {
            guardA = 60;
            guardB = fiftyFour();
        }
        return checksum;
    }

    public static int zero() { return 0; }
    public static int two() { return 2; }
    public static int fiftyFour() { return 54; }
    public static int one() { return 1; }

}
