/*
 * Holds a byte property value parsed with Byte.valueOf. Non-numeric text, or text outside -128 to
 * 127, throws NumberFormatException.
 */
package com.renrilin.utils.properties;

import jakarta.annotation.Nonnull;

@SuppressWarnings("WeakerAccess,unused")
public class ByteProperty extends AbstractProperty<Byte>
{
    @Nonnull
    public static ByteProperty create()
    {
        return new ByteProperty();
    }

    private ByteProperty() { }

    public byte getValueAsPrimitive()
    {
        return getValue().byteValue();
    }

    @Override
    protected Byte parseValue(String s)
    {
        return Byte.valueOf(s);
    }
}
