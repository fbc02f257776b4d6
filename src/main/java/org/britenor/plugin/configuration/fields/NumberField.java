/*
 * A configuration field whose default is a number, as for grace and backlog.
 */
package org.britenor.plugin.configuration.fields;

public class NumberField extends ConfigurationField {
    public NumberField(String name, String humanName, Number defaultValue, String description, Optional optional) {
        super(name, humanName, defaultValue, description, optional);
    }
}
