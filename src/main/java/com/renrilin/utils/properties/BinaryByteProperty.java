/*
 * Holds a non-negative whole amount of bytes, counted in a fixed BinaryByteUnit and optionally
 * capped by a maximum in that same unit. Parsing reuses BigIntegerProperty and then applies the
 * cap and sign checks. The getters convert the stored amount into another unit through the defined
 * unit's conversion methods.
 */
package com.renrilin.utils.properties;

import com.renrilin.io.BinaryByteUnit;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;

import java.math.BigInteger;

@SuppressWarnings("WeakerAccess,unused")
public class BinaryByteProperty extends BigIntegerProperty {

    private final BinaryByteUnit definedUnit;
    /**
     * Null means there is no upper limit.
     */
    private final BigInteger maxInUnit;

    @Nonnull
    public static BinaryByteProperty create(final BinaryByteUnit unit) {
        // The cast picks the BigInteger overload; a bare null would match both create overloads.
        return create(unit, (BigInteger)null);
    }

    @Nonnull
    public static BinaryByteProperty create(final BinaryByteUnit unit, final BigInteger maxInUnit) {
        return new BinaryByteProperty(unit, maxInUnit);
    }

    @Nonnull
    public static BinaryByteProperty create(final BinaryByteUnit unit, final Long maxInUnit) {
        // A null Long maps to a null BigInteger, which means no cap.
        final BigInteger maxInUnitBI = maxInUnit == null ? null : BigInteger.valueOf(maxInUnit);
        return new BinaryByteProperty(unit, maxInUnitBI);
    }

    private BinaryByteProperty(final BinaryByteUnit unit, final BigInteger maxInUnit) {
        // A negative cap is rejected at construction, so later comparisons can rely on a
        // non-negative limit.
        checkValueNotNegative(maxInUnit);
        this.definedUnit = unit;
        this.maxInUnit = maxInUnit;
    }

    @Override
    protected BigInteger parseNumber(final String s) {
        final BigInteger parsedValue = super.parseNumber(s);
        // With a cap of 10, "12" fails and "10" passes because compareTo returns 0.
        if (maxInUnit != null && maxInUnit.compareTo(parsedValue) < 0) {
            throw new IllegalArgumentException(String.format("%d %s is greater than the max of %d %s for property %s", parsedValue, definedUnit, maxInUnit, definedUnit, getPropertyName()));
        }
        // This runs after the cap test, so "-1" gets past a cap of 10 and is rejected here
        // instead.
        checkValueNotNegative(parsedValue);
        return parsedValue;
    }

    public BigInteger getMaxInUnit() {
        return maxInUnit;
    }

    /**
     * Retrieves a BigInteger value that is based on the internal value being converted from the defined unit into
     * the provided target unit.
     */
    public BigInteger getValueBI(final BinaryByteUnit targetUnit) {
        final BigInteger bytesInUnit = getValue();
        // A null stored value gives null instead of being converted.
        return bytesInUnit == null ? null : definedUnit.convertBI(bytesInUnit, targetUnit);
    }

    /**
     * Retrieves a long value that is based on the internal value being converted from the defined unit into
     * the provided target unit.
     */
    public Long getValue(final BinaryByteUnit targetUnit) {
        final BigInteger bytesInUnit = getValue();
        // Same null rule as getValueBI, but the result is a long.
        return bytesInUnit == null ? null : definedUnit.convert(bytesInUnit, targetUnit);
    }

    private void checkValueNotNegative(final BigInteger value) {
        // The message is built on every call, even when the value is valid.
        Preconditions.checkArgument(value == null || value.compareTo(BigInteger.ZERO) >= 0,
            String.format("%s cannot be less than 0. value = %s", getPropertyName(), value));
    }

}
