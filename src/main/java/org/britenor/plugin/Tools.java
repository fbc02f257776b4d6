package org.britenor.plugin;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class Tools {
    private Tools() {
    }

    /**
     * A Number is returned as it is and a numeric String parsed; anything else gives the default.
     */
    public static Number getNumber(Object value, Number defaultValue) {
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            return value instanceof String ? Double.valueOf((String) value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static DateTime nowUTC() {
        return DateTime.now(DateTimeZone.UTC);
    }
}
