/*
 * Static front for localized text: every lookup goes through one Text over the "txt" bundle. That
 * Text is created on first use and reused until clearInstance drops it, so the next call builds a
 * fresh one. The main method is a separate check. For each supported locale other than English, it
 * prints the English keys whose translated value fails LangUtils.hasValue.
 */
package com.ixlatra.service;

import com.ixlatra.common.CPConstant;
import com.renrilin.i18n.Text;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class CPText {
	private static final String BUNDLE_NAME = "txt";				 //$NON-NLS-1$
	private static Text text;

	// Convenience constants
	public final static String EMPTY = "";
	public final static String NEWLINE = "\n";
	public final static String SPACE = " ";
	public final static String QUOTE = "!";

	private CPText() {
		// Sealed constructor
	}

	public static Text getTextInstance() {
		if (text == null) {
			text = new Text(BUNDLE_NAME);
		}
		return text;
	}

	public static void clearInstance() {
		text = null;
	}
	
	public static String getString(String key, Object... objects) {
		return getTextInstance().getString(key, objects);
	}

	public static String getPlural(String key, long files) {
		return getTextInstance().getPlural(key, files);
	}

	public static String getElapsedTimeString(long millis) {
		return getTextInstance().getElapsedTimeString(millis);
	}

	public static String getElapsedTimeString(long millis, boolean round) {
		return getTextInstance().getElapsedTimeString(millis, round);
	}

	public static void main(String[] args) {
		// Load the english version
		final ResourceBundle english = ResourceBundle.getBundle(BUNDLE_NAME, Locale.ENGLISH);

		System.out.println("\n\n******************");
		System.out.println("\n\n*** Duplicates ***");
		System.out.println("\n\n******************\n");

		for (final Locale l : CPConstant.SUPPORTED_LOCALES) {
			if (l.equals(Locale.ENGLISH)) {
				continue;
			}

			System.out.println("\n\n*** " + l.toString() + " ***");

			final Properties lang = new Properties();
			// Reads the raw file lang/txt_<locale>.properties instead of using ResourceBundle, so
			// English fallback cannot hide a missing key; Locale.FRENCH, for example, gives
			// lang/txt_fr.properties.
			PropertiesUtil.load("lang/" + BUNDLE_NAME + "_" + l.toString() + ".properties", lang);
			// Keys come from the English bundle, so a key present only in the translated file is
			// never reported.
			for (final Enumeration<String> e = english.getKeys(); e.hasMoreElements();) {
				final String key = e.nextElement();
				final String value = lang.getProperty(key);
				if (!LangUtils.hasValue(value)) {
					System.out.println(key);
				}
			}
		}
	}
	
	public static String getAppName() {
		// Goes through getString, so calling this first also creates the shared Text instance.
		String appName = CPText.getString("application.name");
		
		return appName;
	}
}
