package com.renrilin.utils;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.properties.AbstractProperty;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDefault;
import com.renrilin.utils.properties.PropertyPopulator;
import com.google.common.annotations.VisibleForTesting;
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

import org.apache.logging.log4j.Level;

/**
 * Note: this class is not a pure utility class, since some class members must be initialized before others are used.
 */
public class SystemProperties {

    private static final Logger log = LoggerFactory.getLogger(SystemProperties.class);
    
    private static final long START_TIME = System.currentTimeMillis();
    
    public static final String OS_NAME = "os.name";
    /**
     * Static fields are set in textual order before the static block runs, so props and log must
     * stay declared above it. initPlatform reads props before init() replaces it with a fresh
     * PropertiesUtil over the current System properties.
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
    private static boolean sbxEnv;
    private static boolean prdEnv;
    private static boolean betaEnv;
    /**
     * Empty until initialize() runs, so isLocked returns false for every key before then and
     * setProperty accepts anything.
     */
    private static Set<String> lockedProperties = Collections.emptySet();
    
    
    /**
     * A null value means the annotated classes have not been scanned yet.
     * initializePropertyAnnotations uses it as its run-once guard.
     */
    private static Map<String, AbstractProperty<?>> definedProperties = null;
    
    /**
     * When putting keys into this collection, you may want to ensure more robust ignore case functionality by calling
     * toLowerCase() on the key. Otherwise, you may need to normalize the case on both ends before comparison.
     */
    private static final Set<String> sensitiveProperties = Collections.synchronizedSet(new HashSet<String>());
    
    static {
        // Order matters: platform detection uses the field-initialized props, init() then rebuilds
        // props and the environment flags, and only then are the annotated properties scanned.
        initPlatform();
        init();
        initializePropertyAnnotations();
    }
    
    /**
     * Initialize os and architecture values, this method may be called again at runtime to reinitialize
     * SystemProperties so that you may mimic any platform and architecture
     */
    @VisibleForTesting
    public static void initPlatform() {
        os = getOs(props.getOptional(OS_NAME));
        osVersion = getOsVersion(os, props.getRequired("os.version"));
        winOSRoot = detectWinOsRoot();
        // A missing property defaults to "32", so an unknown data model counts as not 64-bit.
        arch64bit = "64".equals(props.getOptional("sun.arch.data.model", "32"));
        arch = getArch(props.getRequired("os.arch"));
    }

    /**
     * Only prefixes are compared. For example, "5.1" gives WindowsXp, "6.1" gives WindowsNT6_1 and
     * "10.4.11" gives MacTiger; everything else, including "6.2", gives Other.
     */
    final static OsVersion getOsVersion(Os os, String osVersionString) {
        if (os.equals(Os.Windows)) {
            if (osVersionString.startsWith("5.")) {
                return OsVersion.WindowsXp;
            } else if (osVersionString.startsWith("6.1")) {
                return OsVersion.WindowsNT6_1;
            }
        } else if (os.equals(Os.Macintosh)) {
            if (osVersionString.startsWith("10.4")) {
                return OsVersion.MacTiger;
            }
        }
        return OsVersion.Other;
    }

    /**
     * Find the root of the windows file system where the OS is installed. This is a bit hokey, but should work even on
     * non-drive C installations.
     */
    private final static String detectWinOsRoot() {
        if (os.equals(Os.Windows)) {
            String tmp = props.getOptional("java.io.tmpdir");
            if (LangUtils.hasValue(tmp)) {
               // The drive is taken from the first colon of the temp dir. For example, "D:\Temp"
               // gives "D:".
               int index = tmp.indexOf(":");
               if (index > -1) {
                   return tmp.substring(0, index) + ":";
               }
            }
        }
        // default window root is "C:" if we couldn't figure it out.
        return "C:";
    }
    
    final static String getArch(String arch) {
        // Input is normalized first. For example, " AMD64" becomes "x86_64" and "I386" becomes
        // "x86"; other values are returned lower-cased as is.
        arch = arch.toLowerCase().trim();
        if ("i386".equals(arch)) {
            return "x86";
        } else if ("amd64".equals(arch)) {
            return "x86_64";
        }
        return arch.toLowerCase();
    }
    
