/*
 * Splits a property's text at a fixed delimiter and turns each trimmed, non-empty piece into a
 * value through the subclass's convertItem, giving a read-only list.
 */
package com.renrilin.utils.properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A property whose text is a list of items split at a delimiter; the items are trimmed and empty
 * ones are skipped.
 */
public abstract class ListProperty<T> extends AbstractProperty<List<T>> {

    private final String delimiter;

    protected ListProperty(final String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Turns one item's text into its value.
     */
    protected abstract T convertItem(String item);

    @Override
    protected List<T> parseValue(final String s) {
        if (s == null) {
            return null;
        }
        final List<T> list = new ArrayList<T>();
        // Pattern.quote makes the delimiter literal, so "." or "|" split as plain characters
        // rather than as regex syntax.
        for (String item : s.split(Pattern.quote(delimiter))) {
            final String trimmed = item.trim();
            if (trimmed.length() > 0) {
                list.add(convertItem(trimmed));
            }
        }
        // Null text gives null, while text made only of delimiters and blanks gives an empty list.
        return Collections.unmodifiableList(list);
    }
}
