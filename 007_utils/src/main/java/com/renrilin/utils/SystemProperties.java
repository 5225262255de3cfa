/*
 * Holds process-wide facts read from JVM system properties and the environment: the operating
 * system and its version, the Windows system drive, the CPU architecture, the build environment
 * and its cluster, plus a registry of annotated property definitions. Three static blocks run in a
 * fixed order at class load. initPlatform classifies the platform, init reads the build
 * environment value and derives the cluster, and initializePropertyAnnotations scans
 * PropertyContainer classes, populates each static AbstractProperty field and fails on duplicate
 * names. Reads go through the shared PropertiesUtil in props, and setProperty writes to both it
 * and the System properties so the two stay in step. Sensitive names, gathered from annotations or
 * registered by key, are masked by getDisplayValue and dumpProperties, and the remaining helpers
 * cover OS version checks, user directories, memory logging and uptime.
 */
package com.renrilin.utils;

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

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.Level;

public class SystemProperties {

    private static final Logger log = LoggerFactory.getLogger(SystemProperties.class);
    /**
     * Captured when this class is initialized, not when the JVM started; every uptime check below
     * measures from this instant.
     */
    private static final long START_TIME = System.currentTimeMillis();

    public static final String PROPERTY_LOG_PREFIX = "SYSTEM_PROPS::";

    public static final String OS_NAME = "os.name";
    public static final String OS_VERSION = "os.version";
    public static final String OS_ARCH = "os.arch";
    /**
     * Shared reader over the JVM properties; init() replaces it with a fresh wrapper of
     * System.getProperties(), and setProperty writes through to it as well as to the System
     * properties.
     */
    private static PropertiesUtil props = new PropertiesUtil(System.getProperties());

    private static final String MAC_DELETED_USERS = "Deleted Users";

    /**
     * Set by initPlatform from os.name; getOs(String) never returns null, so isOs and the version
     * checks can call equals or compare against it without a null guard.
     */
    private static Os os;
    /**
     * Always assigned by getOsVersion, which falls back to Other, so isOsVersion can call equals
     * on it directly.
     */
    private static OsVersion osVersion;
    private static String winOSRoot;
    private static boolean arch64bit;
    /**
     * Normalized form of os.arch produced by getArch(String); isMacPowerPC reads the raw os.arch
     * value instead.
     */
    private static String arch;
    /**
     * No initialization step sets this; only setIsJunitEnv changes it, and determineCluster
     * consults it only after every build environment flag has failed to match.
     */
    private static boolean junitEnv;
    /**
     * At most one of these five flags is true, since init compares the same build env value
     * against five distinct strings.
     */
    private static boolean devEnv;
    private static boolean stgEnv;
    private static boolean qaEnv;
    private static boolean prdEnv;
    private static boolean betaEnv;
    /**
     * Derived from the flags by determineCluster; null when no flag matched and junitEnv is false.
     */
    private static PropertyDefault.Cluster envCluster;

    // a global list of known @Property annotations, with the property name as key
    private static Map<String, AbstractProperty<?>> definedProperties = null;

    /**
     * Wrapped as a synchronized set so single add and contains calls can come from several
     * threads; it is declared above the static blocks, so it already exists when
     * registerSensitiveProperties fills it during class load.
     */
    private static final Set<String> sensitiveProperties = Collections.synchronizedSet(new HashSet<>());

    // This needs to happen before initializePropertyAnnotations to allow for defaulting environment based (junit)
    // @Property values to be properly configured
    static {
        // Static initializers run in textual order after the field initializers above them, so
        // log, START_TIME, props and sensitiveProperties are already set when this block runs.
        initPlatform();
    }

    // this will finish initializing everything after init platform finishes.
    static {
        init();
    }

    // this has to be after init because PropertyContainers will likely need to use properties.
    static {
        initializePropertyAnnotations();
    }

    /**
     * Derives every platform field from props and the environment; os must be assigned first
     * because getOsVersion and detectWinOsRoot both read it. The data-model property defaults to
     * '32', so an absent value leaves arch64bit false, and an os.arch of 'amd64' ends up as arch
     * 'x86_64'.
     */
    @VisibleForTesting
    public static void initPlatform() {
        os = getOs(props.getOptional(OS_NAME));
        osVersion = getOsVersion(os, getOsVersionNumberAsString());
        winOSRoot = detectWinOsRoot();
        arch64bit = "64".equals(props.getOptional("sun.arch.data.model", "32"));
        arch = getArch(props.getRequired(OS_ARCH));
    }

