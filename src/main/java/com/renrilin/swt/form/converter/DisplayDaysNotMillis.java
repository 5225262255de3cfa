/*
 * Converts a millisecond model value to whole days for display and back. Display truncates, so
 * 90,000,000 ms shows as 1 day, and 1 day stores back as 86,400,000 ms.
 */
package com.renrilin.swt.form.converter;

/**
 * The control shows days while the model stores milliseconds. Shown values below the minimum
 * are raised to it.
 */
public class DisplayDaysNotMillis implements IConverter<Long> {

	private static final long DAY = 24L * 60L * 60L * 1000L;

	private final Long minimum;

	public DisplayDaysNotMillis(Long minimum) {
		this.minimum = minimum;
	}

	@Override
	public Long fromControl(Long days) {
		return days == null ? null : days * DAY;
	}

	@Override
	public Long toControl(Long millis) {
		if (millis == null) {
			return null;
		}
		long days = millis / DAY;
		// Only the shown value is raised: with minimum 1, 3,600,000 ms (0 days) shows as 1, while
		// fromControl never applies the minimum.
		return minimum != null && days < minimum ? minimum : days;
	}
}
