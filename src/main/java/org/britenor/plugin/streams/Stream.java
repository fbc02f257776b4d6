package org.britenor.plugin.streams;

/**
 * A stream of messages; its messages carry its id in their "streams" field.
 */
public class Stream {
    private final String id;

    public Stream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
