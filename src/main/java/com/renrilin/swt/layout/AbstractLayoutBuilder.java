/*
 * Keeps controls of one composite in named groups keyed by enum constants, so a whole group can be
 * enabled or disabled in one call. A group is created on its first add and lives in this builder's
 * map.
 */
package com.renrilin.swt.layout;

import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class AbstractLayoutBuilder {
	private final Composite composite;

	private Map<Enum, List<Control>> controlGroups = new HashMap<Enum, List<Control>>();

	public AbstractLayoutBuilder(Composite composite) {
		this.composite = composite;
	}

	public Composite getComposite() {
		return composite;
	}

	/**
	 * Returns a new list, so changing it does not change the group. An unknown group yields an
	 * empty list.
	 */
	public List<Control> getGroupControls(Enum group) {
		List<Control> result = new ArrayList<Control>();
		List<Control> controlsList = controlGroups.get(group);
		if (LangUtils.hasElements(controlsList)) {
			result.addAll(controlsList);
		}
		return result;
	}

	/**
	 * Controls are appended in order with no duplicate check, so adding the same control twice
	 * stores it twice.
	 */
	public void addGroupControls(Enum group, Control... controls) {
		List<Control> controlsList = controlGroups.get(group);
		if (controlsList == null) {
			controlsList = new ArrayList<Control>();
			controlGroups.put(group, controlsList);
		}
		for (Control c : controls) {
			controlsList.add(c);
		}
	}

	/**
	 * An unknown group is a no-op. Otherwise each stored control is set, once per entry.
	 */
	public void setEnabled(Enum group, boolean enabled) {
		List<Control> controlsList = controlGroups.get(group);
		if (controlsList == null) {
			return;
		}
		for (Control c : controlsList) {
			c.setEnabled(enabled);
		}
	}
}
