/*
 * Holds a constant of the enum class given to forEnum.
 */
package com.renrilin.utils.properties;

import jakarta.annotation.Nonnull;

@SuppressWarnings("WeakerAccess,unused")
public class EnumProperty<T extends Enum<T>> extends AbstractProperty<T> {

    private final Class<T> enumType;

    private EnumProperty(Class<T> enumType) {
        this.enumType = enumType;
    }

    @Nonnull
    public static <T extends Enum<T>> EnumProperty<T> forEnum(Class<T> enumType)
    {
        return new EnumProperty<>(enumType);
    }

    @Override
    protected T parseValue(String name)
    {
        // The text must match a constant's name exactly, case included, or
        // IllegalArgumentException is thrown.
        return Enum.valueOf(enumType, name);
    }

    public Class<T> getEnumType()
    {
        return enumType;
    }
}