    /**
     * Matches by string prefix, in order. Windows: '5.x' gives WindowsXp, '6.1' gives
     * WindowsNT6_1, anything else Other. Mac: '10.4.11' gives MacTiger, '10.15.7' gives
     * MacCatalina, and '10.16' or anything starting with '11' gives MacBigSur, so '12.6' falls to
     * Other. Every other OS gives Other, so the result is never null.
     */
    @VisibleForTesting
    static OsVersion getOsVersion(final Os os, final String osVersionString) {
        OsVersion result;
        if (os.equals(Os.Windows)) {
            if (osVersionString.startsWith("5.")) {
                result =  OsVersion.WindowsXp;
            }
            else if (osVersionString.startsWith("6.1")){
                result = OsVersion.WindowsNT6_1;
            }
            else {
                result = OsVersion.Other;
            }
        }
        else if (os.equals(Os.Macintosh)) {
            if (osVersionString.startsWith("10.4")) {
                result = OsVersion.MacTiger;
            }
            else if (osVersionString.startsWith("10.15")) {
                result = OsVersion.MacCatalina;
            }
            else if (osVersionString.startsWith("11") || osVersionString.startsWith("10.16")) {
                /* After macOS 10.16, mac now uses like 11.0.0.
                The key point is, the major version has to be 11. */
                result = OsVersion.MacBigSur;
            }
            else {
                result = OsVersion.Other;
            }
        }
        else {
            result = OsVersion.Other;
        }

        return result;
    }

    /**
     * Binds the lookup to the current os field and the SystemDrive and SystemRoot environment
     * variables, so it has to run after os is set in initPlatform.
     */
    private static String detectWinOsRoot() {
        return detectWinOsRoot(os, System.getenv("SystemDrive"), System.getenv("SystemRoot"));
    }

    /**
     * Prefers a non-blank SystemDrive; otherwise it takes SystemRoot up to its first colon and
     * re-adds the colon, so 'D:\Windows' gives 'D:'. It falls back to 'C:' when neither yields a
     * drive, and returns 'C:' for every non-Windows OS.
     */
    @VisibleForTesting
    static String detectWinOsRoot(final Os os, final String systemDrive, final String systemRoot) {
        if (os.equals(Os.Windows)) {
            if (StringUtils.isNotBlank(systemDrive)) {
                return systemDrive;
            }

            if (StringUtils.isNotBlank(systemRoot)) {
                int index = systemRoot.indexOf(":");

                if (index > -1){
                    return systemRoot.substring(0, index) + ":";
                }
            }
        }

        return "C:";
    }

    /**
     * Lowercases and trims before matching, so ' AMD64' gives 'x86_64' and 'i386' gives 'x86'; any
     * other value, such as 'aarch64', is returned lowercased and trimmed. A null argument throws
     * NullPointerException.
     */
    @VisibleForTesting
    static String getArch(String arch) {
        arch = arch.toLowerCase().trim();

        if ("i386".equals(arch)) {
            return "x86";
        }
        else if ("amd64".equals(arch)) {
            return "x86_64";
        }

        return arch.toLowerCase();
    }

    /**
     * Rebuilds props from the current System properties before rereading the environment flags; it
     * does not rerun initPlatform or the annotation scan.
     */
    public static void init() {
        props = new PropertiesUtil(System.getProperties());
        init(props);
    }

    /**
     * The parameter shadows the static props field and is not stored, so a test can drive the
     * environment flags from its own PropertiesUtil while every other getter keeps reading the
     * static reader. Matching ignores case, so 'PRD' sets prdEnv, and 'sbx' sets qaEnv. envCluster
     * is computed last because determineCluster reads the flags just assigned.
     */
    @VisibleForTesting
    static void init(final PropertiesUtil props) {
        final String env = props.getOptional("c42.system.build.env");
        devEnv = "dev".equalsIgnoreCase(env);
        stgEnv = "stg".equalsIgnoreCase(env);
        qaEnv = "sbx".equalsIgnoreCase(env);
        betaEnv = "beta".equalsIgnoreCase(env);
        prdEnv = "prd".equalsIgnoreCase(env);

        envCluster = determineCluster();
    }

    // A wrapper for @Property type variables.  For the purposes of finding name collisions in system property
    // definitions, we need to know the Property as well as the class in which it is declared.
    private static class PropertyInfo {

        final AbstractProperty<?> property;
        final Class<?> owningClass;

        public PropertyInfo(final AbstractProperty<?> property, final Class<?> owningClass) {
            this.property = property;
            this.owningClass = owningClass;
        }

        /**
         * Used to build the collision failure message, where both sides of each pair are printed
         * in this form so the two owning classes can be found.
         */
        @Override
        public String toString() {
            return "PropertyInfo{" +
                    "property=" + property +
                    ", owningClass=" + owningClass +
                    '}';
        }
    }

