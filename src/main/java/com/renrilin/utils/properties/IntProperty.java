/*
 * Holds an Integer parsed with Integer.valueOf. Text beyond the int range throws
 * NumberFormatException.
 */
package com.renrilin.utils.properties;

import jakarta.annotation.Nonnull;

@SuppressWarnings("WeakerAccess,unused")
public class IntProperty extends AbstractNumberProperty<Integer>
{
    @Nonnull
    public static IntProperty create()
    {
        return new IntProperty();
    }

    private IntProperty() { }

    public int getValueAsPrimitive()
    {
        // Throws NullPointerException when the value is null.
        return getValue().intValue();
    }

    @Override
    protected Integer parseNumber(String s)
    {
        return Integer.valueOf(s);
    }
}
