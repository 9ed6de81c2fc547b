// Stand-in for Smooch's ConversationDelegate: the conversation's events that the app overrides.
package io.smooch.core;

import java.util.List;

public interface ConversationDelegate {
    void onMessagesReceived(Conversation conversation, List<Message> messages);

    void onMessagesReset(Conversation conversation, List<Message> messages);

    void onUnreadCountChanged(Conversation conversation, int unreadCount);

    void onMessageSent(Message message, MessageUploadStatus status);

    void onInitializationStatusChanged(InitializationStatus status);

    void onSmoochShown();

    void onSmoochHidden();

    boolean shouldTriggerAction(MessageAction messageAction);
}
