package com.zallania.alv2core.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.uecc.UEccUtility;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The lock-key service's start: the launcher's licence check refuses every serial, and the
 * service's class stops at its first blank UUID. Behind them: the key agreement and the steps of
 * the mode states that run without the service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Alv2ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theLauncherRefusesTheSerialAndStartsNoService() {
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> new Alv2Launcher(app, "ALV2-0001-4F2A-9C1E"));
        assertEquals("Invalid SerialKey", refused.getMessage());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theServiceStopsAtTheFirstBlankUuidOfBaseBleService() {
        ExceptionInInitializerError stopped = assertThrows(ExceptionInInitializerError.class,
                () -> Robolectric.buildService(Alv2Service.class));
        IllegalArgumentException blank = (IllegalArgumentException) stopped.getCause();
        assertEquals("Invalid UUID string: ", blank.getMessage());
        StackTraceElement where = Arrays.stream(blank.getStackTrace())
                .filter(frame -> frame.getClassName().equals(BaseBleService.class.getName())).findFirst().get();
        assertEquals("<clinit>", where.getMethodName());
        assertEquals(50, where.getLineNumber());
    }

    @Test
    public void bothSidesOfTheKeyExchangeAgreeOnOneSecret() {
        UEccUtility phone = new UEccUtility();
        UEccUtility lock = new UEccUtility();
        byte[] phonePublic = new byte[40];
        byte[] phonePrivate = new byte[20];
        byte[] lockPublic = new byte[40];
        byte[] lockPrivate = new byte[20];
        assertTrue(phone.a(phonePublic, phonePrivate));
        assertTrue(lock.a(lockPublic, lockPrivate));
        byte[] phoneSecret = new byte[20];
        byte[] lockSecret = new byte[20];
        assertTrue(phone.b(lockPublic, phonePrivate, phoneSecret));
        assertTrue(lock.b(phonePublic, lockPrivate, lockSecret));
        assertArrayEquals(phoneSecret, lockSecret);
        assertFalse(Arrays.equals(new byte[20], phoneSecret));
    }

    @Test
    public void theModesWaitOnEarlyAcksAndIgnoreTheCommandsOfTheOthers() {
        // Without a service: each step below that touched it would throw.
        byte[] verdictOk = {0x02, 0x05, 0};
        byte[] command = new byte[222];
        KeyLoadState auth = new KeyLoadState(null);
        auth.onSendComplete();
        auth.onKeyInfo(command, command.length);
        auth.onKeyAttrInfo(command, command.length);
        PcAuthState recv = new PcAuthState(null);
        recv.onKeyAgreed();
        recv.onSendComplete();
        recv.onAuthResult(verdictOk, verdictOk.length);
        recv.onAuditWriteRequest(command, command.length);
        recv.onPacketType5(command, command.length);
        RssiSetState setRssi = new RssiSetState(null);
        setRssi.onSendComplete();
        setRssi.onKeyInfo(command, command.length);
        setRssi.onAuditWriteRequest(command, command.length);
    }
}
