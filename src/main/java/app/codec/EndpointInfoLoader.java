package app.codec;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * This device's endpoint: the id it goes by at the endpoint server, personalized once the SEOS
 * applet is installed on the secure element, last synced when its last transaction ended.
 */
public class EndpointInfoLoader {
    private final SeosSecureElement secureElement;
    private final DeviceInfo2 host;

    public EndpointInfoLoader(SeosSecureElement secureElement, DeviceInfo2 host) {
        this.secureElement = secureElement;
        this.host = host;
    }

    public EndpointInfo load() {
        String seosId = host.getStoredAlias();
        // No id means not set up: no SEOS id, not personalized, and -1 as the last-sync time.
        if (seosId == null) {
            return new EndpointInfo(null, false, -1);
        }
        // The personalization check opens a reader session on the secure element, so every load
        // talks to the hardware.
        return new EndpointInfo(seosId, appletInstalled(), host.getStoredLong(seosId));
    }

    private boolean appletInstalled() {
        ReaderSession session = secureElement.openReaderSession(secureElement.getAppletAid(), false);
        try {
            // Only NO_ERROR on the applet's SELECT counts as installed; any other status word
            // gives false.
            return StatusWord.NO_ERROR.equals(session.process(SeosApduFactory.selectAidCommand(secureElement.getAppletAid())).status());
        } finally {
            // Closed even when process() throws, so no session is left open.
            session.close();
        }
    }
}
