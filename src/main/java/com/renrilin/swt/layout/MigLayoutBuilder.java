/*
 * Keeps one MigLayout constraint set for a composite and installs it again after every change, so
 * the result of each setter is on the composite's layout at once. The MigLayout given is used, not
 * copied, so changes made through this builder also change it for anyone else holding it.
 */
package com.renrilin.swt.layout;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Sets up the MigLayout of a form's composite. Every change is put on the composite at once.
 */
public class MigLayoutBuilder extends AbstractLayoutBuilder {

	/**
	 * Replaced by set; after the constructor it is never null, because the constructor puts an
	 * empty MigLayout in place of null.
	 */
	private MigLayout layout;

	public MigLayoutBuilder(Composite composite, MigLayout layout) {
		super(composite);
		set(layout == null ? new MigLayout() : layout);
	}

	/**
	 * Replaces all layout constraints with the given ones.
	 */
	public MigLayoutBuilder set(MigLayout layout) {
		this.layout = layout;
		return apply();
	}

	public MigLayoutBuilder columns(int columns) {
		// The column count is written as MiG's wrap count: columns(3) puts "wrap 3" in the layout
		// constraints.
		layout.wrap(String.valueOf(columns));
		return apply();
	}

	public MigLayoutBuilder wrap(int columns) {
		return columns(columns);
	}

	public MigLayoutBuilder rows(String rowConstraints) {
		layout.rowContraints(rowConstraints);
		return apply();
	}

	public MigLayoutBuilder margin(String margins) {
		layout.margins(margins);
		return apply();
	}

	/**
	 * The margins in MigLayout's insets order: top, left, bottom, right.
	 */
	public MigLayoutBuilder margin(String top, String left, String bottom, String right) {
		// The parts are joined with spaces: margin("5px", "10px", "5px", "10px") gives "insets 5px
		// 10px 5px 10px".
		layout.margins(top + " " + left + " " + bottom + " " + right);
		return apply();
	}

	/**
	 * Lets the cells take all the width and/or height of the composite.
	 */
	public MigLayoutBuilder fill(boolean horizontal, boolean vertical) {
		// All three flags are cleared first, so at most one is left: fill(true, false) leaves
		// "fillx", fill(true, true) leaves "fill", and fill(false, false) leaves none. Removing
		// and adding "fill" again moves it to the end of the constraint order.
		layout.constraint("fill", null);
		layout.constraint("fillx", horizontal && !vertical ? "" : null);
		layout.constraint("filly", vertical && !horizontal ? "" : null);
		if (horizontal && vertical) {
			layout.constraint("fill", "");
		}
		return apply();
	}

	/**
	 * Where the cells sit in the composite, as in "left" and "center"; null keeps that direction.
	 */
	public MigLayoutBuilder align(String x, String y) {
		if (x != null) {
			layout.constraint("alignx", x);
		}
		if (y != null) {
			layout.constraint("aligny", y);
		}
		return apply();
	}

	/**
	 * Shows or hides a group's controls; with hidemode 3 hidden ones take no room.
	 */
	public MigLayoutBuilder setVisible(boolean visible, Enum group) {
		// Only visibility changes here: no constraints are set and nothing is installed, so any
		// hidemode must already be set on the layout or on the controls. Disposed controls are
		// skipped because setVisible would throw on them.
		List<Control> controls = getGroupControls(group);
		for (Control c : controls) {
			if (!c.isDisposed()) {
				c.setVisible(visible);
			}
		}
		return this;
	}

	private MigLayoutBuilder apply() {
		layout.install(getComposite());
		return this;
	}
}
