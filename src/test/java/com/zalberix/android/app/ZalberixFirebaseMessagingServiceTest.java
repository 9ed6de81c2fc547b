/*
 * Feeds RemoteMessages to the messaging service set up by Robolectric and checks the effects. A
 * message with a body becomes a notification whose content intent opens MainActivity with the data
 * as JSON. A check_out command finishes an open chat. A recording is handed to JavaScript only
 * while the app process is in the background.
 */
package com.zalberix.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.WritableNativeMap;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZalberixFirebaseMessagingServiceTest {
    private final MainApplication application = TheApp.application();
    /**
     * Set up per test instance, so the service's create step has run before any message arrives.
     */
    private final ZalberixFirebaseMessagingService service = Robolectric.setupService(ZalberixFirebaseMessagingService.class);
    private final NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void postsAMessageAsANotificationThatOpensTheAppWithItsData() throws Exception {
        TheApp.host();
        service.onMessageReceived(new RemoteMessage(Map.of("title", "Welcome", "body", "Your room is ready")));
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Coral Bay Resorts", notification.getChannelId());
        assertEquals("Welcome", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The message data is serialized into the NOTIFICATION_DATA extra along with the
        // notification id, here the string 1 because it is the first notification posted.
        JSONObject data = new JSONObject(open.getStringExtra("NOTIFICATION_DATA"));
        assertEquals("Your room is ready", data.getString("body"));
        assertEquals("1", data.getString("notificationId"));

        // Launching with the saved intent stores its NOTIFICATION_DATA verbatim in default
        // preferences, linking the message to what MainActivity saves.
        Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals(open.getStringExtra("NOTIFICATION_DATA"),
                PreferenceManager.getDefaultSharedPreferences(application).getString("NOTIFICATION_DATA", null));
    }

    @Test
    public void checkOutClosesTheChatAndAMessageWithoutBodyPostsNothing() {
        ZalberixConversationActivity chat = Robolectric.buildActivity(ZalberixConversationActivity.class).setup().get();
        // A data map with a command and no body finishes the chat built above and posts zero
        // notifications.
        service.onMessageReceived(new RemoteMessage(Map.of("command", "check_out")));
        assertTrue(chat.isFinishing());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void handsARecordingToTheVoiceChatOnlyInTheBackground() {
        TheApp.host();
        RemoteMessage recording = new RemoteMessage(Map.of("message_body_type", "recording", "url", "https://cdn.example/a.m4a"));
        service.onMessageReceived(recording);
        // With the default foreground process state, no MOBILE_VOICE_CHAT_EVENT is emitted.
        assertTrue(TheApp.events("MOBILE_VOICE_CHAT_EVENT").isEmpty());

        // The process list is replaced by one entry for this package and pid at cached importance,
        // which the service treats as background. The same message then yields an event whose
        // autoPlay map holds the url.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                application.getPackageName(), Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(background));
        service.onMessageReceived(recording);
        WritableNativeMap event = (WritableNativeMap) TheApp.events("MOBILE_VOICE_CHAT_EVENT").get(0);
        assertEquals("https://cdn.example/a.m4a", event.getMap("autoPlay").getString("url"));
    }
}
