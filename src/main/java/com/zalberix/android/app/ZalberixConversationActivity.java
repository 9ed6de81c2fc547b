/*
 * Shows the messaging SDK's conversation screen under a custom toolbar and hooks its message and
 * action callbacks. onCreate takes user id, app id, token, title and logo from intent extras or a
 * nested data bundle, initializes the SDK through MainApplication, schedules restartConversation,
 * registers itself as message modifier and builds the toolbar. paused, set in onPause, blocks that
 * delayed relaunch, and instance stays set until finishConversation clears it. beforeSend tags one
 * outgoing message with auto-reply metadata, and message actions carrying a URI are forwarded to
 * React Native instead of the default handling.
 */
package com.zalberix.android.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.anantara.android.app.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import io.smooch.core.Conversation;
import io.smooch.core.ConversationDelegate;
import io.smooch.core.ConversationDetails;
import io.smooch.core.ConversationViewDelegate;
import io.smooch.core.InitializationStatus;
import io.smooch.core.Message;
import io.smooch.core.MessageAction;
import io.smooch.core.MessageModifierDelegate;
import io.smooch.core.MessageUploadStatus;
import io.smooch.core.Smooch;
import io.smooch.core.SmoochConnectionStatus;
import io.smooch.ui.ConversationActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZalberixConversationActivity extends ConversationActivity implements MessageModifierDelegate, ConversationDelegate, ConversationViewDelegate   {
  /**
   * Set in onPause and never cleared in this class, so once the activity has paused the delayed
   * reconnection check no longer relaunches it.
   */
  private boolean paused = false;
  /**
   * 0 until a message gets the auto-reply metadata, then 1; onBackPressed resets it to 0.
   */
  private Integer autoReplyCount = 0;
  /**
   * Points to this activity from onCreate until finishConversation finishes it and sets it to
   * null, which turns later calls into no-ops.
   */
  public ZalberixConversationActivity instance;
  private FrameLayout rootLayout;
  private RelativeLayout conversationLayout;
  private LinearLayout.LayoutParams innerParams, toolbarParams;
  private LinearLayout toolbarLayout;
  private TextView toolbarTitleView;
  private ImageView toolbarLogoView;
  private String smoochAppId;
  private String chatTitle;
  private String chatLogo;

  /**
   * Runs 500 ms after onCreate; when the SDK reports a known status other than CONNECTED, it
   * starts a new copy of this activity in a new task with the same user, token, title and logo
   * extras. A null status does nothing.
   */
  private void restartConversation(String userId, String jwt, String chatTitle, String chatLogo) {
    if (!this.paused) {
      SmoochConnectionStatus connectionStatus = Smooch.getSmoochConnectionStatus();
      if (connectionStatus != null && !connectionStatus.toString().equals(SmoochConnectionStatus.CONNECTED.name())) {
        Intent activityIntent = new Intent(this.getApplicationContext(), ZalberixConversationActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.putExtra("USER_ID", userId);
        activityIntent.putExtra("SMOOCH_APP_TOKEN", this.smoochAppId);
        activityIntent.putExtra("SMOOCH_APP_ID", this.smoochAppId);
        activityIntent.putExtra("IS_SAME_TOKEN", true);
        activityIntent.putExtra("SMOOCH_JWT", jwt);
        activityIntent.putExtra("CHAT_WINDOW_TITLE", chatTitle);
        activityIntent.putExtra("CHAT_WINDOW_LOGO", chatLogo);
        this.startActivity(activityIntent);
      }
    }

  }

  /**
   * Runs on the worker thread started by initToolbar, since opening a URL connection on the main
   * thread throws NetworkOnMainThreadException; any failure is caught and the bundled logo stays.
   */
  private void loadLogo(String url) {
    try {
      InputStream inputStream = (new URL(url)).openConnection().getInputStream();
      Bitmap largeIcon = BitmapFactory.decodeStream(inputStream);
      RoundedBitmapDrawable roundedLargeIcon =
          RoundedBitmapDrawableFactory.create(this.getResources(), largeIcon);
      roundedLargeIcon.e(true);
      // views may only be changed on the main thread
      this.runOnUiThread(() -> this.toolbarLogoView.setImageDrawable(roundedLargeIcon));
    } catch (Exception exception) {
      exception.getMessage();
    }

  }

  private void onNavigationClick(View view) {
    finishConversation();
  }

  /**
   * The color strings are parsed outside the try, so a malformed resource value throws. With no
   * extras, getExtras() is null, the exception is caught, and the resource title and an empty logo
   * are used; an empty title extra also falls back to the resource title.
   */
  private void applyChatWindowSettings() {
    int toolbarColor = Color.parseColor(this.getString(R.string.chat_window_toolbar_background_color));
    int titleTextColor = Color.parseColor(this.getString(R.string.chat_window_text_title_color));
    String windowTitle = this.getString(R.string.Smooch_activityConversation);
    String windowLogo = "";
    try {
      windowTitle = this.getIntent().getExtras().getString("CHAT_WINDOW_TITLE");
      String messageUrl = this.getIntent().getExtras().getString("CHAT_WINDOW_LOGO");
      if (TextUtils.isEmpty(windowTitle)) {
        windowTitle = this.getString(R.string.Smooch_activityConversation);
      }

      if (!TextUtils.isEmpty(messageUrl)) {
        windowLogo = messageUrl;
      }
    } catch (Exception ignored) {

    }

    this.initToolbar(toolbarColor, titleTextColor, windowTitle, windowLogo);
  }

  /**
   * The toolbar layout is added inside the conversation layout, which goes into the cleared root,
   * and only then is the root set as content view. The bundled logo is shown at once, and a remote
   * one, if given, replaces it later.
   */
  private void initToolbar(int toolbarColor, int titleTextColor, String windowTitle, String windowLogo) {
    this.rootLayout = (FrameLayout) this.getLayoutInflater().inflate(R.layout.smooch_fragment_conversation, null, false);
    this.conversationLayout = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.smooch_activity_conversation, null, false);
    this.innerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    this.toolbarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    this.toolbarLayout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.toolbar, null, false);
    this.innerParams.setMargins(0, 0, 0, 0);
    this.rootLayout.removeAllViewsInLayout();
    this.rootLayout.addView(this.conversationLayout, this.innerParams);
    this.conversationLayout.addView(this.toolbarLayout, this.toolbarParams);
    this.setContentView(this.rootLayout);
    Toolbar toolbar = this.toolbarLayout.findViewById(R.id.toolbar);
    this.toolbarTitleView = this.toolbarLayout.findViewById(R.id.toolbarTitle);
    this.toolbarLogoView = this.toolbarLayout.findViewById(R.id.toolbarLogo);
    Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.square_logo);
    RoundedBitmapDrawable roundedLargeIcon =
        RoundedBitmapDrawableFactory.create(this.getResources(), largeIcon);
    roundedLargeIcon.e(true);
    this.toolbarLogoView.setImageDrawable(roundedLargeIcon);
    if (!TextUtils.isEmpty(windowTitle) && this.toolbarTitleView != null) {
      this.toolbarTitleView.setText(windowTitle);
    }

    if (!TextUtils.isEmpty(windowLogo) && this.toolbarLogoView != null) {
      (new Thread(() -> loadLogo(windowLogo))).start();
    }

    toolbar.setBackgroundColor(toolbarColor);
    LinearLayout layout = this.toolbarLayout.findViewById(R.id.toolbar_title_layout);
    layout.setBackgroundColor(toolbarColor);
    TextView textView = layout.findViewById(R.id.toolbarTitle);
    textView.setTextColor(titleTextColor);
    // getSupportActionBar returns this toolbar only after setSupportActionBar has run.
    this.setSupportActionBar(toolbar);
    this.getSupportActionBar().y(true);
    this.getSupportActionBar().u(false);
    this.getSupportActionBar().t(true);
    toolbar.setNavigationOnClickListener((view) -> onNavigationClick(view));
  }

  /**
   * The new intent is not passed to setIntent, so getIntent() keeps returning the launch intent
   * afterwards.
   */
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    this.onStart();
  }

  /**
   * The keyboard is hidden while the focused view still exists, and the instance check makes
   * repeated calls do nothing.
   */
  public void finishConversation() {
    if (this.instance != null && !this.instance.isFinishing()) {
      this.hideKeyboard();
      this.instance.finish();
      this.instance = null;
    }

  }

  public void hideKeyboard() {
    View view = this.getCurrentFocus();
    if (view != null) {
      InputMethodManager keyboard = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
      keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

  }

  public Message beforeDisplay(ConversationDetails conversationDetails, Message message) {
    return message;
  }

  @Override
  public Message beforeNotification(String s, Message message) {
    return null;
  }

  /**
   * Only the first send after creation or a back press is tagged, and only when
   * SMOOCH_DISPLAY_TEXT is non-empty; setMetadata gives the message a one-entry map. With the
   * extra Hi, the first message gets autoreply_display_text=Hi and later ones pass unchanged.
   */
  public Message beforeSend(ConversationDetails conversationDetails, Message message) {
    String smoochDisplayText = this.getIntent().getStringExtra("SMOOCH_DISPLAY_TEXT");
    if (this.autoReplyCount < 1 && smoochDisplayText != null && !smoochDisplayText.equals("")) {
      Map<String, Object> metaData = new HashMap();
      metaData.put("autoreply_display_text", smoochDisplayText);
      message.setMetadata(metaData);
      this.autoReplyCount = 1;
    }

    return message;
  }

  /**
   * super is not called, so a back press only resets the auto-reply counter and finishes through
   * finishConversation.
   */
  public void onBackPressed() {
    this.autoReplyCount = 0;
    this.finishConversation();
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent receivedIntent = this.getIntent();
    if (receivedIntent != null) {
      Bundle extras = this.getIntent().getExtras();
      if (extras != null) {
        String logMessage;
        for (String key : extras.keySet()) {
          Object value = extras.get(key);
          if (value != null) {
            logMessage = String.format(" << %s %s (%s)", key, value.toString(), value.getClass().getName());
          }
        }
      }

      boolean isSameAppId = receivedIntent.getBooleanExtra("IS_SAME_TOKEN", true);
      boolean isFromOnAppLanded = receivedIntent.getExtras() != null && receivedIntent.getExtras().containsKey("GOTO_CHAT_WINDOW");
      String userId = null;
      String logMessage = "onCreate: isSameAppId " + isSameAppId;
      logMessage = "onCreate: isFromOnAppLanded " + isFromOnAppLanded;
      String jwt = receivedIntent.getStringExtra("SMOOCH_JWT");
      this.smoochAppId = receivedIntent.getStringExtra("SMOOCH_APP_ID");
      this.chatTitle = receivedIntent.getStringExtra("CHAT_WINDOW_TITLE");
      this.chatLogo = receivedIntent.getStringExtra("CHAT_WINDOW_LOGO");
      userId = receivedIntent.getStringExtra("USER_ID");
      // The nested data bundle is read only when SMOOCH_APP_ID is absent; it then overrides token,
      // title and user id, while the logo stays the top-level extra.
      if (this.smoochAppId == null && receivedIntent.getBundleExtra("data") != null) {
        Bundle bundleExtra = receivedIntent.getBundleExtra("data");
        this.smoochAppId = bundleExtra.getString("property_smooch_app_id");
        jwt = bundleExtra.getString("smooch_user_jwt");
        this.chatTitle = bundleExtra.getString("title");
        userId = bundleExtra.getString("userId");
      }

      logMessage = "onCreate: open smooch with smooch app id: " + this.smoochAppId;
      // The delayed check below inspects the connection status 500 ms after this initialization.
      MainApplication.Companion.initSmooch(userId, this.smoochAppId, jwt);
      // jwt and userId are reassigned above, so final copies are needed for the lambda to capture
      // them.
      final String jwtToken = jwt;
      final String chatUserId = userId;
      final String _chatTitle = this.chatTitle;
      final String _chatLogo = this.chatLogo;
      (new Handler()).postDelayed(() -> restartConversation(chatUserId, jwtToken, _chatTitle, _chatLogo), 500L);
    }

    // Registers this activity so the SDK calls its beforeDisplay, beforeSend and
    // beforeNotification hooks.
    Smooch.setMessageModifierDelegate(this);
    this.instance = this;
    // Reads only top-level extras, so a title from the nested data bundle does not reach the
    // toolbar.
    this.applyChatWindowSettings();
  }

  public void onCreateConversationClick() {
  }

  protected void onDestroy() {
    super.onDestroy();
  }

  public void onInitializationStatusChanged(InitializationStatus initializationStatus) {
    super.onInitializationStatusChanged(initializationStatus);
  }

  public void onMessageSent(Message message, MessageUploadStatus messageUploadStatus) {
    super.onMessageSent(message, messageUploadStatus);
    String messagePayload = message.getPayload();
    String logMessage = String.format("msg: %s", messagePayload);
  }

  public void onMessagesReceived(Conversation conversation, List<Message> list) {
    super.onMessagesReceived(conversation, list);
  }

  public void onMessagesReset(Conversation conversation, List<Message> list) {
    super.onMessagesReset(conversation, list);
  }

  public void onPause() {
    this.paused = true;
    super.onPause();
  }

  public void onPointerCaptureChanged(boolean hasCapture) {
  }

  public void onRequestPermissionsCalled(String[] strings) {
  }

  public void onResume() {
    super.onResume();
  }

  public void onSmoochHidden() {
    super.onSmoochHidden();
  }

  public void onSmoochShown() {
    super.onSmoochShown();
  }

  public void onStart() {
    super.onStart();
  }

  public void onStartActivityCalled(Intent intent) {
  }

  public void onStop() {
    super.onStop();
  }

  public void onUnreadCountChanged(Conversation conversation, int unreadCount) {
    super.onUnreadCountChanged(conversation, unreadCount);
  }

  public boolean shouldCreateCustomConversationFlow() {
    return false;
  }

  /**
   * An action with a non-empty URI and a type other than buy is sent to React Native as
   * SMOOCH_EVENT with screenDestination set to the URI, the chat closes, and false is returned; a
   * link action to rooms takes this path. Every other action gets the default handling.
   */
  public boolean shouldTriggerAction(MessageAction messageAction) {
    String destinationRoute = messageAction.getUri();
    if (!TextUtils.isEmpty(destinationRoute) && !messageAction.getType().equals("buy")) {
      WritableMap params = Arguments.createMap();
      params.putString("screenDestination", destinationRoute);
      ZalberixSdkModule.getZalberixSdkInstance().sendEventWithName("SMOOCH_EVENT", params);
      this.finishConversation();
      return false;
    } else {
      return super.shouldTriggerAction(messageAction);
    }
  }
}
