/*
 * Lists the mobile keys by running one list-ADF APDU on the secure element and turning each ADF
 * object in the reply into a MobileKey. The key's OID and its hex id and name all come from that
 * ADF's SEOS data.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The mobile keys the SEOS applet holds: one per active ADF, known by the ADF's OID.
 */
public class KeyStore {
    private final SeosSecureElement secureElement;

    public KeyStore(SeosSecureElement secureElement) {
        this.secureElement = secureElement;
    }

    /** The keys, listed by the applet; none when the applet is not installed. */
    public List<MobileKey> loadKeys() {
        OfflineScriptResult result = secureElement.executeOfflineScript(new OfflineScript(
                Collections.singletonList(SeosApduFactory.listAdfCommand(false, false))));
        List<MobileKey> keys = new ArrayList<>();
        ApduResult response = result.getResponses().get(0);
        // Any status other than NO_ERROR yields an empty list instead of an error, so a caller
        // sees the same result for a missing applet as for an applet with no keys.
        if (!StatusWord.NO_ERROR.equals(response.status())) {
            return keys;
        }
        SeosInputStream adfs = new SeosInputStream(response.data());
        try {
            // Reads ADF objects until readObject returns null; the hex of each ADF's data serves
            // as both the key's id and its name.
            for (SeosObject adf = adfs.readObject(); adf != null; adf = adfs.readObject()) {
                String id = HexUtils.toHex(adf.seosData());
                keys.add(new MobileKey(new MobileKey.Identifier(new Oid(adf.seosData()), id), id, null));
            }
        } catch (IOException e) {
            // An unparsable reply becomes a SeosException, which listMobileKeys rethrows as a
            // MobileKeysException.
            throw new SeosException("Unreadable ADF list", e);
        }
        return keys;
    }
}
