/*
 * Holds the service's persisted settings as annotated ConfigItem fields plus four nested component
 * configs, and adapts them to the host machine when loaded. load first delegates to the superclass
 * and falls back to an epoch config date if loading failed with no date set. It then resolves the
 * backup cache and manifest folders to absolute paths, using OS folders for a fresh macOS install,
 * and moves log file patterns under the macOS log folder. It also excludes the application folder
 * from backup, stamps the path set with the current OS, attaches change listeners and saves.
 * applyConfig merges XML from the central configuration into the same fields and restores the
 * previous authority if the incoming one has no address. save(boolean) can advance configDate by
 * one millisecond before persisting.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPVersion;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.ConfigProperties;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.item.FileHandlerConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteLogger;
import com.renrilin.logging.FileHandlerParamsXmlTransformer;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.os.CommonFolders;
import com.renrilin.os.mac.io.MacIOPriority;
import com.renrilin.os.win.process.WindowsPriorityClass;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.xml.annotation.XmlTransformer;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceConfig extends AppConfig {
    private static final Logger log = Logger.getLogger(ServiceConfig.class.getName());

    /**
     * Returned by getVersion(), which load logs next to the config date and install version.
     */
    private static final long VERSION = 1;

    public static final String SERVICE_LOG_NAME = "service.log";
    public static final String HISTORY_LOG_NAME = "history.log";
    /**
     * SERVICE_LOG_NAME with a ".0" suffix, giving "service.log.0".
     */
    public static final String DEFAULT_LOG = SERVICE_LOG_NAME + ".0";

    /**
     * Starts with no value; load sets it to epoch 0 when loading reports an error and no date was
     * read, and incrementConfigDate and save(true) only move it forward when it is non-null.
     */
    @ConfigId("configDate")
    public ConfigItem<Date> configDate = new ConfigItem<Date>();

    /**
     * Defaults to whatever CPVersion.getVersion() returns when this object is constructed.
     */
    @ConfigId("installVersion")
    @ConfigClientOnly
    public ConfigItem<Long> installVersion = new ConfigItem<Long>(CPVersion.getVersion());

    // Client only
    @ConfigId("logPropertiesFile")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> logPropertiesFile = new ConfigItem<String>("conf/my.log.properties");
    /**
     * The relative "log/" pattern is one of the two forms osSpecificFileName recognises and
     * rewrites on macOS; 25*1024*1024 is 26,214,400.
     */
    @ConfigId("serviceLog")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    @XmlTransformer(FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem serviceLog = new FileHandlerConfigItem("log/"+SERVICE_LOG_NAME, 25*1024*1024, 2, true);
    /**
     * 3600000 is 60*60*1000.
     */
    @ConfigId("serviceErrorInterval")
    public ConfigItem<Long> serviceErrorInterval = new ConfigItem<Long>(3600000L);
    /**
     * Rewritten by osSpecificFileName on macOS like serviceLog; 512*1024 is 524,288.
     */
    @ConfigId("historyLog")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    @XmlTransformer(FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem historyLog = new FileHandlerConfigItem("log/"+HISTORY_LOG_NAME, 512*1024, 1, true);
    /**
     * 900000 is 15*60*1000.
     */
    @ConfigId("userIdleDelay")
    public ConfigItem<Long> userIdleDelay = new ConfigItem<Long>(900000L);
    @ConfigId("channelPartner")
    @ConfigIgnoreDefaults
    public ConfigItem<Boolean> channelPartner = new ConfigItem<Boolean>(false);
    @ConfigId("systrayOnStartup")
    public ConfigItem<Boolean> systrayOnStartup = new ConfigItem<Boolean>(true);
    /**
     * Parsed into a Location by getLocation on every call.
     */
    @ConfigId("location")
    @ConfigIgnoreDefaults
    public ConfigItem<String> location = new ConfigItem<String>("0.0.0.0:4242");
    @ConfigId("helpNovice")
    public HelpNoviceConfigItem<String> helpNovice = new HelpNoviceConfigItem<String>();

    @ConfigId("licenseFile")
    @ConfigDev
    @ConfigIgnoreDefaults
    public ConfigItem<String> licenseFile = new ConfigItem<String>();

    /**
     * applyConfig treats a value without content, or the literal "Unknown", as absent and passes
     * null to convertVariables.
     */
    @ConfigId("userHome")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> userHome = new ConfigItem<String>();

    /**
     * This field and windowsPriorityBoost appear in toString only when running on Windows.
     */
    @ConfigId("windowsPriorityClass")
    public WindowsPriorityClassConfigItem<String> windowsPriorityClass = new WindowsPriorityClassConfigItem<String>(
            WindowsPriorityClass.LOW);
    @ConfigId("windowsPriorityBoost")
    public ConfigItem<Boolean> windowsPriorityBoost = new ConfigItem<Boolean>(false);

    @ConfigId("macIOPriority")
    public MacIOPriorityConfigItem<String> macIOPriority = new MacIOPriorityConfigItem<String>(MacIOPriority.IOPOL_THROTTLE);

    //
    // Now for the other members
    //
    @ConfigId("serviceUIConfig")
    public ServiceUIConfig serviceUI = new ServiceUIConfig();

    /**
     * load reads lastKnownVersion here to detect a new install; applyConfig reads authority here
     * before and after merging XML.
     */
    @ConfigId("servicePeerConfig")
    public ServicePeerConfig servicePeer = new ServicePeerConfig();

    /**
     * load rewrites several of this component's values: cache and manifest paths, two file log
     * patterns, the path set OS, system excludes and lastModified.
     */
    @ConfigId("serviceBackupConfig")
    public ServiceBackupConfig serviceBackup = new ServiceBackupConfig();

    @ConfigId("socialNetworkConfig")
    public SocialNetworkConfig socialNetwork = new SocialNetworkConfig();

    public ServiceConfig() {
        super();
    }

    public ServiceConfig(File configXmlFile, File configXmlPath) {
        super(configXmlFile, configXmlPath);
    }

    @Override
    protected long getVersion() {
        return VERSION;
    }

    @Override
    public String getConfigId() {
        return "service";
    }

    // METHODS

    public ILocation getLocation() {
        // Builds a new Location from the current string each time, so a changed location value is
        // seen on the next call.
        return new Location(this.location.getValue());
    }

    public String getServiceModelLocation() {
        // Path is confPath, "/", name, then a suffix; with name "svc" this gives
        // "<confPath>/svc.model", and the .login, _M21.login and .copier getters below follow the
        // same shape.
        return getConfPath() + "/" + getName() + ".model";
    }

    public String getLoginKeyLocation() {
        return getConfPath() + "/" + getName() + ".login";
    }

    public String getLoginKeyM21Location() {
        return getConfPath() + "/" + getName() + "_M21.login";
    }

    public String getProvidedSecurityKeyLocation() {
        // Unlike its neighbours this path does not include getName(), so every name shares one
        // "import_key" file in the conf folder.
        return getConfPath() + "/" + "import_key";
    }

    public String getFileCopierLocation() {
        return getConfPath() + "/" + getName() + ".copier";
    }

    /**
     * Increments {@link #configDate} by a specified amount.
     *
     * @param incrementAmount
     *            An amount in milliseconds.
     */
    public void incrementConfigDate(int incrementAmount) {
        // With no date set nothing happens, so an unset configDate stays unset; the int amount is
        // widened and added to the millisecond time, so 1 turns time 1000 into 1001.
        Date confDate = configDate.getValue();
        if (confDate != null) {
            configDate.setValue(new Date(confDate.getTime() + incrementAmount));
        }
    }

    /**
     * @param appBaseName
     *            the application name
     */
    @Override
    public boolean load(String appBaseName) throws Exception {
        boolean errorLoadingMyConfig = super.load(appBaseName);

        // Only an error together with a missing date triggers the fallback; a date that was read
        // successfully is kept even when super.load reports an error.
        if (errorLoadingMyConfig && this.configDate.getValue() == null) {
            // We had an error loading my config, so get new configuration from server.
            SystemOut.warning(getClass(), "load", "ERROR LOADING MY CONFIG, SETTING CONFIG DATE TO GET CONFIG FROM SERVER!");
            this.configDate.setValue(new Date(0));
        }

        // A null lastKnownVersion marks a new install; only then are the default cache and
        // manifest folders moved to OS folders on macOS.
        boolean newInstall = this.servicePeer.lastKnownVersion.getValue() == null;
        SystemOut.info(getClass(), "load", "  Loading ServiceConfig, newInstall=" + newInstall + ", version=" + getVersion()
                + ", date=" + this.configDate + ", installVersion=" + this.installVersion.getValue());

        String cachePath = this.serviceBackup.backup.cachePath.getValue();
        // Only the literal default "cache" is relocated; any other value, or any later load, keeps
        // the configured path.
        if (newInstall && cachePath.equals("cache") && SystemProperties.isOs(Os.Macintosh)) {
            cachePath = CommonFolders.getCacheFolder(appBaseName, cachePath);
            SystemOut.info(getClass(), "load", "  Configuring cache to " + cachePath);
        }
        // A relative path is resolved against the working directory, then the folder is created.
        File cache = new File(cachePath).getAbsoluteFile();
        FileUtility.mkdirs(cache);

        // Stored back as absolute, so on the next load the value no longer equals "cache" and is
        // not relocated again.
        this.serviceBackup.backup.cachePath.setValue(cache.getAbsolutePath());

        String manifestPath = this.serviceBackup.backup.manifestPath.getValue();
        if (newInstall && manifestPath.equals("manifest") && SystemProperties.isOs(Os.Macintosh)) {
            manifestPath = CommonFolders.getCommonData(appBaseName) + "/backupArchives";
            SystemOut.info(getClass(), "load", "  Configuring manifest to " + manifestPath);
        }
        File manifest = new File(manifestPath).getAbsoluteFile();
        // A trailing "/" is always added, so "/Volumes" becomes "/Volumes/" and matches the check
        // below; the stored manifest path keeps this slash.
        String absPath = manifest.getAbsolutePath() + "/";
        // The manifest folder is created unless running on macOS outside the dev environment with
        // a path containing "/Volumes/".
        if (!SystemProperties.isOs(Os.Macintosh) || !absPath.contains("/Volumes/") || SystemProperties.isDevEnv()) {
            FileUtility.mkdirs(manifest);
        }
        this.serviceBackup.backup.manifestPath.setValue(absPath);

        // Move the log files to the OS specific log folder
        osSpecificFileName(this.serviceLog, SERVICE_LOG_NAME, appBaseName);
        // Each call is a no-op except on macOS.
        osSpecificFileName(this.historyLog, HISTORY_LOG_NAME, appBaseName);
        osSpecificFileName(this.serviceBackup.backupFilesLog, "backup_files.log", appBaseName);
        osSpecificFileName(this.serviceBackup.restoreFilesLog, "restore_files.log", appBaseName);

        // Set the current OS on the pathSet
        SystemOut.info(getClass(), "load", "  OS = " + SystemProperties.getOs());
        // Stamped on every load so the path set reflects the OS it is running on now.
        this.serviceBackup.backup.backupPaths.pathSet.getValue().setOs(SystemProperties.getOs());

        // Add AppDir to the excludeSystem
        if (!SystemProperties.isDevEnv()) {
            File confPath = new File(getConfPath());
            // getParentFile returns null for a single-segment relative path such as "conf", in
            // which case nothing is excluded.
            File appDir = confPath.getParentFile();
            if (appDir != null) {
                // The pattern is the safe path of the app folder plus "/", and it is added to
                // systemExcludes only outside the dev environment.
                String appPathRegex = FileUtility.getSafePath(appDir) + "/";
                SystemOut.info(getClass(), "load", "  Add APPDIR to systemExcludes, appDir=" + appPathRegex);
                this.serviceBackup.backup.backupPaths.systemExcludes.addPattern(appPathRegex);
            }
        }

        // Values of 0 or 1 are both treated as unset and replaced with the current time.
        if (this.serviceBackup.backup.backupPaths.lastModified.getValue() <= 1L) {
            // An unset lastModified is initialized to now.
            SystemOut.info(getClass(), "load",
                    "  Initializing backup paths last modified to now. lastModified=" + this.serviceBackup.backup.backupPaths.lastModified);
            this.serviceBackup.backup.backupPaths.setLastModifiedToNow();
        }
        // Listeners on backupPaths and backup are attached only after all of load's adjustments
        // above have been applied.
        this.serviceBackup.backup.backupPaths.listenForChanges();
        this.serviceBackup.backup.listenForChanges();

        // Persist any paths configured above
        save();
        // Returns super.load's error flag unchanged; the epoch date fallback does not clear it.
        return errorLoadingMyConfig;
    }

    /**
     * Recognises two forms of pattern: one starting with the absolute "<cwd>/log" path or one
     * starting with "log/". With pattern "log/service.log" the name index is 4, so the new pattern
     * becomes osLocation + "/service.log". Only the absolute form also moves existing files,
     * because only then is the old folder path known.
     */
    private static void osSpecificFileName(FileHandlerConfigItem configItem, final String logFileName, String appBaseName) {
        if (!SystemProperties.isOs(Os.Macintosh)) {
            return;
        }
        
        final String defaultLocation = new File("log").getAbsolutePath();
        final String osLocation = CommonFolders.getLogFolder(appBaseName, defaultLocation);

        final String oldPattern = configItem.getPattern();
        final boolean oldConfig = oldPattern.startsWith(defaultLocation);
        if (oldConfig || oldPattern.startsWith("log/")) {
            SystemOut.info(ServiceConfig.class, "load", "  Configuring " + logFileName + " to location=" + osLocation);

            // If the log name does not occur in the pattern, the pattern is left unchanged.
            int nameIndex = oldPattern.indexOf(logFileName);
            if (nameIndex > -1) {
                final String newPattern = osLocation + "/" + oldPattern.substring(nameIndex);
                SystemOut.info(ServiceConfig.class, "load", "  Setting new pattern for " + logFileName + ": newPattern=" + newPattern);
                configItem.setPattern(newPattern);

                if (oldConfig) {
                    // Clean up old location and move all the old log files to the new location
                    SystemOut.info(ServiceConfig.class, "load", "  Cleaning up old location for oldPattern=" + oldPattern);
                    // The old folder is the pattern text before the file name, such as
                    // "<cwd>/log/".
                    final File oldParent = new File(oldPattern.substring(0, nameIndex));
                    // The name-prefix filter also picks up sibling files whose names begin with
                    // the log name, such as "service.log.0" and "service.log.1".
                    File[] files = oldParent.listFiles(new FileFilter() {
                        public boolean accept(File child) {
                            return child.getName().startsWith(logFileName);
                        }
                    });
                    // listFiles returns null when the folder does not exist or cannot be read, so
                    // nothing is moved then.
                    if (files != null && files.length > 0) {
                        File newLocation = new File(osLocation);
                        for (File file : files) {
                            // Each file keeps its name and is moved into osLocation.
                            File newFile = new File(newLocation + "/" + file.getName());
                            SystemOut.info(ServiceConfig.class, "load", "  Moving old file=" + file + " to " + newFile);
                            file.renameTo(newFile);
                        }
                    }
                }
            }
        }
    }

    /**
     * Apply the given CPC configuration XML from the Central Configuration.
     */
    public void applyConfig(String xml, boolean applyingDefaults) {
        try {
            // keep the current authority in case the incoming one is invalid
            final AuthorityLocation authorityLocation = this.servicePeer.authority.getValue();

            String userHome = this.userHome.getValue();
            // Checks both the missing case and the literal "Unknown".
            if (!LangUtils.hasValue(userHome) || "Unknown".equals(userHome)) {
                log.fine("Unknown user home when converting path set variables!");
                userHome = null;
            }

            // Convert any paths with environment variables
            this.serviceBackup.backup.backupPaths.pathSet.convertVariables(userHome);

            // These properties control how fromXml merges the XML; applyingDefaults is forwarded
            // from the caller and client-only mode is always set.
            ConfigProperties props = new ConfigProperties().setOverwrittenMode(true);
            props.setApplyingDefaults(applyingDefaults);
            props.setClientOnly(true);

            fromXml(xml, props);

            // Set the current OS on the pathSet
            this.serviceBackup.backup.backupPaths.pathSet.getValue().setOs(SystemProperties.getOs());

            // Repeated after the merge because the incoming XML can bring back a 0 or 1 value.
            if (this.serviceBackup.backup.backupPaths.lastModified.getValue() <= 1L) {
                // Same as in load()
                log.info("applyConfig: Initializing backup paths last modified to now. lastModified="
                        + this.serviceBackup.backup.backupPaths.lastModified);
                this.serviceBackup.backup.backupPaths.setLastModifiedToNow();
            }

            final AuthorityLocation newAuthorityLocation = servicePeer.authority.getValue();
            // If the incoming CPC is invalid,
            if (newAuthorityLocation == null || !LangUtils.hasValue(newAuthorityLocation.getAddress())) {
                // then if the local CPC is valid, then reset to the existing local CPC.
                if (authorityLocation != null && LangUtils.hasValue(authorityLocation.getAddress())) {
                    ServiceConfig.log.warning("AuthorityLocation from CPC is INVALID, retaining authorityLocation="
                            + authorityLocation);
                    // Puts back the authority read before the merge; if both old and new lack an
                    // address, the incoming value is left in place.
                    servicePeer.authority.setValue(authorityLocation);
                } else {
                    // otherwise, nothing we can do.  CPC is invalid and so is the local CPC
                    ServiceConfig.log.warning("AuthorityLocation from CPC is INVALID and so is LOCAL value! authorityLocation="
                            + authorityLocation + ", newAuthorityLocation=" + newAuthorityLocation);
                }
            }

            // Reached only when no step above threw; on an exception the config is not saved and
            // the error is logged as a warning.
            save(); // always save the config
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to update config from CPC.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
        }
    }

    @Override
    public void save(boolean incrementConfigDate) {
        if (incrementConfigDate) {
            // Advances configDate by one millisecond, which has no effect while configDate is
            // unset.
            this.incrementConfigDate(1);
        }
        // Calls the superclass save() with no argument, then records the write through
        // WriteLogger.
        super.save();
        WriteLogger.log("ServiceConfig");
    }

    // EVENTS

    public static interface Events {

        /**
         * Each event class is an empty subclass that is distinguished only by its type.
         */
        public class LocationModifiedEvent extends AConfigItemModifiedEvent {
        }

        public class UserIdleDelayModifiedEvent extends AConfigItemModifiedEvent {
        }

        public class SystrayOnStartupModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Class short name and hash code, then fields; macIOPriority, installVersion and userHome
        // are not included.
        b.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        b.append("version = ").append(getVersion());
        b.append(", configDate = ").append(configDate);
        b.append(", logPropertiesFile = ").append(logPropertiesFile);
        b.append(", serviceLog = ").append(serviceLog);
        b.append(", historyLog = ").append(historyLog);
        b.append(", userIdleDelay = ").append(userIdleDelay);
        b.append(", channelPartner = ").append(channelPartner);
        b.append(", systrayOnStartup = ").append(systrayOnStartup);
        b.append(", location = ").append(location);
        b.append(", helpNovice = ").append(helpNovice);
        b.append(", licenseFile = ").append(licenseFile);
        b.append(", licenseFile = ").append(licenseFile);
        if (SystemProperties.isOs(Os.Windows)) {
            b.append(", windowsPriorityClass = ").append(windowsPriorityClass);
            b.append(", windowsPriorityBoost = ").append(windowsPriorityBoost);
        }
        b.append(", serviceUI = ").append(serviceUI);
        b.append(", servicePeer = ").append(servicePeer);
        b.append(", serviceBackup = ").append(serviceBackup);
        b.append(", socialNetwork = ").append(socialNetwork);
        b.append("]");
        return b.toString();
    }

}
