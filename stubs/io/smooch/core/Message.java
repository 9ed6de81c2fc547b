// Stand-in for Smooch's Message: its text and the metadata set on it.
package io.smooch.core;

import java.util.Map;

public class Message {
    private final String text;
    public Map<String, Object> metadata;

    public Message(String text) {
        this.text = text;
    }

    /**
     * This stub gives back the text, whereas Smooch's Message keeps its payload apart from its
     * text.
     */
    public String getPayload() {
        return text;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }
}
