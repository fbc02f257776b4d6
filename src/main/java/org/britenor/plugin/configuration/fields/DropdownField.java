package org.britenor.plugin.configuration.fields;

import java.util.Map;

/**
 * A field whose value is one of the keys of its values; each value is the key's label.
 */
public class DropdownField extends ConfigurationField {
    private final Map<String, String> values;

    public DropdownField(String name, String humanName, String defaultValue, Map<String, String> values, Optional optional) {
        super(name, humanName, defaultValue, null, optional);
        this.values = values;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