    // Finds all the Property definitions in @PropertyContainer classes and registers them globally.
    // Static initializers that depend on properties need to run after this one.
    public synchronized static void initializePropertyAnnotations() {
        // The method is synchronized, so two threads cannot both see null here and run the scan
        // twice.
        if (definedProperties != null) return; // This is already initialized
        definedProperties = Maps.newHashMap();

        // One stopwatch times the class scan and is then reset and reused to time the field
        // processing that follows.
        Stopwatch sw = Stopwatch.createStarted();
        // Only the fields declared directly on these annotated classes are inspected below.
        final Set<Class<?>> classes = new AnnotationFinder(PropertyContainer.class).getClasses();
        log.debug("{} initializePropertyAnnotations() AnnotationFinder took {}ms", PROPERTY_LOG_PREFIX, sw.elapsed());
        sw.reset().start();

        // Name collisions are accumulated iteratively: whenever a name is seen a second time,
        // the earlier and the new definition are recorded as a pair.
        final HashSet<Pair<PropertyInfo, PropertyInfo>> nameCollisions = new HashSet<>();
        // Need a map from property name to PropertyInfo for collision detection.
        final HashMap<String, PropertyInfo> propInfoByName = new HashMap<>();

        // For each container class, every field whose declared type is an AbstractProperty subtype
        // must be static; it is read without an instance, populated from its annotations, and
        // registered by name.
        for (final Class<?> clazz : classes) {
            try {
                // NOTE: we can't use the clazz.getFields() method.  It only returns PUBLIC fields.
                final Field[] fields = clazz.getDeclaredFields();
                for (final Field field : fields) {
                    // The test uses the declared field type, so a property stored in a field of a
                    // wider type such as Object is not picked up.
                    if (AbstractProperty.class.isAssignableFrom(field.getType())) {
                        if (!Modifier.isStatic(field.getModifiers())) {
                            // Thrown inside the try, so the catch below logs it and rethrows it
                            // wrapped in DebugRuntimeException together with the owning class.
                            throw new IllegalArgumentException("A property is defined in a non-static way.  propertyField = " + field);
                        }
                        // in case it's a protected, private, package, or any other non-public modifier, we want to be able to access the property.
                        field.setAccessible(true);
                        // Passing a null instance works only because the static check above has
                        // already passed.
                        final AbstractProperty<?> prop = (AbstractProperty<?>) field.get(null);
                        // Request population from the annotations.
                        PropertyPopulator.populate(prop, field.getAnnotations());

                        // merge stores the property when its name is new; on a repeat, the lambda
                        // keeps the entry already in the map and records a collision. The left
                        // side of each pair comes from propInfoByName, which holds the last
                        // definition seen for that name, so three definitions A, B and C of one
                        // name produce the pairs (A, B) and (B, C).
                        definedProperties.merge(
                            prop.getPropertyName(),
                            prop,
                            (prop1, prop2) -> {
                                // For duplicate (name) properties, take the first one as arbitrary, but accumulate
                                // a record of the collision.
                                final PropertyInfo propInfo1 = propInfoByName.get(prop1.getPropertyName());
                                // The lambda runs before the put that follows the merge, so
                                // propInfoByName still holds the earlier definition here;
                                // reversing those two steps would pair each new definition with
                                // itself.
                                final PropertyInfo propInfo2 = new PropertyInfo(prop2, clazz);
                                nameCollisions.add(Pair.of(propInfo1, propInfo2));
                                return prop1; // Return the arbitrary choice.
                            }
                        );

                        // need to make sure we always cache the prop info.
                        propInfoByName.put(prop.getPropertyName(), new PropertyInfo(prop, clazz));
                    }
                }
            }
            catch (Exception e) {
                // Only the message is logged here; the rethrown exception carries the cause.
                // Failing during static initialization leaves this class unusable, and the scan
                // stops at the first failing class.
                log.error("Could not initialize properties. Failing property = {}, exception = {}", clazz, e.getMessage());
                // throw the exception so that we fail hard
                throw new DebugRuntimeException("Could not initialize properties. Failing Property = {}", clazz, e);
            }
        }

        // Any name collision is fatal.
        if (!nameCollisions.isEmpty()) {
            // Each collision becomes one line 'left vs right' in PropertyInfo's toString form.
            final String msg = "Property name collisions:\n" +
                    nameCollisions
                            .stream()
                            .map(p -> p.getLeft() + " vs " + p.getRight())
                            .collect(Collectors.joining("\n"));
            // Thrown only after the whole scan, so every collision is reported at once rather than
            // just the first.
            throw new DebugRuntimeException(msg);
        }

        // Runs only when the scan found no collisions, adding the name of each defined property
        // that reports itself sensitive.
        registerSensitiveProperties();

        log.debug("{} initializePropertyAnnotations() Remaining initialization took {}ms", PROPERTY_LOG_PREFIX, sw.elapsed());
    }

