package com.renrilin.utils.properties;

import jakarta.annotation.Nonnull;

/**
 * Represents a property that contains a list of String items delimited by some character.
 */
public class StringListProperty extends ListProperty<String> {

    /** Delimit the list items with the comma (,) character */
    @Nonnull
    public static StringListProperty usingCommaDelimiter() {
        return create(",");
    }

    /** Delimit the list items with the semicolon (;) character */
    @Nonnull
    public static StringListProperty usingSemicolonDelimiter() {
        return create(";");
    }

    /** Delimit the list items with the colon (:) character */
    @Nonnull
    public static StringListProperty usingColonDelimiter() {
        return create(":");
    }

    @Nonnull
    private static StringListProperty create(String delimiter) {
        return new StringListProperty(delimiter);
    }

    /**
     * Private, so instances come only from the factories above, and the delimiter is always a
     * comma, semicolon or colon.
     */
    private StringListProperty(String delimiter) {
        super(delimiter);
    }

    /**
     * Items are returned unchanged; this class does no trimming or conversion.
     */
    @Override
    protected String convertItem(String item) {
        return item;
    }
}
