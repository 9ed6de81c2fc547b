package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ServiceInfo;
import android.nfc.cardemulation.HostApduService;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.mobilekeys.api.hce.NfcConfiguration;
import com.assaabloy.mobilekeys.api.hce.NfcParameters;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's HCE service, which Android hands the APDUs of an NFC reader the phone is held to. */
@RunWith(RobolectricTestRunner.class)
public class HceTest {
    /**
     * A SELECT for an AID with no applet behind it, used by both tests.
     */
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
        // Android binds card emulation services only when they are guarded by this permission.
        assertEquals("android.permission.BIND_NFC_SERVICE", info.permission);

        HceService service = Robolectric.buildService(HceService.class).create().get();
        // A null return means no response is sent for the command.
        assertNull(service.processCommandApdu(UNKNOWN_SELECT, null));
        assertNull(service.processCommandApdu(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes(), null));
        assertEquals("SetupHost.getMobileKeys", Stops.where(assertThrows(NullPointerException.class, () -> service.onDeactivated(0))));
    }

    /**
     * With the SDK built past its stops (TestSdk, personalized with one key): the service answers
     * a SELECT of an unknown AID with 6A 82 (an INFO to the listener), a SELECT of the SEOS applet
     * through SeosReaderSession2 and the secure element with the applet's FCI, and then the key's
     * ADF and its OTP counter from the applet stand-in; deactivation closes the session, and the
     * CLOSED event reaches the app's ReaderConnectionListener.
     */
    @Test
    public void aReaderReachesTheKeysThroughTheServiceUntilDeactivated() {
        // Set before the service is built because getMobileKeys reads this static field; it stays
        // set for later tests in the same class loader.
        SdkHceService.sdk = new TestSdk(RuntimeEnvironment.getApplication()).personalized();
        List<String> heard = new ArrayList<>();
        // Registered before any command so every event of the session is heard.
        ReaderConnectionCallback callback = new ReaderConnectionCallback(RuntimeEnvironment.getApplication());
        callback.registerReceiver(new ReaderConnectionListener() {
            @Override
            public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
                heard.add("OPENED");
            }

            @Override
            public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus) {
                heard.add("FAILED");
            }

            @Override
            public void onReaderConnectionClosed(Reader reader, OpeningResult openingResult) {
                heard.add("CLOSED");
            }
        });
        HceService service = Robolectric.buildService(SdkHceService.class).create().get();

        // Once the SDK is in place, the unknown AID is answered instead of ignored.
        assertEquals("6A82", HexUtils.toHex(service.processCommandApdu(UNKNOWN_SELECT, null)));
        assertEquals("6F088406F053454F53019000", HexUtils.toHex(service.processCommandApdu(
                SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes(), null)));
        assertEquals("06082B06010401811E019000", HexUtils.toHex(service.processCommandApdu(Select.extendedSelectAdf(TestSdk.KEY).toApdu().toBytes(), null)));
        assertEquals("DF4004000000079000", HexUtils.toHex(service.processCommandApdu(
                Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE).toApdu().toBytes(), null)));

        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        // The CLOSED broadcast is delivered on the main looper, so it is drained before the
        // listener is removed.
        shadowOf(Looper.getMainLooper()).idle();
        callback.unregisterReceiver();
        // One event of each kind, in this order.
        assertEquals(Arrays.asList("OPENED", "FAILED", "CLOSED"), heard);
    }

    /** HceService with the SDK of TestSdk in place of MobileKeysApi's, and NFC answered with the screen off. */
    public static class SdkHceService extends HceService {
        /**
         * Static because Android builds the service itself; each test sets it before building.
         */
        static TestSdk sdk;

        @Override
        public MobileKeys getMobileKeys() {
            return sdk.keys;
        }

        @Override
        public NfcParameters getNfcParameters() {
            // Lets the service answer commands while the screen is off.
            return new NfcConfiguration.Builder().unsafe_setAttemptNfcWithScreenOff(true).build();
        }
    }
}
