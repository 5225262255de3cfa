/*
 * Converts a millisecond model value to whole minutes for display and back; 150,000 ms truncates
 * to 2 minutes, which stores back as 120,000 ms.
 */
package com.renrilin.swt.form.converter;

/**
 * The control shows minutes while the model stores milliseconds. Shown values below the minimum
 * are raised to it.
 */
public class DisplayMinutesNotMillis implements IConverter<Long> {

	private static final long MINUTE = 60L * 1000L;

	private final Long minimum;

	public DisplayMinutesNotMillis(Long minimum) {
		this.minimum = minimum;
	}

	@Override
	public Long fromControl(Long minutes) {
		return minutes == null ? null : minutes * MINUTE;
	}

	@Override
	public Long toControl(Long millis) {
		if (millis == null) {
			return null;
		}
		long minutes = millis / MINUTE;
		// A null minimum leaves the computed value as it is, even 0.
		return minimum != null && minutes < minimum ? minimum : minutes;
	}
}
