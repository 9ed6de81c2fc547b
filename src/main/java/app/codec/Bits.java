/*
 * An abstract digest API with short offsets and lengths: update takes input in parts, and doFinal
 * takes the last part with an output offset.
 */
package app.codec;

/** A message digest of the card layer. */
public abstract class Bits {
    public abstract void reset();

    public abstract byte getAlgorithm();

    public abstract byte getDigestLength();

    public abstract void update(byte[] input, short offset, short length);

    public abstract short doFinal(byte[] input, short offset, short length, byte[] output, short outputOffset);
}
