package app.codec;

/**
 * Stand-in for the base of the string decoders (Utf16Transcoder extends it). It decodes nothing:
 * transcode returns its input unchanged.
 */
public class KeyedDecoderBase {

    /**
     * xorKey and stride are not read; any input comes back exactly as given.
     */
    public String transcode(String input, char xorKey, char stride) {
        return input;
    }
}
