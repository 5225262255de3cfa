package com.renrilin.utils;

import com.renrilin.io.FileUtility;

import java.io.File;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static access to Java's system properties, along with details about the OS and JVM.
 */

public class SystemProperties {

    private static final Logger log = Logger.getLogger(SystemProperties.class.getName());

    /**
     * Wrapper around the System.getProperties() call.
     */
    private static PropertiesUtil props = new PropertiesUtil(System.getProperties());

    /**
     * These fields are filled once by the static block below. They keep the defaults shown when
     * the properties are absent or unmatched.
     */
    private static Os os;
    private static OsVersion osVersion;
    private static String winOSRoot = "C:";
    private static boolean cpuLittleEndian = true;
    private static boolean arch64bit = false;

    static {

        // load some OS details
        osVersion = OsVersion.Other;
        // props is declared before this static block, so it is already initialized here. os must
        // also be set before the version checks that follow.
        String osName = props.getOptional("os.name");
        os = getOs(osName);
        String osVersionString = props.getOptional("os.version").toLowerCase();
        if (os.equals(Os.Windows)) {
            // Any 6.x version, e.g. "6.1", maps to WindowsVista, and any 5.x to WindowsXp. Other
            // versions stay Other.
            if (osVersionString.startsWith("6.")) {
                osVersion = OsVersion.WindowsVista;
            } else if (osVersionString.startsWith("5.")) {
                osVersion = OsVersion.WindowsXp;
            }

            // set the windows root for file system stuff in windows
            String tmp = props.getOptional("java.io.tmpdir");
            if (LangUtils.hasValue(tmp)) {
                // Keeps the drive prefix of the temp dir, e.g. "D:\Temp" gives "D:". Without a
                // colon the root stays "C:".
                int index = tmp.indexOf(":");
                if (index > -1) {
                    winOSRoot = tmp.substring(0, index) + ":";
                }
            }

        } else if (os.equals(Os.Macintosh)) {
            // This is a prefix match, so "10.5.8" is MacLeopard while "10.6" stays Other.
            if (osVersionString.startsWith("10.5")) {
                osVersion = OsVersion.MacLeopard;
            } else if (osVersionString.startsWith("10.4")) {
                osVersion = OsVersion.MacTiger;
            }
        }

        // set some system information
        String endian = props.getOptional("sun.cpu.endian");
        // Only the exact value "little" counts as little-endian here.
        if (LangUtils.hasValue(endian)) {
            cpuLittleEndian = "little".equals(endian.toLowerCase());
        } else {
            // use the unicode variable as a back up
            endian = props.getOptional("sun.io.unicode.encoding");
            // As a fallback, an encoding name such as "UnicodeLittle" lower-cases to contain
            // "little". If neither property has a value, the little-endian default stands.
            if (LangUtils.hasValue(endian)) {
                cpuLittleEndian = (endian.toLowerCase().indexOf("little") > -1);
            }
        }

        // A missing data model reads as "32", which leaves arch64bit false.
        String arch = props.getOptional("sun.arch.data.model", "32");
        if ("64".equals(arch)) {
            arch64bit = true;
        }

    }

    /**
     * Maps an OS name to the matching Os value.
     */
    public static Os getOs(String osName) {
        // Case-insensitive substring tests run in this order: "Mac OS X" matches the mac pattern
        // and "SunOS" the sunos one. A null or unmatched name gives Other.
        if (osName != null) {
            osName = osName.toLowerCase();
            if (osName.matches(".*windows.*")) {
                return Os.Windows;
            } else if (osName.matches(".*linux.*")) {
                return Os.Linux;
            } else if (osName.matches(".*mac.*os.*")) {
                return Os.Macintosh;
            } else if (osName.matches(".*sunos.*")) {
                return Os.Solaris;
            }
        }
        return Os.Other;
    }

    public static String getWinOSRoot() {
        return winOSRoot;
    }

    public static boolean isCpuLittleEndian() {
        return cpuLittleEndian;
    }

    public static boolean isArch64bit() {
        return arch64bit;
    }

    /**
     * Returns a property which is required.
     */
    public static String getRequired(String propertyName) {
        return props.getRequired(propertyName);
    }

    /**
     * Returns a property which is optional.
     */
    public static String getOptional(String propertyName) {
        return props.getOptional(propertyName);
    }

    /**
     * Get an optional system property or provide a default.
     */
    public static String getOptional(String propertyName, String defaultValue) {
        return props.getOptional(propertyName, defaultValue);
    }

    /**
     * Get an optional long system property or provide a default.
     */
    public static long getOptionalLong(String propertyName, long defaultValue) {
        return props.getOptionalLong(propertyName, defaultValue);
    }

    /**
     * Returns a property which is required and must be an integer value.
     */
    public static int getRequiredInt(String propertyName) {
        return props.getRequiredInt(propertyName);
    }

    /**
     * Returns a property which is optional and must be an integer value if it exists.
     */
    public static Integer getOptionalInt(String propertyName) {
        return props.getOptionalInt(propertyName);
    }

