package app.codec;

/** A block cipher that {@link Interpolator}'s ciphertext stealing drives. */
public interface BlockCodec {
    /** Processes the last part of the data and returns the output length. */
    short process(byte[] src, short srcOff, short len, byte[] dst, short dstOff);

    /** Processes a part of the data, keeping the cipher's state for what follows; returns the output length. */
    short processPartial(byte[] src, short srcOff, short len, byte[] dst, short dstOff);
}
