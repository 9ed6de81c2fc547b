package app.codec;

/** The private half of a {@link Packet} (key pair). */
public interface Trailer {
}