    /**
     * Only adds names; nothing in this class removes from the set, so keys registered earlier
     * through registerSensitiveKey remain.
     */
    private static void registerSensitiveProperties() {
        for (AbstractProperty<?> prop : definedProperties.values()) {
            if (prop.isSensitive()) {
                sensitiveProperties.add(prop.getPropertyName());
            }
        }
    }

    /**
     * Returns an immutable copy, so later setProperty calls do not show up in a map that was
     * already returned.
     */
    public static Map<Object, Object> getKnownProperties() {
        return ImmutableMap.copyOf(props.getProperties());
    }

    /**
     * Copies the map filled by the annotation scan, which is non-null once the static initializers
     * have finished.
     */
    public static Map<String, AbstractProperty<?>> getAnnotatedProperties() {
        return ImmutableMap.copyOf(definedProperties);
    }

    /**
     * Includes only entries whose key and value are both Strings, as
     * Properties.stringPropertyNames defines.
     */
    public static Set<String> getKnownPropertyNames() {
        return ImmutableSet.copyOf(props.getProperties().stringPropertyNames());
    }

    /**
     * Compares java.version as text, character by character: '1.8.0_292' passes at '8' > '6', and
     * '17.0.2' passes because '7' sorts after '.'.
     */
    public static boolean isJava6OrLater() {
        return System.getProperty("java.version").compareTo("1.6.") >= 0;
    }

    /**
     * Same text comparison against '1.8.': '11.0.1' passes because its second character '1' sorts
     * after '.', while '1.7.0' fails at '7' < '8'.
     */
    public static boolean isJava8OrLater() {
        return System.getProperty("java.version").compareTo("1.8.") >= 0;
    }

    /**
     * Lowercases the name and tests for windows, linux and mac in that order, so the first match
     * wins. Null or an unmatched name gives Other, never null; for example, 'Mac OS X' gives
     * Macintosh.
     */
    public static Os getOs(final String osName) {
        Os result = Os.Other;

        if (osName != null) {
            final String compareName = osName.toLowerCase();

            if (compareName.matches(".*win.*")) {
                result = Os.Windows;
            }
            else if (compareName.matches(".*linux.*")) {
                result = Os.Linux;
            }
            else if (compareName.matches(".*mac.*")) {
                result = Os.Macintosh;
            }
        }

        return result;
    }

    public static String getWinOSRoot() {
        return winOSRoot;
    }

    /**
     * Uses the SystemRoot environment variable, or else winOSRoot plus 'Windows', then appends
     * System32 and resolves it canonically. If that resolution fails, the absolute path is kept
     * and a warning is logged.
     */
    public static String getWinSystem32() {
        String sysroot = System.getenv("SystemRoot");
        if (sysroot == null) {
            sysroot = new File(getWinOSRoot(), "Windows").getAbsolutePath();
        }
        File system32Folder = new File(sysroot, "System32");
        String system32Path = system32Folder.getAbsolutePath();
        try {
            system32Path = system32Folder.getCanonicalPath();
        } catch (IOException e) {
            log.warn("Error finding canonical path for {}, using fallback {}", system32Path, system32Path, e);
        }

        return system32Path;
    }

    public static boolean isArch64bit() {
        return arch64bit;
    }

    /** @return arch reported as by the jvm and normalized (e.g. x86_64 instead of amd64, etc..). Will never be null */
    public static String getArch() {
        return arch;
    }

    /**
     * Reads the raw os.arch value rather than the normalized arch field, and only an exact 'ppc'
     * on Macintosh counts.
     */
    public static boolean isMacPowerPC() {
        boolean ppc = false;

        if (isOs(Os.Macintosh)) {
            String osArch = SystemProperties.getOptional("os.arch");

            ppc = "ppc".equals(osArch);
        }

        return ppc;
    }

    /**
     * Checks the flags in a fixed precedence: prd, qa, stg, dev, then junit. Because init sets at
     * most one environment flag, TEST is chosen only when the build env matched none of them and
     * junitEnv is already true.
     */
    @Nullable
    private static PropertyDefault.Cluster determineCluster() {
        if (prdEnv) {
            return PropertyDefault.Cluster.PRD;
        }
        else if (qaEnv) {
            return PropertyDefault.Cluster.QA;
        }
        else if (stgEnv) {
            return PropertyDefault.Cluster.STAGE;
        }
        else if (devEnv) {
            return PropertyDefault.Cluster.DEV;
        }
        else if (junitEnv) {
            return PropertyDefault.Cluster.TEST;
        }
        return null;
    }

    /**
     * Returns the value computed by the last init call; setIsJunitEnv on its own does not refresh
     * it.
     */
    @Nullable
    public static PropertyDefault.Cluster getCluster() {
        return envCluster;
    }

    /**
     * This getter and the deprecated ones below delegate to the shared props reader rather than to
     * System.getProperty directly, so they see what setProperty has written through to it.
     */
    @Deprecated
    public static String getRequired(final String propertyName) {
        return props.getRequired(propertyName);
    }

