/*
 * Holds a Boolean property value. Boolean.valueOf returns true only for "true" in any letter case;
 * every other string, including null, gives false.
 */
package com.renrilin.utils.properties;

import jakarta.annotation.Nonnull;

@SuppressWarnings("WeakerAccess,unused")
public class BooleanProperty extends AbstractProperty<Boolean>
{
    @Nonnull
    public static BooleanProperty create()
    {
        return new BooleanProperty();
    }

    private BooleanProperty() { }

    /**
     * Sets the name and default directly, without annotation-driven population.
     */
    @Deprecated
    public BooleanProperty(String propertyName, Boolean defaultValue) {
        this.setPropertyName(propertyName);
        this.setDefault(defaultValue);
    }

    public boolean getValueAsPrimitive()
    {
        // Unboxing throws NullPointerException when the value is null.
        return getValue().booleanValue();
    }

    @Override
    protected Boolean parseValue(String s)
    {
        return Boolean.valueOf(s);
    }
}