    public static void init() {
        // The assignment inside the argument replaces the static props. The overload below that
        // takes a PropertiesUtil only sets the environment flags and leaves the static props
        // untouched.
        init(props = new PropertiesUtil(System.getProperties()));
    }
    
    @VisibleForTesting
    public static void init(PropertiesUtil props) {
        // A missing or unknown value leaves every flag false. Matching ignores case, and at most
        // one flag can be true.
        String env = props.getOptional("c42.system.build.env");
        devEnv  = "dev".equalsIgnoreCase(env);
        stgEnv  = "stg".equalsIgnoreCase(env);
        sbxEnv  = "sbx".equalsIgnoreCase(env);
        betaEnv = "beta".equalsIgnoreCase(env);
        prdEnv  = "prd".equalsIgnoreCase(env);
    }
    
    
    /**
     * If a property system needs to be initialized, this will do it.
     */
    public static void initialize() {
        initializePropertyAnnotations();
        initializeLockedProperties();
    } 
    
    /**
     * Finds what properties have been marked as 'locked' and cannot be overridden.
     * This list can be populated in 2 ways:
     * 1) Defining a property that is marked as locked
     * 2) Setting the "c42.system.lockedProperties" with a comma-delimited list of property names.
     * 
     */
    private static void initializeLockedProperties(){
        String lockedString = props.getOptional("c42.system.lockedProperties", "");
        // The regex absorbs whitespace around commas: "a, b ,,c" gives "a", "b", "" and "c". Empty
        // entries, including the single "" from the default, are dropped below.
        String[] lockedProps = lockedString.split("\\s*,\\s*");
        Set<String> locked = new HashSet<>();
        // The list's own key is always locked, so the lock list cannot be changed at runtime
        // through setProperty.
        locked.add("c42.system.lockedProperties");
        for (String prop : lockedProps) {
            if(LangUtils.hasValue(prop)){
                locked.add(prop);
            }
        }
        
        for(AbstractProperty<?> prop : definedProperties.values()){
            if(prop.isLocked()){
                locked.add(prop.getPropertyName());
            }
        }
        
        // The set is replaced as a whole, so readers see either the old or the new set and never a
        // partly built one.
        lockedProperties = Collections.unmodifiableSet(locked);
    }
    
    
    
    /**
     * Sets the properties defined as static fields in classes annotated with PropertyContainer. This should not be
     * called if there is any possibility another process is also accessing or altering these systems properties at the
     * same time, lest the definedProperties be corrupted.
     */
    public static synchronized void initializePropertyAnnotations() {
        // The scan runs only once per class load. Later calls, including the one from
        // initialize(), return here without rescanning.
        if (definedProperties != null) {
            return;
        }
        definedProperties = Maps.newHashMap();
        Stopwatch sw = new Stopwatch();
        Set<Class<?>> classes = new AnnotationFinder(PropertyContainer.class).getClasses();
        log.debug("SYSTEM_PROPS::initializePropertyAnnotations() AnnotationFinder took {}ms", sw.getElapsed());
        sw.reset();

        Set<Pair<AbstractProperty<?>, AbstractProperty<?>>> nameCollisions = new HashSet<>();
        try {
            for (Class<?> clazz : classes) {
                Field[] fields = clazz.getDeclaredFields();
                for (Field field : fields) {
                    if (AbstractProperty.class.isAssignableFrom(field.getType())) {
                        // field.get(null) below only works on static fields, so an instance field
                        // is rejected with a message naming it.
                        if (!Modifier.isStatic(field.getModifiers())) {
                            throw new IllegalArgumentException(
                                    "A property is defined in a non-static way.  propertyField = " + field);
                        }
                        // Needed so private static property fields can be read.
                        field.setAccessible(true);
                        AbstractProperty<?> prop = (AbstractProperty<?>) field.get(null);
                        // The map key is read from the property after population, so it reflects
                        // the field's annotations.
                        PropertyPopulator.populate(prop, field.getAnnotations());
                        // On a duplicate name the first property is kept and the pair is recorded,
                        // so every collision is reported together after the scan rather than
                        // failing on the first.
                        definedProperties.merge(prop.getPropertyName(), prop, (prop1, prop2) -> {
                            nameCollisions.add(Pair.of(prop1, prop2));
                            return prop1;
                        });
                    }
                }
            }
        } catch (Exception e) {
            // Only the message is logged here; the full cause travels with the thrown exception.
            log.error("Could not initialize properties. exception = {}", e.getMessage());
            throw new DebugRuntimeException("Could not initialize properties.", e);
        }

        // Collisions throw before sensitive properties are registered, so no sensitive names are
        // added when two properties share a name.
        if (!nameCollisions.isEmpty()) {
            String msg = "Property name collisions:\n" + nameCollisions.stream().map(
                    pair -> pair.getOne() + " vs " + pair.getTwo()).collect(Collectors.joining("\n"));
            throw new DebugRuntimeException(msg);
        }

        registerSensitiveProperties();
        log.debug("SYSTEM_PROPS::initializePropertyAnnotations() Remaining initialization took {}ms", sw.getElapsed());
    }
    
