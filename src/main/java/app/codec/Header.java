package app.codec;

/** The public half of a {@link Packet} (key pair). */
public interface Header {
}
