/*
 * Reads the list of mobile keys from the secure element session. For each key with a non-empty
 * readback URL, it runs an ApduExchanger for that key's external id and identifier against the
 * URL. A failure on one key is caught so later keys are still handled, and any failure while
 * loading the list ends the run without an error reaching the caller.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.MobileKey;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadbackSynchronizer {

    private static final Logger LOG = LoggerFactory.getLogger(ReadbackSynchronizer.class);

    private final SeosSecureElement seSession;

    public ReadbackSynchronizer(SeosSecureElement seSession) {
        this.seSession = seSession;
    }

    private void syncReadbacks(List<MobileKey> mobileKeys) {
        for (MobileKey mobileKey : mobileKeys) {
            try {
                String readbackUrl = mobileKey.getReadbackURL();
                // Keys with a null or empty readback URL are skipped without contacting anything.
                if (readbackUrl != null && readbackUrl.length() > 0) {
                    new ApduExchanger(seSession, mobileKey.getExternalId(), mobileKey.getIdentifier().value()).performExchange(readbackUrl);
                }
            } catch (Exception ex) {
                mobileKey.getIdentifier().value();
            }
        }
    }

    /**
     * synchronized, so overlapping calls on one instance run one after another rather than
     * exchanging with the secure element at the same time.
     */
    public synchronized void synchronizeReadbacks() {
        try {
            KeyStore keyListSource = new KeyStore(seSession);
            List<MobileKey> mobileKeys = keyListSource.loadKeys();
            syncReadbacks(mobileKeys);
        } catch (Exception ex) {
        }
    }

}
