package com.renrilin.swt.util;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.swt.layout.VerticalSortData;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * Utility Class for managing Swt related methods
 */
public abstract class SWTUtil {

	private static final Logger log = Logger.getLogger(SWTUtil.class.getName());

	public static enum TextTrim {
		/**
		 * Do no trimming. This value is used for styles that do not require trimming.
		 */
		NONE,
		/**
		 * Trim on the left of the string.
		 */
		LEFT,
		/**
		 * Trim in the middle of the string.
		 */
		MIDDLE,
		/**
		 * Trim on the right of the string.
		 */
		RIGHT
	}

	/**
	 * Do not allow any edit to a readonly Text field. You can still select and copy Text.
	 */
	public static final VerifyListener READONLY_VERIFY_LISTENER = new VerifyListener() {
		public void verifyText(VerifyEvent e) {
			// Every change is rejected, whatever modifier state the event carries.
			e.doit = false;
		}
	};

	/**
	 * Get current text from a Text object.
	 * 
	 * @param control the Text object.
	 * @return trimmed text, null if no control, !hastext, or only white space.
	 */
	public static String getText(Text control) {
		// Null is returned for a null control, empty text or text of only whitespace. Trimming
		// comes before the second check so that "   " also gives null.
		if (control == null)
			return null;
		String text = control.getText();
		if (!LangUtils.hasValue(text))
			return null;
		text = text.trim();
		if (!LangUtils.hasValue(text))
			return null;
		return text;
	}

	/**
	 * Get current text from a Text object in lower case.
	 * 
	 * @param control the Text object.
	 * @return trimmed lower case text, null if no control, !hastext, or only white space.
	 */
	public static String getTextToLower(Text control) {
		String text = getText(control);
		return text != null ? text.toLowerCase() : null;
	}

	/**
	 * Sets text in a string representation of value. If the value ("valueAsString") is null, the object sets to "".
	 * Automatically trims any long data and will set the full string as tooltip if the string is to large to display.
	 * Supports Label, Text, Link and Button controls.
	 * 
	 * @param control the control
	 * @param valueAsString is the value to set (trims at max, sets tooltip)
	 * @param maxChars is the maximum length, passing in 0 or less results in an empty text.
	 * @return true if the control was changed
	 */
	public static boolean setText(Control control, Object valueAsString, int maxChars) {
		// Tooltip handling runs only for non-empty text with maxChars above 0. Otherwise the text
		// becomes "" and the tooltip is left alone. Controls other than Label, Text, Link and
		// Button only get the tooltip and never have their text set.
		if (control == null)
			return false;
		boolean changed = false;

		// where value can be any object, including string and enum, convert to a string now.
		String val = "";
		String text = valueAsString != null ? valueAsString.toString() : "";

		// if we have text to work with, and a valid length
		if (LangUtils.hasValue(text) && maxChars > 0) {
			val = Formatter.rightTrim(text, maxChars);
			// if the trimmed value is not equal to value set the tool tip to value if its not set already
			if (!LangUtils.equals(text, val)) {
				String currentTT = control.getToolTipText();
				if (!text.equals(currentTT)) {
					control.setToolTipText(text);
					changed |= true;
				}
			} else {
				// if the trimmed value equals the real value clear the tool tip if set
				control.setToolTipText(null);
				changed |= true;
			}
		}

		// Update the text
		if (control instanceof Label) {
			String currentText = ((Label) control).getText();
			if (!val.equals(currentText)) {
				((Label) control).setText(val);
				changed |= true;
			}
		} else if (control instanceof Text) {
			String currentText = ((Text) control).getText();
			if (!val.equals(currentText)) {
				((Text) control).setText(val);
				changed |= true;
			}
		} else if (control instanceof Link) {
			String currentText = ((Link) control).getText();
			if (!val.equals(currentText)) {
				((Link) control).setText(val);
				changed |= true;
			}
		} else if (control instanceof Button) {
			String currentText = ((Button) control).getText();
			if (!val.equals(currentText)) {
				((Button) control).setText(val);
				changed |= true;
			}
		}
		return changed;

	}

	/**
	 * same as {@link #setText(Control, Object, int)} where you can call with max value
	 * 
	 * @param control
	 * @param valueAsString
	 */
	public static boolean setText(Control control, Object valueAsString) {
		// Integer.MAX_VALUE means no length limit, so this overload mostly sets text and clears
		// the tooltip.
		return setText(control, valueAsString, Integer.MAX_VALUE);
	}

	/**
	 * Returns the int value from a text box, if no text or can't be parsed then return a 0
	 * 
	 * @param numTextBox
	 * @return
	 */
	public static int getInt(Text numTextBox) {
		return getInt(numTextBox, 0);
	}

