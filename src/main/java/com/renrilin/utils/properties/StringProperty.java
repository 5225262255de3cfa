/*
 * A property holding plain text, built through create, whose parse step returns the raw string as
 * the value.
 */
package com.renrilin.utils.properties;

import jakarta.annotation.Nonnull;

public class StringProperty extends AbstractProperty<String> {

    @Nonnull
    public static StringProperty create() {
        return new StringProperty();
    }

    protected StringProperty() {
        super();
    }

    @Override
    protected String parseValue(String valueString) {
        // No trimming or conversion, so empty or null input passes straight through.
        return valueString;
    }
}
