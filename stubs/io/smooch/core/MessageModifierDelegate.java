// Stand-in for Smooch's MessageModifierDelegate: the app's hooks on a message before it is shown,
// notified or sent.
package io.smooch.core;

public interface MessageModifierDelegate {
    Message beforeDisplay(ConversationDetails conversationDetails, Message message);

    Message beforeNotification(String conversationId, Message message);

    Message beforeSend(ConversationDetails conversationDetails, Message message);
}