    /**
     * Masks only a sensitive name that has a non-blank value; a null or blank value is returned as
     * is, so callers can still tell that a secret is unset. The fixed mask also hides the length
     * of the value.
     */
    @Deprecated
    public static String getDisplayValue(final String propertyName) {
        final String actualValue = getOptional(propertyName);
        if (isSensitive(propertyName) && StringUtils.isNotBlank(actualValue)) {
            // a fixed mask shows that something is set without revealing the length of the value
            return "******* (obscured)";
        }

        return actualValue;
    }

    @Deprecated
    @Nullable
    public static String getOptional(final String propertyName) {
        return props.getOptional(propertyName);
    }

    @Deprecated
    public static String getOptional(final String propertyName, final String defaultValue) {
        return props.getOptional(propertyName, defaultValue);
    }

    @Deprecated
    public static Long getOptionalLong(final String propertyName) {
        return props.getOptionalLong(propertyName);
    }

    @Deprecated
    public static long getOptionalLong(final String propertyName, final long defaultValue) {
        return props.getOptionalLong(propertyName, defaultValue);
    }

    @Deprecated
    public static Long getOptionalLong(final String propertyName, final Long defaultValue) {
        return props.getOptionalLong(propertyName, defaultValue);
    }

    @Deprecated
    public static double getOptionalDouble(final String propertyName, final double defaultValue) {
        return props.getOptionalDouble(propertyName, defaultValue);
    }

    @Deprecated
    public static Double getOptionalDouble(final String propertyName, final Double defaultValue) {
        return props.getOptionalDouble(propertyName, defaultValue);
    }

    @Deprecated
    public static int getRequiredInt(final String propertyName) {
        return props.getRequiredInt(propertyName);
    }

    @Deprecated
    public static Integer getOptionalInt(final String propertyName) {
        return props.getOptionalInt(propertyName);
    }

    /**
     * Parses the trimmed value itself: ' 42 ' gives 42, and an absent property gives defaultValue.
     * Text such as '4.2', or a number outside the int range, fails and is rethrown as
     * DebugRuntimeException carrying the raw text.
     */
    @Deprecated
    public static int getOptionalInt(final String propertyName, final int defaultValue) {
        int value = defaultValue;
        String propertyValue = null;
        try {
            propertyValue = props.getOptional(propertyName);
            if (propertyValue != null) {
                value = Integer.parseInt(propertyValue.trim());
            }
        } catch (Exception e) {
            throw new DebugRuntimeException("Failed to parse not-null '{}' as a integer.", propertyValue, e);
        }

        return value;
    }

    /**
     * Parses the same way as the int overload, but when the property is absent it returns
     * defaultValue, which may be null.
     */
    @Deprecated
    public static Integer getOptionalInt(final String propertyName, final Integer defaultValue) {
        Integer value = defaultValue;
        String propertyValue = null;
        try {
            propertyValue = props.getOptional(propertyName);
            if (propertyValue != null) {
                value = Integer.parseInt(propertyValue.trim());
            }
        } catch (Exception e) {
            throw new DebugRuntimeException("Failed to parse not-null '{}' as a integer.", propertyValue, e);
        }

        return value;
    }

    @Deprecated
    public static long getRequiredLong(final String propertyName) {
        return props.getRequiredLong(propertyName);
    }

    @Deprecated
    public static boolean getRequiredBoolean(final String propertyName) {
        return props.getRequiredBoolean(propertyName);
    }

    @Deprecated
    public static Boolean getOptionalBoolean(final String propertyName) {
        return props.getOptionalBoolean(propertyName);
    }

    @Deprecated
    public static boolean getOptionalBoolean(final String propertyName, final boolean defaultValue) {
        return props.getOptionalBoolean(propertyName, defaultValue);
    }

    @Deprecated
    public static boolean getOptionalBoolean(final String propertyName, final Boolean defaultValue) {
        return props.getOptionalBoolean(propertyName, defaultValue);
    }

    /**
     * The default of 2000 applies only when the property is absent; a non-integer value throws
     * through getOptionalInt.
     */
    @Deprecated
    public static int getMaxQueryInClauseSize() {
        return getOptionalInt("c42.query.maxInClauseSize", 2000);
    }

    /**
     * Returns true only when the key was not already registered, following Set.add; registered
     * names are then masked by getDisplayValue and dumpProperties.
     */
    @Deprecated
    public static boolean registerSensitiveKey(final String key) {
        return sensitiveProperties.add(key);
    }

    public static boolean isSensitive(final String key) {
        return sensitiveProperties.contains(key);
    }

    public static void dumpProperties() {
        dumpProperties(log);
    }

    public static void dumpProperties(final Logger logger) {
        dumpProperties(logger, Level.INFO);
    }