    private static void registerSensitiveProperties() {
        for (AbstractProperty<?> prop : definedProperties.values()) {

            if (prop.isSensitive()) {
                sensitiveProperties.add(prop.getPropertyName());
            }
        }
    }
    
    public static Map<Object, Object> getSystemAndConfigProperties() {
        return ImmutableMap.copyOf(props.getProperties());
    }
    
    public static Map<String, AbstractProperty<?>> getAnnotatedProperties() {
        return ImmutableMap.copyOf(definedProperties);
    }

    public static Set<String> getSystemAndConfigStringPropertyNames() {
        return ImmutableSet.copyOf(props.getProperties().stringPropertyNames());
    }

    public static boolean isJava6OrLater() {
        // This is a plain string comparison, not a numeric one. "1.8.0_151", "9" and "11.0.2" all
        // compare at or above "1.6." because '1' and '9' sort after '.'.
        return System.getProperty("java.version").compareTo("1.6.") >= 0;
    }

    public static boolean isJava8OrLater() {
       return System.getProperty("java.version").compareTo("1.8.") >= 0;
    }

    /**
     * Null or unmatched names give Other. The tests run in order win, linux, mac, and the first
     * match wins.
     */
    public static Os getOs(String osName) {
        if (osName != null) {
            osName = osName.toLowerCase();
            if (osName.matches(".*win.*")) {
                return Os.Windows;
            } else if (osName.matches(".*linux.*")) {
                return Os.Linux;
            } else if (osName.matches(".*mac.*")) {
                return Os.Macintosh;
            }
        }

        return Os.Other;
    }

    /**
     * This is NOT a safe way to get the windows install Root. Please do not use in any productive runtime code.
     */
    public static String getWinOSRoot() {
        return winOSRoot;
    }

