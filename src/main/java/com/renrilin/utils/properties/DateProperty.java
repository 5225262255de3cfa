/*
 * Holds a LocalTime parsed from text with a formatter built once from the pattern given to create.
 * The value is a time of day; it has no date part.
 */
package com.renrilin.utils.properties;

import jakarta.annotation.Nonnull;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

@SuppressWarnings("WeakerAccess,unused")
public class DateProperty extends AbstractProperty<LocalTime> {

    private final String dateTimeFormat;
    private final DateTimeFormatter dateTimeFormatter;

    @Nonnull
    public static DateProperty create(String dateTimeFormat) {
        return new DateProperty(dateTimeFormat);
    }

    private DateProperty(final String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
        // An invalid pattern fails here, at creation, with IllegalArgumentException.
        dateTimeFormatter = DateTimeFormatter.ofPattern(dateTimeFormat);
    }

    public String getFormat() {
        return dateTimeFormat;
    }

    @Override
    protected LocalTime parseValue(String val) {
        // With pattern "HH:mm", "07:30" parses; text that does not match throws
        // DateTimeParseException.
        return LocalTime.parse(val, dateTimeFormatter);
    }



}
