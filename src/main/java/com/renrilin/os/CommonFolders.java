package com.renrilin.os;

import com.renrilin.io.FileUtility;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.win32.shell.ShellFolder;

/**
 * Static lookups of per-OS folder paths.
 */
public abstract class CommonFolders {

    /** The current user's home directory. */
    public static String getUserHome() {
        String path = SystemProperties.getUserHome();
        path = FileUtility.fixSeparators(path);
        return path;
    }

    /**
     * @deprecated Returns the current user's app data folder regardless of whether the user is root.
     */
    @Deprecated
    public static String getUserLibrary(String appName) {
        String path;
        if (SystemProperties.isOs(Os.Windows)) {
            path = ShellFolder.APPDATA.getAbsolutePath() + "/" + appName;
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            path = SystemProperties.getUserHome() + "/Library/Application Support/" + appName;
        } else { // *nix
            // Unix uses a hidden, lower-cased folder: appName "MyApp" gives ~/.myapp.
            path = SystemProperties.getUserHome() + "/." + appName.toLowerCase();
        }
        path = FileUtility.fixSeparators(path);
        return path;
    }
    
    /**
     * Get library folder. If the current user is root, this method will always return an OS-appropriate *system* (ie, not user) app data folder. Otherwise it
     * will return a user's app data folder. For example, while running as root on Linux this method will always return /var/lib/XXX.
     */
    public static String getLibrary(String appName) {
        String userHome = SystemProperties.getUserHome();
        String userName = SystemProperties.getUserName();
        // Off Windows, only the exact user name "root" counts as root.
        boolean root = LangUtils.equals(userName, "root");
        String path;
        if (SystemProperties.isOs(Os.Windows)) {
            // On Windows the "root" comparison is replaced: any user name ending in "$" is treated
            // as the system account.
            root = userName.endsWith("$"); // local system is always user "*$"
            if (root) {
                path = ShellFolder.COMMON_APPDATA.getAbsolutePath() + "/" + appName;
            } else {
                path = ShellFolder.APPDATA.getAbsolutePath() + "/" + appName;
            }
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            if (root) {
                path = "/Library/Application Support/" + appName;
            } else {
                path = userHome + "/Library/Application Support/" + appName;
            }
        } else { // *nix
            if (root) {
            	path = "/var/lib/" + appName;
            } else {                
                path = userHome + "/." + appName.toLowerCase();
            }
        }
        path = FileUtility.fixSeparators(path);
        return path;
    }

    /**
     * Users need common data folders in order to share common, program data across users.
     */
    public static String getCommonData(String appName) {
        // The system property overrides every OS default when it has a value.
        String path = SystemProperties.getOptional("c42.app.commonDataFolder");
        if (!LangUtils.hasValue(path)) {
            if (SystemProperties.isOs(Os.Windows)) {
                path = ShellFolder.COMMON_APPDATA.getAbsolutePath() + "/" + appName;
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                path = "/Library/Application Support/" + appName;
            } else {
                // Outside Windows and Mac this path does not include appName.
                path = "/repository";
            }
        }
        path = FileUtility.fixSeparators(path);
        return path;
    }

    /** Get log folder... */
    public static String getLogFolder(String appName, String defaultPath) {
        // Only Mac overrides the caller's default, and this result is not passed through
        // fixSeparators.
        String path = defaultPath;
        if (SystemProperties.isOs(Os.Macintosh)) {
            path = "/Library/Logs/" + appName;
        }
        return path;
    }

    /** Get cache folder... */
    public static String getCacheFolder(String appName, String defaultPath) {
        String path = defaultPath;
        if (SystemProperties.isOs(Os.Macintosh)) {
            path = "/Library/Caches/" + appName;
        }
        return path;
    }
}
