package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ComponentName;
import android.content.pm.ServiceInfo;

import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's HCE service, which Android hands the APDUs of an NFC reader the phone is held to. */
@RunWith(RobolectricTestRunner.class)
public class HceTest {
    private static final byte[] UNKNOWN_SELECT = SeosApduFactory.selectAidCommand(new byte[] {(byte) 0xA0, 0, 0, 3, 0x10}).toBytes();

    /**
     * The service is in the manifest for the SEOS applet's AID. Without the SDK built
     * (MobileKeysApi.initialize stops at MobileKeyStore's constructor, see MobileKeysTest) it does
     * not take part in a transaction: every command is left unanswered, and a deactivation stops
     * where SetupHost reaches for the SDK's mobile keys.
     */
    @Test
    public void withoutTheSdkTheServiceAnswersNothing() throws Exception {
        ServiceInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getServiceInfo(new ComponentName(RuntimeEnvironment.getApplication(), HceService.class), 0);
        assertEquals("android.permission.BIND_NFC_SERVICE", info.permission);

        HceService service = Robolectric.buildService(HceService.class).create().get();
        assertNull(service.processCommandApdu(UNKNOWN_SELECT, null));
        assertNull(service.processCommandApdu(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes(), null));
        assertEquals("SetupHost.getMobileKeys", Stops.where(assertThrows(NullPointerException.class, () -> service.onDeactivated(0))));
    }
}
