package org.britenor.plugin;

/**
 * A message together with the index that holds it.
 */
public class MessageSummary {
    private final String index;
    private final Message message;

    public MessageSummary(String index, Message message) {
        this.index = index;
        this.message = message;
    }

    public String getIndex() {
        return index;
    }

    public Message getMessage() {
        return message;
    }
}
