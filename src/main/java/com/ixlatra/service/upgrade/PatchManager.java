/*
 * Applies the oldest pending patch archive found in the configured upgrade directory. run picks
 * the jar with the smallest version above the running one, warns connected clients and pauses. It
 * then hands the archive to doPatch and records the outcome in the history log. doPatch saves the
 * target version to the configuration, extracts the jar into a fresh timestamped folder, reads
 * upgrade.properties, runs an optional preflight class loaded from that folder and then the launch
 * command. Whatever happens, prePatchCleanup then prunes older versions from the upgrade
 * directory, keeping the count the patch asks for.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.PatchListBuilder;
import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.SystemUtil;
import com.ixlatra.service.CPService;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.lang.DynamicClassLoader;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchManager {

    private static final Logger log = Logger.getLogger(PatchManager.class.getName());

    /**
     * Fixed pause used instead of the configured delay when the UI is not connected and the caller
     * asks for it.
     */
    private static final long WAIT_FOR_SCRIPT_DELAY = 5000;

    /**
     * Apply the next pending patch.
     */
    public static boolean run(CPService app, boolean scriptDelay) {
        // Any Throwable, including one escaping doPatch, is logged and reported as false, so
        // callers only ever see a boolean.
        try {
            log.entering("PatchManager", "run");
            String patchName = getCurrentPatch(app);
            if (patchName == null) {
                log.fine("No patches to run.");
                return false;
            }

            if (log.isLoggable(Level.FINE)) {
                log.fine("Running PatchManager...");
            }

            // When the UI link named CPD is up, users get an alert, the configured upgradeDelay
            // pause and an upgrading message naming the newest pending version; otherwise only the
            // optional fixed pause runs.
            if (app.getUI().isConnected("CPD")) {
                // Tell the user we're going to upgrade in a bit
                app.getModel().getAlerts().addReplace(new ApplyingPatchAlert());
                app.getModel().getAlerts().notifyObservers();

                // Pause for a while to let any outstanding requests finish
                try {
                    long waitInMillis = app.getConfig().servicePeer.upgradeDelay.getValue();
                    // An interrupt is swallowed here; the patch still proceeds, just sooner.
                    Thread.sleep(waitInMillis);
                } catch (InterruptedException e) {
                }

                // Remove the info popup before we exit
                app.getModel().getAlerts().remove(ApplyingPatchAlert.GUID);
                app.getModel().getAlerts().notifyObservers();

                // send a notice to clients to block for a bit...
                app.getUI().sendUpgradingMessage(getLatestVersion(app));
            } else {
                // cpid is not connected, hack in a delay so that the
                // script is called after the cpid it exits.
                if (scriptDelay) {
                    try {
                        Thread.sleep(WAIT_FOR_SCRIPT_DELAY);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // The version is parsed from the patch name only for the history entries; doPatch
            // parses it again itself.
            long version = PatchListBuilder.getVersionNumber(patchName);
            String formatVersion = CPFormatter.formatVersionNumber(version);

            HistoryLogger.info(PatchManager.class.getSimpleName() + ".upgrade", formatVersion);
            boolean result = doPatch(app, patchName);
            if (result) {
                HistoryLogger.info(PatchManager.class.getSimpleName() + ".installed", formatVersion);
            } else {
                HistoryLogger.info(PatchManager.class.getSimpleName() + ".failed", formatVersion);
            }
            return result;
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Exception running patch manager! " + e, e);
        }
        return false;
    }

    private static boolean doPatch(CPService app, String upgradeName) {
        // Default retention of 2, which stays in effect if upgrade.properties cannot be read or
        // its keep value is not a number; the finally block uses whatever keep holds when it runs.
        int keep = new Integer(2);
        String upgradePath = app.getConfig().servicePeer.upgradePath.getValue();

        long version = PatchListBuilder.getVersionNumber(upgradeName);
        // A name that yields a version below 1 is rejected before anything is written to the
        // configuration or disk.
        if (version < 1) return false;

        // The target version is saved before extraction, so it is recorded even if a later step
        // fails.
        app.getConfig().servicePeer.upgradeVersion.setValue(version);
        app.getConfig().save();

        try {
            // create a place to do the upgrade
            File upgradeVersionDir = new File(upgradePath + "/" + version + "." + System.currentTimeMillis());
            // The folder is named version plus current millis, e.g. 300.<millis>, so repeated
            // attempts at one version never share a folder; prePatchCleanup later matches it by
            // that version prefix.
            log.info("  Upgrade into " + upgradeVersionDir.getName());
            if (!upgradeVersionDir.exists()) {
                boolean mkdirs = FileUtility.mkdirs(upgradeVersionDir);
                if (!mkdirs) {
                    DebugException e = new DebugException("Unable to upgrade, failed to create the upgrade directory. dir=" + upgradeVersionDir.getAbsolutePath(), new Object[] { upgradeVersionDir.getAbsolutePath() });
                    log.log(Level.WARNING, "" + e, e);
                    return false;
                }
            }

            // extract the files into the place to do the upgrade
            File upgradeFile = new File(upgradePath + "/" + upgradeName);
            try {
                log.info("  Upgrade extracting " + upgradeFile.getName());
                // Any extraction failure ends the patch, though the finally block still runs
                // cleanup.
                FileUtility.unzip(upgradeFile, upgradeVersionDir);
            } catch (Throwable e) {
                DebugException de = new DebugException("Unable to upgrade, failed to extract the upgrade. upgradeFile=" + upgradeFile + ", upgradeVersionDir=" + upgradeVersionDir, e);
                log.log(Level.WARNING, "" + de, de);
                return false;
            }

            // read the upgrade properties
            PropertiesUtil upgradeProps = new PropertiesUtil(new Properties());
            File upgradePropsFile = new File(upgradeVersionDir, "upgrade.properties");
            log.info("  Upgrade reading " + upgradePropsFile);
            InputStream in = null;
            try {
                in = new FileInputStream(upgradePropsFile);
                upgradeProps.getProperties().load(in);
                log.info("  Upgrade properties: " + upgradeProps.getProperties());

                // get the 'keep' property, defaulting to 2
                keep = upgradeProps.getOptionalInt("keep", 2);
            } catch (NumberFormatException e) {
                // A bad keep value is logged but not fatal; the patch continues with the default
                // of 2.
                DebugException de = new DebugException("Invalid 'keep' property in upgrade.properties. upgradePropsFile=" + upgradePropsFile, e);
                log.log(Level.WARNING, "" + de, de);
            } catch (FileNotFoundException e) {
                // A missing upgrade.properties fails the patch, as does any other read error in
                // the next handler.
                DebugException de = new DebugException("Unable to upgrade, could not find upgrade.properties. upgradePropsFile=" + upgradePropsFile, e);
                log.log(Level.WARNING, "" + de, de);
                return false;
            } catch (Throwable e) {
                DebugException de = new DebugException("Unable to upgrade, failed to read upgrade.properties. upgradePropsFile=" + upgradePropsFile, e);
                log.log(Level.WARNING, "" + de, de);
                return false;
            } finally {
                // Closes the stream on every path, including the early returns above.
                IOUtil.close(in);
            }

            // handle the preflight class, if it exists.
            String preflightClassName = upgradeProps.getOptional("preflightClassname");
            // The preflight class is loaded from the extracted folder, must implement IPreflight
            // and have a no-argument constructor, and runs in this process with the service; any
            // failure is only logged and the command below still runs.
            if (LangUtils.hasValue(preflightClassName)) {
                try {
                    log.info("  Loading preflightClassName=" + preflightClassName);
                    DynamicClassLoader cl = new DynamicClassLoader(upgradeVersionDir);
                    Class c = cl.loadClass(preflightClassName);
                    IPreflight preflight = (IPreflight) c.newInstance();
                    log.info("  Executing preflight=" + preflight);
                    preflight.execute(app);
                    log.info("  DONE Executing preflight=" + preflight);
                } catch (Throwable e) {
                    DebugException d = new DebugException("Failed to execute preflightClassName=" + preflightClassName + ", " + e, e);
                    log.log(Level.WARNING, d.getMessage(), d);
                }
            }

            // handle the command, if it exists
            // i.e. call the launch script (bat or sh) to perform the upgrade
            boolean success = true;
            // If getRequired throws, the exception leaves doPatch after cleanup and run reports
            // failure; when hasValue is false no command runs and the patch counts as successful.
            String command = upgradeProps.getRequired("command");
            if (LangUtils.hasValue(command)) {
                log.info("  Upgrade running command, cmd=" + command);
                long startTime = System.currentTimeMillis();
                // The command runs with the extracted folder as its working directory; the log
                // line below times only this call, and its boolean becomes the patch result.
                success = SystemUtil.executeCommand(command, upgradeVersionDir, true);
                log.info("  Upgrade process has been started successfully, cmd='" + command + "' milliseconds: " + (System.currentTimeMillis() - startTime));
                return success;
            }
            log.info("  No upgrade command specified!");
            return success;
        } finally {
            /** NOTE: CLEANUP **/
            prePatchCleanup(upgradePath, version, keep);
            // Cleanup in this finally block runs after every return above, success or failure.
            log.info("  Upgrade complete");
        }
    }

    /**
     * Delete any upgrades in the upgrade folder leaving only the most recent 'keep' number of versions up to and
     * including the given version.
     */
    private static void prePatchCleanup(final String upgradePath, final long version, final int keep) {
        if (log.isLoggable(Level.FINE)) {
            log.fine("  Upgrade cleanup, upgradePath=" + upgradePath + ", version=" + version + ", keep=" + keep);
        }
        File upgradePathFile = new File(upgradePath);
        // Nothing is removed if the upgrade path is missing, is not a directory or cannot be read.
        if (upgradePathFile.exists() && upgradePathFile.isDirectory() && upgradePathFile.canRead()) {
            File[] upgradeFiles = upgradePathFile.listFiles();
            Set<Long> versions = new HashSet<Long>();
            if (upgradeFiles != null) {
                for (File current : upgradeFiles) {
                    long v = PatchListBuilder.getVersionNumber(current.getName());
                    // Only positive versions up to the one being applied are counted, so newer
                    // pending patches are never pruned; the set folds a jar and its extracted
                    // folders into one version.
                    if (v > 0 && v <= version) {
                        versions.add(v);
                    }
                }
            }
            List<Long> sortedVersions = new ArrayList<Long>(versions);
            Collections.sort(sortedVersions);

            // Worked example: versions 100, 200 and 300 with version 300 and keep 2 give
            // deleteCount 1, so every entry whose name starts with 100, its jar and its
            // timestamped folders, is deleted while 200 and 300 remain.
            int deleteCount = sortedVersions.size() - keep;

            // With keep or fewer versions present there is nothing to delete.
            if (deleteCount < 1) {
                return;
            }
            List<Long> deletedVersions = sortedVersions.subList(0, deleteCount);
            for (Long deleteVersion : deletedVersions) {
                if (log.isLoggable(Level.FINE)) {
                    log.fine("  Cleanup " + deleteVersion);
                }
                for (File current : upgradeFiles) {
                    if (current.getName().startsWith("" + deleteVersion)) {
                        try {
                            if (log.isLoggable(Level.FINER)) {
                                log.finer("  Delete " + current.getName());
                            }
                            // Each matching entry is removed whole, folder contents included; a
                            // failure is logged and the remaining entries are still tried.
                            FileUtility.deleteAll(current);
                        } catch (Exception e) {
                            log.log(Level.WARNING, "Unable to cleanup file '" + current.getName() + "'. " + e, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the next patch file (the one with the lowest version greater than the
     * running version). If there are no patch files, returns null.
     */
    private static String getCurrentPatch(CPService app) {
        log.entering("PatchManager", "getCurrentPatch");
        File path = new File(app.getConfig().servicePeer.upgradePath.getValue());
        File[] files = path.listFiles();
        File patchFile = null;
        long smallestVersion = Long.MAX_VALUE;
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().toLowerCase().endsWith(".jar")) {
                    long version = PatchListBuilder.getVersionNumber(file.getName());
                    // Tracks the smallest jar version above the running one, e.g. running 100 with
                    // jars 90, 150 and 200 selects 150; on a tie the first file listed wins.
                    if (version > CPVersion.getVersion() && version < smallestVersion) {
                        smallestVersion = version;
                        patchFile = file;
                    }
                }
            }
        }
        if (patchFile != null) {
            if (log.isLoggable(Level.FINE)) {
                log.fine("Found upgrade, file=" + patchFile);
            }
            // Only the bare name is returned; doPatch rebuilds the full path from upgradePath.
            return patchFile.getName();
        } else {
            return null;
        }
    }

    /**
     * Get the latest patch version available, or null if there is none.
     */
    static Long getLatestVersion(CPService app) {
        log.entering("PatchManager", "getLatestPatch");
        File path = new File(app.getConfig().servicePeer.upgradePath.getValue());
        File[] files = path.listFiles();
        // MIN_VALUE marks that no qualifying jar has been seen yet.
        long latestVersion = Long.MIN_VALUE;

        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().toLowerCase().endsWith(".jar")) {
                    long version = PatchListBuilder.getVersionNumber(file.getName());
                    // Same filter as getCurrentPatch but keeps the largest, so the example there
                    // gives 200 here.
                    if (version > CPVersion.getVersion() && version > latestVersion) {
                        latestVersion = version;
                    }
                }
            }
        }

        if (latestVersion > Long.MIN_VALUE) {
            return new Long(latestVersion);
        } else {
            return null;
        }
    }

    /**
     * Used to test upgrade
     */
    public static void main(String[] args) throws Exception {
        // Runs sample2.sh from the bin folder with the last flag false, whereas doPatch passes
        // true.
        SystemUtil.executeCommand("sample2.sh", new File("bin"), false);

        System.out.println("***** AFTER *****");
    }

}