    /**
     * find the absolute path to the windows system32 directory, uses the value in SystemRoot if available, otherwise
     * assumes Windows is in the Windows folder of the detected OS root
     * 
     * @return the path to the system32 directory
     */
    public static String getWinSystem32() {
        // The SystemRoot environment variable takes precedence over the guessed root.
        String sysroot = System.getenv("SystemRoot");

        if (sysroot == null) {
            sysroot = new File(getWinOSRoot(), "Windows").getAbsolutePath();
        }

        File system32Folder = new File(sysroot, "System32");
        String system32Path = system32Folder.getAbsolutePath();

        try {
            // The canonical form resolves links and case. If it fails, the absolute path computed
            // above is returned.
            system32Path = system32Folder.getCanonicalPath();
        } catch (IOException e) {
            // If canonical path fails fall back to absolute path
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
        if (isOs(Os.Macintosh)) {
            String osArch = SystemProperties.getOptional("os.arch");
            if ("ppc".equals(osArch)) {
                return true;
            }
        }
        return false;
    }

    public static PropertyDefault.Cluster getCluster() {
        // The JUnit flag is checked first, so TEST wins over DEV. Any other environment returns
        // null.
        if (junitEnv) {
            return PropertyDefault.Cluster.TEST;
        }
        if (devEnv) {
            return PropertyDefault.Cluster.DEV;
        }
        return null;
    }

    @Deprecated
    public static String getRequired(String propertyName) {
        return props.getRequired(propertyName);
    }

    /*
     * Returns the property value for display, obscuring it if the property is registered as sensitive.
     */
    @Deprecated
    public static String getDisplayValue(String propertyName) {
        String actualValue = getOptional(propertyName);
        // Blank or null values are returned as they are, even for sensitive keys. The lookup is
        // case-sensitive, so the key must match the registered name exactly.
        if (isSensitive(propertyName) && org.apache.commons.lang.StringUtils.isNotBlank(actualValue)) {
            return "******* (obscured)";
        } else {
            return actualValue;
        }
    }

    @Deprecated
    public static String getOptional(String propertyName) {
        return props.getOptional(propertyName);
    }
    @Deprecated
    public static String getOptional(String propertyName, String defaultValue) {
        return props.getOptional(propertyName, defaultValue);
    }
    @Deprecated
    public static Long getOptionalLong(String propertyName) {
        return props.getOptionalLong(propertyName);
    }
    @Deprecated
    public static long getOptionalLong(String propertyName, long defaultValue) {
        return props.getOptionalLong(propertyName, defaultValue);
    }
    @Deprecated
    public static Long getOptionalLong(String propertyName, Long defaultValue) {
        return props.getOptionalLong(propertyName, defaultValue);
    }
    @Deprecated
    public static double getOptionalDouble(String propertyName, double defaultValue) {
        return props.getOptionalDouble(propertyName, defaultValue);
    }
    
    @Deprecated
    public static Double getOptionalDouble(String propertyName, Double defaultValue) {
        return props.getOptionalDouble(propertyName, defaultValue);
    }
    @Deprecated
    public static int getRequiredInt(String propertyName) {
        return props.getRequiredInt(propertyName);
    }
    @Deprecated
    public static Integer getOptionalInt(String propertyName) {
        return props.getOptionalInt(propertyName);
    }
    /**
     * A missing value returns the default. A present value is trimmed and parsed, so " 42 " gives
     * 42. A non-numeric value throws instead of falling back to the default.
     */
    @Deprecated
    public static int getOptionalInt(String propertyName, int defaultValue) {
        int value = defaultValue;
        String propertyValue = null;
        try {
        propertyValue = props.getOptional(propertyName);
            if (propertyValue != null) {
                value = Integer.parseInt(propertyValue.trim());
            }
        } catch (Exception e) {
            // TODO: this is an odd exception type to throw - maybe InvalidPropertyException or something?
            throw new DebugRuntimeException("Failed to parse not-null '{}' as a integer.", propertyValue, e);
        }

        return value;
    }
    /**
     * Same rules as the int overload, but a null default can be returned when the property is
     * absent.
     */
    @Deprecated
    public static Integer getOptionalInt(String propertyName, Integer defaultValue) {
        Integer value = defaultValue;
        String propertyValue = null;
        try {
        propertyValue = props.getOptional(propertyName);
            if (propertyValue != null) {
                value = Integer.parseInt(propertyValue.trim());
            }
        } catch (Exception e) {
            //TODO: this is an odd exception type to throw - maybe InvalidPropertyException or something?
            throw new DebugRuntimeException("Failed to parse not-null '{}' as a integer.", propertyValue, e);
        }

        return value;
    }
    @Deprecated
    public static long getRequiredLong(String propertyName) {
        return props.getRequiredLong(propertyName);
    }
    @Deprecated
    public static boolean getRequiredBoolean(String propertyName) {
        return props.getRequiredBoolean(propertyName);
    }
    @Deprecated
    public static Boolean getOptionalBoolean(String propertyName) {
        return props.getOptionalBoolean(propertyName);
    }
    @Deprecated
    public static boolean getOptionalBoolean(String propertyName, boolean defaultValue) {
        return props.getOptionalBoolean(propertyName, defaultValue);
    }
    
    /**
     * Using a wrapper here means that we can support a null default. At the same time you can pass in a
     * primitive, and it will be autoboxed.
     */
    @Deprecated
    public static boolean getOptionalBoolean(String propertyName, Boolean defaultValue){
        return props.getOptionalBoolean(propertyName, defaultValue);
    }
    @Deprecated
    public static int getMaxQueryInClauseSize() {
        return getOptionalInt("c42.query.maxInClauseSize", 2000);
    }
    
    @Deprecated
    public static boolean registerSensitiveKey(String key){
        return sensitiveProperties.add(key);
    }
    
    public static boolean isSensitive(String key){
        return sensitiveProperties.contains(key);
    }
    
    public static void dumpProperties() {
        dumpProperties(log);
    }

    public static void dumpProperties(Logger logger) {
        dumpProperties(logger, Level.INFO);
    }
    
    @SuppressWarnings("deprecation")
    public static void dumpProperties(Logger logger, Level level) {
        // The start and end banners always log at INFO, whatever level the entries use.
        logger.info("**** START: SYSTEM PROPERTIES ****");
        // Keys are sorted so the dump has a stable order.
        Set<Object> keys = new TreeSet<Object>(props.keySet());
        for(Object keyObject : keys) {
            String key = keyObject.toString();
            if (sensitiveProperties.contains(key)){
                logger.log(level, key+"="+"******* (obscured)");
            }else{
                logger.log(level, key+"="+props.getProperty(key));
            }
        }

        logger.info("Locale.getDefault()={}", Locale.getDefault());
        logger.info("Charset.defaultCharset()={}", Charset.defaultCharset());
        logger.info("**** END: SYSTEM PROPERTIES ****");
    }
    
    
    public static boolean isSbxEnv() {
        return sbxEnv;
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
        junitEnv = isJunitEnv;
    }

    public static boolean isBetaEnv() {
        return betaEnv;
    }
    
    public static boolean isSafetyChecksEnabled(){
        return getOptionalBoolean("c42.safetyChecks.enabled", true);
    }
 
    
    public static boolean isLocked(String property){
        return lockedProperties.contains(property);
    }
    
    public static boolean isOsIn(Os... os) {
        for (Os o : os) {
            if (isOs(o))
                return true;
        }
        return false;
    }

    /**
     * This method is useful if you need different behavior based upon the system the program is being run on. 
     * 
     * @param os use the <code>Os</code> enum to represent the operating system
     * @return {@code true} if the operating system of the current system matches the parameter
     */
    public static boolean isOs(Os os) {
        return SystemProperties.os.equals(os);
    }
    
    public static boolean isOsVersion(OsVersion version) {
        return osVersion.equals(version);
    }
    

    /**
     * This method is useful to determine if the calling application is being run out of a system-wide install location,
     * or if it is being run out of the user's home directory.
     * 
     * @return {@code true} if it is determined that this in not being run as a per-user install.
     */
    public static boolean isRootInstall() {
        boolean root = true;
        try {
            if (getOs() == Os.Windows) {
                // On Windows the only signal is user.install=1. Elsewhere a working directory
                // under the user home counts as a per-user install.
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
            // If the working directory cannot be resolved, the result stays true.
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
    
    public static boolean isOsVersionMac1011OrGreater (){
        if (os == Os.Macintosh) {
            String osVersion = SystemProperties.getOptional("os.version");
            // For example, "10.15.7" gives main 10 and sub 15, so it returns true; "11.2" returns
            // true from the main version; "10.9" returns false. A non-numeric part throws
            // NumberFormatException.
            String[] versionParts = osVersion.split("\\.");
            String mainVersion = (versionParts.length > 0) ? versionParts[0] : "";
            //Streamline logic for OSX 11 Series or higher
            if(!Objects.equals(mainVersion, "") && Integer.parseInt(mainVersion) > 10){
                return true;
            } else if (osVersion.startsWith("10."))   {
                String subVersionString = (versionParts.length > 1) ? versionParts[1] : "";
                if(!Objects.equals(subVersionString, "")){
                    int subVersion = Integer.parseInt(subVersionString);
                    if(subVersion >= 11){
                        return true;
                    }
                } 
            }
        }
        return false;
    }
    
    //TODO: Update to advanced search such as "6.2" etc when required
    public static boolean isOsVersionWindows7OrGreater(){
        boolean isVersionGreaterOrEqualTo7 = false;
        if (os == Os.Windows) {
            String osVersion = SystemProperties.getOptional("os.version");   
            
            // 5.x and 6.0 are older than Windows 7 / Server 2008 R2
            if (osVersion.startsWith("5.")) {
            } else if (osVersion.startsWith("6.0")) {
            } else {
                isVersionGreaterOrEqualTo7 = true;
            }
        }
        return isVersionGreaterOrEqualTo7;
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
     * Get the location where system users home directories are located in this OS. For OSX this will be /Users, on
     * windows xp it will be X:/Documents and Settings, and on windows vista it will be X:/Users, on all
     * unixes/linux/solaris its /home.
     * 
     * @return the location where user directories are located in this OS.
     */
    public static String getUserBase() {
        String userBase = null;
        if (isOs(Os.Windows)) {
            if (isOsVersion(OsVersion.WindowsXp)) {
                // winOSRoot has the form "C:", so this gives for example "C:/Documents and
                // Settings".
                userBase = SystemProperties.getWinOSRoot() + "/Documents and Settings";
            } else {
                userBase = SystemProperties.getWinOSRoot() + "/Users";
            }

        } else if (isOs(Os.Macintosh)) {
            userBase = "/Users";
        } else {
            userBase = "/home";
        }
        return userBase;
    }

    /**
     * @return a list of all home directories on this local machine.
     */
    public static List<String> getUserHomes() {
        List<String> userHomes = new ArrayList<String>();
        String userBase = getUserBase();
        if (userBase != null) {
            File base = new File(userBase);
            if (base.exists()) {
                // listFiles returns null when the directory cannot be read, which yields an empty
                // list.
                File[] files = base.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            String safePath = FileUtility.fixSeparators(file.getAbsolutePath());
                            // on a mac, exclude "Deleted Users" from the list of home directories.
                            if (!isOs(Os.Macintosh) || safePath.indexOf(MAC_DELETED_USERS) <= -1) {
                                userHomes.add(safePath);
                            }
                        }
                    }
                }
            }
        }
        log.info("getUserHomes(): userBase={}, userHomes={}", userBase, userHomes);

        return userHomes;
    }

    /**
     * Convenience method to set a property to a String value when you already have the AbstractProperty.
     * 
     * @param prop the property you are setting.
     * @param value the value you wish to set it to. If you use {@code null} here, the property is removed.
     * @return the previous value of the property, or null if there was none.
     * @throws RuntimeException if the property is locked and cannot be changed.
     */
    public static <T> Object setProperty(AbstractProperty<T> prop, T value) {
        // A null value is passed through, which removes the property rather than storing a string
        // form of null.
        String toSet = (value == null) ? null : prop.valueToString(value);
        return setProperty(prop.getPropertyName(), toSet);
    }

    /**
     * Set a value in the underlying SystemProperties. This will set it both in {@link SystemProperties#props} and in
     * {@link System#setProperty(String, String)}. A null value removes the property from both.
     * 
     * This prevents someone from changing a key that is locked, either through the System property
     * c42.system.lockedProperties=key1,key2,key3 or through a defined property marked as locked.
     *
     * @return the previous value of the property. If there is no value, null is returned.
     */
    public static Object setProperty(String key, String value) {
        if (key != null) {
            // The lock check runs before any change, so removing a locked key also throws.
            if (isLocked(key)) {
                log.warn("! Attempted to set a locked property: {} to {}", key, value);
                throw new RuntimeException("! Attempted to set a locked property: " + key + " to " + value);
            }
            if (value != null) {
                // System properties are written first and props second, so both hold the same
                // value. The returned value is the one System held.
                Object previousValue = System.setProperty(key, value);
                props.setProperty(key, value);
                return previousValue;
            } else {
                // remove it from everywhere. As a first guess, use the *old* value we had.
                Object removedValue = props.removeProperty(key);
                Object removedSystemValue = System.getProperties().remove(key);
                return (removedValue != null) ? removedValue : removedSystemValue;
            }

        }
        // key is null, and would throw a NullPointer exception if we ran it through setProperty, so just return null now.
        return null;
    }

    public final static void gc(String msg) {
        gc(msg, Level.TRACE);
    }

    public final static void gc(String msg, Level lvl) {
        // Memory is logged before and after the collection so the two lines can be compared.
        logMemory(msg, lvl);
        log.log(lvl, "===  GARBAGE COLLECT: {} ===", msg);
        System.gc();
        logMemory(msg, lvl);

    }

    public final static void logEnvironment(Level lvl) {
        String osDetails = getOsDetails();
        log.log(lvl, "OS={}", osDetails);

        String jvmDetails = getJvmDetails();
        log.log(lvl, "JVM={}", jvmDetails);
    }

    public final static String getOsDetails() {
        String osName = getOsName();
        String osPatch = getOptional("sun.os.patch.level");
        // Both a missing value and "unknown" are left out of the output.
        if (osPatch != null && !osPatch.equals("unknown")) {
            osPatch = " " + osPatch;
        } else {
            osPatch = "";
        }
        String osVersion = getOptional("os.version");
        String osArch = getOptional("os.arch");

        String os = MessageFormat.format("{0}{1} ({2}, {3})", osName, osPatch, osVersion, osArch);
        return os;
    }

    public final static String getOsName() {
        String osName = getOptional("os.name");
        if (LangUtils.equals(osName, "Windows NT (unknown)")) {
            osName = "Windows";
        }
        return osName;
    }

    public final static String getJvmDetails() {
        String javaName = getOptional("java.runtime.name");
        String javaVersion = getOptional("java.runtime.version");
        String javaBits = getOptional("sun.arch.data.model");

        String jvm = MessageFormat.format("{0} ({1}, {2}-bit)", javaName, javaVersion, javaBits);
        return jvm;
    }

    public final static String getMemoryDetails() {
        Runtime r = Runtime.getRuntime();
        long totalMemory = r.totalMemory();
        long freeMemory = r.freeMemory();
        return "maxMemory=" + Formatter.getMemorySizeString(r.maxMemory()) + ", totalMemory="
        + Formatter.getMemorySizeString(totalMemory) + ", freeMemory=" + Formatter.getMemorySizeString(freeMemory)
        + ", usedMemory=" + Formatter.getMemorySizeString(totalMemory - freeMemory);
    }

    public final static void logMemory(String msg, Level lvl) {
        log.log(lvl, "== MEMORY {}; {}", msg, getMemoryDetails());
    }

    public static boolean uptimeGreaterThanMs(long durationMs) {
        // Uptime is measured from when this class was loaded (START_TIME), not from JVM start.
        return Time.getNowInMillis() > START_TIME + durationMs;
    }

    public static boolean uptimeGreaterThanMin(int durationMin) {
        // Multiplying as long avoids int overflow. For example, 40000 minutes is 2,400,000,000 ms,
        // which exceeds Integer.MAX_VALUE.
        return uptimeGreaterThanMs(durationMin * 60000L);
    }

    public static boolean uptimeGreaterThanPropertyMin(String property, int defaultMin) {
        // A non-numeric property value throws instead of falling back to the default.
        return uptimeGreaterThanMin(getOptionalInt(property, defaultMin));
    }

    public static boolean containsKey(String key) {
        return props.containsKey(key);
    }
    
    @VisibleForTesting
    public static long getServerStartTime() {
        return START_TIME;
    }
    
}
