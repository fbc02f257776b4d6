/*
 * Collects a type's configuration fields in one list: createWithFields starts a request with the
 * given fields, and addFields appends more after them, duplicates included.
 */
package org.britenor.plugin.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.britenor.plugin.configuration.fields.ConfigurationField;

/**
 * The fields a configurable type asks for, in the order they were added.
 */
public class ConfigurationRequest {
    private final List<ConfigurationField> fields = new ArrayList<>();

    public static ConfigurationRequest createWithFields(ConfigurationField... fields) {
        final ConfigurationRequest request = new ConfigurationRequest();
        request.addFields(Arrays.asList(fields));
        return request;
    }

    public void addFields(List<ConfigurationField> fields) {
        this.fields.addAll(fields);
    }

    public List<ConfigurationField> getFields() {
        // Returns the list itself, so a caller's changes change the request.
        return fields;
    }
}
