/*
 * Restricts what can be typed into an SWT Text through a verify listener attached in the
 * constructor, so the settings apply to every later edit. Chained setters set a maximum length, a
 * regex for inserted fragments, numeric bounds and forced case; zero or null leaves a rule off.
 * For each edit, validatateText rebuilds the text the edit would produce with mergeText, checks
 * it, and either vetoes the edit through event.doit or rewrites the inserted fragment's case.
 */
package com.renrilin.swt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TextFilter {

	private final Text text;
	private int maxChars;
	private String lengthIgnorePattern;
	private String filter;
	private int minNum;
	private int maxNum;
	private boolean toUpper;
	private boolean toLower;

	public TextFilter(Text text) {
		this.text = text;
		this.text.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent event) {
				validatateText(event);
			}
		});
	}

	public TextFilter setFilter(String filter) {
		this.filter = filter;
		return this;
	}

	public String getFilter() {
		return filter;
	}

	public TextFilter setMaxNum(int max) {
		this.maxNum = max;
		return this;
	}

	public int getMaxNum() {
		return maxNum;
	}

	public TextFilter setMinNum(int min) {
		this.minNum = min;
		return this;
	}

	public int getMinNum() {
		return minNum;
	}

	public TextFilter setMaxChars(int maxChars) {
		this.maxChars = maxChars;
		return this;
	}

	public int getMaxChars() {
		return maxChars;
	}

	/**
	 * Set the length ignore pattern to get it to ignore any characters matching the pattern.
	 * 
	 * Eg. for an email address you could ignore all @ and . so they don't count towards the length validator.
	 * 
	 * @param lengthIgnorePattern regex of the characters removed before the length check
	 */
	public TextFilter setLengthIgnorePattern(String lengthIgnorePattern) {
		this.lengthIgnorePattern = lengthIgnorePattern;
		return this;
	}

	public String getLengthIgnorePattern() {
		return lengthIgnorePattern;
	}

	public TextFilter setToLower(boolean toLower) {
		this.toLower = toLower;
		return this;
	}

	public boolean isToLower() {
		return toLower;
	}

	public TextFilter setToUpper(boolean toUpper) {
		this.toUpper = toUpper;
		return this;
	}

	public boolean isToUpper() {
		return toUpper;
	}

	// only events without a modifier key or with shift (131072) are validated
	private void validatateText(VerifyEvent event) {
		// Events with any other stateMask skip every check and the case change.
		if (event.stateMask != 0 && event.stateMask != 131072) {
			return;
		}
		String finalText = mergeText(text.getText(), event);

		// The stripped copy is also what the numeric checks parse, not just what the length check
		// counts.
		if (lengthIgnorePattern != null) {
			finalText = finalText.replaceAll(lengthIgnorePattern, "");
		}

		// The first failing rule vetoes and the rest are skipped; the filter tests only the
		// inserted fragment, not the whole resulting text.
		if (maxChars > 0 && finalText.length() > maxChars) {
			event.doit = false;
		} else if (filter != null && !event.text.matches(filter)) {
			event.doit = false;
		} else if (minNum > 0 || maxNum > 0) {
			if (maxNum > 0) {
				try {
					// Empty resulting text is accepted, so the field can be cleared.
					if (!"".equals(finalText)) {
						int newNum = Integer.parseInt(finalText);
						if (newNum > maxNum) {
							event.doit = false;
						}
					}
				} catch (NumberFormatException nfe) {
					// Any result that does not parse as an int, such as a lone minus sign, is
					// vetoed.
					event.doit = false;
				}
			}
			// With minNum 10, typing 5 is kept because one digit is shorter than "10", while 05 is
			// vetoed since it parses to 5 at two digits.
			if (minNum > 0) {
				try {
					if (!"".equals(finalText)) {
						int newNum = Integer.parseInt(finalText);
						// A value shorter than the minimum may still be a prefix of a valid number.
						if (newNum < minNum && finalText.length() >= String.valueOf(minNum).length()) {
							event.doit = false;
						}
					}
				} catch (NumberFormatException nfe) {
					event.doit = false;
				}
			}
		}
		// Case is changed only on an accepted fragment; toLower wins when both flags are set.
		if (event.doit && (toLower || toUpper)) {
			if (toLower) {
				event.text = event.text.toLowerCase();
			} else if (toUpper) {
				event.text = event.text.toUpperCase();
			}
		}
	}

	private String mergeText(String currText, VerifyEvent event) {
		int start = event.start;
		int end = event.end;
		String newText = event.text;
		// Otherwise the range start..end is replaced: typing X over 1..3 of abcd gives aXd.
		if (start == end && end == currText.length()) {
			return currText + newText;
		} else {
			String firstPart = currText.substring(0, start);
			String secondPart = currText.substring(end);
			return firstPart + newText + secondPart;
		}
	}

	/* SAMPLE CODE */
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display, SWT.CLOSE | SWT.RESIZE);
		shell.setLayout(new GridLayout());

		Text text = new Text(shell, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// With maxNum 999, typing a fourth digit is vetoed once the value exceeds 999, and a
		// letter is vetoed because the parse fails.
		TextFilter tf = new TextFilter(text);
		tf.setMaxNum(999);

		shell.setSize(700, 600);
		shell.open();

		// Set up the event loop.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

}
