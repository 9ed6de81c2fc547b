/*
 * Base for symmetric ciphers; create maps TYPE_FIRST to a CrcCipher and TYPE_SECOND to a
 * BlockSymmetricCipher, and subclasses supply encrypt, decrypt, transform and the key type.
 */
package app.codec;

public abstract class SymmetricCipher {
    public static final byte TYPE_FIRST = 0x01;
    public static final byte TYPE_SECOND = 0x02;

    public static final SymmetricCipher create(byte type, boolean unused) throws KeyCodecException {
        SymmetricCipher result;
        // A true flag is rejected with the same 0x0003 code used for an unknown type, so callers
        // pass false.
        if (unused) {
            KeyCodecException.fail((short) 0x0003);
        }
        switch (type) {
            case TYPE_FIRST: {
                result = new CrcCipher();
                break;
            }
            case TYPE_SECOND: {
                result = new BlockSymmetricCipher();
                break;
            }
            default:
                KeyCodecException.fail((short) 0x0003);
                return null;
        }
        return result;
    }

    public abstract void encrypt(byte[] data, short offset, short length);

    public abstract short transform(byte[] data, short offset, short length, byte[] tag, short tagOffset);

    public abstract void decrypt(byte[] data, short offset, short length) throws KeyCodecException;

    public abstract byte getKeyType();
}
