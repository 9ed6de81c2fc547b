/*
 * Tests the chat activity by building it with Robolectric from intents, then reading Smooch's
 * static settings and fields, the toolbar views, started intents and events sent to JavaScript.
 * withExtras supplies the full set of extras the activity reads, while other tests use a data
 * bundle or no extras to reach the fallbacks. Smooch's state is static, so each assertion reads
 * what the most recently built activity set.
 */
package com.zalberix.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.anantara.android.app.R;
import com.facebook.react.bridge.WritableNativeMap;

import io.smooch.core.Message;
import io.smooch.core.MessageAction;
import io.smooch.core.Smooch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ZalberixConversationActivityTest {
    /**
     * Gives each test a fresh directory for the logo file, removed afterwards.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final MainApplication application = TheApp.application();

    /**
     * setup creates, starts and resumes the activity. The controller is returned so a test can
     * pause it afterwards.
     */
    private ActivityController<ZalberixConversationActivity> chat(Intent intent) {
        return Robolectric.buildActivity(ZalberixConversationActivity.class, intent).setup();
    }

    private Intent withExtras() {
        return new Intent(application, ZalberixConversationActivity.class)
                .putExtra("SMOOCH_APP_ID", "app-1").putExtra("USER_ID", "guest-7").putExtra("SMOOCH_JWT", "jwt-7")
                .putExtra("CHAT_WINDOW_TITLE", "Concierge").putExtra("SMOOCH_DISPLAY_TEXT", "Hello from room 12");
    }

    @Test
    public void initialisesSmoochFromTheExtrasAndBuildsItsToolbarWithTheGivenLogo() throws IOException {
        // A real 10x10 PNG is written so the activity has a decodable image at the file URI it
        // receives.
        File logo = folder.newFile("logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ZalberixConversationActivity activity = chat(withExtras().putExtra("CHAT_WINDOW_LOGO", logo.toURI().toString())).get();
        assertEquals("app-1", Smooch.getSettings().getIntegrationId());
        assertEquals("guest-7", Smooch.userId);
        assertEquals("jwt-7", Smooch.jwt);
        TextView title = activity.findViewById(R.id.toolbarTitle);
        assertEquals("Concierge", title.getText().toString());
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertEquals(Color.parseColor("#0B3D5C"), ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        ImageView logoView = activity.findViewById(R.id.toolbarLogo);
        // The logo appears asynchronously, so the main looper runs until the image view holds a
        // bitmap 10 pixels wide, which is the file just written.
        TheApp.idleUntil(() -> ((BitmapDrawable) logoView.getDrawable()).getBitmap().getWidth() == 10);
    }

    @Test
    public void takesTheChatFromTheDataBundleWithoutAnAppIdAndDefaultsWithoutExtras() {
        Bundle data = new Bundle();
        data.putString("property_smooch_app_id", "app-2");
        data.putString("smooch_user_jwt", "jwt-2");
        data.putString("userId", "guest-2");
        // Without a SMOOCH_APP_ID extra, the settings come from the data bundle's
        // property_smooch_app_id, smooch_user_jwt and userId keys, and the USER_ID extra is
        // ignored.
        chat(new Intent(application, ZalberixConversationActivity.class).putExtra("USER_ID", "ignored").putExtra("data", data));
        assertEquals("app-2", Smooch.getSettings().getIntegrationId());
        assertEquals("guest-2", Smooch.userId);
        assertEquals("jwt-2", Smooch.jwt);

        // With no extras at all, the integration id stays null and the title falls back to
        // Conversation.
        ZalberixConversationActivity bare = chat(new Intent(application, ZalberixConversationActivity.class)).get();
        assertNull(Smooch.getSettings().getIntegrationId());
        assertEquals("Conversation", ((TextView) bare.findViewById(R.id.toolbarTitle)).getText().toString());
    }

    @Test
    public void relaunchesItselfWhenNotConnectedAfterHalfASecondUnlessPaused() {
        chat(withExtras());
        // Half a second on the main looper lets the connection check run. The relaunch intent
        // carries the app id under SMOOCH_APP_TOKEN, not under the SMOOCH_APP_ID key it arrived
        // with.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent relaunch = shadowOf(application).getNextStartedActivity();
        assertEquals(ZalberixConversationActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals("app-1", relaunch.getStringExtra("SMOOCH_APP_TOKEN"));
        assertEquals("guest-7", relaunch.getStringExtra("USER_ID"));

        // A chat paused before the same 500 ms have passed starts no activity.
        chat(withExtras()).pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void tagsOnlyTheFirstOutgoingMessageWithTheDisplayText() {
        chat(withExtras());
        // beforeSend is called directly on the delegate the activity installed. Only the first
        // message gets the metadata map, and the second keeps null.
        Message first = Smooch.messageModifierDelegate.beforeSend(null, new Message("Hi"));
        Message second = Smooch.messageModifierDelegate.beforeSend(null, new Message("Still there?"));
        assertEquals(Map.of("autoreply_display_text", "Hello from room 12"), first.metadata);
        assertNull(second.metadata);
    }

    @Test
    public void handsUriActionsToJavaScriptAndCloses() {
        // The host provides the React context through which events reach JavaScript.
        TheApp.host();
        ZalberixConversationActivity activity = chat(withExtras()).get();
        // An https link returns true, leaving the SDK to handle it and the activity open. A
        // non-web URI returns false, is sent as exactly one SMOOCH_EVENT carrying
        // screenDestination, and finishes the activity.
        assertTrue(activity.shouldTriggerAction(new MessageAction("buy", "https://shop.example/item")));
        assertFalse(activity.isFinishing());
        assertFalse(activity.shouldTriggerAction(new MessageAction("link", "app://rooms/12")));
        assertEquals("app://rooms/12", ((WritableNativeMap) TheApp.events("SMOOCH_EVENT").get(0)).getString("screenDestination"));
        assertEquals(1, TheApp.events("SMOOCH_EVENT").size());
        assertTrue(activity.isFinishing());
    }
}
