/*
 * A small bar that scores a password into one of four levels and fills in proportion to the level.
 * setPasswordStrength runs rate() and repaints only when the level changes. The paint listener
 * then draws an outline and a coloured fill from the stored level.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * A meter of how strong a password is. The level grows with length and with the kinds of
 * characters used (lower case, upper case, digits, others).
 */
public class PasswordStrength extends AppComposite {

	/**
	 * The order matters: paint uses the ordinal as the fill fraction, from NONE at 0 up to STRONG
	 * at 3.
	 */
	public enum Strength {
		NONE, WEAK, FAIR, STRONG
	}

	private static final int HEIGHT = 8;

	private Strength strength = Strength.NONE;

	public PasswordStrength(Composite parent) {
		super(parent, PasswordStrength.class.getSimpleName(), SWT.DOUBLE_BUFFERED);
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				paint(e.gc);
			}
		});
	}

	public Strength getPasswordStrength() {
		return strength;
	}

	/**
	 * Rates the password; returns true when the level changed.
	 */
	public boolean setPasswordStrength(String password) {
		Strength s = rate(password);
		if (s == strength) {
			return false;
		}
		strength = s;
		redraw();
		return true;
	}

	static Strength rate(String password) {
		if (password == null || password.length() == 0) {
			return Strength.NONE;
		}
		boolean lower = false, upper = false, digit = false, other = false;
		// Each character counts toward only the first class it matches; spaces and punctuation
		// count as other.
		for (char c : password.toCharArray()) {
			if (Character.isLowerCase(c)) {
				lower = true;
			} else if (Character.isUpperCase(c)) {
				upper = true;
			} else if (Character.isDigit(c)) {
				digit = true;
			} else {
				other = true;
			}
		}
		int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
		int len = password.length();
		// For example, "Abc12345" (8 chars, 3 kinds) is STRONG and "abc123" (6 chars, 2 kinds) is
		// FAIR, while "abcdefghij" (1 kind) is WEAK whatever its length.
		if (len >= 8 && kinds >= 3) {
			return Strength.STRONG;
		}
		if (len >= 6 && kinds >= 2) {
			return Strength.FAIR;
		}
		return Strength.WEAK;
	}

	private void paint(GC gc) {
		Rectangle area = getClientArea();
		// Centres the bar vertically, or keeps it at the top when the area is shorter than HEIGHT.
		int y = Math.max(0, (area.height - HEIGHT) / 2);
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
		gc.drawRectangle(0, y, area.width - 1, HEIGHT - 1);
		// The fill width is the inner width times ordinal over 3. With a 102-pixel area, WEAK
		// fills 33, FAIR 66 and STRONG 100, and NONE fills nothing.
		int filled = (area.width - 2) * strength.ordinal() / (Strength.values().length - 1);
		if (filled > 0) {
			Color color;
			switch (strength) {
			case WEAK:
				color = getDisplay().getSystemColor(SWT.COLOR_RED);
				break;
			case FAIR:
				color = getDisplay().getSystemColor(SWT.COLOR_YELLOW);
				break;
			default:
				color = getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN);
				break;
			}
			gc.setBackground(color);
			gc.fillRectangle(1, y + 1, filled, HEIGHT - 2);
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// Without hints the meter is 100 pixels wide and HEIGHT tall.
		return new Point(wHint == SWT.DEFAULT ? 100 : wHint, hHint == SWT.DEFAULT ? HEIGHT : hHint);
	}
}
