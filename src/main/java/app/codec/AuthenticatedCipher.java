/*
 * Joins the cipher and MAC contracts and adds block reset and block-length queries over buffer
 * ranges.
 */
package app.codec;

public interface AuthenticatedCipher extends CipherBase, MacBase {

    public void resetBlock(byte buffer[], short offset, short length) 
        throws KeyCodecException;

    public short getBlockLength(byte buffer[], short offset) throws KeyCodecException;

}