    /**
     * Returns a property which is optional and must be an integer value if it exists otherwise it returns the default.
     */
    public static int getOptionalInt(String propertyName, int defaultValue) {
        // Surrounding whitespace is trimmed, so " 42 " gives 42. An absent property gives the
        // default, but an unparsable one throws instead of falling back.
        int value = defaultValue;
        String propertyValue = null;
        try {
            propertyValue = props.getOptional(propertyName);
            if (propertyValue != null) {
                value = Integer.parseInt(propertyValue.trim());
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse not-null '" + propertyValue + "' as a long.", e);
        }
        return value;
    }

    /**
     * Returns a property which is required and must be an long value.
     */
    public static long getRequiredLong(String propertyName) {
        return props.getRequiredLong(propertyName);
    }

    /**
     * Returns a property which is required and must be an float value.
     */
    public static float getRequiredFloat(String propertyName) {
        return props.getRequiredFloat(propertyName);
    }

    /**
     * Returns a property which is required as a boolean.
     */
    public static boolean getRequiredBoolean(String propertyName) {
        return props.getRequiredBoolean(propertyName);
    }

    /**
     * Returns a property which is not required as a boolean.
     */
    public static Boolean getOptionalBoolean(String propertyName) {
        return props.getOptionalBoolean(propertyName);
    }

    /**
     * Returns a property which is not required as a boolean, or the default.
     */
    public static boolean getOptionalBoolean(String propertyName, boolean defaultValue) {
        return props.getOptionalBoolean(propertyName, defaultValue);
    }

    public static void dumpProperties() {
        props.dumpProperties();
    }

    public static void dumpProperties(Logger log, Level lvl) {
        // Nothing is logged, not even the header lines, unless the level is loggable.
        if (log.isLoggable(lvl)) {
            log.log(lvl, "**** START: SYSTEM PROPERTIES ****");
            props.dumpProperties(log, lvl);
            log.log(lvl, "Locale.getDefault()=" + Locale.getDefault());
            log.log(lvl, "Charset.defaultCharset()=" + Charset.defaultCharset());
            log.log(lvl, "**** END: SYSTEM PROPERTIES ****");
        }
    }

    public static boolean isPrdEnv() {
        // Here an absent BUILD_ENV counts as "dev", while isDevEnv returns false for it. Both
        // comparisons ignore case.
        return props.getOptional(SystemProperty.BUILD_ENV, "dev").equalsIgnoreCase(SystemPropertyValues.BUILD_ENV_PRD);
    }

    public static boolean isDevEnv() {
        String val = props.getOptional(SystemProperty.BUILD_ENV);
        return val != null ? val.equalsIgnoreCase(SystemPropertyValues.BUILD_ENV_DEV) : false;
    }

    public static boolean isOs(Os os) {
        return SystemProperties.os.equals(os);
    }

    public static boolean isOsVersion(OsVersion version) {
        return SystemProperties.osVersion.equals(version);
    }

    public static Os getOs() {
        return os;
    }

    public static OsVersion getOsVersion() {
        return osVersion;
    }

    /**
     * @return The newline character for your system.
     */
    public static String getLineSeparator() {
        return props.getOptional("line.separator");
    }

    public static String getUserHome() {
        return props.getOptional("user.home");
    }

    /**
     * @return The name of the currently logged in user.
     */
    public static String getUserName() {
        return props.getOptional(SystemProperty.USER_NAME);
    }

    private static final String MAC_DELETED_USERS = "Deleted Users";

    /**
     * Assumes all directories in the given user base are user homes!
     * 
     * @return a list of absolute user dirs, as available on the file system.
     */
    public static List<String> getUserHomes() {
        List<String> userHomes = new ArrayList<String>();
        String userBase = null;
        if (isOs(Os.Windows)) {
            // Vista covers every 6.x version. The base path uses a forward slash after the drive,
            // e.g. "D:/Users".
            if (isOsVersion(OsVersion.WindowsVista)) {
                userBase = winOSRoot + "/Users";
            } else {
                userBase = winOSRoot + "/Documents and Settings";
            }
        } else if (isOs(Os.Macintosh)) {
            userBase = "/Users";
        } else {
            userBase = "/home";
        }

        if (userBase != null) {
            File base = new File(userBase);
            // A missing or unlistable base yields an empty list rather than an error.
            if (base.exists()) {
                File[] files = base.listFiles();
                if (files != null && files.length > 0) {
                    // assume all folders in here are a user home
                    for (File file : files) {
                        if (file.isDirectory()) {
                            String safePath = FileUtility.fixSeparators(file.getAbsolutePath());
                            // On Mac, any path containing "Deleted Users" is dropped, not only the
                            // folder of that exact name.
                            if (isOs(Os.Macintosh) && safePath.indexOf(MAC_DELETED_USERS) > -1) {
                                // skip it, this is the deleted users folder
                            } else {
                                userHomes.add(safePath);
                            }
                        }
                    }
                }
            }
        }
        return userHomes;
    }

    /**
     * Takes an arbitrary key/value pair and sets the property as a system property and inside of the private PropertiesUtil used for property caching. If the
     * key is null the call is ignored; if the value is null the property is removed.
     */
    public static void setProperty(String key, String value) {
        if (key != null) {
            // The cache and the System properties are updated together, so later reads through
            // either agree.
            if (value != null) {
                props.setProperty(key, value);
                System.setProperty(key, value);
            } else {
                props.removeProperty(key);
                System.getProperties().remove(key);
            }
        }
    }

    /**
     * Helper method for garbage collecting and logging memory stats before and after the collection using the given message and FINER logging level.
     * 
     * @param msg
     *            The text to accompany the memory logging statements.
     */
    public static final void gc(String msg) {
        gc(msg, Level.FINER);
    }

    /**
     * Helper method for garbage collecting and log memory stats before and after the collection using the provided message and log level.
     * 
     * @param msg
     *            The text to accompany the memory logging statements.
     * @param lvl
     *            The logging level to use for the memory logging.
     */
    public static final void gc(String msg, Level lvl) {
        // Memory is logged on both sides of the collection so the two lines can be compared.
        // System.gc() is only a request to the JVM.
        SystemProperties.logMemory(msg, lvl);
        log.log(lvl, "===  GARBAGE COLLECT: " + msg + " ===");
        System.gc();
        SystemProperties.logMemory(msg, lvl);
    }

    /**
     * log environment information such as OS and JVM versions to the logger using the given log level.
     * 
     * @param lvl
     *            The level to log to.
     */
    public static final void logEnvironment(Level lvl) {
        // log OS information
        String os = getOsDetails();
        log.log(lvl, "OS=" + os);

        // log JVM information
        String jvm = getJvmDetails();
        log.log(lvl, "JVM=" + jvm);
    }

    /**
     * @return Details about the operating system.
     */
    public static final String getOsDetails() {
        String osName = getOptional("os.name");
        String osPatch = getOptional("sun.os.patch.level");
        // A patch level of "unknown" is left out. Otherwise it follows the OS name, giving "name
        // patch (version, arch)". Null values print as "null" through MessageFormat.
        if (osPatch != null && !osPatch.equals("unknown")) {
            osPatch = " " + osPatch;
        } else {
            osPatch = "";
        }
        String osVersion = getOptional("os.version");
        String osArch = getOptional("os.arch");

        // compose a string here.
        String os = MessageFormat.format("{0}{1} ({2}, {3})", osName, osPatch, osVersion, osArch);

        return os;
    }

    /**
     * @return Details about the JVM we're running in.
     */
    public static final String getJvmDetails() {
        String javaName = getOptional("java.runtime.name");
        String javaVersion = getOptional("java.runtime.version");
        String javaBits = getOptional("sun.arch.data.model");

        // Reads as "<runtime name> (<runtime version>, 64-bit)". A missing data model prints
        // "null-bit".
        String jvm = MessageFormat.format("{0} ({1}, {2}-bit)", javaName, javaVersion, javaBits);
        return jvm;
    }

    /**
     * Helper method for logging current memory statistics using the given message and log level. This call is made automatically by the gc calls, so you might not
     * need to call it directly.
     * 
     * @param msg
     *            The message to use when logging the memory usage.
     * @param lvl
     *            The log level to log at.
     */
    public static final void logMemory(String msg, Level lvl) {
        Runtime r = Runtime.getRuntime();
        log.log(lvl, "== MEMORY " + msg + "; maxMemory=" + com.renrilin.io.Byte.formatInMB(r.maxMemory()) + ", totalMemory=" + com.renrilin.io.Byte.formatInMB(r.totalMemory()) + ", freeMemory="
            + com.renrilin.io.Byte.formatInMB(r.freeMemory()));
    }

    /**
     * test method...
     */
    public static void main(String[] args) {
        System.out.println("os: " + getOs());
        SystemProperties.dumpProperties();
    }

    /**
     * False when the program runs as one user's install: on Windows when user.install=1, elsewhere
     * when the working folder is under the user's home.
     */
    public static boolean isRootInstall() {
        boolean root = true;
        try {
            if (getOs() == Os.Windows) {
                if (getOptionalInt("user.install", 0) == 1) {
                    root = false;
                }
            } else {
                String current = new File(".").getCanonicalPath();
                if (current.startsWith(getUserHome())) {
                    root = false;
                }
            }
        } catch (java.io.IOException e) {
            log.log(Level.WARNING, "Error finding current working directory to determine run location.", e);
        }
        return root;
    }

    public final static String getOsName() {
        String osName = getOptional("os.name");
        if (LangUtils.equals(osName, "Windows NT (unknown)")) {
            osName = "Windows";
        }
        return osName;
    }

    public final static String getMemoryDetails() {
        Runtime r = Runtime.getRuntime();
        long totalMemory = r.totalMemory();
        long freeMemory = r.freeMemory();
        return "maxMemory=" + Formatter.getMemorySizeString(r.maxMemory()) + ", totalMemory="
        + Formatter.getMemorySizeString(totalMemory) + ", freeMemory=" + Formatter.getMemorySizeString(freeMemory)
        + ", usedMemory=" + Formatter.getMemorySizeString(totalMemory - freeMemory);
    }
}
