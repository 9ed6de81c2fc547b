/*
 * Tests ZalberixSdkModule as the React host made it: the constructor starts the host and takes the
 * module from its native modules, so tests call the instance JavaScript would. Each call settles a
 * Promise whose value and settled state are read directly. Some settle only after main-thread
 * work, so those tests run the looper with TheApp.idleUntil before asserting.
 */
package com.zalberix.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.facebook.react.bridge.Promise;

import io.smooch.core.Smooch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ZalberixSdkModuleTest {
    private final MainApplication application = TheApp.application();
    private final ZalberixSdkModule module;

    /**
     * The host must be started first: module searches the host's native modules and throws
     * AssertionError when none matches.
     */
    public ZalberixSdkModuleTest() {
        TheApp.host();
        module = TheApp.module(ZalberixSdkModule.class);
    }

    @Test
    public void givesTheInitialNotificationOnce() {
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("NOTIFICATION_DATA", "{\"body\":\"hi\"}").apply();
        Promise first = new Promise();
        // The stored data goes to the first call only. The second call still resolves, but with
        // null rather than rejecting.
        module.getInitialNotification(first);
        Promise second = new Promise();
        module.getInitialNotification(second);
        assertEquals("{\"body\":\"hi\"}", first.value);
        assertTrue(second.resolved);
        assertNull(second.value);
    }

    @Test
    public void goesFullScreenWithTheOverlayPermissionElseAsksForIt() {
        // With no current activity, the promise resolves false.
        Promise noActivity = new Promise();
        module.goAndroidFullScreen(noActivity);
        TheApp.idleUntil(noActivity::isSettled);
        assertEquals(false, noActivity.value);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // onHostResume makes this plain activity the host's current activity.
        TheApp.host().onHostResume(activity);
        Promise asked = new Promise();
        module.goAndroidFullScreen(asked);
        // Without overlay permission, the module starts the overlay settings screen for a result
        // and leaves the promise pending.
        TheApp.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertFalse(asked.isSettled());

        // Once the permission reports granted, the call resolves true and the decor view gets both
        // the fullscreen and hide-navigation flags. The mask ignores any other flags.
        ShadowSettings.setCanDrawOverlays(true);
        Promise granted = new Promise();
        module.goAndroidFullScreen(granted);
        TheApp.idleUntil(granted::isSettled);
        assertEquals(true, granted.value);
        int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                visibility & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
    }

    @Test
    public void opensTheChatWindowWithItsSettings() {
        Promise opened = new Promise();
        // The empty string goes in the logo position. The started intent carries the other
        // settings as extras, with IS_SAME_TOKEN false.
        module.openChatWindow("app-1", "guest-7", "jwt-7", "Concierge", "", "Hello", opened);
        Intent chat = shadowOf(application).getNextStartedActivity();
        assertEquals(ZalberixConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("app-1", chat.getStringExtra("SMOOCH_APP_ID"));
        assertEquals("guest-7", chat.getStringExtra("USER_ID"));
        assertEquals("jwt-7", chat.getStringExtra("SMOOCH_JWT"));
        assertEquals("Concierge", chat.getStringExtra("CHAT_WINDOW_TITLE"));
        assertEquals("Hello", chat.getStringExtra("SMOOCH_DISPLAY_TEXT"));
        assertFalse(chat.getBooleanExtra("IS_SAME_TOKEN", true));
        assertEquals(true, opened.value);
        Promise closed = new Promise();
        // The started intent is only recorded, so no chat activity exists here, yet closing still
        // resolves true.
        module.closeChatWindow(closed);
        assertEquals(true, closed.value);
    }

    @Test
    public void togglesTheChatReply() {
        // The reply toggles write Smooch's conversationInputDisplayed flag directly.
        module.disableSmoochReply();
        assertFalse(Smooch.conversationInputDisplayed);
        module.enableSmoochReply();
        assertTrue(Smooch.conversationInputDisplayed);
    }
}
