/*
 * Drives MainActivity through Robolectric, after each test has first built the React Native host
 * through TheApp.host. The tests check the theme and launch-screen color, and that finishing
 * before destroy starts no new activity. They also check orientation locking by screen ratio, how
 * a launch intent's NOTIFICATION_DATA is saved to and cleared from default shared preferences, and
 * how notification ids are counted and posted.
 */
package com.zalberix.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.anantara.android.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start: MainActivity created and resumed (destroyed only once finished: any other
 * destruction relaunches the app and ends the process).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application that preference and notification checks read through.
     */
    private final MainApplication application = TheApp.application();

    @Before
    public void startHost() {
        // Built before any activity is set up, so the React context already exists when
        // MainActivity resumes; the current-activity check relies on this.
        TheApp.host();
    }

    private MainActivity launch(Intent intent) {
        // setup runs create, start and resume, so the returned activity is already resumed.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheLaunchScreenInTheAppThemeAndBecomesTheHostsActivity() {
        MainActivity activity = launch(null);
        TypedValue colorPrimary = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorPrimary, colorPrimary, true);
        int appColor = activity.getColor(R.color.colorPrimary);
        // The theme's colorPrimary resolves to the app's own color resource, and the first content
        // child is painted in that same color.
        assertEquals(appColor, colorPrimary.data);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(appColor, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
        assertSame(activity, MainActivity.Companion.getInstance());
        assertSame(activity, application.getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getCurrentActivity());
    }

    @Test
    public void closesWithoutRelaunchingTheAppWhenTheUserBacksOut() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // finish comes before pause, stop and destroy, so the activity is finishing when
        // destroyed. The null next-started activity shows that no relaunch intent was sent.
        controller.get().finish();
        controller.pause().stop().destroy();
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void locksPortraitOnlyOnScreensLongerThanTheRatioAllows() {
        // 320x480 dp is a 1.5 ratio and 360x640 dp is about 1.78. Only the longer screen gets
        // portrait, so the limit lies between these two ratios.
        RuntimeEnvironment.setQualifiers("w320dp-h480dp");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, launch(null).getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launch(null).getRequestedOrientation());
    }

    @Test
    public void savesTheNotificationDataOfTheLaunchIntentAndClearsItOnAnIntentWithout() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
        MainActivity activity = launch(new Intent(application, MainActivity.class).putExtra("NOTIFICATION_DATA", "{\"body\":\"hi\"}"));
        // The extra is stored verbatim. A later intent without it removes the key rather than
        // keeping the old value.
        assertEquals("{\"body\":\"hi\"}", preferences.getString("NOTIFICATION_DATA", null));
        activity.onNewIntent(new Intent(application, MainActivity.class));
        assertNull(preferences.getString("NOTIFICATION_DATA", null));
    }

    @Test
    public void notificationIdsCountUpAndWrapBeforeTheLargestInt() {
        Context context = application;
        // On fresh preferences, ids start at 1 and rise by one per call.
        assertEquals(1, MainActivity.Companion.nextNotificationId(context));
        assertEquals(2, MainActivity.Companion.nextNotificationId(context));
        // With MAX_VALUE - 1 stored as the last id, the next call returns 0 instead of MAX_VALUE,
        // so the counter wraps before the largest int.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("PUSH_PREFERENCE_LAST_NOTIF_ID", Integer.MAX_VALUE - 1).apply();
        assertEquals(0, MainActivity.Companion.nextNotificationId(context));
    }

    @Test
    public void showNotificationPostsEachUnderANewId() {
        MainActivity activity = launch(null);
        activity.showNotification("Audio", "First");
        activity.showNotification("Audio", "Second");
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two calls produce two separate notifications. The second is stored under id 2, on
        // channel 10001, with Second as its content text.
        assertEquals(2, shadowOf(manager).size());
        Notification second = shadowOf(manager).getNotification(2);
        assertEquals("10001", second.getChannelId());
        assertEquals("Second", second.extras.getString(Notification.EXTRA_TEXT));
    }
}
