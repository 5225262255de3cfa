/*
 * Edits the MiG component constraints of one control through a map of names to values kept in the
 * control's data. Every change builds the whole constraint string again from the map, in insertion
 * order, and sets it as the control's layout data, so builders made at different times for the
 * same control add to one set of constraints. A null argument leaves a constraint as it is; only
 * clear and set remove constraints.
 */
package com.renrilin.swt.layout;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Control;

/**
 * Sets up the MigLayout constraints of one control. The constraints are kept on the control, so a
 * later builder for it goes on from them; each change gives the control a new constraint string.
 */
public class MigLayoutDataBuilder {

	/**
	 * The number of pixels indentTextInputReadOnly moves a read-only field back on Mac.
	 */
	private static final int MAC_TEXT_INSET = 4;

	/**
	 * The control data key that holds the map; the class name keeps it apart from other data keys
	 * on the control.
	 */
	private static final String KEY = MigLayoutDataBuilder.class.getName();

	private final Control control;

	private final Map<String, String> constraints;

	@SuppressWarnings("unchecked")
	public MigLayoutDataBuilder(Control control) {
		this.control = control;
		Object current = control.getData(KEY);
		// Any Map found under the key is taken as this class's constraint map.
		if (current instanceof Map) {
			constraints = (Map<String, String>) current;
		} else {
			constraints = new LinkedHashMap<String, String>();
			control.setData(KEY, constraints);
		}
	}

	/**
	 * Removes all constraints of the control.
	 */
	public MigLayoutDataBuilder clear() {
		constraints.clear();
		return apply();
	}

	/**
	 * Replaces all constraints with the given constraint string.
	 */
	public MigLayoutDataBuilder set(String raw) {
		constraints.clear();
		// The raw string becomes one key with an empty value, so it is written out as given.
		// Constraints added later follow it after a comma: set("wrap") and then growx() give
		// "wrap, growx".
		if (raw != null && raw.trim().length() > 0) {
			constraints.put(raw.trim(), "");
		}
		return apply();
	}

	/**
	 * Width and height as MigLayout sizes ("200px", "50px:200px:200px", "pref!"); null keeps it.
	 */
	public MigLayoutDataBuilder size(String width, String height) {
		put("width", width);
		put("height", height);
		return apply();
	}

	/**
	 * Gives the control the same height as the others of the group.
	 */
	public MigLayoutDataBuilder sizeGroupY(Enum group) {
		// The enum constant's name is the group id, so controls given the same constant share a
		// height.
		put("sizegroupy", group.name());
		return apply();
	}

	public MigLayoutDataBuilder growx() {
		put("growx", "");
		return apply();
	}

	public MigLayoutDataBuilder growy() {
		put("growy", "");
		return apply();
	}

	public MigLayoutDataBuilder span(int cells) {
		put("span", String.valueOf(cells));
		return apply();
	}

	/**
	 * Puts this and the next cells-1 controls into this one cell.
	 */
	public MigLayoutDataBuilder split(int cells) {
		put("split", String.valueOf(cells));
		return apply();
	}

	/**
	 * Leaves the cell before this control empty.
	 */
	public MigLayoutDataBuilder skip() {
		put("skip", "");
		return apply();
	}

	/**
	 * Moves the control right by x and down by y pixels.
	 */
	public MigLayoutDataBuilder indent(int x, int y) {
		// gapleft and gaptop are also written by gap and indentTextInputReadOnly, and the last
		// call wins. indent(10, 0) adds "gapleft 10px, gaptop 0px".
		put("gapleft", x + "px");
		put("gaptop", y + "px");
		return apply();
	}

	/**
	 * The gaps left, right, above and below; null keeps that gap.
	 */
	public MigLayoutDataBuilder gap(String left, String right, String top, String bottom) {
		put("gapleft", left);
		put("gapright", right);
		put("gaptop", top);
		put("gapbottom", bottom);
		return apply();
	}

	/**
	 * The space around the control, left, right, above and below; null keeps that side.
	 */
	public MigLayoutDataBuilder margin(String left, String right, String top, String bottom) {
		return gap(left, right, top, bottom);
	}

	/**
	 * Alignment in the cell, as in "left" or "top"; null keeps that direction.
	 */
	public MigLayoutDataBuilder align(String x, String y) {
		put("alignx", x);
		put("aligny", y);
		return apply();
	}

	public MigLayoutDataBuilder hidemode(int mode) {
		put("hidemode", String.valueOf(mode));
		return apply();
	}

	/**
	 * Shows the control, or hides it and leaves it out of the layout.
	 */
	public MigLayoutDataBuilder include(boolean include) {
		// hidemode 3 is set even when the control is shown, so it drops out of the layout whenever
		// it is hidden later.
		put("hidemode", "3");
		if (!control.isDisposed()) {
			control.setVisible(include);
		}
		return apply();
	}

	/**
	 * Read-only text fields draw their text inset on Mac; this lines the text up with labels.
	 */
	public MigLayoutDataBuilder indentTextInputReadOnly() {
		if (SystemProperties.isOs(Os.Macintosh)) {
			// A negative gap pulls the field left, giving "gapleft -4px". On other systems the map
			// is not changed, but the string is still set again.
			put("gapleft", "-" + MAC_TEXT_INSET + "px");
		}
		return apply();
	}

	private void put(String name, String value) {
		// Null means keep: the map is not touched, so an earlier value stays.
		if (value != null) {
			constraints.put(name, value);
		}
	}

	private MigLayoutDataBuilder apply() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : constraints.entrySet()) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(e.getKey());
			if (e.getValue().length() > 0) {
				sb.append(' ').append(e.getValue());
			}
		}
		// Setting layout data on a disposed control would throw, so the map still changes but
		// nothing is set on the control.
		if (!control.isDisposed()) {
			// a new string each time, so the layout sees the change
			control.setLayoutData(sb.toString());
		}
		return this;
	}
}
