package app.codec;

/**
 * Reads a string one UTF-16 char at a time (Utf16Transcoder's input).
 */
public class CharSource {
    private final String text;
    private int index;

    public CharSource(String text) {
        this.text = text;
    }

    public boolean hasNext() {
        return index < text.length();
    }

    public int nextChar() {
        // Returns one UTF-16 code unit, so a surrogate pair takes two calls; past the end charAt
        // throws.
        return text.charAt(index++);
    }
}
