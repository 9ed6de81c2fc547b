// Stand-in for Smooch's core (the chat service's SDK). No chat server can be reached: init keeps
// the settings, a login never succeeds and the connection is never made. It keeps what the app sets
// (the settings, the user, whether the reply field shows, the message modifier) where a test reads it.
package io.smooch.core;

import android.app.Application;

public class Smooch {
    private static Settings settings;
    private static InitializationStatus initializationStatus;
    public static String userId;
    public static String jwt;
    public static boolean conversationInputDisplayed = true;
    public static MessageModifierDelegate messageModifierDelegate;

    public static void init(Application application, Settings settings, SmoochCallback<InitializationStatus> callback) {
        Smooch.settings = settings;
        initializationStatus = InitializationStatus.SUCCESS;
        callback.run(new Response<>(initializationStatus));
    }

    public static void login(String userId, String jwt, SmoochCallback<LoginResult> callback) {
        Smooch.userId = userId;
        Smooch.jwt = jwt;
        callback.run(new Response<>(LoginResult.ERROR));
    }

    public static void destroy() {
        settings = null;
        initializationStatus = null;
        userId = null;
        jwt = null;
    }

    public static InitializationStatus getInitializationStatus() {
        return initializationStatus;
    }

    public static SmoochConnectionStatus getSmoochConnectionStatus() {
        return initializationStatus == null ? null : SmoochConnectionStatus.DISCONNECTED;
    }

    public static Settings getSettings() {
        return settings;
    }

    /**
     * The token is dropped here; Smooch itself registers it for push notifications.
     */
    public static void setFirebaseCloudMessagingToken(String token) {
    }

    public static void setConversationInputDisplayed(boolean displayed) {
        conversationInputDisplayed = displayed;
    }

    public static void setMessageModifierDelegate(MessageModifierDelegate delegate) {
        messageModifierDelegate = delegate;
    }
}
