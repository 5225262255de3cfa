/*
 * Maps buttons to values in the order they were added. Reads scan that order, and writes go to
 * every button that is not disposed.
 */
package com.renrilin.swt.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;

/**
 * Ties a set of radio (or check) buttons to values, so the selected value can be read and set.
 */
public class ButtonGroup<B extends Button, V> {

	private final Map<B, V> buttons = new LinkedHashMap<B, V>();

	public void add(B button, V value) {
		// Adding a button again replaces its value but keeps its first position.
		buttons.put(button, value);
	}

	/**
	 * The value of the first selected button, or null when none is selected.
	 */
	public V getSelection() {
		for (Map.Entry<B, V> entry : buttons.entrySet()) {
			B b = entry.getKey();
			// Disposed buttons are skipped because reading their selection would throw.
			if (!b.isDisposed() && b.getSelection()) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Selects the buttons holding the value and clears all others.
	 */
	public void setSelection(V value) {
		for (Map.Entry<B, V> entry : buttons.entrySet()) {
			B b = entry.getKey();
			if (!b.isDisposed()) {
				V v = entry.getValue();
				// Values are compared with equals, and a null value matches only null. Every
				// button whose value matches is selected, so buttons that share a value are all
				// turned on.
				b.setSelection(v == null ? value == null : v.equals(value));
			}
		}
	}

	public void addSelectionListener(SelectionListener listener) {
		// Only buttons added before this call get the listener.
		for (B b : buttons.keySet()) {
			b.addSelectionListener(listener);
		}
	}
}
