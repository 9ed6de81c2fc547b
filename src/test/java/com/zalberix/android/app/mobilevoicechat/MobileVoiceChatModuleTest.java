/*
 * Tests the voice-chat bridge module: headset plug handling, recording into the audio folder, the
 * permission request, reading audio durations, the beep player, local notifications and the
 * recording service. Events sent under MOBILE_VOICE_CHAT_EVENT are flattened to "key=value"
 * strings, so a whole sequence can be compared as one list. The constructor grants RECORD_AUDIO
 * for every test, and the permission test revokes it again. Several tests build MainActivity
 * first: the permission test reads that activity's requested permissions, and the beep test reads
 * the player held in MainActivity.Companion.
 */
package com.zalberix.android.app.mobilevoicechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableNativeMap;
import com.zalberix.android.app.MainActivity;
import com.zalberix.android.app.MainApplication;
import com.zalberix.android.app.TheApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MobileVoiceChatModuleTest {
    private final MainApplication application = TheApp.application();
    private final MobileVoiceChatModule module;

    public MobileVoiceChatModuleTest() {
        TheApp.host();
        module = TheApp.module(MobileVoiceChatModule.class);
        // RECORD_AUDIO is granted up front so the recording paths run without a prompt.
        // withoutThePermissionRecordingAsksForIt denies it again for its own case.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Reads only the first key of each event map, which gives strings such as "startAlready=true".
     */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Object event : TheApp.events("MOBILE_VOICE_CHAT_EVENT")) {
            WritableNativeMap map = (WritableNativeMap) event;
            String key = map.keySetIterator().nextKey();
            events.add(key + "=" + map.getString(key));
        }
        return events;
    }

    /**
     * Broadcasts a headset change, where state 1 means plugged in and 0 means unplugged. It then
     * idles the main looper so the registered receiver runs before the next assertion.
     */
    private void headset(int state) {
        application.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aHeadsetStartsAndStopsTheOpenMicUntilTheReceiverStops() {
        module.startHeadsetPlug();
        headset(1);
        headset(0);
        module.stopHeadsetPlug();
        headset(1);
        // Plugging in sends startAlready=true and unplugging sends startAlready=false. After
        // stopHeadsetPlug the third broadcast adds nothing, so the list stays at two events.
        assertEquals(List.of("startAlready=true", "startAlready=false"), events());
    }

    @Test
    public void inTheChatAHeadsetOnlyStopsTheOpenMic() {
        module.startHeadsetPlugInChat();
        headset(1);
        // In chat mode, plugging in a headset sends no event.
        assertTrue(events().isEmpty());
        module.startVoxFree();
        headset(0);
        // The two events appear only after startVoxFree and the unplug, with true first and false
        // second.
        assertEquals(List.of("startAlready=true", "startAlready=false"), events());
    }

    @Test
    public void recordsIntoTheAppsAudioFolder() {
        Robolectric.buildActivity(MainActivity.class).setup();
        module.createFolderAudio();
        // The folder must be created as "audio" under the app's internal files directory.
        assertTrue(new File(application.getFilesDir(), "audio").isDirectory());
        module.startVox("greeting");
        module.stopVox();
        // Starting and stopping a recording sends no event and posts no notification.
        assertTrue(events().isEmpty());
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void withoutThePermissionRecordingAsksForIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The permission is revoked after the activity exists, so startVoxFree must ask that
        // activity for RECORD_AUDIO and send no event.
        shadowOf(application).denyPermissions(Manifest.permission.RECORD_AUDIO);
        module.startVoxFree();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(events().isEmpty());
    }

    @Test
    public void readsTheDurationOfARecording() {
        // The shadow retriever reports a duration of "1500" for this path only. The module must
        // resolve the int 1500 for it, while an unknown path is rejected with code "-1".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/audio/greeting.m4a"),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        Promise duration = new Promise();
        module.getDurationAudio("/audio/greeting.m4a", duration);
        assertEquals(1500, duration.value);
        Promise unknown = new Promise();
        module.getDurationAudio("/audio/missing.m4a", unknown);
        assertEquals("-1", unknown.code);
    }

    @Test
    public void playsTheBeepAndPostsLocalNotifications() {
        // Every media source gets a 100 ms duration and no preparation delay, so the player can
        // reach STARTED without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Robolectric.buildActivity(MainActivity.class).setup();
        module.playBeepSound();
        // The beep is played by the player held in MainActivity.Companion, which is read after the
        // activity was built above.
        ShadowMediaPlayer player = Shadow.extract(MainActivity.Companion.getMediaPlayer());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        module.pushMobileVoiceNotificationLocal("Audio broadcast", "Your call is ready");
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification must carry the second argument as its text.
        assertEquals("Your call is ready", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void startsAndStopsTheRecordingService() {
        module.startRecordVoiceService();
        // Robolectric records each started and stopped service, and both records must name
        // VoiceRecordService.
        assertEquals(VoiceRecordService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        module.stopRecordVoiceService();
        assertEquals(VoiceRecordService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
    }
}
