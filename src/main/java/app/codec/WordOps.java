package app.codec;

/** A signature algorithm of the card layer: initialised with a key, it signs or verifies data. */
public abstract class WordOps {
    public abstract byte getAlgorithm();

    public abstract void initKey(Mixer key, byte mode) throws KeyCodecException;

    public abstract void init(Mixer key, byte mode, byte[] bArray, short bOff, short bLen) throws KeyCodecException;

    /**
     * Offsets and lengths are shorts, so no position past 32767 can be addressed.
     */
    public abstract boolean verify(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset, short sigLength) throws KeyCodecException;

    public abstract short sign(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset) throws KeyCodecException;

    public abstract void update(byte[] inBuff, short inOffset, short inLength) throws KeyCodecException;

    public abstract short getSignatureLength() throws KeyCodecException;
}
