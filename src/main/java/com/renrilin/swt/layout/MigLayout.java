/*
 * Holds MigLayout constraints as strings: the layout constraints in an insertion-ordered map of
 * names to values, and the column and row constraints as whole strings. getLayoutConstraints joins
 * the map into MiG syntax, and install hands all three strings to the MiG layout of a composite,
 * so a change made here reaches the screen only when install runs again.
 */
package com.renrilin.swt.layout;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The constraints of a MigLayout (layout, column and row constraints), set one at a time through
 * chained calls. install puts a MigLayout with these constraints on a composite.
 */
public class MigLayout {

	/**
	 * Values are never null here, because constraint removes the entry instead, and
	 * getLayoutConstraints relies on that when it reads their length. Putting a name again keeps
	 * its place in the order.
	 */
	private final Map<String, String> layoutConstraints = new LinkedHashMap<String, String>();

	private String columnConstraints = "";

	private String rowConstraints = "";

	public MigLayout() {
	}

	/**
	 * The space around the cells, as in "15px" or "5px 15px 15px 15px" (top left bottom right).
	 */
	public MigLayout margins(String margins) {
		return constraint("insets", margins);
	}

	/**
	 * The gap between cells, one value for both directions or "x y".
	 */
	public MigLayout spacing(String spacing) {
		return constraint("gap", spacing);
	}

	/**
	 * Starts a new row after this many cells.
	 */
	public MigLayout wrap(String columns) {
		return constraint("wrap", columns);
	}

	/**
	 * How invisible controls count: 3 leaves them out of the layout.
	 */
	public MigLayout hidemode(String mode) {
		return constraint("hidemode", mode);
	}

	public MigLayout rowContraints(String constraints) {
		// Null is stored as the empty string, so the getters never return null.
		this.rowConstraints = constraints == null ? "" : constraints;
		return this;
	}

	public MigLayout columnContraints(String constraints) {
		this.columnConstraints = constraints == null ? "" : constraints;
		return this;
	}

	/**
	 * No margins and no gaps.
	 */
	public MigLayout compact() {
		margins("0");
		return spacing("0");
	}

	/**
	 * Sets one layout constraint; a null value removes it, an empty one is a flag like "fillx".
	 */
	MigLayout constraint(String name, String value) {
		// Removing on null lets callers drop one constraint by name, as MigLayoutBuilder.fill
		// does.
		if (value == null) {
			layoutConstraints.remove(name);
		} else {
			layoutConstraints.put(name, value);
		}
		return this;
	}

	public String getLayoutConstraints() {
		// Example: margins("0"), then spacing("0"), then constraint("fillx", "") give "insets 0,
		// gap 0, fillx".
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : layoutConstraints.entrySet()) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(e.getKey());
			if (e.getValue().length() > 0) {
				sb.append(' ').append(e.getValue());
			}
		}
		return sb.toString();
	}

	public String getColumnConstraints() {
		return columnConstraints;
	}

	public String getRowConstraints() {
		return rowConstraints;
	}

	/**
	 * Lays the composite out with these constraints. A composite already using a MigLayout keeps
	 * it and only takes the new constraints.
	 */
	public void install(org.eclipse.swt.widgets.Composite composite) {
		org.eclipse.swt.widgets.Layout current = composite.getLayout();
		net.miginfocom.swt.MigLayout layout;
		// The current MiG layout object is reused when there is one; only a new layout needs
		// setLayout.
		if (current instanceof net.miginfocom.swt.MigLayout) {
			layout = (net.miginfocom.swt.MigLayout) current;
		} else {
			layout = new net.miginfocom.swt.MigLayout();
		}
		layout.setLayoutConstraints(getLayoutConstraints());
		layout.setColumnConstraints(getColumnConstraints());
		layout.setRowConstraints(getRowConstraints());
		if (layout != current) {
			composite.setLayout(layout);
		}
	}

	@Override
	public String toString() {
		return "MigLayout[" + getLayoutConstraints() + "][" + columnConstraints + "][" + rowConstraints + "]";
	}
}