	/**
	 * Returns the int value from a text box, if no text or can't be parsed then return the defaultVal
	 * 
	 * @param numTextBox
	 * @param defaultVal
	 * @return
	 */
	public static int getInt(Text numTextBox, int defaultVal) {
		int value = defaultVal;
		// numTextBox must not be null. The text is not trimmed, so " 5" fails to parse, logs a
		// warning and yields defaultVal.
		String numStr = numTextBox.getText();

		if (LangUtils.hasValue(numStr)) {
			try {
				value = Integer.parseInt(numStr);
			} catch (NumberFormatException e) {
				DebugException de = new DebugException("Unable to parse Integer for " + numStr);
				log.log(Level.WARNING, de.getMessage(), de);
			}
		}
		return value;
	}

	/**
	 * Sets a control visible along with excluding it in the layout for its parent container.
	 * 
	 * Excludes controls with GridData or RowData; VerticalSortData and String layout data are left as they are.
	 * 
	 * @param composite
	 * @param visible
	 */
	public static void setVisible(Control composite, boolean visible) {

		if (composite == null)
			return;

		// The exclude flag on GridData and RowData stops a hidden control from taking space. The
		// parent still has to be laid out again for this to show. VerticalSortLayout already skips
		// invisible children, so its data needs no flag.
		Object layout = composite.getLayoutData();
		if (layout != null) {
			if (layout instanceof GridData) {
				((GridData) layout).exclude = !visible;
			} else if (layout instanceof RowData) {
				((RowData) layout).exclude = !visible;
			} else if (layout instanceof VerticalSortData) {
				/*
				 * This checks if the layout data is specific to VerticalSortLayout, if it is specific then pass, if we
				 * don't do this then the debug message will always be printed out indicating we don't know what layout
				 * data is being used.
				 */
			} else if (layout instanceof String) {
				/*
				 * There is no current way to manage visibility for a string layout, but we still don't want the debug
				 * message to be printed indicating we don't know the current layout data object.
				 */
			} else {
				DebugRuntimeException e = new DebugRuntimeException("Unable to exclude control, unknown layout data. "
					+ layout.getClass().getSimpleName());
				log.log(Level.WARNING, e.getMessage(), e);
			}
		}
		// Visibility is set even when the layout data is unknown.
		composite.setVisible(visible);
	}

	/**
	 * Returns true if control is not null, not disposed and is visible.
	 * 
	 * @param control
	 */
	public static boolean isVisible(Control control) {
		// Control.isVisible is also false when any ancestor is hidden, not only the control
		// itself.
		return control == null || control.isDisposed() ? false : control.isVisible();
	}

	/**
	 * Returns a calendar representing the selected value including year, month, day, hours, minutes and seconds.
	 * 
	 * @param control
	 * @return
	 */
	public static Calendar getDateTime(DateTime control) {
		// The calendar starts from the current time, so milliseconds keep their current value.
		// DateTime and Calendar both count months from 0, so the month is passed unchanged.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MONTH, control.getMonth());
		cal.set(Calendar.DAY_OF_MONTH, control.getDay());
		cal.set(Calendar.YEAR, control.getYear());

		cal.set(Calendar.HOUR_OF_DAY, control.getHours());
		cal.set(Calendar.MINUTE, control.getMinutes());
		cal.set(Calendar.SECOND, control.getSeconds());

		return cal;
	}

	/**
	 * Sets the selected DateTime to the year, month, day, hours, minutes and seconds contained in the provided calendar.
	 * 
	 * @param control
	 * @param cal
	 */
	public static void setDateTime(DateTime control, Calendar cal) {
		if (control == null)
			return;

		control.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

		control.setHours(cal.get(Calendar.HOUR_OF_DAY));
		control.setMinutes(cal.get(Calendar.MINUTE));
		control.setSeconds(cal.get(Calendar.SECOND));
	}

	/**
	 * Takes a Color object and creates a hex representation
	 * 
	 * @param color the color to convert to HTML
	 * @return the converted HTML string value
	 */
	public static String asHtmlColor(Color color) {
		// Each channel is written as two hex digits without '#'. Red 255, green 0 and blue 10 give
		// "ff000a".
		return String.format("%02x%02x%02x", color.getRed(), color.getGreen(),
			color.getBlue());
	}

