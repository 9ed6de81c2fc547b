/*
 * Handles push messages received through the Pusher FCM service. A recording message arriving
 * while the app is in the background is forwarded to the voice-chat module, and a check_out
 * command calls ConversationActivity.close. A message with a body becomes a high-priority
 * notification opening MainActivity with the data as JSON, unless the conversation screen is on
 * top and the message carries a chat app id. Notification ids come from a counter in default
 * shared preferences and double as PendingIntent request codes.
 */
package com.zalberix.android.app;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.miviza.sdk.R;
import com.pusher.pushnotifications.fcm.MessagingService;
import com.zalberix.android.app.mobilevoicechat.MobileVoiceChatModule;

import io.smooch.ui.ConversationActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZalberixFirebaseMessagingService extends MessagingService {
  /**
   * Increments the id stored in default preferences and saves it; with nothing stored the first id
   * is 1, and reaching Integer.MAX_VALUE wraps to 0 so the next increment cannot overflow.
   */
  private static int nextNotificationId(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    int next = prefs.getInt("PREFERENCE_LAST_NOTIF_ID", 0) + 1;
    if (next == Integer.MAX_VALUE) {
      next = 0;
    }

    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("PREFERENCE_LAST_NOTIF_ID", next);
    editor.apply();
    String logMessage = String.format("getNextNotifId: %s", next);
    return next;
  }

  public void closeChat() {
    ConversationActivity.close();
  }

  /**
   * The whole data map becomes the autoPlay map; if conversion fails, autoPlay is the string
   * failed. Nothing is sent when the voice-chat module has no instance.
   */
  public void sendRecordingPayload(Map data) {
    WritableMap params = Arguments.createMap();

    try {
      JSONObject json = new JSONObject(data);
      params.putMap("autoPlay", (new JsonConverter()).toWritableMap(json));
    } catch (Exception e) {
      params.putString("autoPlay", "failed");
    }
    MobileVoiceChatModule voiceChat = MobileVoiceChatModule.getMobileVoiceChatModuleInstance();
    if (voiceChat != null) voiceChat.sendEventWithName("MOBILE_VOICE_CHAT_EVENT", params);
  }

  public void onMessageReceived(RemoteMessage remoteMessage) {
    boolean isForeground = MainApplication.Companion.isAppInForeground(this.getApplicationContext());
    String messageBodyType = remoteMessage.getData().get("message_body_type");
    // Comparing the string form to false is the same as checking that the app is in the
    // background.
    if (String.valueOf(isForeground).equals("false") && messageBodyType != null && messageBodyType.equals("recording")) {
      this.sendRecordingPayload(remoteMessage.getData());
    }

    String command = remoteMessage.getData().get("command");
    // check_out closes the chat but processing continues, so the same message can still produce a
    // notification.
    if (command != null && command.equals("check_out")) {
      this.closeChat();
    }

    ActivityManager am = (ActivityManager) this.getApplicationContext().getSystemService(ACTIVITY_SERVICE);
    boolean isCorrectRoute = false;
    boolean isSmoochSource = false;
    if (am != null) {
      // Each task with a top activity overwrites both flags, so the result reflects the last such
      // task.
      for (ActivityManager.AppTask task : am.getAppTasks()) {
        if (task.getTaskInfo().topActivity != null) {
          isCorrectRoute = task.getTaskInfo().topActivity.getClassName().equals(ZalberixConversationActivity.class.getCanonicalName());
          isSmoochSource = remoteMessage.getData().get("property_smooch_app_id") != null;
        }
      }
    }

    // A notification is shown unless the conversation screen is on top and the message carries a
    // chat app id.
    if (!isCorrectRoute || !isSmoochSource) {
      int notificationId = nextNotificationId(this.getBaseContext());
      Map data = remoteMessage.getData();
      // Both entries are added before the map is serialized into the intent.
      data.put("notificationId", notificationId + "");
      data.put("user_interaction", "true");
      String content = (String) data.get("body");
      String title = (String) data.get("title");
      // A message without a body shows nothing.
      if (!TextUtils.isEmpty(content)) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("NOTIFICATION_DATA", (new Gson()).toJson(data));
        String logMessage = String.format("SDK_INT[%s] | CODES.S[%s]", Build.VERSION.SDK_INT, Build.VERSION_CODES.S);
        // Using the notification id as request code keeps each PendingIntent distinct, so older
        // notifications keep their own payload.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = (new NotificationCompat.Builder(this.getApplicationContext(), "Coral Bay Resorts")).setSmallIcon(com.anantara.android.app.R.mipmap.ic_notification).setLargeIcon(BitmapFactory.decodeResource(this.getResources(), com.huawei.hms.rn.availability.R.drawable.ic_launcher)).setContentTitle(TextUtils.isEmpty(title) ? this.getString(R.string.app_name) : title).setStyle((new NotificationCompat.BigTextStyle()).bigText(content)).setContentText(content).setLights(Color.RED, 300, 300).setContentIntent(pendingIntent).setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_MAX).setVibrate(new long[]{100L, 250L}).setDefaults(Notification.DEFAULT_ALL).setColor(Color.DKGRAY).setChannelId("Coral Bay Resorts").setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not change its importance, so this only
        // ensures the channel named in the builder exists.
        NotificationChannel channel = new NotificationChannel("Coral Bay Resorts", "Coral Bay Resorts", NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);
        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);
      }
    }
  }
}
