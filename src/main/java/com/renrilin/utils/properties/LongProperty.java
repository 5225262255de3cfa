/*
 * Holds a Long parsed with Long.valueOf, and offers primitive and checked int views of it.
 */
package com.renrilin.utils.properties;

import jakarta.annotation.Nonnull;

@SuppressWarnings("WeakerAccess,unused")
public class LongProperty extends AbstractNumberProperty<Long> {

    @Nonnull
    public static LongProperty create() {
        return new LongProperty();
    }

    protected LongProperty() { }

    public long getValueAsPrimitive() {
        // Unboxing throws NullPointerException when the value is null.
        return getValue();
    }

    public int getValueAsInt() {
        final long longValue = getValueAsPrimitive();
        // 3000000000 is above 2147483647, so it throws ArithmeticException instead of wrapping to
        // a negative int.
        toIntOverflowCheck(longValue);

        return (int)longValue;
    }

    protected void toIntOverflowCheck(final long longValue) {
        if (longValue > Integer.MAX_VALUE || longValue < Integer.MIN_VALUE) {
            throw new ArithmeticException("Long with value: "+longValue+" cannot be safely cast to int");
        }
    }

    @Override
    protected Long parseNumber(final String s) {
        return Long.valueOf(s);
    }
}