    /**
     * Keys are copied into a TreeSet so the lines come out in sorted order. Only the per-property
     * lines use the given level; the start, end, locale and charset lines are always logged at
     * INFO. A sensitive name is shown with a fixed mask instead of its value.
     */
    public static void dumpProperties(final Logger logger, final Level level) {
        logger.info("{} **** START: SYSTEM PROPERTIES ****", PROPERTY_LOG_PREFIX);

        // create a sorted list of keys from the system properties
        final Set<Object> keys = new TreeSet<>(props.keySet());
        for (final Object o : keys) {
            final String key = o.toString();
            if (sensitiveProperties.contains(key)) {
                logger.log(level, "{} SYSTEM: {}=******* (obscured)", PROPERTY_LOG_PREFIX, key);
            }
            else {
                logger.log(level, "{} SYSTEM: {}={}", PROPERTY_LOG_PREFIX, key, props.getProperty(key));
            }
        }
        logger.info("{} SYSTEM: Locale.getDefault()={}", PROPERTY_LOG_PREFIX, Locale.getDefault());
        logger.info("{} SYSTEM: Charset.defaultCharset()={}", PROPERTY_LOG_PREFIX, Charset.defaultCharset());

        logger.info("{} **** END: SYSTEM PROPERTIES ****", PROPERTY_LOG_PREFIX);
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

    /**
     * Changes only the flag; call init() afterwards if envCluster should become TEST when no build
     * env is set.
     */
    @VisibleForTesting
    public static void setIsJunitEnv(final boolean isJunitEnv) {
        SystemProperties.junitEnv = isJunitEnv;
    }

    public static boolean isBetaEnv() {
        return betaEnv;
    }

    /**
     * Checks are on unless the property is explicitly set to false; an absent value gives true.
     */
    public static boolean isSafetyChecksEnabled() {
        return getOptionalBoolean("c42.safetyChecks.enabled", true);
    }

    /**
     * Returns true at the first matching OS; called with no arguments, it returns false.
     */
    public static boolean isOsIn(final Os... os) {
        for (Os o : os) {
            if (isOs(o)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isOs(final Os os) {
        return SystemProperties.os.equals(os);
    }

    public static boolean isOsVersion(final OsVersion version) { return osVersion.equals(version); }

    /**
     * Starts as true and is cleared on evidence of a per-user install. On Windows, that evidence
     * is user.install equal to 1; elsewhere, it is a working directory under user.home, such as
     * '/home/u/app' under '/home/u'. If the canonical path cannot be resolved, a warning is logged
     * and true is returned.
     */
    public static boolean isRootInstall() {
        boolean root = true;

        try {
            if (getOs() == Os.Windows) {
                if (getOptionalInt("user.install", 0) == 1) {
                    root = false;
                }
            }
            else {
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

    /**
     * Called by initPlatform to classify osVersion, so it runs during class load against the props
     * reader created by the field initializer.
     */
    public static String getOsVersionNumberAsString() {
        return props.getRequired(OS_VERSION);
    }

    /**
     * Takes the part before the first dot as the major version, and anything above 10 passes at
     * once, as '12.1' does. For '10.x' the second part decides, so '10.13.6' passes with 13 >= 11
     * while '10.9' fails. A missing os.version throws NullPointerException from requireNonNull.
     */
    public static boolean isOsVersionMac1011OrGreater() {
        if (os != Os.Macintosh) {
            return false;
        }

        final String osVersion = SystemProperties.getOptional(OS_VERSION);
        String firstVersionString = Objects.requireNonNull(osVersion).split("\\.").length > 0 ? osVersion.split("\\.")[0] : "";

        if (!Objects.equals(firstVersionString, "") && Integer.parseInt(firstVersionString) > 10){
            return true;
        }

        if (osVersion.startsWith("10.")) {
            firstVersionString = osVersion.split("\\.").length > 1 ? osVersion.split("\\.")[1] : "";
            if (!Objects.equals(firstVersionString, "")) {
                final int versionNumber = Integer.parseInt(firstVersionString);
                return versionNumber >= 11;
            }
        }

        return false;
    }

    /**
     * '11.2' passes through the major-version check, '10.16' passes through the minor check, and
     * '10.15.7' fails. A non-numeric major part is logged at debug level and gives false.
     */
    public static boolean isOsVersionMac11orGreater() {
        if (os != Os.Macintosh) {
            return false;
        }

        final String osVersion = SystemProperties.getOptional(OS_VERSION);
        String firstVersionString = Objects.requireNonNull(osVersion).split("\\.").length > 0 ? osVersion.split("\\.")[0] : "";

        if (!Objects.equals(firstVersionString, "")) {
            try{
                if (Integer.parseInt(firstVersionString) > 10){
                    return true;
                }
            }
            catch (NumberFormatException nfe) {
                log.debug("Invalid version number. {}", nfe.getMessage());
                return false;
            }
        }

        if (osVersion.startsWith("11")) {
            return true;
        }
        else if (osVersion.startsWith("10")) {
            firstVersionString = osVersion.split("\\.").length > 1 ? osVersion.split("\\.")[1] : "";
            if (!Objects.equals(firstVersionString, "")) {
                final int versionNumber = Integer.parseInt(firstVersionString);
                return versionNumber >= 16;
            }
        }

        return false;
    }
    /**
     * Any major version above 10 passes, '10.15.7' passes with 15 >= 15, and '10.14.6' fails. A
     * non-numeric major part gives false after a debug log.
     */
    public static boolean isOsVersionMac1015orGreater() {
        if (os != Os.Macintosh) {
            return false;
        }

        final String osVersion = SystemProperties.getOptional(OS_VERSION);
        String firstVersionString = Objects.requireNonNull(osVersion).split("\\.").length > 0 ? osVersion.split("\\.")[0] : "";

        if (!Objects.equals(firstVersionString, "")) {
            try{
                if (Integer.parseInt(firstVersionString) > 10){
                    return true;
                }
            }
            catch (NumberFormatException nfe) {
                log.debug("Invalid version number. {}", nfe.getMessage());
                return false;
            }
        }

        if (osVersion.startsWith("10.")) {
            firstVersionString = osVersion.split("\\.").length > 1 ? osVersion.split("\\.")[1] : "";
            if (!Objects.equals(firstVersionString, "")) {
                final int versionNumber = Integer.parseInt(firstVersionString);
                return versionNumber >= 15;
            }
        }

        return false;
    }

    /**
     * Passes every Windows version except those starting with '5.' or '6.0', so '6.1' and '10.0'
     * pass while '6.0' fails.
     */
    public static boolean isOsVersionWindows7OrGreater() {
        if (os != Os.Windows) {
            return false;
        }

        final String osVersion = SystemProperties.getOptional(OS_VERSION);

        return Objects.requireNonNull(osVersion).startsWith("5.") ? false : !osVersion.startsWith("6.0");
    }

    /**
     * Only versions starting with '6.2' or '6.3' count.
     */
    public static boolean isOsVersionWindows8() {
        if (os != Os.Windows) {
            return false;
        }

        boolean isWin8 = false;

        final String osVersion = SystemProperties.getOptional(OS_VERSION);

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

    /**
     * Joins the detected drive with a forward slash, so a winOSRoot of 'C:' gives 'C:/Users', or
     * 'C:/Documents and Settings' on XP. Mac uses '/Users' and every other OS uses '/home'.
     */
    public static String getUserBase() {
        String userBase;

        if (isOs(Os.Windows)) {
            if (isOsVersion(OsVersion.WindowsXp)) {
                userBase = winOSRoot + "/Documents and Settings";
            }
            else {
                userBase = winOSRoot + "/Users";
            }
        }
        else if (isOs(Os.Macintosh)) {
            userBase = "/Users";
        }
        else {
            userBase = "/home";
        }

        return userBase;
    }

    /**
     * Lists only the directories directly under getUserBase and normalizes each path with
     * PathUtility.fixSeparators. A missing base or a null listing yields an empty list, and on Mac
     * any path containing 'Deleted Users' is left out.
     */
    public static List<String> getUserHomes() {
        List<String> userHomes = new ArrayList<>();

        String userBase = getUserBase();
        File base = new File(userBase);
        if (base.exists()) {
            File[] files = base.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        String safePath = PathUtility.fixSeparators(file.getAbsolutePath());

                        if (!isOs(Os.Macintosh) || ! safePath.contains(MAC_DELETED_USERS)) {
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
     * A null value is passed on as null, which removes the property instead of storing text; a
     * non-null value is converted with the property's own valueToString.
     */
    public static <T> Object setProperty(final AbstractProperty<T> prop, final T value) {
        String toSet = value == null ? null : prop.valueToString(value);
        return setProperty(prop.getPropertyName(), toSet);
    }

    /**
     * Keeps the System properties and props in step. Setting writes both and returns the previous
     * System value; removing clears both and returns the value removed from props, or else the one
     * removed from System. A null key changes nothing and returns null.
     */
    public static Object setProperty(final String key, final String value) {
        if (key != null) {
            if (value != null) {
                Object previousValue = System.setProperty(key, value);
                props.setProperty(key, value);
                return previousValue;
            }
            else {
                Object removedFromProps = props.removeProperty(key);
                Object removedFromSystem = System.getProperties().remove(key);
                return removedFromProps != null ? removedFromProps : removedFromSystem;
            }

        }

        return null;
    }

    public static void gc(final String msg) {
        gc(msg, Level.TRACE);
    }

    /**
     * Logs memory before and after System.gc at the same level so the two lines can be compared;
     * System.gc is only a request to the JVM.
     */
    public static void gc(final String msg, final Level lvl) {
        logMemory(msg, lvl);
        log.log(lvl, "===  GARBAGE COLLECT: {} ===", msg);
        System.gc();
        logMemory(msg, lvl);
    }

    public static void logEnvironment(final Level lvl) {
        String os = getOsDetails();
        log.log(lvl, "OS={}", os);

        String jvmDetails = getJvmDetails();
        log.log(lvl, "JVM={}", jvmDetails);
    }

    /**
     * For example, name 'Linux', patch level 'unknown', version '5.15' and arch 'amd64' give
     * 'Linux (5.15, amd64)'. A real patch level is added after the name with a leading space, and
     * MessageFormat prints a missing version or arch as 'null'.
     */
    public static String getOsDetails() {
        // e.g. Solaris 5.10 x86_64 Generic_147440-01
        // e.g. Microsoft Windows XP 5.1 x86 Service Pack 3
        String osName = getOsName();

        String osPatch = SystemProperties.getOptional("sun.os.patch.level");
        if (osPatch == null || osPatch.equals("unknown")) {
            osPatch = "";
        }
        else {
            osPatch = " " + osPatch;
        }

        String osVersion = SystemProperties.getOptional(OS_VERSION);
        String osArch = SystemProperties.getOptional(OS_ARCH);
        return MessageFormat.format("{0}{1} ({2}, {3})", osName, osPatch, osVersion, osArch);
    }

    /**
     * Replaces only the exact value 'Windows NT (unknown)' with 'Windows'; any other name,
     * including null, is returned unchanged.
     */
    public static String getOsName() {
        String osName = SystemProperties.getOptional(OS_NAME);
        if (Objects.equals(osName, "Windows NT (unknown)")) {
            osName = "Windows";
        }
        return osName;
    }

    /**
     * The bit count comes from sun.arch.data.model, the same property initPlatform uses for
     * arch64bit, so the result has the shape '<name> (<version>, 64-bit)'.
     */
    public static String getJvmDetails() {
        // e.g. Java HotSpot(TM) 64-Bit Server VM 16.3-b01 32-bit
        String javaName = SystemProperties.getOptional("java.runtime.name");
        String javaVersion = SystemProperties.getOptional("java.runtime.version");
        String javaBits = SystemProperties.getOptional("sun.arch.data.model");
        return MessageFormat.format("{0} ({1}, {2}-bit)", javaName, javaVersion, javaBits);
    }

    /**
     * usedMemory is total minus free, which is the heap currently occupied within what the JVM has
     * reserved, while maxMemory is the ceiling the heap may grow to. The two reads are separate
     * calls, so the figures can shift slightly between them.
     */
    public static String getMemoryDetails() {
        Runtime r = Runtime.getRuntime();
        long totalMemory = r.totalMemory();
        long freeMemory = r.freeMemory();
        return "maxMemory=" + MemorySizeFormatter.format(r.maxMemory()) +
               ", totalMemory=" + MemorySizeFormatter.format(totalMemory) +
               ", freeMemory=" + MemorySizeFormatter.format(freeMemory) +
               ", usedMemory=" + MemorySizeFormatter.format(totalMemory - freeMemory);
    }

    public static void logMemory(final String msg, final Level lvl) {
        log.log(lvl, "== MEMORY {}; {}", msg, getMemoryDetails());
    }

    /**
     * @param durationMs milliseconds to wait
     * @return true if the system has been running, ie uptime, greater than the provided time.
     */
    public static boolean uptimeGreaterThanMs(final long durationMs) {
        // Strictly greater, so a time of exactly START_TIME plus durationMs still returns false.
        return System.currentTimeMillis() > (START_TIME + durationMs);
    }

    /**
     * Casts to long before multiplying so large minute counts cannot overflow int: 40000 minutes
     * is 2,400,000,000 ms, which is above Integer.MAX_VALUE.
     */
    public static boolean uptimeGreaterThanMin(final int durationMin) {
        return uptimeGreaterThanMs((long) durationMin * 60 * 1000);
    }

    /**
     * @param property to look for in the system properties
     * @param defaultMin value, in case property does not exist
     * @return true if the system has been running, ie uptime, greater than the value of the given property.
     */
    public static boolean uptimeGreaterThanPropertyMin(final String property, final int defaultMin) {
        // Reads the minutes through getOptionalInt, so a property that is set but not an integer
        // throws instead of falling back to defaultMin.
        return uptimeGreaterThanMin(getOptionalInt(property, defaultMin));
    }

    /**
     * Returns the class-load timestamp, not the JVM start time.
     */
    @VisibleForTesting
    public static long getServerStartTime() {
        return START_TIME;
    }
}
