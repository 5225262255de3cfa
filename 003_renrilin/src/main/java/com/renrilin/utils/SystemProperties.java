package com.renrilin.utils;

import static com.renrilin.utils.Os.Linux;
import static com.renrilin.utils.Os.Macintosh;
import static com.renrilin.utils.Os.Windows;
import static com.renrilin.utils.OsVersion.MacBigSur;
import static com.renrilin.utils.OsVersion.MacCatalina;
import static com.renrilin.utils.OsVersion.MacTiger;
import static com.renrilin.utils.OsVersion.WindowsNT6_1;
import static com.renrilin.utils.OsVersion.WindowsXp;
import static java.util.Objects.requireNonNull;
import static org.apache.logging.log4j.Level.INFO;
import static org.apache.logging.log4j.Level.TRACE;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.properties.AbstractProperty;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDefault;
import com.renrilin.utils.properties.PropertyPopulator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.Level;

/**
 * A class dealing with various things, platform, operating system, java version, etc., by use of system properties.
 */
public class SystemProperties {

    private static final Logger log = LoggerFactory.getLogger(SystemProperties.class);

    private static final long START_TIME = System.currentTimeMillis();

    public static final String OS_NAME = "os.name";
    public static final String OS_VERSION = "os.version";
    public static final String OS_ARCH = "os.arch";

    /**
     * init() replaces this instance, and every getter here reads through whichever instance is
     * current.
     */
    private static PropertiesUtil props = new PropertiesUtil(System.getProperties());

    private static final String MAC_DELETED_USERS = "Deleted Users";

    private static Os os;
    private static OsVersion osVersion;
    private static String winOSRoot;
    private static boolean arch64bit;
    private static String arch;

    private static boolean junitEnv;
    private static boolean devEnv;
    private static boolean stgEnv;
    private static boolean qaEnv;
    private static boolean prdEnv;
    private static boolean betaEnv;

    private static PropertyDefault.Cluster envCluster;

    /**
     * Stays null until the first annotation scan. After that, it maps each property name to
     * exactly one AbstractProperty.
     */
    private static Map<String, AbstractProperty<?>> definedProperties = null;

    // This is to contain properties that are hidden from the UI and from log files
    private static final Set<String> sensitiveProperties = Collections.synchronizedSet(new HashSet<String>());

    static {
        // Order matters. initPlatform reads os, version and arch from the props built when the
        // field was initialized. init then rebuilds props and derives the environment flags, and
        // the annotation scan runs last. junitEnv is still false here, so the cluster can only
        // become TEST if init is called again after setIsJunitEnv(true).
        initPlatform();
        init();
        initializePropertyAnnotations();
    }

    @VisibleForTesting
    public static void initPlatform() {
        os = getOs(props.getOptional(OS_NAME));
        osVersion = getOsVersion(os, getOsVersionNumberAsString());
        winOSRoot = detectWinOsRoot();
        // A missing "sun.arch.data.model" defaults to "32", so the flag is true only when the JVM
        // reports exactly "64".
        arch64bit = "64".equals(props.getOptional("sun.arch.data.model", "32"));
        arch = getArch(props.getRequired(OS_ARCH));
    }

    @VisibleForTesting
    static OsVersion getOsVersion(Os os, String osVersionString) {
        if (os.equals(Os.Windows)) {
            // windows osVersionString is a sequence number
            // major.minor.build
            // windows is xp if first number is 5
            if (osVersionString.startsWith("5.")) return WindowsXp;
            // windows is 6.1 if first two numbers are 6 and 1
            if (osVersionString.startsWith("6.1")) return WindowsNT6_1;
        } else if (os.equals(Os.Macintosh)) {
            // mac os v10.4
            if (osVersionString.startsWith("10.4")) return MacTiger;
            // mac os v10.15.x
            if (osVersionString.startsWith("10.15")) return MacCatalina;
            // mac os v11
            if (osVersionString.startsWith("11") || osVersionString.startsWith("10.16")) return MacBigSur;
        }
        // other
        return OsVersion.Other;
    }

    private static String detectWinOsRoot() {
        if (os.equals(Windows)) {
            String tmp = props.getOptional("java.io.tmpdir");
            if (StringUtils.isNotBlank(tmp)) {
                // The drive is taken from the temp directory, e.g. "D:\Temp" gives "D:". A blank
                // tmpdir, a tmpdir without a colon, or any non-Windows OS gives "C:".
                int index = tmp.indexOf(":");
                if (index > -1) {
                    return tmp.substring(0, index) + ":";
                }
            }
        }
        return "C:";
    }

