package app.codec;

/** A base of the card layer's key interfaces; nothing is called through it. */
public interface CipherBase {
}
