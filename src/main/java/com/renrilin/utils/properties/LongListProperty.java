/*
 * Holds a list of longs. ListProperty splits the text on a delimiter that is chosen only through
 * the semicolon or comma factories, because create is private.
 */
package com.renrilin.utils.properties;

import jakarta.annotation.Nonnull;

@SuppressWarnings("WeakerAccess,unused")
public class LongListProperty extends ListProperty<Long> {

    @Nonnull
    private static LongListProperty create(final String delimiter) {
        return new LongListProperty(delimiter);
    }

    @Nonnull
    public static LongListProperty usingSemicolonDelimiter() {
        return create(";");
    }

    @Nonnull
    public static LongListProperty usingCommaDelimiter() {
        return create(",");
    }

    private LongListProperty(final String delimiter) {
        super(delimiter);
    }

    @Override
    protected Long convertItem(final String item) {
        // Long.parseLong rejects surrounding whitespace, so "1, 2" parses only if the items are
        // trimmed before this call.
        return Long.parseLong(item);
    }
}
