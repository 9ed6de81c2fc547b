package app.codec;

/** Marks the card layer's helpers; nothing is called through it. */
public interface Configurable {
}
