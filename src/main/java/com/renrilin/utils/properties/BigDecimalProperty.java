/*
 * Holds a property value as a BigDecimal parsed from its text. Instances come only from create(),
 * because the constructor is private.
 */
package com.renrilin.utils.properties;

import jakarta.annotation.Nonnull;

import java.math.BigDecimal;

@SuppressWarnings("WeakerAccess,unused")
public class BigDecimalProperty extends AbstractNumberProperty<BigDecimal> {

    @Nonnull
    public static BigDecimalProperty create() {
        return new BigDecimalProperty();
    }

    private BigDecimalProperty() { }

    @Override
    protected BigDecimal parseNumber(final String s) {
        // Malformed text such as "1,5" throws NumberFormatException.
        return new BigDecimal(s);
    }
}
