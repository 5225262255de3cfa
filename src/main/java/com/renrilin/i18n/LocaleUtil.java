/*
 * Static helpers that parse a locale name into a Locale and compare two Locales loosely, with the
 * first argument acting as the pattern.
 */
package com.renrilin.i18n;

import java.util.Locale;

/**
 * Conversions between locale names such as "en", "en_US" or "de_DE_EURO" and Locales.
 */
public final class LocaleUtil {

    private LocaleUtil() {
    }

    /**
     * @return the Locale named language[_country[_variant]] (a '-' also separates), or null for a
     *         null or blank name.
     */
    public static Locale getLocale(String name) {
        if (name == null || name.trim().length() == 0) {
            return null;
        }
        // The split limit of 3 lets a variant keep its own underscores: "de_DE_EURO_X" gives the
        // variant "EURO_X".
        String[] parts = name.trim().replace('-', '_').split("_", 3);
        if (parts.length == 1) {
            return new Locale(parts[0]);
        } else if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }

    /**
     * Compares as far as the first locale is given: "en" equals "en_US", but "en_US" does not equal
     * "en_GB" nor "en". Two nulls are equal.
     */
    public static boolean equals(Locale l1, Locale l2) {
        // Not symmetric: equals(en, en_US) is true but equals(en_US, en) is false, since only l1's
        // empty parts act as wildcards.
        if (l1 == null || l2 == null) {
            return l1 == l2;
        }
        if (!l1.getLanguage().equalsIgnoreCase(l2.getLanguage())) {
            return false;
        }
        if (l1.getCountry().length() > 0 && !l1.getCountry().equalsIgnoreCase(l2.getCountry())) {
            return false;
        }
        // An empty variant on l1 matches any variant on l2, including an empty one.
        return l1.getVariant().length() == 0 || l1.getVariant().equalsIgnoreCase(l2.getVariant());
    }
}
