package app.codec;

/** A random data source of the card layer. */
public abstract class BlockTransform2 {
    /** Adds length bytes from offset to the seed. */
    public abstract void process(byte[] seed, short offset, short length);

    /** Fills length bytes from offset with random data. */
    public abstract void processChecked(byte[] buffer, short offset, short length) throws KeyCodecException;
}
