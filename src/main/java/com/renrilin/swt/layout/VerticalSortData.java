/*
 * Holds a fixed priority that is set as a control's layout data and read by
 * VerticalLayoutComparator.
 */
package com.renrilin.swt.layout;

/**
 * Layout data for VerticalSortLayout: children are stacked by ascending priority, lowest on top.
 */
public class VerticalSortData {

	public final int priority;

	public VerticalSortData(int priority) {
		this.priority = priority;
	}

	/**
	 * The enum's declaration order is the priority.
	 */
	public VerticalSortData(Enum<?> priority) {
		// ordinal() starts at 0: in an enum {HEADER, BODY}, HEADER gets 0 and sorts before BODY.
		this(priority.ordinal());
	}

	public int getPriority() {
		return priority;
	}

	@Override
	public String toString() {
		return "VerticalSortData[priority=" + priority + "]";
	}
}
