// Stand-in for Smooch's ConversationViewDelegate: the conversation screen's hooks that the app
// overrides.
package io.smooch.core;

import android.content.Intent;

public interface ConversationViewDelegate {
    void onStartActivityCalled(Intent intent);

    void onRequestPermissionsCalled(String[] permissions);

    boolean shouldCreateCustomConversationFlow();

    void onCreateConversationClick();
}
