/*
 * Resolves message keys to display strings from a named resource bundle, giving a bundle under the
 * "custom/" prefix first claim on each key, and fills arguments in with MessageFormat. One shared
 * instance lives in a static field: it is either set with setInstance or created on first use
 * through LangUtils.getImpl. The constructor resolves the time.* keys through getString into
 * durationLabels, which later go to Time for elapsed-time text. getPlural picks one of three keyed
 * variants by count.
 */
package com.renrilin.i18n;

import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.text.ChoiceFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

public class Text {
    // ** singleton stuff
    //

    private static Text self;

    public static synchronized void setInstance(Text text) {
        self = text;
    }

    /**
     * When no instance has been set, one is obtained from LangUtils.getImpl, keyed by this class's
     * name, and kept for later calls.
     */
    public static Text getInstance() {
        if (self == null) {
            self = (Text) LangUtils.getImpl(Text.class, Text.class.getName());
        }
        return self;
    }

    // ** helper constants
    //
    public static final String EMPTY = "";
    public static final String NEWLINE = "\n";
    public static final String SPACE = " ";
    public static final String QUOTE = "!";

    // ** Non-Static stuff
    //
    private static final String CUSTOM = "custom";
    /**
     * Null when no bundle name was given; getString then uses the key itself as the format
     * pattern.
     */
    private final ResourceBundle bundle;
    private final ResourceBundle customBundle;

    /**
     * Maps short unit codes such as "min" or "hrs" to localized labels, filled once in the
     * constructor.
     */
    public final Properties durationLabels = new Properties();

    public Text() {
        this(null);
    }

    public Text(String bundleName) {
        if (LangUtils.hasValue(bundleName)) {
            this.bundle = ResourceBundle.getBundle(bundleName);

            // load custom bundle, if available
            ResourceBundle rb = null;
            try {
                // The custom bundle is looked up as "custom/" + bundleName, and its absence is
                // tolerated by leaving it null; a missing main bundle at the line above still
                // throws MissingResourceException.
                rb = ResourceBundle.getBundle(CUSTOM + "/" + bundleName);
            } catch (MissingResourceException e) {
                //noop
            }
            this.customBundle = rb;
        } else {
            this.bundle = null;
            this.customBundle = null;
        }

        // ** fill the stubbed out durationLabels prop for the time utils
        //
        durationLabels.put("<1min", getString("time.lessThanMinute"));
        // Each label goes through getString, so a missing key stores "!time.hour!"-style text, and
        // with no bundle the key itself is stored.
        durationLabels.put("min", getString("time.minute"));
        durationLabels.put("hr", getString("time.hour"));
        durationLabels.put("day", getString("time.day"));
        durationLabels.put("mon", getString("time.month"));
        durationLabels.put("yr", getString("time.year"));
        durationLabels.put("mins", getString("time.minutes"));
        durationLabels.put("hrs", getString("time.hours"));
        durationLabels.put("days", getString("time.days"));
        durationLabels.put("mons", getString("time.months"));
        durationLabels.put("yrs", getString("time.years"));
    }

    public String getString(String key, Object... objects) {
        // When LangUtils.hasValue rejects the key, the result is the key wrapped in bangs, so null
        // gives "!null!".
        if (!LangUtils.hasValue(key)) {
            return "!" + key + "!";
        }
        try {
            // a key starting with a bang is literal text, returned without the bang
            if (key.startsWith(QUOTE)) {
                return key.substring(1);
            }
            // get resource based on bundle availability and customization
            String format = null;
            // The custom bundle wins when it has the key; otherwise the main bundle is asked, and
            // a key missing from both throws there and falls to the catch, giving "!key!".
            if (bundle != null) {
                if (customBundle != null) {
                    try {
                        format = customBundle.getString(key);
                    } catch (MissingResourceException e) {
                        // noop
                    }
                }
                if (format == null) {
                    format = bundle.getString(key);
                }
            } else {
                // With no bundle the key acts as the pattern, so getString("{0} items", 3) returns
                // "3 items".
                format = key;
            }
            // get properly formatted string from resource
            if (objects.length < 1) {
                return format;
            } else {
                String message = MessageFormat.format(format, objects);
                return message;
            }
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
    }

    /**
     * ChoiceFormat picks the largest limit not above the count: 0 selects ".none", 1 selects
     * ".one", and 2 or more (for example 5) selects ".many". A negative count falls below the
     * first limit and also gets ".none".
     */
    public String getPlural(String key, long files) {
        double[] limits = { 0, 1, 2 };
        String[] fileStrings = { getString(key + ".none"), getString(key + ".one"), getString(key + ".many") };
        ChoiceFormat fileChoice = new ChoiceFormat(limits, fileStrings);
        // A chosen string containing "{" is formatted again by MessageFormat with the same
        // argument, so a ".many" value of "{0} files" turns 5 into "5 files".
        MessageFormat messageFormat = new MessageFormat("{0}");
        messageFormat.setFormats(new Format[] { fileChoice });
        return messageFormat.format(new Object[] { new Long(files) });
    }

    public String getElapsedTimeString(long millis) {
        return getElapsedTimeString(millis, false);
    }

    public String getElapsedTimeString(long millis, boolean round) {
        return Time.getElapsedTimeString(millis, round, durationLabels);
    }
}
