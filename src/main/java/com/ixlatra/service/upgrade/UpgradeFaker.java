/*
 * Simulates an upgrade by hand, using a staged jar in a sibling desktop project's conf folder
 * resolved against the working directory. action copies that jar into the upgrade folder and
 * creates a timestamped folder for it. It then sends the upgrading message via
 * PatchManager.getLatestVersion, extracts the jar into the folder, waits ten seconds and deletes
 * the jar files from it. No command or preflight is run, and failures are logged rather than
 * thrown.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeFaker {
    private final CPService app;

    private static final Logger log = Logger.getLogger(UpgradeFaker.class.getName());
    private static FilenameFilter JAR_FILE_FILTER = new JarFileFilter();

    public UpgradeFaker(final CPService app) {
        this.app = app;
    }

    public void run() {
        log.info("Running UpgradeFaker");
        action();
    }

    private void action() {
        // copy a staged test upgrade to the upgrade directory
        File upgradeJarFile = new File("../com.ixlatra.desktop/conf/1888888888888.jar");
        // Without the staged jar nothing is touched and the method returns at once.
        if (!upgradeJarFile.exists()) {
            log.warning("Can't find testing upgrade jar: " + upgradeJarFile.getAbsolutePath() + " Leaving UpgradeFaker.");
            return;
        } else {
            // we're copying to the upgradePath
            File upgradeDir = new File("../com.ixlatra.desktop/upgrade");
            if (!upgradeDir.exists()) {
                log.log(Level.SEVERE, "Upgrade directory does not exist: " + upgradeDir.getAbsolutePath());
                return;
            } else {
                File newFolder = null;
                File copyFile = null;
                try {
                    // copy the file
                    log.info("Copying jar file to the upgrade location: " + upgradeDir);
                    copyFile = FileUtility.copyFile(upgradeJarFile, upgradeDir);
                    // Named with the same version.millis pattern that doPatch uses for its
                    // extraction folders.
                    newFolder = new File(upgradeDir.getAbsolutePath() + "/1888888888888." + System.currentTimeMillis() + "/");
                    FileUtility.ensurePath(newFolder);

                } catch (IOException e) {
                    e.printStackTrace();
                    log.log(Level.SEVERE, "Unexpected exception unzipping file", e);
                }

                // The upgrading message goes out even if the copy failed, and it names the newest
                // pending jar above the running version, which can now be the copied one.
                app.getUI().sendUpgradingMessage(PatchManager.getLatestVersion(app));

                try {
                    log.info("Unzipping jar file to the upgrade location");
                    FileUtility.unzip(copyFile, newFolder);
                } catch (IOException e) {
                    e.printStackTrace();
                    log.log(Level.SEVERE, "Unexpected exception unzipping file", e);
                }

                // expect:
                // 1888888888888.1234456/
                // upgrade.properties 

                // some fake delay to let the cpid clean up the socket connection
                try {
                    log.info("Sleeping for 10 seconds");
                    // Fixed pause of 10 * 1000 ms; an interrupt just ends it early.
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    // do nothing
                }

                // now delete all the jar files
                log.info("Deleting Jar files in " + newFolder.getAbsolutePath());
                // deleteFiles returns how many files it removed, and a count of 0 is only logged
                // as a warning.
                if (0 == FileUtility.deleteFiles(newFolder, ".*\\.jar")) {
                    log.warning("No jar files were deleted");
                }
            }
        }
        log.info("DONE! ");
    }

    public static void main(String[] args) throws Exception {
        // Prints the current time, the time twenty years ahead and the absolute form of a fixed
        // directory path, without touching the upgrade code.
        System.out.println("         Time now: " + Time.getNow().getTime());
        System.out.println("20 years from now: " + Time.add(Time.getNow(), Calendar.YEAR, 20).getTime());

        File dir1 = new File("/Users/sampleuser/HiMom/");
        System.out.println(dir1.getAbsolutePath());
    }

    public static class JarFileFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            // Case-insensitive match on the .jar suffix.
            return name.toLowerCase().endsWith(".jar");
        }
    }
}
