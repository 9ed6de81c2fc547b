// Stand-in for Smooch's MessageAction: a message's button, its type and the URI it opens.
package io.smooch.core;

public class MessageAction {
    private final String type;
    private final String uri;

    public MessageAction(String type, String uri) {
        this.type = type;
        this.uri = uri;
    }

    public String getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }
}
