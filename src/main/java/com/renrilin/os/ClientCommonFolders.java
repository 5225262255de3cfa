/*
 * Builds per-OS folder paths for a named application: library, common data, logs, cache,
 * configuration and metadata. Each choice depends on the operating system, on whether the install
 * is root, on whether this is a development environment, and on the optional common-data property.
 * The conf, metadata and v3 metadata folders are suffixes on getCommonData. The log and cache
 * folders use getCommonData or getLibrary on Windows and in development, and their own fixed
 * locations on Mac.
 */
package com.renrilin.os;

import com.renrilin.io.FileUtility;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.properties.PathProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.google.common.base.Preconditions;

import java.nio.file.Path;

import org.apache.commons.lang.StringUtils;

public class ClientCommonFolders {

    private final static String v3EngineAppDirName = "v3e";

    private final static String metadataDirName = "metadata";


    @PropertyContainer
    public static class ClientCommonFoldersConfig {

        /**
         * The default is null. getCommonData treats a null or blank value as unset and falls back
         * to the OS default; getLibrary reads it only in a development environment.
         */
        @Property(name = "c42.app.commonDataFolder", defaultToNull = true, requiresRestart = true)
        @PropertyDescription("The application common data folder to use.")
        public static PathProperty COMMON_DATA_FOLDER = PathProperty.create();

    }

    /**
     * Separators are normalized here. getLibrary and getCommonData normalize their own results
     * too, but the Mac log and cache paths are built from the raw user home.
     */
    public static String getUserHome() {
        String path = SystemProperties.getUserHome();
        path = FileUtility.fixSeparators(path);
        return path;
    }

    public interface OSX {
        String USERS = "/Users";
        String LIBRARY = "/Library";
        String APPLICATION_SUPPORT = "/Library/Application Support";
        String LOGS = "/Library/Logs";
        String APPLICATIONS = "/Applications";
        String CACHE = "/Library/Caches";
        String USER_LAUNCH = "/LaunchAgents";
        String ROOT_LAUNCH = "/LaunchDaemons";
        String MENUBAR_LOCATION = "/Applications/CrashPlan.app/Contents/Helpers/CrashPlan menu bar.app";
        String INFO_PLIST_LOCATION = "/Applications/CrashPlan.app/Contents/Info.plist";
        String ENGINE_PLIST_NAME = "com.crashplan.engine.plist";

        /**
         * A root install uses the system Applications folder; otherwise the package sits under the
         * user's own Applications folder, e.g. home "/Users/u" gives "/Users/u/Applications/...".
         */
        static String getCrashplanAppPackage() {
            String path;
            if (SystemProperties.isRootInstall()) {
                path = "/Applications/CrashPlan.app";
            } else {
                path = SystemProperties.getUserHome() + "/Applications/CrashPlan.app";
            }
            return path;
        }
    }

    public interface Linux {
        // Necessary base locations.
        String LIBRARY_BASE = "/var/lib/";
        /**
         * Concatenated right before the app name, so the per-user library is a hidden folder: home
         * "/home/u" and "MyApp" give "/home/u/.myapp".
         */
        String HOME_LIBRARY_BASE = ".";
        /**
         * A relative path, so root Linux common data resolves against the process working
         * directory.
         */
        String COMMON_DATA = ".";

        // Constants intended for use with Linux based clients.
        String DESKTOP_LAUNCHER = "crashplan.desktop";
        String DESKTOP = "/Desktop";
    }


    public String getLibrary(String appName) {
        String userHome = SystemProperties.getUserHome();
        boolean root = SystemProperties.isRootInstall();
        String path;
        if (SystemProperties.isDevEnv()) {
            Path commonDataPath = ClientCommonFoldersConfig.COMMON_DATA_FOLDER.getValue();
            path = commonDataPath != null ? commonDataPath.toString() : null;
        } else if (SystemProperties.isOs(Os.Windows)) {
            if (root) {
                path = ShellFolder.PROGRAMDATA.getAbsolutePath() + "/" + appName;
            } else {
                path = ShellFolder.LOCAL_APPDATA.getAbsolutePath() + "/" + appName;
            }
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            if (root) {
                path = OSX.APPLICATION_SUPPORT + "/" + appName;
            } else {
                path = userHome + OSX.APPLICATION_SUPPORT + "/" + appName;
            }
        } else {
            if (root) {
                // The name is lowercased here, e.g. "MyApp" becomes "/var/lib/myapp".
                // getCommonData does not lowercase.
                path = Linux.LIBRARY_BASE + appName.toLowerCase();
            } else {
                path = userHome + "/" + Linux.HOME_LIBRARY_BASE + appName.toLowerCase();
            }
        }
        return FileUtility.fixSeparators(path);
    }

