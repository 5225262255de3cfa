/*
 * Holds a Double parsed with Double.valueOf, which also accepts forms such as "1e3" and "NaN".
 */
package com.renrilin.utils.properties;

import jakarta.annotation.Nonnull;

@SuppressWarnings("WeakerAccess,unused")
public class DoubleProperty extends AbstractNumberProperty<Double>
{
    @Nonnull
    public static DoubleProperty create()
    {
        return new DoubleProperty();
    }

    private DoubleProperty() { }

    public double getValueAsPrimitive()
    {
        // Throws NullPointerException when the value is null.
        return getValue().doubleValue();
    }

    @Override
    protected Double parseNumber(String s)
    {
        return Double.valueOf(s);
    }
}
