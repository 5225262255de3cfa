/*
 * Converts a minute model value to whole days for display and back, at 1,440 minutes a day; 2,000
 * minutes truncates to 1 day.
 */
package com.renrilin.swt.form.converter;

/**
 * The control shows days while the model stores minutes. Shown values below the minimum are
 * raised to it.
 */
public class DisplayDaysNotMinutes implements IConverter<Integer> {

	private static final int DAY = 24 * 60;

	private final Integer minimum;

	public DisplayDaysNotMinutes(Integer minimum) {
		this.minimum = minimum;
	}

	@Override
	public Integer fromControl(Integer days) {
		return days == null ? null : days * DAY;
	}

	@Override
	public Integer toControl(Integer minutes) {
		if (minutes == null) {
			return null;
		}
		int days = minutes / DAY;
		// Only the shown value is raised; fromControl multiplies whatever the control holds.
		return minimum != null && days < minimum ? minimum : days;
	}
}
