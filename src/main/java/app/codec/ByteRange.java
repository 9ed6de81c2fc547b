/*
 * Holds a private copy of 5 to 16 bytes and compares it with other ranges or raw array slices, or
 * copies it back out. Every comparison goes through ByteArrays.compareRange, so a negative length
 * or a slice running past an array end raises ArrayIndexOutOfBoundsException.
 */
package app.codec;

public class ByteRange {
    public byte[] data;

    public ByteRange(byte[] source, short offset, byte length) throws CardException, NullPointerException, ArrayIndexOutOfBoundsException, SecurityException {
        super();
        // Lengths outside 5..16 are reported through CardException.fail with reason 1.
        if(length < 5 || length > 16) {
            CardException.fail(((short)1));
        }

        this.data = new byte[length];
        ByteArrays.copyRangeChecked(source, offset, this.data, ((short)0), ((short)length));
    }

    @Override
    public final boolean equals(Object other) throws SecurityException {
        boolean equal = false;
        if(other == null) {
            return false;
        }

        if((other instanceof ByteRange)) {
            byte[] otherData = ((ByteRange)other).data;
            byte[] ownData = this.data;
            // The length check comes first, so compareRange only runs on arrays of equal size.
            if((otherData.length == ownData.length) && (ByteArrays.compareRange(otherData, ((short)0), ownData, ((short)0), ((short)ownData.length)) == 0)) {
                equal = true;
            }

            return equal;
        }

        return false;
    }

    public final byte copyTo(byte[] target, short offset) throws NullPointerException, ArrayIndexOutOfBoundsException, SecurityException {
        byte[] ownData = this.data;
        ByteArrays.copyRangeChecked(ownData, ((short)0), target, offset, ((short)ownData.length));
        return ((byte)this.data.length);
    }

    public final boolean matchesPrefix(ByteRange other) throws SecurityException {
        if(other == null) {
            return false;
        }

        boolean matched = false;
        // Only the first 5 bytes are compared, which is the minimum length the constructor
        // accepts.
        if(ByteArrays.compareRange(this.data, ((short)0), other.data, ((short)0), ((short)5)) == 0) {
            matched = true;
        }

        return matched;
    }

    public final boolean matches(byte[] source, short offset, byte length) throws ArrayIndexOutOfBoundsException, SecurityException {
        boolean matched = false;
        byte[] ownData = this.data;
        // A zero length passes this check and then matches any source, because an empty comparison
        // returns 0.
        if(length > ownData.length) {
            return false;
        }

        if(ByteArrays.compareRange(source, offset, ownData, ((short)0), ((short)length)) == 0) {
            matched = true;
        }

        return matched;
    }

    public final boolean equalsBytes(byte[] source, short offset, byte length) throws ArrayIndexOutOfBoundsException, SecurityException {
        byte[] ownData = this.data;
        boolean equal = false;
        // Unlike matches, the slice must have exactly the stored length.
        if(length == ownData.length) {
            if(ByteArrays.compareRange(source, offset, ownData, ((short)0), ((short)length)) == 0) {
                equal = true;
            }

            return equal;
        }

        return false;
    }

    public final byte copyOut(short sourceOffset, byte[] target, short targetOffset, byte length) throws NullPointerException, ArrayIndexOutOfBoundsException, SecurityException {
        short count = ((short)length);
        // A length of 0 means copy from sourceOffset to the end: with 8 stored bytes and
        // sourceOffset 3, 5 bytes are copied and 5 is returned.
        if(length == 0) {
            count = ((short)(this.data.length - sourceOffset));
        }

        ByteArrays.copyRangeChecked(this.data, sourceOffset, target, targetOffset, count);
        return ((byte)count);
    }
}
