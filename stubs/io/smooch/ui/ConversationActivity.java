// Stand-in for Smooch's ConversationActivity, the chat screen. It is plain: it draws no
// conversation. close() finishes the screen that is open.
package io.smooch.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.smooch.core.Conversation;
import io.smooch.core.ConversationDelegate;
import io.smooch.core.InitializationStatus;
import io.smooch.core.Message;
import io.smooch.core.MessageAction;
import io.smooch.core.MessageUploadStatus;

import java.util.List;

public abstract class ConversationActivity extends AppCompatActivity implements ConversationDelegate {
    private static ConversationActivity current;

    public static void close() {
        if (current != null) {
            current.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
    }

    @Override
    protected void onDestroy() {
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    public void onMessagesReceived(Conversation conversation, List<Message> messages) {
    }

    public void onMessagesReset(Conversation conversation, List<Message> messages) {
    }

    public void onUnreadCountChanged(Conversation conversation, int unreadCount) {
    }

    public void onMessageSent(Message message, MessageUploadStatus status) {
    }

    public void onInitializationStatusChanged(InitializationStatus status) {
    }

    public void onSmoochShown() {
    }

    public void onSmoochHidden() {
    }

    public boolean shouldTriggerAction(MessageAction messageAction) {
        return true;
    }
}
