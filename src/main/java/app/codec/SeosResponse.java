package app.codec;

import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.util.SeosException;

/**
 * An authentication response as GENERAL AUTHENTICATE carries it (ISO/IEC 7816-4): the response
 * object 82 inside the dynamic authentication template 7C.
 */
public final class SeosResponse extends SeosObject {
    public static final SeosTag RESPONSE_TAG = new SeosTag(0x82);
    private static final SeosTag TEMPLATE_TAG = new SeosTag(0x7C);

    public SeosResponse(SeosTag tag, byte[] value) {
        super(tag, value);
    }

    /** The objects inside the response's authentication template. */
    public static TlvNode parseTemplate(byte[] response) {
        // Only the 7C template is read, and bytes outside it are ignored.
        byte[] template = new TlvNode(response).bytesOf(TEMPLATE_TAG);
        if (template == null) {
            throw new SeosException("Invalid response, expected an authentication template");
        }
        // A missing template throws instead of yielding an empty node.
        return new TlvNode(template);
    }
}
