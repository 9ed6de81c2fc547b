// Stand-in for Smooch's ConversationDetails; the app only hands it on.
package io.smooch.core;

public class ConversationDetails {
}
