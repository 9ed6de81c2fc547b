/*
 * Combines the Header and KeyPairApi interfaces and adds update2 and doFinal2, both of which can
 * fail with KeyCodecException.
 */
package app.codec;

public interface Hasher extends Header, KeyPairApi {
    void update2(byte[] buffer, short offset, short length) throws KeyCodecException;

    short doFinal2(byte[] buffer, short offset) throws KeyCodecException;
}
