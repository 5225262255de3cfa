/*
 * Runs the small upgrade-progress window and a background watcher thread. The thread waits for a
 * downloaded upgrade to be unpacked and for the local service to answer, then starts the desktop.
 * It talks to the window only through asyncExec calls that change the step label or close the
 * display. Before the window is built, the static block adds the SWT jar to the class path, and
 * the constructor reads logging and then plain properties from the working directory. runUpgradeUI
 * is a separate static entry that checks for an upgrade jar and its dependency jar, then launches
 * this UI through a per-OS script.
 */
package com.ixlatra.desktop;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.PatchListBuilder;
import com.ixlatra.common.util.SystemUtil;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutBuilder;
import com.ixlatra.service.ui.client.ClientReceiverAdaptor;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.IOUtil;
import com.renrilin.io.PatternFileFilter;
import com.renrilin.lang.ClassPathHacker;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.ui.UIClient;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.DefaultLibraryLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;

public class UpgradeUIApp {

    private static final Logger log = Logger.getLogger(UpgradeUIApp.class.getName());

    private static final String PROPERTIES_FILE_NAME = "upgradeui.properties";
    private static final String LOG_PROPERTIES_FILE_NAME = "upgradeui.log.properties";

    /**
     * Created when the instance is initialized, before the constructor body, and shared with the
     * watcher thread, which reaches its display and strings through the ui reference.
     */
    private final AppComposite app = AppComposite.createApp(UpgradeUI.class.getSimpleName());
    private final Label title;
    /**
     * The only label the watcher changes: it moves from "step1" to "step1.wait", "step2" or
     * "cannot-connect".
     */
    private final Label step;

    /**
     * Stays an empty Properties if the file cannot be read, so later getProperty calls return null
     * instead of failing here.
     */
    private Properties properties;

    /**
     * Runs when the class is first loaded, so the SWT jar is on the class path before any code
     * here touches SWT widgets. The dev path is "../org.eclipse.swt/" and the installed path is
     * "lib/", with "swt-64.jar" chosen on 64-bit and "swt.jar" otherwise.
     */
    static
    {
        // add the swt jar to the path.
        String path;
        if (SystemProperties.isDevEnv()) {
            path = "../org.eclipse.swt/";
            System.out.println("UPGRADE UI: DEV SWT PATH: " + path);
        } else {
            path = "lib/";
        }
        String jarFile;
        if (SystemProperties.isArch64bit()) {
            jarFile = "swt-64.jar";
        } else {
            jarFile = "swt.jar";
        }
        ClassPathHacker.addFile(new File(path + jarFile));
    }

    public UpgradeUIApp(String latestVersion) {
        new CPGridLayoutBuilder(app).compact();
        // latestVersion must parse as a long, or the constructor throws NumberFormatException
        // before any window appears. The number is then shown as a date formatted "MM.dd.yyyy" in
        // the title.
        long latestVer = new Long(latestVersion);
        String stringVer = CPVersion.getVersionAsString(latestVer, "MM.dd.yyyy");

        // Logging is set up first so that a properties-file warning from the next call is written
        // under the configured handlers.
        configureLogging();
        configureProperties();

        // this is just for fun.  just to have some more information in the log file.
        ClassPathHacker.logURLs(Level.INFO);

        CPGridFormBuilder builder = new CPGridFormBuilder(app);
        builder.layout().margin(20, 20).spacing(4);

        String appName = app.getString("application.name");
        title = builder.createLabel("!" + app.getString("title", appName) + " " + stringVer);
        step = builder.createLabel("step1");

        builder.layout(title).fill(true, false).align(SWT.CENTER, SWT.TOP);
        builder.layout(step).fill(true, false).align(SWT.CENTER, SWT.TOP);

        // On Windows the native library loader gets the "libraryPath" property as an extra search
        // path.
        if (SystemProperties.isOs(Os.Windows)) {
            DefaultLibraryLoader.getInstance().addPath(properties.getProperty("libraryPath"));
        }

        File upgradeDir = new File(properties.getProperty("upgradeDir"));
        // Default port, kept when "servicePort" is missing or not an integer: the Integer
        // constructor then throws NumberFormatException, which is caught below.
        int servicePort = 4243;

        try {
            servicePort = new Integer(properties.getProperty("servicePort"));
        } catch (NumberFormatException e) {
            log.warning("Invalid servicePort value in properties file!");
        }

        // Daemon thread, so it does not keep the JVM alive once the UI exits. All its widget
        // access goes through asyncExec.
        Thread t = new Thread(new UpgradeWatcher(this, upgradeDir, servicePort), "UpgradeWatcher");
        t.setDaemon(true);
        t.start();

        // Size is set after the watcher starts and just before app.run.
        app.getShell().setSize(400, 150);
        app.run();
    }

