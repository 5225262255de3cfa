/*
 * Wraps one Properties object to read typed values from it, and offers static helpers to load a
 * file into a Properties object and to copy entries between them. Instance methods read and write
 * the wrapped object itself, with no copy, so every holder of it sees the changes. Optional
 * getters return null or a default for missing or blank values, while required getters throw. The
 * number getters throw NumberFormatException on text that does not parse. dumpProperties logs the
 * contents with password and secret values masked.
 */
package com.renrilin.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Typed reading of a Properties object, and loading of properties files.
 */
public class PropertiesUtil {

    private static final Logger log = Logger.getLogger(PropertiesUtil.class.getName());

    private final Properties props;

    public PropertiesUtil(Properties props) {
        this.props = props;
    }

    public Properties getProperties() {
        return props;
    }

    // ============================================================
    // loading

    /**
     * Loads the file into the properties; a missing file is logged as a warning.
     */
    public static void load(String filename, Properties props) {
        // Delegates with required set to true, so a missing file gets a warning.
        load(filename, props, true);
    }

    /**
     * Loads the file into the properties, over the entries they already hold. A missing file
     * leaves them as they are, and is logged as a warning when required; so is a file that can't
     * be read.
     */
    public static void load(String filename, Properties props, boolean required) {
        // A null name is treated as a missing file.
        File file = filename == null ? null : new File(filename);
        // isFile is also false for a directory, so a directory name counts as missing.
        if (file == null || !file.isFile()) {
            if (required) {
                log.warning("Properties file not found: " + filename);
            }
            return;
        }
        // try-with-resources closes the stream even when load fails.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // Keys found in the file replace entries already present, and other entries are kept.
            // Properties.load reads an InputStream as ISO 8859-1.
            props.load(in);
        } catch (IOException e) {
            // The failure is only logged and never thrown, and entries read before it may already
            // be in props.
            log.warning("Unable to read properties file " + filename + ", " + e);
        }
    }

    /**
     * Copies every entry of another into props.
     */
    public static void setFromAnother(Properties props, Properties another) {
        if (another != null) {
            for (Map.Entry<Object, Object> e : another.entrySet()) {
                // Using put rather than setProperty copies non-String keys and values too.
                // entrySet leaves out the defaults of another, so those are not copied.
                props.put(e.getKey(), e.getValue());
            }
        }
    }

    public void setFromAnother(Properties another) {
        setFromAnother(props, another);
    }

    public void setProperty(String key, String value) {
        props.setProperty(key, value);
    }

    public void removeProperty(String key) {
        props.remove(key);
    }

    // ============================================================
    // strings

    /**
     * @return the value, or null if there is none.
     */
    public String getOptional(String name) {
        // getProperty also falls back to the object's defaults, and it returns null for a value
        // that is not a String.
        return props.getProperty(name);
    }

    public String getOptional(String name, String defaultValue) {
        String value = props.getProperty(name);
        return value != null ? value : defaultValue;
    }

    /**
     * @throws RuntimeException if there is no value.
     */
    public String getRequired(String name) {
        String value = props.getProperty(name);
        if (value == null) {
            throw new RuntimeException("Required property missing: " + name);
        }
        return value;
    }

    // ============================================================
    // numbers, booleans and files

    public Integer getOptionalInt(String name) {
        String value = trimmed(name);
        // Blank text counts as missing, but text such as "12a" throws NumberFormatException.
        return value == null ? null : Integer.valueOf(value);
    }

    public int getOptionalInt(String name, int defaultValue) {
        Integer value = getOptionalInt(name);
        // The default covers only a missing or blank value; text that does not parse still throws.
        return value != null ? value.intValue() : defaultValue;
    }

    public int getRequiredInt(String name) {
        // A blank required value passes getRequired and then fails to parse: "  " trims to "" and
        // parseInt throws.
        return Integer.parseInt(getRequired(name).trim());
    }

    public Long getOptionalLong(String name) {
        String value = trimmed(name);
        return value == null ? null : Long.valueOf(value);
    }

    public long getOptionalLong(String name, long defaultValue) {
        Long value = getOptionalLong(name);
        return value != null ? value.longValue() : defaultValue;
    }

    public long getRequiredLong(String name) {
        return Long.parseLong(getRequired(name).trim());
    }

    public float getRequiredFloat(String name) {
        return Float.parseFloat(getRequired(name).trim());
    }

    public Boolean getOptionalBoolean(String name) {
        String value = trimmed(name);
        // Boolean.valueOf gives true only for "true" in any letter case; "yes" or "1" give false,
        // not the default.
        return value == null ? null : Boolean.valueOf(value);
    }

    public boolean getOptionalBoolean(String name, boolean defaultValue) {
        Boolean value = getOptionalBoolean(name);
        return value != null ? value.booleanValue() : defaultValue;
    }

    public boolean getRequiredBoolean(String name) {
        // The same rule applies: any text other than "true" is false.
        return Boolean.parseBoolean(getRequired(name).trim());
    }

    public File getOptionalFile(String name) {
        String value = trimmed(name);
        return value == null ? null : new File(value);
    }

    /**
     * The value trimmed, or null if it is missing or blank.
     */
    private String trimmed(String name) {
        String value = props.getProperty(name);
        if (value == null) {
            return null;
        }
        value = value.trim();
        return value.length() == 0 ? null : value;
    }

    // ============================================================
    // logging

    public void dumpProperties() {
        dumpProperties(log, Level.INFO);
    }

    /**
     * Logs every entry sorted by key; the values of keys naming a password or secret are hidden.
     */
    public void dumpProperties(Logger logger, Level level) {
        // Skips the sorting and formatting when nothing would be logged.
        if (!logger.isLoggable(level)) {
            return;
        }
        // stringPropertyNames includes the defaults and leaves out entries with non-String keys or
        // values; the TreeSet sorts the keys.
        Set<String> keys = new TreeSet<String>(props.stringPropertyNames());
        for (String key : keys) {
            String lower = key.toLowerCase();
            // The match ignores case, so "db.Password" and "apiSecretKey" are both masked.
            if (lower.contains("password") || lower.contains("secret")) {
                logger.log(level, key + "=******* (obscured)");
            } else {
                logger.log(level, key + "=" + props.getProperty(key));
            }
        }
    }
}