	/**
	 * Truncates a string within the provided width, inserting an ellipsis (...) on the side given by the trim style.
	 * This method uses the current font of the GC to determine the number of characters that can be displayed.
	 * 
	 * @param gc the GC object used to calculated width of string
	 * @param text the String object to truncate
	 * @param width the maximum width allowed for this string
	 * @param trim the manner in which the text will be handled
	 * @return text
	 */
	public static String trim(GC gc, String text, int width, TextTrim trim) {
		// Text that fits, including an exact fit, is returned unchanged.
		if (trim.equals(TextTrim.NONE))
			return text;
		int diff = gc.textExtent(text).x - width;
		if (diff < 0) {
			return text;
		}
		// get width of one character in the current font
		int charWidth = gc.textExtent("W").x;

		// number of char to trim using the above diff
		int chars = text.length() - (diff / charWidth);
		// The starting length assumes every character is as wide as "W", and is clamped to at
		// least 1. For a 40-char text that is 50px too wide, with "W" 10px wide, the start is 35
		// chars.
		chars = (chars < 1) ? 1 : chars;

		String trimmedText = text;
		// The first extent is of the full text, so the loop runs at least once when the text is
		// too wide. It re-measures each candidate and shrinks one char at a time until the text
		// fits or chars reaches 1.
		int extent = gc.textExtent(trimmedText).x;

		// continue to trim to width
		while (extent > width && chars > 1) {
			if (trim.equals(TextTrim.LEFT)) {
				trimmedText = trimLeft(text, chars);
			} else if (trim.equals(TextTrim.MIDDLE)) {
				trimmedText = trimMiddle(text, chars);
			} else if (trim.equals(TextTrim.RIGHT)) {
				trimmedText = trimRight(text, chars);
			}
			extent = gc.textExtent(trimmedText).x;
			chars--;
		}
		return trimmedText;
	}

	public static int getWidth(String text, Drawable drawable) {
		// Each call creates its own GC and disposes it before returning.
		GC gc = new GC(drawable);
		int result = gc.textExtent(text).x;
		gc.dispose();
		return result;
	}

	public static String trim(Drawable drawable, String text, int width, TextTrim trim) {
		// Same as trim(GC, ...), using a GC created and disposed here.
		GC gc = new GC(drawable);
		String result = trim(gc, text, width, trim);
		gc.dispose();
		return result;
	}

	public static String link(String text) {
		return "<a>" + text + "</a>";
	}

	/**
	 * replace all <a> tags with nothing and </a> tags with nothing.
	 * 
	 * @param text
	 * @return
	 */
	public static String unlink(String text) {
		// Only bare <a> tags are removed; tags with attributes stay.
		return text.replaceAll("<a>", "").replaceAll("</a>", "");
	}

	/**
	 * Trims the string on the left by the specified length. The maximum length can not be below 4.
	 * 
	 * @param str the string to trim
	 * @param len the maximum length of the new String
	 * @return a new String trimmed on the left
	 */
	public static String trimLeft(String str, int len) {
		if (!LangUtils.hasValue(str))
			return "";
		if (str.length() <= len)
			return str;
		// The last len-3 characters are kept after "...". "abcdefgh" with len 6 gives "...fgh". A
		// len below 4 still keeps 1 character, giving a length of 4.
		int keep = Math.max(len - 3, 1);
		String result = "..." + str.substring(str.length() - keep);
		assert result.length() == 4 || result.length() == len : result + " != " + len;
		return result;
	}

	/**
	 * Trims the string in the middle by the specified length. The maximum length can not be below 4.
	 * 
	 * @param str the string to trim
	 * @param len the maximum length of the new String
	 * @return a new String trimmed in the middle
	 */
	public static String trimMiddle(String str, int len) {
		if (!LangUtils.hasValue(str))
			return "";
		if (str.length() <= len)
			return str;
		// (len-3)/2 characters are kept on each side, and an odd remainder is dropped.
		// "abcdefghij" with len 8 gives "ab...ij", 7 chars.
		int keep = Math.max((len - 3) / 2, 1);
		String result = str.substring(0, keep) + "..." + str.substring(str.length() - keep);
		assert result.length() == 4 || result.length() <= len : result + " > " + len;
		return result;
	}

	/**
	 * Trims the string on the right by the specified length. The maximum length can not be below 4.
	 * 
	 * @param str the string to trim
	 * @param len the maximum length of the new String
	 * @return a new String trimmed on the right
	 */
	public static String trimRight(String str, int len) {
		if (!LangUtils.hasValue(str))
			return "";
		if (str.length() <= len)
			return str;
		// "abcdefgh" with len 6 gives "abc...". A len below 4 gives 4 chars.
		int keep = Math.max(len - 3, 1);
		String result = str.substring(0, keep) + "...";
		assert result.length() == 4 || result.length() == len;
		return result;
	}
}
