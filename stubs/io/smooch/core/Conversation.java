// Stand-in for Smooch's Conversation; the app only hands it on.
package io.smooch.core;

public class Conversation {
}
