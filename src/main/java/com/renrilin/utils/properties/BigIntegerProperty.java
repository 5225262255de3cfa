/*
 * Holds a property value as a BigInteger parsed from its text. The constructor is protected so
 * subclasses such as BinaryByteProperty can build on it.
 */
package com.renrilin.utils.properties;

import jakarta.annotation.Nonnull;

import java.math.BigInteger;

@SuppressWarnings("WeakerAccess,unused")
public class BigIntegerProperty extends AbstractNumberProperty<BigInteger> {

    @Nonnull
    public static BigIntegerProperty create() {
        return new BigIntegerProperty();
    }

    protected BigIntegerProperty() { }

    @Override
    protected BigInteger parseNumber(final String s) {
        return new BigInteger(s);
    }
}
