/*
 * Compares controls by the priority in their VerticalSortData layout data; null and disposed
 * controls, and controls with other layout data, count as priority 0.
 */
package com.renrilin.swt.layout;

import java.util.Comparator;

import org.eclipse.swt.widgets.Control;

/**
 * Orders controls by the priority of their VerticalSortData, lowest first. Controls without it
 * count as priority 0; the sort is stable, so equal ones keep their child order.
 */
public class VerticalLayoutComparator implements Comparator<Control> {

	public int compare(Control c1, Control c2) {
		// Integer.compare gives the right sign even where subtracting the priorities would
		// overflow, as with Integer.MIN_VALUE against 1.
		return Integer.compare(getPriority(c1), getPriority(c2));
	}

	private static int getPriority(Control c) {
		// The layout data of a disposed control can't be read, so the control counts as 0.
		if (c == null || c.isDisposed()) {
			return 0;
		}
		Object data = c.getLayoutData();
		if (data instanceof VerticalSortData) {
			return ((VerticalSortData) data).getPriority();
		}
		return 0;
	}
}
