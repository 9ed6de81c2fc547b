package app.codec;

import com.assaabloy.seos.access.apdu.ApduResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The applet's responses to an offline script, up to the first that failed.
 */
public final class OfflineScriptResult {
    private final List<ApduResult> responses;

    public OfflineScriptResult(List<ApduResult> responses) {
        // The list given is kept, not copied.
        this.responses = responses;
    }

    public List<ApduResult> getResponses() {
        return responses;
    }

    /** The responses as hex strings, as the endpoint server reads them. */
    public List<String> getResponseApdus() {
        // One hex string per response, in the order the commands ran.
        List<String> hex = new ArrayList<>();
        for (ApduResult response : responses) {
            hex.add(response.toHexString());
        }
        return hex;
    }
}