    @VisibleForTesting
    static String getArch(String arch) {
        // Example: " AMD64 " becomes "x86_64" and "i386" becomes "x86". Anything else is returned
        // trimmed and lowercased, e.g. "aarch64".
        arch = arch.toLowerCase().trim();
        if ("i386".equals(arch)) {
            return "x86";
        } else if ("amd64".equals(arch)) {
            return "x86_64";
        } else {
            return arch.toLowerCase();
        }
    }

    public static void init() {
        // Rebuilds props from the current System properties, then recomputes the env flags and the
        // cluster. The platform fields set by initPlatform are not recomputed here.
        props = new PropertiesUtil(System.getProperties());
        init(props);
    }

    @VisibleForTesting
    static void init(PropertiesUtil props) {
        String env = props.getOptional("c42.system.build.env");
        devEnv = "dev".equalsIgnoreCase(env);
        stgEnv = "stg".equalsIgnoreCase(env);
        // "sbx" sets the QA flag; there is no separate flag for it.
        qaEnv = "sbx".equalsIgnoreCase(env);
        betaEnv = "beta".equalsIgnoreCase(env);
        prdEnv = "prd".equalsIgnoreCase(env);
        envCluster = determineCluster();
    }

    /**
     * Static initializer to set static fields in classes annotated with @PropertyContainer. We scan for static fields
     * of type AbstractProperty in each class annotated, use reflection to get access to the field, and populate values
     * within the AbstractProperty. We save all the properties in a Map from key (property name) to value (property
     * instance). If there are any key collisions, we show a loud warning (DebugRuntimeException).
     */
    public static synchronized void initializePropertyAnnotations() {
        // The map is assigned before scanning, so the scan runs at most once per class load. A
        // later call returns early even if an earlier scan threw partway through and left the map
        // partly filled.
        if (definedProperties != null) {
            return;
        } else {
            definedProperties = Maps.newHashMap();
        }
        Stopwatch sw = Stopwatch.createStarted();
        final Set<Class<?>> classes = new AnnotationFinder(PropertyContainer.class).getClasses();
        log.debug("SYSTEM_PROPS::initializePropertyAnnotations() AnnotationFinder took {}ms", sw.elapsed());
        sw.reset();
        Set<Pair<AbstractProperty<?>, AbstractProperty<?>>> nameCollisions = new HashSet<>();
        // for each class where at least one property is defined
        for (Class<?> clazz : classes) {
            try {

                // each field within the class
                for (Field field : clazz.getDeclaredFields()) {
                    // Only fields whose declared type is AbstractProperty or a subtype are
                    // considered. Other fields in a container class are ignored.
                    if (AbstractProperty.class.isAssignableFrom(field.getType())) {
                        if (Modifier.isStatic(field.getModifiers())) {
                            field.setAccessible(true);
                            AbstractProperty<?> prop = (AbstractProperty<?>)field.get(null);
                            PropertyPopulator.populate(prop, field.getAnnotations());

                            // On a duplicate property name the first property stays in the map and
                            // the pair is recorded. All pairs are reported together after every
                            // class has been scanned, not one at a time.
                            definedProperties.merge(prop.getPropertyName(), prop, (prop1, prop2) -> {
                                nameCollisions.add(Pair.of(prop1, prop2));
                                return prop1;
                            });
                        } else {
                            // An instance field cannot be read with field.get(null), so it is
                            // rejected here. The catch below wraps the failure with the class name
                            // and stops the scan at the first bad class.
                            throw new IllegalArgumentException("A property is defined in a non-static way.  propertyField = " + field);
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Could not initialize properties. Failing property = {}, exception = {}", clazz, e.getMessage());
                throw new DebugRuntimeException("Could not initialize properties. Failing Property = {}", clazz, e);
            }
        }
        // Collisions abort before sensitive names are registered, so in that case no property from
        // this scan is marked sensitive.
        if (!nameCollisions.isEmpty()) {
            String msg = "Property name collisions:\n" + nameCollisions.stream().map(pair -> pair.getLeft() + " vs " + pair.getRight()).collect(Collectors.joining("\n"));
            throw new DebugRuntimeException(msg);
        }

        registerSensitiveProperties();
        log.debug("SYSTEM_PROPS::initializePropertyAnnotations() Remaining initialization took {}ms", sw.elapsed());
    }

    /**
     * Names are only ever added to this set, never removed, so keys from registerSensitiveKey stay
     * alongside the annotated ones.
     */
    private static void registerSensitiveProperties() {
        for (AbstractProperty<?> prop : definedProperties.values()) {
            if (prop.isSensitive()) {
                sensitiveProperties.add(prop.getPropertyName());
            }
        }
    }

    public static Map<Object, Object> getKnownProperties() {
        // This is an immutable snapshot, so later setProperty calls do not show up in the returned
        // map.
        return ImmutableMap.copyOf(props.getProperties());
    }

    public static Map<String, AbstractProperty<?>> getAnnotatedProperties() {
        // Immutable copy keyed by property name. It is empty only if no annotated property was
        // found.
        return ImmutableMap.copyOf(definedProperties);
    }

    public static Set<String> getKnownPropertyNames() {
        return ImmutableSet.copyOf(props.getProperties().stringPropertyNames());
    }

    public static boolean isJava6OrLater() {
        // This is a string comparison, not a numeric one. "1.8.0_292" passes because '8' sorts
        // after '6', and "11.0.2" passes because its second character '1' sorts after '.'.
        return System.getProperty("java.version").compareTo("1.6.") >= 0;
    }

    public static boolean isJava8OrLater() {
        return System.getProperty("java.version").compareTo("1.8.") >= 0;
    }

    /**
     * Determine OS type from OS name.
     *
     * @param osName String
     * @return Os
     */
    public static Os getOs(String osName) {
        if (osName != null) {
            osName = osName.toLowerCase();
            // The lowercased name is matched in this order and the first match wins. A null name
            // or no match gives Os.Other.
            if (osName.matches(".*win.*")) return Windows;
            if (osName.matches(".*linux.*")) return Linux;
            if (osName.matches(".*mac.*")) return Macintosh;
        }
        return Os.Other;
    }

    public static String getWinOSRoot() {
        return winOSRoot;
    }

    public static String getWinSystem32() {
        String sysroot = System.getenv("SystemRoot");
        if (sysroot == null) {
            // Without %SystemRoot% the folder is assumed to be "Windows" under winOSRoot, e.g.
            // "C:\Windows".
            sysroot = new File(getWinOSRoot(), "Windows").getAbsolutePath();
        }
        File system32Folder = new File(sysroot, "System32");
        String system32Path = system32Folder.getAbsolutePath();
        try {
            // The canonical path resolves links and letter case. If that fails, the absolute path
            // is kept.
            system32Path = system32Folder.getCanonicalPath();
        } catch (IOException e) {
            log.warn("Error finding canonical path for {}, using fallback {}", system32Path, system32Path, e);
        }
        return system32Path;
    }

    public static boolean isArch64bit() {
        return arch64bit;
    }

    public static String getArch() {
        return arch;
    }

    public static boolean isMacPowerPC() {
        if (isOs(Macintosh)) {
            // This compares the raw "os.arch" value, not the normalized one from getArch.
            String osArch = getOptional("os.arch");
            return "ppc".equals(osArch);
        }
        return false;
    }

    @Nullable
    private static PropertyDefault.Cluster determineCluster() {
        // Checked in this order. The build-env flags all compare the same single value, so at most
        // one of them is set, and junitEnv only wins when none matched. Returns null for an unset
        // or unrecognized "c42.system.build.env".
        if (prdEnv) {
            return PropertyDefault.Cluster.PRD;
        }
        if (qaEnv) {
            return PropertyDefault.Cluster.QA;
        }
        if (stgEnv) {
            return PropertyDefault.Cluster.STAGE;
        }
        if (devEnv) {
            return PropertyDefault.Cluster.DEV;
        }
        if (junitEnv) {
            return PropertyDefault.Cluster.TEST;
        }
        return null;
    }

    @Nullable
    public static PropertyDefault.Cluster getCluster() {
        return envCluster;
    }

    /**
     * Retrieve a string from the configurable properties, which must be set, else a failure will ensue.
     *
     * @param propertyName String - the name of the property to look up
     * @return the property value
     * @throws com.renrilin.exception.DebugRuntimeException if the property is not defined
     *
     * @deprecated Use AbstractProperty.getMandatory()
     */
    @Deprecated
    public static String getRequired(String propertyName) {
        return props.getRequired(propertyName);
    }

    /**
     * Use this method to display values in the ui. When a property has been registered via registerSensitiveKey, this
     * method will return ******* (obscured).
     *
     * @deprecated Use AbstractProperty.getDisplayValue()
     */
    @Deprecated
    public static String getDisplayValue(String propertyName) {
        String actualValue = getOptional(propertyName);
        // Blank values are returned as they are even for sensitive names, so an unset sensitive
        // property shows as empty or null rather than masked.
        if (isSensitive(propertyName) && StringUtils.isNotBlank(actualValue)) {
            return "******* (obscured)";
        } else {
            return actualValue;
        }
    }

    /**
     * Retrieve a string from the configurable properties, in case it exists
     *
     * @param propertyName String - the name of the property to look up
     * @return the property value, or null if not found
     *
     * @deprecated Use AbstractProperty.getOptional()
     */
    @Deprecated
    @Nullable
    public static String getOptional(String propertyName) {
        return props.getOptional(propertyName);
    }

    /**
     * Retrieve a string from the configurable properties. If not set, return defaultValue
     *
     * @param propertyName String - the name of the property to look up
     * @param defaultValue String - the value to return if the property does not exist
     * @return the property value or the default
     *
     * @deprecated Use AbstractProperty.getOptional()
     */
    @Deprecated
    public static String getOptional(String propertyName, String defaultValue) {
        return props.getOptional(propertyName, defaultValue);
    }

    /**
     * Retrieve a long value from the configurable properties
     *
     * @param propertyName String - the name of the property to look up
     * @return the property value, or null if not found
     * @throws com.renrilin.exception.DebugRuntimeException when the property value cannot be parsed as an long
     *
     * @deprecated Use AbstractProperty.getMandatory()
     */
    @Deprecated
    public static Long getOptionalLong(String propertyName) {
        return props.getOptionalLong(propertyName);
    }

    /**
     * Retrieve a long from the configurable properties, with a default value if not found
     *
     * @param propertyName String - the name of the property to look up
     * @param defaultValue long - the value to return if the property does not exist
     * @return the property value, or the default if not found
     * @throws com.renrilin.exception.DebugRuntimeException when the property value cannot be parsed as an long
     *
     * @deprecated Use AbstractProperty.getMandatory()
     */
    @Deprecated
    public static long getOptionalLong(String propertyName, long defaultValue) {
        return props.getOptionalLong(propertyName, defaultValue);
    }

    /**
     * Retrieve a long from the configurable properties, with a default value if not found
     *
     * @param propertyName String - the name of the property to look up
     * @param defaultValue Long - the value to return if the property does not exist, may be null
     * @return the property value, or the default if not found
     * @throws com.renrilin.exception.DebugRuntimeException when the property value cannot be parsed as an long
     *
     * @deprecated Use AbstractProperty.getMandatory()
     */
    @Deprecated
    public static Long getOptionalLong(String propertyName, Long defaultValue) {
        return props.getOptionalLong(propertyName, defaultValue);
    }

    /**
     * Retrieve a double from the configurable properties, with a default value if not found
     *
     * @param propertyName String - the name of the property to look up
     * @param defaultValue double - the value to return if the property does not exist
     * @return the property value, or the default if not found
     * @throws com.renrilin.exception.DebugRuntimeException when the property value cannot be parsed as a double
     *
     * @deprecated Use AbstractProperty.getMandatory()
     */
    @Deprecated
    public static double getOptionalDouble(String propertyName, double defaultValue) {
        return props.getOptionalDouble(propertyName, defaultValue);
    }

    /**
     * Retrieve a double from the configurable properties, with a default value if not found
     *
     * @param propertyName String - the name of the property to look up
     * @param defaultValue Double - the value to return if the property does not exist
     * @return the property value, or the default if not found
     * @throws com.renrilin.exception.DebugRuntimeException when the property value cannot be parsed as a double
     *
     * @deprecated Use AbstractProperty.getMandatory()
     */
    @Deprecated
    public static Double getOptionalDouble(String propertyName, Double defaultValue) {
        return props.getOptionalDouble(propertyName, defaultValue);
    }

    /**
     * Retrieve an integer from the configurable properties
     *
     * @param propertyName String - the name of the property to look up
     * @return the property value
     * @throws com.renrilin.exception.DebugRuntimeException if the property is not defined, or not an int
     *
     * @deprecated Use AbstractProperty.getMandatory()
     */
    @Deprecated
    public static int getRequiredInt(String propertyName) {
        return props.getRequiredInt(propertyName);
    }

    /**
     * Retrieve an int from the configurable properties, if it has been set
     *
     * @param propertyName String - the name of the property to look up
     * @return the Integer property value, or null if not found
     * @throws com.renrilin.exception.DebugRuntimeException when the property value cannot be parsed as an int
     *
     * @deprecated Use AbstractProperty.getOptional()
     */
    @Deprecated
    public static Integer getOptionalInt(String propertyName) {
        return props.getOptionalInt(propertyName);
    }

    /**
     * Retrieve an int from the configurable properties, with a default value if not found
     *
     * @param propertyName String - the name of the property to look up
     * @param defaultValue int - the value to return if the property does not exist
     * @return the corresponding property value, or the default if not found
     * @throws com.renrilin.exception.DebugRuntimeException when the property value cannot be parsed as an int
     *
     * @deprecated Use AbstractProperty.getMandatory()
     */
    @Deprecated
    public static int getOptionalInt(String propertyName, int defaultValue) {
        int value = defaultValue;
        String propertyValue = null;
        try {
            propertyValue = props.getOptional(propertyName);
            if (propertyValue != null) {
                // Surrounding whitespace is trimmed, so " 42 " gives 42, while "4.2" or "abc"
                // throws DebugRuntimeException. An unset property gives the default.
                value = Integer.parseInt(propertyValue.trim());
            }
            return value;
        } catch (Exception e) {
            throw new DebugRuntimeException("Failed to parse not-null '{}' as a integer.", propertyValue, e);
        }
    }

    /**
     * Retrieve an Integer from the configurable properties, with a default value if not found
     *
     * @param propertyName String - the name of the property to look up
     * @param defaultValue Integer - the value to return if the property does not exist
     * @return the corresponding property value, or the default if not found
     * @throws com.renrilin.exception.DebugRuntimeException when the property value cannot be parsed as an int
     *
     * @deprecated Use AbstractProperty.getMandatory()
     */
    @Deprecated
    public static Integer getOptionalInt(String propertyName, Integer defaultValue) {
        Integer value = defaultValue;
        String propertyValue = null;
        try {
            propertyValue = props.getOptional(propertyName);
            if (propertyValue != null) {
                // Parses the same way as the int overload. A null default is returned as null when
                // the property is unset.
                value = Integer.parseInt(propertyValue.trim());
            }
            return value;
        } catch (Exception e) {
            throw new DebugRuntimeException("Failed to parse not-null '{}' as a integer.", propertyValue, e);
        }
    }

    /**
     * Retrieve a long from the configurable properties, which must have been set and must be parsable as long.
     *
     * @param propertyName String - the name of the property to look up
     * @return the corresponding property value.
     * @throws com.renrilin.exception.DebugRuntimeException when the property is not defined or the property value cannot
     *         be parsed as a long
     *
     * @deprecated Use AbstractProperty.getMandatory()
     */
    @Deprecated
    public static long getRequiredLong(String propertyName) {
        return props.getRequiredLong(propertyName);
    }

    /**
     * Retrieve a boolean from the configurable properties, which must have been set and must be parsable as boolean.
     *
     * @param propertyName String - the name of the property to look up
     * @return the corresponding property value.
     * @throws com.renrilin.exception.DebugRuntimeException when the property is not defined or the property value cannot
     *         be parsed as a boolean
     *
     * @deprecated Use AbstractProperty.getMandatory()
     */
    @Deprecated
    public static boolean getRequiredBoolean(String propertyName) {
        return props.getRequiredBoolean(propertyName);
    }

    /**
     * Retrieve a boolean from the configurable properties, if it has been set
     *
     * @param propertyName String - the name of the property to look up
     * @return the corresponding property value.
     * @throws com.renrilin.exception.DebugRuntimeException when the property value cannot be parsed as a boolean
     *
     * @deprecated Use AbstractProperty.getOptional()
     */
    @Deprecated
    public static Boolean getOptionalBoolean(String propertyName) {
        return props.getOptionalBoolean(propertyName);
    }

    /**
     * Retrieve a boolean from the configurable properties, with a default value if not found
     *
     * @param propertyName String - the name of the property to look up
     * @param defaultValue boolean - the value to return if the property does not exist
     * @return the corresponding property value, or the default if not found
     * @throws com.renrilin.exception.DebugRuntimeException when the property value cannot be parsed as a boolean
     *
     * @deprecated Use AbstractProperty.getMandatory()
     */
    @Deprecated
    public static boolean getOptionalBoolean(String propertyName, boolean defaultValue) {
        return props.getOptionalBoolean(propertyName, defaultValue);
    }

    /**
     * Retrieve a boolean from the configurable properties, with a default value if not found
     *
     * @param propertyName String - the name of the property to look up
     * @param defaultValue Boolean - the value to return if the property does not exist, may be null
     * @return the corresponding property value, or the default if not found
     * @throws com.renrilin.exception.DebugRuntimeException when the property value cannot be parsed as a boolean
     *
     * @deprecated Use AbstractProperty.getMandatory()
     */
    @Deprecated
    public static boolean getOptionalBoolean(String propertyName, Boolean defaultValue) {
        return props.getOptionalBoolean(propertyName, defaultValue);
    }

    /**
     * Intended for auto-grouping to limit the number of items in a core table to be fetched at one time. Convenience
     * method to get configured value (default of 2000). Not intended to be used for pagination.
     *
     * @return max size for collections for in clause queries
     *
     * @deprecated Use PropertiesUtil.getMaxQueryInClauseSize()
     */
    @Deprecated

    public static int getMaxQueryInClauseSize() {
        // Defaults to 2000 when "c42.query.maxInClauseSize" is unset.
        return getOptionalInt("c42.query.maxInClauseSize", 2000);
    }

    /**
     * Register a key/property so that it is not visible in the UI.
     *
     * @deprecated Use AbstractProperty.isSensitive
     */
    @Deprecated
    public static boolean registerSensitiveKey(String key) {
        return sensitiveProperties.add(key);
    }

    /**
     * Determine whether property is sensitive.
     *
     * @return true if property is sensitive
     */
    public static boolean isSensitive(String key) {
        return sensitiveProperties.contains(key);
    }

    /**
     * Convenience method to dump the properties to the log.
     */
    public static void dumpProperties() {
        dumpProperties(log);
    }

    /**
     * Convenience method to dump the properties to the passed logger at INFO level.
     *
     * @param logger Logger
     */
    public static void dumpProperties(Logger logger) {
        dumpProperties(logger, INFO);
    }

    /**
     * Dump the System properties to the logger.
     *
     * @param logger Logger
     * @param level Level
     */
    public static void dumpProperties(Logger logger, Level level) {
        logger.info("**** START: SYSTEM PROPERTIES ****");
        // Keys are sorted so the dump comes out in a stable alphabetical order. The header,
        // footer, locale and charset lines are always written at INFO, whatever level is passed.
        Set<Object> keys = new TreeSet<>(props.keySet());
        for (Object keyObject : keys) {
            String key = keyObject.toString();
            // don't revealed any sensitive property values
            if (sensitiveProperties.contains(key)) {
                logger.log(level, key + "=******* (obscured)");
            } else {
                logger.log(level, key + "=" + props.getProperty(key));
            }
        }
        logger.info("Locale.getDefault()={}", Locale.getDefault());
        logger.info("Charset.defaultCharset()={}", Charset.defaultCharset());
        logger.info("**** END: SYSTEM PROPERTIES ****");
    }

    public static boolean isQaEnv() {
        return qaEnv;
    }

    public static boolean isStgEnv() {
        return stgEnv;
    }

    public static boolean isPrdEnv() {
        return prdEnv;
    }

    public static boolean isDevEnv() {
        return devEnv;
    }

    public static boolean isJunitEnv() {
        return junitEnv;
    }

    @VisibleForTesting
    public static void setIsJunitEnv(boolean isJunitEnv) {
        // Only the flag changes here. getCluster keeps its old value until init runs again.
        SystemProperties.junitEnv = isJunitEnv;
    }

    public static boolean isBetaEnv() {
        return betaEnv;
    }

    public static boolean isSafetyChecksEnabled() {
        // Safety checks are on unless "c42.safetyChecks.enabled" is set to false.
        return getOptionalBoolean("c42.safetyChecks.enabled", true);
    }

    /**
     * An empty argument list gives false.
     */
    public static boolean isOsIn(Os... os) {
        for (Os o : os) {
            if (isOs(o)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOs(Os os) {
        // os is set by initPlatform and getOs never returns null, so this always compares against
        // a detected value or Os.Other.
        return SystemProperties.os.equals(os);
    }

    public static boolean isOsVersion(OsVersion version) {
        return osVersion.equals(version);
    }

    public static boolean isRootInstall() {
        // Defaults to a root install, including when the working directory cannot be resolved. On
        // Windows only "user.install"=1 marks a per-user install. Elsewhere, a working directory
        // under the user's home does.
        boolean root = true;
        try {
            if (getOs() == Windows) {
                if (getOptionalInt("user.install", 0) == 1) {
                    root = false;
                }
            } else {
                String current = new File(".").getCanonicalPath();
                if (current.startsWith(getUserHome())) {
                    root = false;
                }
            }
        } catch (IOException e) {
            log.warn("Error finding current working directory to determine run location.", e);
        }
        return root;
    }

    public static Os getOs() {
        return os;
    }

    public static OsVersion getOsVersion() {
        return osVersion;
    }

    public static String getOsVersionNumberAsString() {
        return props.getRequired(OS_VERSION);
    }

    /**
     * Mac os version is v10.11 (El Capitan) or greater
     */
    public static boolean isOsVersionMac1011OrGreater() {
        if (os != Macintosh)
            return false;

        String osVersion = getOptional("os.version");
        // A missing "os.version" throws NullPointerException. Examples: "11.2" and "10.13.6" give
        // true, while "10.9.5" gives false. A non-numeric part throws NumberFormatException here,
        // unlike in the two checks below.
        String[] versionParts = requireNonNull(osVersion).split("\\.");
        String mainVersion = versionParts.length > 0 ? versionParts[0] : "";
        if (!Objects.equals(mainVersion, "") && Integer.parseInt(mainVersion) > 10)
            return true; // macOS version is double digit or greater

        if (osVersion.startsWith("10.")) {
            String subVersionString = versionParts.length > 1 ? versionParts[1] : "";
            if (!Objects.equals(subVersionString, "")) {
                int subVersion = Integer.parseInt(subVersionString);
                return subVersion >= 11;
            }
        }
        return false;
    }

    /**
     * Mac os version is v10.16 or greater
     */
    public static boolean isOsVersionMac11orGreater() {
        if (os != Macintosh) {
            return false;
        }
        String osVersion = getOptional("os.version");
        // "10.16" and "11.x" give true, while "10.15.7" gives false. A non-numeric major version
        // gives false.
        String[] versionParts = requireNonNull(osVersion).split("\\.");
        String mainVersion = versionParts.length > 0 ? versionParts[0] : "";
        // macOS version is double digit or greater
        if (!Objects.equals(mainVersion, "")) {
            try {
                if (Integer.parseInt(mainVersion) > 10) {
                    return true;
                }
            } catch (NumberFormatException nfe) {
                log.debug("Invalid version number. {}", nfe.getMessage());
                return false;
            }
        }
        // ie 11.x
        if (osVersion.startsWith("11")) {
            return true;
        }

        if (osVersion.startsWith("10")) {
            String subVersionString = versionParts.length > 1 ? versionParts[1] : "";
            if (!Objects.equals(subVersionString, "")) {
                int subVersion = Integer.parseInt(subVersionString);
                return subVersion >= 16;
            }
        }
        return false;
    }

    /**
     * Mac os version is v10.15 or greater
     */
    public static boolean isOsVersionMac1015orGreater() {
        if (os != Macintosh)
            return false;

        String osVersion = getOptional("os.version");
        // "10.15.7" and "12.0" give true, while "10.14.6" gives false. A non-numeric major version
        // gives false.
        String[] versionParts = requireNonNull(osVersion).split("\\.");

        String mainVersion = versionParts.length > 0 ? versionParts[0] : "";
        // macOS version is double digit or greater
        if (!Objects.equals(mainVersion, "")) {
            try {
                if (Integer.parseInt(mainVersion) > 10) {
                    return true;
                }
            } catch (NumberFormatException nfe) {
                log.debug("Invalid version number. {}", nfe.getMessage());
                return false;
            }
        }

        if (osVersion.startsWith("10.")) {
            String subVersionString = versionParts.length > 1 ? versionParts[1] : "";
            if (!Objects.equals(subVersionString, "")) {
                int subVersion = Integer.parseInt(subVersionString);
                return subVersion >= 15;
            }
        }
        return false;
    }


    /**
     * windows 7 is 6.1
     */
    public static boolean isOsVersionWindows7OrGreater() {
        if (os != Windows)
            return false;

        String osVersion = getOptional("os.version");
        boolean isVersionGreaterOrEqualTo7;

        // Any version other than 5.x or 6.0 counts, so "6.1", "6.3" and "10.0" all give true. A
        // missing "os.version" throws NullPointerException.
        if (requireNonNull(osVersion).startsWith("5.")) {
            isVersionGreaterOrEqualTo7 = false;
        } else {
            isVersionGreaterOrEqualTo7 = !osVersion.startsWith("6.0");
        }
        return isVersionGreaterOrEqualTo7;
    }

    /**
     * Windows 8 and 8.1 report version 6.2 and 6.3.
     */
    public static boolean isOsVersionWindows8() {
        if (os != Windows)
            return false;

        boolean isWin8 = false;
        String osVersion = getOptional("os.version");
        // Only the 6.2 and 6.3 prefixes match; "6.1" and "10.0" give false.
        if (Objects.requireNonNull(osVersion).startsWith("6.2") || osVersion.startsWith("6.3")) {
            isWin8 = true;
        }
        return isWin8;
    }

    public static String getLineSeparator() {
        return props.getProperty("line.separator");
    }

    public static String getUserHome() {
        return props.getOptional("user.home");
    }

    public static String getUserName() {
        return props.getOptional("user.name");
    }

    public static String getTempDir() {
        return props.getOptional("java.io.tmpdir");
    }

    public static String getUserBase() {
        String userBase;
        if (isOs(Windows)) {
            if (isOsVersion(WindowsXp)) {
                // Forward slashes are used after the drive, e.g. "C:/Users". XP keeps user homes
                // under "Documents and Settings".
                userBase = winOSRoot + "/Documents and Settings";
            } else {
                userBase = winOSRoot + "/Users";
            }
        } else if (isOs(Macintosh)) {
            userBase = "/Users";
        } else {
            userBase = "/home";
        }
        return userBase;
    }

    /**
     * Returns a List<String> of user home folder.
     *
     * @return List<String> containing paths of user homes
     */
    public static List<String> getUserHomes() {
        List<String> userHomes = new ArrayList<>();
        String userBase = getUserBase();
        File base = new File(userBase);
        if (base.exists()) {
            File[] files = base.listFiles();
            // listFiles returns null when the folder cannot be read, and the list then stays
            // empty.
            if (files != null) { // protect against security manager
                for (File file : files) {
                    if (file.isDirectory()) {
                        String safePath = PathUtility.fixSeparators(file.getAbsolutePath());
                        // On macOS any path containing "Deleted Users" is left out. Other
                        // platforms keep every subfolder.
                        if (!isOs(Macintosh) || !safePath.contains(MAC_DELETED_USERS)) {
                            userHomes.add(safePath);
                        }
                    }
                }
            }
        }
        log.info("getUserHomes(): userBase={}, userHomes={}", userBase, userHomes);
        return userHomes;
    }

    /**
     * A null value removes the property instead of storing a string.
     */
    public static <T> Object setProperty(AbstractProperty<T> prop, T value) {
        String toSet;
        if (value == null) {
            toSet = null;
        } else {
            toSet = prop.valueToString(value);
        }
        return setProperty(prop.getPropertyName(), toSet);
    }

    public static Object setProperty(String key, String value) {
        // A null key changes nothing and returns null.
        if (key == null) {
            return null;
        }
        if (value != null) {
            // if we are setting the value, set the existing PropertyUtil and the System property
            Object oldValue = System.setProperty(key, value);
            props.setProperty(key, value);
            return oldValue;
        } else {
            // if we are nulling the value, null both the PropertyUtils and the System property
            Object removedProp = props.removeProperty(key);
            Object removedSystem = System.getProperties().remove(key);
            // When removing, the value removed from props is returned first, falling back to the
            // one removed from System properties.
            return removedProp != null ? removedProp : removedSystem;
        }
    }

    public static void gc(String msg) {
        gc(msg, TRACE);
    }

    public static void gc(String msg, Level lvl) {
        // Memory is logged both before and after the collection, so the two lines show what
        // System.gc() freed, if anything.
        logMemory(msg, lvl);
        log.log(lvl, "===  GARBAGE COLLECT: {} ===", msg);
        System.gc();
        logMemory(msg, lvl);
    }

    public static void logEnvironment(Level lvl) {
        String os = getOsDetails();
        log.log(lvl, "OS={}", os);
        String jvmDetails = getJvmDetails();
        log.log(lvl, "JVM={}", jvmDetails);
    }

    public static String getOsDetails() {
        String osName = getOsName();

        String osPatch = getOptional("sun.os.patch.level");
        // A patch level of "unknown" is left out. Example result: "Windows 7 Service Pack 1 (6.1,
        // amd64)".
        if (osPatch != null && !osPatch.equals("unknown")) {
            osPatch = " " + osPatch;
        } else {
            osPatch = "";
        }
        String osVersion = getOptional(OS_VERSION);
        String osArch = getOptional(OS_ARCH);

        return MessageFormat.format("{0}{1} ({2}, {3})", osName, osPatch, osVersion, osArch);
    }

    public static String getOsName() {
        String osName = getOptional(OS_NAME);
        // Only this exact name is changed to "Windows". Every other name, including null, is
        // returned as it is.
        if (Objects.equals(osName, "Windows NT (unknown)")) {
            osName = "Windows";
        }
        return osName;
    }

    public static String getJvmDetails() {
        String javaName = getOptional("java.runtime.name");
        String javaVersion = getOptional("java.runtime.version");
        String javaBits = getOptional("sun.arch.data.model");

        // Example: "OpenJDK Runtime Environment (11.0.2+9, 64-bit)".
        return MessageFormat.format("{0} ({1}, {2}-bit)", javaName, javaVersion, javaBits);
    }

    public static String getMemoryDetails() {
        Runtime r = Runtime.getRuntime();
        long totalMemory = r.totalMemory();
        long freeMemory = r.freeMemory();
        // usedMemory is totalMemory minus freeMemory, e.g. 512 MB total and 200 MB free give 312
        // MB used.
        return "maxMemory=" + MemorySizeFormatter.format(r.maxMemory())
                + ", totalMemory=" + MemorySizeFormatter.format(totalMemory)
                + ", freeMemory=" + MemorySizeFormatter.format(freeMemory)
                + ", usedMemory=" + MemorySizeFormatter.format((totalMemory - freeMemory));
    }

    public static void logMemory(String msg, Level lvl) {
        log.log(lvl, "== MEMORY {}; {}", msg, getMemoryDetails());
    }

    public static boolean uptimeGreaterThanMs(long durationMs) {
        // START_TIME is captured when this class is initialized, so uptime counts from first use
        // of SystemProperties, not from JVM start.
        return System.currentTimeMillis() > START_TIME + durationMs;
    }

    public static boolean uptimeGreaterThanMin(int durationMin) {
        // The cast to long happens before the multiply, so large minute counts do not overflow
        // int. For example, 40,000 min is 2,400,000,000 ms, which is above Integer.MAX_VALUE.
        return uptimeGreaterThanMs(((long)durationMin) * 60_000);
    }

    public static boolean uptimeGreaterThanPropertyMin(String property, int defaultMin) {
        // A property value that is not an int throws DebugRuntimeException; it does not fall back
        // to the default.
        return uptimeGreaterThanMin(getOptionalInt(property, defaultMin));
    }

    @VisibleForTesting
    public static long getServerStartTime() {
        return START_TIME;
    }
}
