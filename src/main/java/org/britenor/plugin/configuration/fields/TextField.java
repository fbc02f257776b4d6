/*
 * A configuration field whose default is a String; it adds nothing to ConfigurationField.
 */
package org.britenor.plugin.configuration.fields;

public class TextField extends ConfigurationField {
    public TextField(String name, String humanName, String defaultValue, String description, Optional optional) {
        super(name, humanName, defaultValue, description, optional);
    }
}