    public String getCommonData(String appName) {
        Path propPath = ClientCommonFoldersConfig.COMMON_DATA_FOLDER.getValue();
        String path = propPath != null ? propPath.toString() : null;
        boolean root = SystemProperties.isRootInstall();
        String userHome = SystemProperties.getUserHome();
        // A configured value wins on every OS; the OS defaults below apply only when it is missing
        // or blank.
        if (StringUtils.isBlank(path)) {
            if (SystemProperties.isOs(Os.Windows)) {
                if (root) {
                    path = ShellFolder.PROGRAMDATA.getAbsolutePath() + "/" + appName;
                } else {
                    path = ShellFolder.LOCAL_APPDATA.getAbsolutePath() + "/" + appName;
                }
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                if (root) {
                    path = OSX.APPLICATION_SUPPORT + "/" + appName;
                } else {
                    path = userHome + OSX.APPLICATION_SUPPORT + "/" + appName;
                }
            } else if (SystemProperties.isOs(Os.Linux)) {
                if (root) {
                    // Appending "" leaves ".", so getConfFolder yields "./conf" and
                    // getMetadataFolder yields "./metadata".
                    path = Linux.COMMON_DATA + "";
                } else {
                    path = userHome + "/." + appName;
                }
            }
        }
        Preconditions.checkState(path != null, "common data folder cannot be null");
        path = FileUtility.fixSeparators(path);
        return path;
    }

    /**
     * Windows is checked before the development flag, so a Windows dev build still splits on root.
     * defaultPath comes back unchanged only when none of the branches match, e.g. on Linux outside
     * development.
     */
    public String getLogFolder(String appName, String defaultPath) {
        String path = defaultPath;
        boolean root = SystemProperties.isRootInstall();
        if (SystemProperties.isOs(Os.Windows)) {
            if (root) {
                path = getCommonData(appName) + "/log";
            } else {
                path = getLibrary(appName) + "/log";
            }
        } else if (SystemProperties.isDevEnv()) {
            path = getCommonData(appName) + "/log";
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            String userHome = SystemProperties.getUserHome();
            if (root) {
                path = OSX.LOGS + "/" + appName;
            } else {
                path = userHome + OSX.LOGS + "/" + appName;
            }
        }
        return path;
    }

    public String getConfFolder(String appName) {
        return getCommonData(appName) + "/conf";
    }

    public String getCacheFolder(String appName) {
        String path = "";
        boolean root = SystemProperties.isRootInstall();
        if (SystemProperties.isDevEnv()) {
            path = getCommonData(appName) + "/cache";
        } else if (SystemProperties.isOs(Os.Windows)) {
            if (root) {
                path = getCommonData(appName) + "/cache";
            } else {
                path = getLibrary(appName) + "/cache";
            }
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            String userHome = SystemProperties.getUserHome();
            if (root) {
                path = OSX.CACHE + "/" + appName;
            } else {
                path = userHome + OSX.CACHE + "/" + appName;
            }
        } else if (SystemProperties.isOs(Os.Linux)) {
            // A relative "cache" folder. On an OS that matches no branch, the method returns "".
            path = "cache";
        }
        return path;
    }

    public String getMetadataFolder(String appName) {
        return getCommonData(appName) + "/" + metadataDirName;
    }


    /**
     * Nests under the metadata folder, e.g. "./metadata/v3e" for a root Linux install with no
     * configured common-data folder.
     */
    public String getV3MetadataFolder(String appName) {
        return getMetadataFolder(appName) + "/" + v3EngineAppDirName;
    }
}