    /**
     * Reads the file from the process working directory. Any failure is logged, and the empty
     * Properties is kept.
     */
    private void configureProperties() {
        properties = new Properties();

        try {
            properties.load(new FileInputStream(PROPERTIES_FILE_NAME));
        } catch (Exception e) {
            log.warning("Unable to load properties file: " + new File(PROPERTIES_FILE_NAME).getAbsolutePath());
        }
    }

    /**
     * A missing file is skipped silently, and a bad one is only logged, leaving the default
     * java.util.logging setup in place.
     */
    private static void configureLogging() {
        File logPropsFile = new File(LOG_PROPERTIES_FILE_NAME);
        if (logPropsFile.exists()) {
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(logPropsFile));
                LogManager.getLogManager().readConfiguration(bis);
            } catch (Exception e) {
                // just log the error because regular logging is not yet configured
                log.log(Level.WARNING, "Could not load log properties file: " + logPropsFile.getAbsolutePath(), e);
            } finally {
                IOUtil.close(bis);
            }
        }
    }

    /**
     * Watches the upgrade folder, which has directories full of unzipped jar files
     * named by version # like "5007.15", and starts the desktop once the service is up.
     */
    public static class UpgradeWatcher implements Runnable {

        private final File upgradeDir;
        private final UpgradeUIApp ui;
        private final int servicePort;

        /**
         * Runs four phases in order: find pending upgrade jars, wait for the matching unzipped
         * folder, wait for its jar files to disappear, then ping the service and run the start
         * script. Any early exit, failure or thrown Throwable still ends in close.
         */
        @Override
        public void run() {
            try {
                if (!upgradeDir.exists()) {
                    log.warning("Upgrade dir does not exist: " + upgradeDir.getAbsolutePath());
                    this.close();
                    return;
                }

                log.info("==============================================================");
                log.info("UpgradeUI is watching...");
                log.fine("Finding upgrades...");

                // Make sure that the upgrades have finished (last upgrade from server is present)
                SortedSet<Long> upgrades = findUpgrades(upgradeDir);
                // More than one pending jar means several upgrades are applied in turn, so the
                // user is told to wait. Exactly one goes straight on.
                if (upgrades.size() > 1) {
                    // several upgrades pending, ask the user to wait
                    updateStepText(ui.app.getString("step1.wait"));
                } else if (upgrades.isEmpty()) {
                    log.warning("Exiting because no upgrades were found here: " + upgradeDir.getAbsolutePath());
                    this.close();
                    return;
                }
                log.fine("#upgrades found=" + upgrades.size());

                // find the latest upgrade directory
                log.fine("Finding latest upgrade folder...");
                // Empty means "not found yet". The loop below runs until some matching folder name
                // is picked or the retry limit is hit.
                String dirName = "";
                // Wait 2 minutes...
                final int maxTimeInSeconds = 120;
                int incrementInSeconds = 3;
                int i = 0;
                while (dirName.length() == 0) {
                    // Only folders for the highest pending version are accepted. For example, with
                    // pending versions 5006 and 5007, only folders whose name gives 5007 count.
                    File[] dirs = upgradeDir.listFiles(new UnzippedJarFolderFilter(upgrades.last()));
                    for (File f : dirs) {
                        // Keeps the lexically greatest matching name. Names are compared as
                        // strings, not numbers.
                        if (dirName.compareTo(f.getName()) < 0) {
                            dirName = f.getName();
                        }
                    }

                    // With 120/3 = 40, sleeping continues while the counter is 0..40, so the loop
                    // gives up after 41 sleeps of 3 seconds (about 123 s). A folder found in a
                    // pass still costs that pass's sleep before the while condition ends the loop.
                    if (i++ > (maxTimeInSeconds / incrementInSeconds)) {
                        break;
                    } else {
                        log.fine("waiting " + incrementInSeconds + " seconds...");
                        sleepSeconds(incrementInSeconds);
                    }
                }
                log.fine("Upgrade folder found: " + dirName);
                log.info("Number of attempts to wait for upgrade jar to be unzipped: " + i);

                // Still empty means the timeout hit without any matching folder appearing.
                if (dirName.length() == 0) {
                    // there was a problem...
                    log.warning("It appears upgrade never completed.  UpgradeUI shutting down.");
                    this.close();
                    return;
                }

                log.fine("Update to step 2");
                updateStepText(ui.app.getString("step2"));

                // wait for all the jar files to disappear
                // now: we have to wait until directory is finished.  we'll do this by waiting for there to be no
                // jar files.
                log.fine("Waiting for jar files to disappear...");
                // The folder counts as finished once no ".jar" files remain in it, so its listing
                // is polled again after each sleep.
                File upgradeVersionDir = new File(upgradeDir.getAbsolutePath() + "/" + dirName);
                PatternFileFilter filter = new PatternFileFilter(".*\\.jar");
                File[] jarFiles = upgradeVersionDir.listFiles(filter);
                i = 0;
                // Up to 30 polls of 2 seconds, about 60 s. The timing counts only the sleeps, not
                // the time spent listing. After the limit, the code goes on even if jars remain.
                incrementInSeconds = 2;
                // Don't add up the time it takes to process. Assume it's all sleeping.
                while (jarFiles.length > 0 && i++ < 30) {
                    log.fine("waiting " + incrementInSeconds + " seconds...");
                    sleepSeconds(incrementInSeconds);
                    jarFiles = upgradeVersionDir.listFiles(filter);
                }
                log.info("Number of attempts to wait for jars to show up: " + i);

                log.fine("Waiting for service to start...");

                // So, now we wait until we can connect to the service...  then we start the app!
                ServicePinger pinger = new ServicePinger(servicePort);
                // again, assuming time to process to be zero
                i = 0;
                incrementInSeconds = 1;
                boolean connected = false;
                // Up to 60 attempts. Each costs about 2 s: attemptConnection waits 1 s itself,
                // then this loop sleeps 1 s, even after the attempt that connects.
                while (!connected && i++ < 60) {
                    connected = pinger.attemptConnection();
                    log.fine("waiting " + incrementInSeconds + " second...");
                    sleepSeconds(incrementInSeconds);
                }
                log.info("Number of attempts to connect to service: " + i);

                if (connected) {
                    // A further 2 second pause after the service answers, before launching the
                    // desktop.
                    sleepSeconds(2);
                    String script;
                    // The start script is picked per OS and looked up relative to the working
                    // directory. Any other OS throws, which the catch below logs before closing.
                    if (SystemProperties.isOs(Os.Windows)) {
                        script = "startDesktop.bat";
                    } else if (SystemProperties.isOs(Os.Macintosh)) {
                        script = "startDesktop.sh";
                    } else if (SystemProperties.isOs(Os.Linux)) {
                        script = "startDesktopLinux.sh";
                    } else if (SystemProperties.isOs(Os.Solaris)) {
                        script = "startDesktopSolaris.sh";
                    } else {
                        throw new DebugRuntimeException("UNSUPPORTED OS!");
                    }
                    File scriptFile = new File(script);
                    if (scriptFile.exists()) {
                        // Environment clearing is off only on Linux and Solaris, as decided by
                        // shouldClearEnv.
                        boolean clearEnv = shouldClearEnv();
                        log.info("Starting desktop - script=" + script + ", clearEnv=" + clearEnv);
                        SystemUtil.executeCommand(script, new File("./"), true, clearEnv);
                    } else {
                        log.warning("Was not able to start the desktop.  Command not found: " + scriptFile.getAbsolutePath());
                    }
                } else {
                    log.warning("Was not able to connect to the service");
                    // show the message for a while before closing
                    updateStepText(ui.app.getString("cannot-connect"));
                    // Keeps the "cannot-connect" text on screen for 30 seconds before the final
                    // close.
                    sleepSeconds(30);
                }
            } catch (Throwable e) {
                log.log(Level.WARNING, "Unexpected Exception " + e, e);
            }
            // shutting down...
            log.info("UpgradeUI shutting down");
            // Reached on success, failure and after a caught Throwable alike, so the window always
            // gets a close request unless an earlier branch already returned after sending one.
            this.close();
        }

        public UpgradeWatcher(UpgradeUIApp ui, File upgradeDir, int servicePort) {
            this.ui = ui;
            this.upgradeDir = upgradeDir;
            this.servicePort = servicePort;
        }

        public void sleepSeconds(int seconds) {
            try {
                // The multiply is done in long because of the 1000L literal. An interrupt only
                // prints a stack trace and ends this sleep early.
                Thread.sleep(seconds * 1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Safe to call from the watcher thread: the label change, relayout and redraw run later on
         * the UI thread, and are skipped if the app has been disposed by then.
         */
        public void updateStepText(final String text) {
            ui.app.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (!ui.app.isDisposed()) {
                        ui.step.setText(text);
                        ui.app.layout(true, true);
                        ui.app.redraw();
                    }
                }
            });
        }

        /**
         * Closing the display on the UI thread ends the SWT session for this UI. The disposed
         * check makes a second close request harmless.
         */
        public void close() {
            ui.app.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (!ui.app.isDisposed()) {
                        ui.app.getDisplay().close();
                    }
                }
            });
        }

        /**
         * Finds the versions of the upgrade jar files in the given directory
         * that are newer than the running version.
         *
         * @param dir upgradeDir
         * @return SortedSet of upgrade versions
         */
        private SortedSet<Long> findUpgrades(File dir) {
            // Only plain files ending in ".jar" whose version is above the running version are
            // counted. The TreeSet removes duplicate versions and keeps them in ascending order,
            // so last() is the newest.
            File[] upgradeDirs = dir.listFiles(new JarsToBeAppliedFilter());
            SortedSet<Long> upgrades = new TreeSet<Long>();
            for (File file : upgradeDirs) {
                upgrades.add(PatchListBuilder.getVersionNumber(file.getName()));
            }
            return upgrades;
        }
    }

    // accepts the directories in the form x.x where x is an integer, matching the given version.
    public static class UnzippedJarFolderFilter implements FileFilter {
        private final Long version;

        public UnzippedJarFolderFilter(final Long version) {
            this.version = version;
        }

        /**
         * A folder is accepted only if it is a directory, its name is two dot-separated digit runs
         * such as "5007.15", and its parsed version equals the filter's version. A null version
         * accepts any such folder.
         */
        public boolean accept(File dir) {
            if (!dir.isDirectory()) {
                return false;
            }

            if (!dir.getName().matches("\\d+\\.\\d+")) {
                return false;
            }

            long dirVer = PatchListBuilder.getVersionNumber(dir.getName());
            // The Long field is unboxed here, so this compares values, not object identity.
            if (version != null && dirVer != version) {
                return false;
            }

            return true;
        }

    }

    // filter for jars not yet installed on the system.
    public static class JarsToBeAppliedFilter implements FileFilter {
        /**
         * Name matching ignores case, so ".JAR" counts too. Directories are rejected before the
         * name check.
         */
        public boolean accept(File file) {
            if (file.isDirectory()) {
                return false;
            }
            if (!file.getName().toLowerCase().endsWith(".jar")) {
                return false;
            }

            long verNum = PatchListBuilder.getVersionNumber(file.getName());
            // Strictly greater than the running version, so a jar for the current version is not
            // treated as pending.
            return verNum > CPVersion.getVersion();
        }
    }

    /**
     * Probes the local service: a connection attempt counts as successful only if the connected()
     * callback fires within one second.
     */
    static public class ServicePinger extends ClientReceiverAdaptor {

        private final UIClient uiClient;
        private boolean connected = false;

        public ServicePinger(int port) {

            // The service is always looked up on the loopback address at the given port.
            ILocation loc = new Location("127.0.0.1", port);
            uiClient = new UIClient("ServicePinger", this, loc);
        }

        /**
         * An IOException is logged and treated as "not yet". In both cases the flag is read after
         * a fixed 1 second wait. On success the client is stopped so the probe does not keep a
         * connection open.
         */
        public boolean attemptConnection() {
            try {
                uiClient.connect(IServiceMessage.class);
            } catch (IOException e) {
                log.log(Level.WARNING, "IOException pinging service, trying again " + e, e);
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (connected) {
                uiClient.stop();
            }
            return connected;
        }

        /**
         * Callback from the UI client once the connection is made. The flag is never reset, so
         * later calls keep returning true.
         */
        @Override
        public void connected() {
            connected = true;
        }
    }

    /**
     * Both ./upgrade/<latestVersion>.jar and the dependency jar must exist, or nothing is
     * launched. For example, latestVersion "42" on Linux checks ./upgrade/42.jar and then runs
     * "/bin/sh startLinux.sh 42" from ./upgrade/UpgradeUI/.
     */
    protected static void runUpgradeUI(String latestVersion) {
        log.info("Running UpgradeUI - latestVersion=" + latestVersion);
        String latestVersionJarName = "./upgrade/" + latestVersion + ".jar";
        if (!new File(latestVersionJarName).exists()) {
            log.warning("Programming error: Can't run UpgradeUI because " + latestVersionJarName + " does not exist.");
            return;
        }

        if (checkDependencies()) {
            String script;
            if (SystemProperties.isOs(Os.Windows)) {
                script = "start.bat";
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                script = "startFirst.sh start.sh";
            } else if (SystemProperties.isOs(Os.Linux)) {
                script = "/bin/sh startLinux.sh";
            } else if (SystemProperties.isOs(Os.Solaris)) {
                script = "/bin/sh startSolaris.sh";
            } else {
                throw new DebugRuntimeException("UNSUPPORTED OS!");
            }

            String upgradeUiDirString = "./upgrade/UpgradeUI/";
            File upgradeUiDir = new File(upgradeUiDirString);
            boolean clearEnv = shouldClearEnv();
            log.info("Executing upgrade script=" + script + ", upgradeUiDir=" + upgradeUiDir + ", clearEnv=" + clearEnv);
            // The version is added as the last argument, and the script runs with
            // ./upgrade/UpgradeUI/ as its working directory. The macOS entry is two words,
            // "startFirst.sh start.sh", so the command becomes "startFirst.sh start.sh 42".
            SystemUtil.executeCommand(script + " " + latestVersion, upgradeUiDir, true, clearEnv);
        }
    }

    /**
     * Returns false on Linux and Solaris and true on every other OS. Both script launchers pass
     * this value on.
     */
    private static boolean shouldClearEnv() {
        //  determine if we need to clear the env variables or not.
        boolean clearEnv;
        if (SystemProperties.isOs(Os.Linux) || SystemProperties.isOs(Os.Solaris)) {
            clearEnv = false;
        } else {
            clearEnv = true;
        }
        return clearEnv;
    }

    /**
     * Uses the presence of the UpgradeUI desktop jar as the test that the UpgradeUI folder is
     * installed.
     */
    private static boolean checkDependencies() {
        boolean exists = new File("./upgrade/UpgradeUI/com.ixlatra.desktop.jar").exists();
        if (!exists) {
            log.warning("UpgradeUI dependencies do not exist!");
        }
        return exists;
    }
}
