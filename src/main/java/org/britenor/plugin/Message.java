/*
 * Searches builds it from a hit's document id and source map, and the map is kept as given.
 */
package org.britenor.plugin;

import java.util.Map;

/**
 * One stored message: its id and its fields.
 */
public class Message {
    private final String id;
    private final Map<String, Object> fields;

    public Message(String id, Map<String, Object> fields) {
        this.id = id;
        this.fields = fields;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
