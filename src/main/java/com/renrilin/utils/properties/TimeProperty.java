package com.renrilin.utils.properties;

import jakarta.annotation.Nonnull;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public class TimeProperty extends LongProperty {

    private final TimeUnit definedUnit;

    @Nonnull
    public static TimeProperty create(final TimeUnit unit) {
        return new TimeProperty(unit);
    }

    /**
     * @param storageUnit The base unit to store the value in
     */
    private TimeProperty(final TimeUnit storageUnit) {
        super();
        this.definedUnit = storageUnit;
    }

    public Long getMillis() {
        return getValue(TimeUnit.MILLISECONDS);
    }

    public Duration getDuration() {
        return Duration.ofMillis(getMillis());
    }

    /**
     * @param desiredUnit Unit in which time value is returned
     * @return time value in the desired unit
     */
    public Long getValue(final TimeUnit desiredUnit) {
        final Long value = getValue();
        // TimeUnit.convert truncates toward zero when converting to a coarser unit, and saturates
        // at Long.MIN_VALUE or Long.MAX_VALUE on overflow. For example, 1500 stored as
        // milliseconds reads as 1 in seconds.
        return value == null ? null : Long.valueOf(desiredUnit.convert(value.longValue(), definedUnit));
    }

    public String getDefaultValueAsString(final TimeUnit desiredUnit) {
        final Long value = getValue();
        return value == null ? null : Long.toString(desiredUnit.convert(value.longValue(), definedUnit));
    }

    /**
     * @param desiredUnit Unit in which time value is returned
     * @return time value in the desired unit
     */
    public Integer getValueAsInt(final TimeUnit desiredUnit) {
        final Long value = getValue();
        final Long convertedValue = value == null ? null : Long.valueOf(desiredUnit.convert(value.longValue(), definedUnit));
        if (convertedValue == null) {
            return null;
        }

        // The check comes after conversion because a value that fits a long in the stored unit can
        // still leave int range in a finer unit.
        toIntOverflowCheck(convertedValue);
        return convertedValue.intValue();
    }

    /**
     * Return the unit for which the value is stored internally
     *
     * @return time unit of the value
     */
    public TimeUnit getDefinedUnit() {
        return definedUnit;
    }

    public Duration getValueAsDuration() {
        // An unset value gives null here rather than a Duration.
        return Optional.ofNullable(getValue(TimeUnit.MILLISECONDS)).map(Duration::ofMillis).orElse(null);
    }

}
