package com.ixlatra.common;

import com.renrilin.utils.AppUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Manages the CPC version.
 * 
 * All version numbers can be found by running this app from the command line. It has
 * hooks for ant and normal command line use. Run it without any parameters to get the
 * version number... make a note of it and put it in any logging statement or file that
 * you want to know what code is running.
 */
public class CPVersion {
    private static final Logger log = Logger.getLogger(CPVersion.class.getName());

    /**
     * The same pattern both parses setVersion(String) input and renders asString, so changing it
     * changes which strings setVersion accepts.
     */
    public static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss:SSSZ";
    public static final String DISPLAY_FORMAT = "M.d.yyyy";
    private static final long VERSION_TIMESTAMP = 1257447376927l;
    private static final long MIN_VER_TIMESTAMP = 1257447376927l;
    /**
     * Versions are epoch milliseconds held in a static field; setVersion changes the value for the
     * whole process.
     */
    private static long version = VERSION_TIMESTAMP;
    private static long minimumVersion = MIN_VER_TIMESTAMP;
    private static final String VERSION_MAJOR = "1";
    private static final TimeZone gmt = TimeZone.getTimeZone("GMT");
    public static final Pattern PATTERN_NUMERIC_VERSION = Pattern.compile("\\d+");

    /**
     * Returns 0 instead of throwing when the text does not match FORMAT, so a bad string passed to
     * setVersion makes this process's version 0, older than any real one.
     */
    private static long getVersionByDatetime(String pVersion) {
        try {
            return Time.parseDateFromString(FORMAT, pVersion).getTime();
        } catch (ParseException e) {
            log.log(Level.WARNING, "Unable to parse version string. " + e.getMessage(), e);
            return 0;
        }

    }

    public interface Release {
        public static final long M20 = 1231130849047L;
        public static final long M21 = 1231227744094L;
        public static final long M22_R02 = 1244688987125L;
    }

    public static long getVersion() {
        return version;
    }

    public static long getMinimumVersion() {
        return minimumVersion;
    }

    public static void setVersion(long longVersion) {
        version = longVersion;
    }

    public static void setVersion(String dateVersion) {
        version = getVersionByDatetime(dateVersion);
    }

    /*
     * Version to a more descriptive and human readable string.
     */
    public static String asString() {
        return asString(getVersion());
    }

    public static String asString(long lVersion) {
        return "" + lVersion + " (" + getVersionAsString(lVersion, FORMAT) + ")";
    }

    /**
     * Return a formatted CPC property current version's date
     */
    public static String getVersionAsString(String formatString) {
        return getVersionAsString(getVersion(), formatString);
    }

    /**
     * Return a formatted CPC property version's date
     */
    public static String getVersionAsString(long lversion, String sformatString) {
        // Always formatted in GMT, so the printed date and the Ant properties do not depend on the
        // machine's time zone.
        return Time.getTimeString(new Date(lversion), sformatString, gmt);
    }

    public static String getVersionAsDisplayString(long t) {
        return getVersionAsString(t, DISPLAY_FORMAT);
    }

    /**
     * Checks version compatibility. Logs out problems and returns false on a problem.
     */
    public static boolean checkVersions(long remoteGuid, long remoteMinVersion, long remoteVersion) {
        boolean ok = true;
        long localVersion = getVersion();
        long localMinimumVersion = getMinimumVersion();

        // The minimum versions are compared only when the versions differ; matching versions pass
        // even if their minimums differ.
        if (localVersion != remoteVersion) {
            if (localVersion < remoteVersion) {
                log.log(Level.INFO, "WE have an old version, localVersion={0}, remoteVersion={1}, remoteGuid={2}",
                        new Object[] { asString(localVersion), asString(remoteVersion), remoteGuid + "" });
            } else {
                log.log(Level.INFO, "THEY have an old version, localVersion={0}, remoteVersion={1}, remoteGuid={2}",
                        new Object[] { asString(localVersion), asString(remoteVersion), remoteGuid + "" });
            }

            // Differing versions are still compatible while both sides report the same minimum, so
            // false comes only from a minimum mismatch.
            if (localMinimumVersion != remoteMinVersion) {
                ok = false;
                String msg = MessageFormat.format("DIFFERENT MINIMUM VERSIONS!, localMinVersion={0}, remoteMinVersion={1}, remoteGuid={2}",
                        asString(localMinimumVersion), asString(remoteMinVersion), "" + remoteGuid);
                log.log(Level.INFO, msg);
            }

        } else if (log.isLoggable(Level.FINER)) {
            log.finer("Versions Match, version=" + asString(localVersion));
        }

        return ok;
    }

    /**
     * Command line entry. With an "output" property a .properties file containing the
     * versions is written for Ant to use. With a "getShortVersion" property only the
     * version's date is printed. Otherwise the version is printed.
     */
    public static void main(String[] args) throws FileNotFoundException, IOException {
        Properties props = AppUtil.getCommandLineProperties(args);
        String output = props.getProperty("output");
        if (LangUtils.hasValue(output)) {

            Properties versionProps = new Properties();
            versionProps.setProperty("version", getVersion() + "");
            // Example: a GMT date of 2010-03-07 gives "1.10.0307".
            versionProps.setProperty("version.number", getVersionAsString(VERSION_MAJOR + ".yy.MMdd"));
            versionProps.setProperty("version.date", getVersionAsString("yyyyMMdd"));
            versionProps.setProperty("version.installerDate", getVersionAsString("yyyy-MM-dd"));

            final OutputStream out = new FileOutputStream(output);
            versionProps.store(out, "Version properties used by Ant.");
            out.close();
            System.out.println("Output File: " + new File(output).getAbsolutePath());
            System.out.println("Version: " + CPVersion.asString());
        } else if (props.getProperty("getShortVersion") != null) {
            // No line break is printed, so a script can capture the date exactly.
            System.out.print(getVersionAsString("yyyy-MM-dd"));
        } else {
            System.out.println("Version: " + CPVersion.asString());
        }
    }

}
