/*
 * Builds a plain-text diagnostic snapshot of the running service and writes it to app.log in the
 * service's log folder. write() takes a static lock and checks a 30-second rate limit. It then
 * clears the instance's StringBuilder and fills it section by section through the line, header and
 * computer helpers, which all append to that same builder. While the service is still starting,
 * only the system and application sections are produced. The finally block writes whatever was
 * buffered, even after an exception, as long as a log folder was resolved, and then releases the
 * lock.
 */
package com.ixlatra.service;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.BackupConfig;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.config.ConfigItem;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteLogger;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.net.Network;
import com.renrilin.os.CommonFolders;
import com.renrilin.os.DiskSpace;
import com.renrilin.utils.ArrayUtils;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One writer per service; the lock and last-write time are static, so every instance shares the
 * same serialization and rate limit.
 */
public class CPServiceAppLogWriter {
    private static final Logger log = Logger.getLogger(CPServiceAppLogWriter.class.getName());
    private final CPService app;
    /**
     * Reused across calls and cleared at the start of each write; the helpers append to this field
     * directly, while write() reaches it through the alias b.
     */
    private final StringBuilder builder = new StringBuilder();

    /**
     * Serializes report generation; non-forced callers give up at once when it is held instead of
     * queueing.
     */
    private static final ReentrantLock inprogress = new ReentrantLock();

    /**
     * Time in milliseconds of the last successful file write; it is read and updated only while
     * the lock is held.
     */
    private static long lastWrite = 0;

    private static final String NEWLINE = System.getProperty("line.separator");
    private static final String LINE = "***************************************************************************************************" + NEWLINE;

    public CPServiceAppLogWriter(CPService app) {
        this.app = app;
    }

    /**
     * With force, the call waits up to 30 seconds for the lock and ignores the rate limit. Without
     * force, it returns at once if another write is running or if the last write was under 30,000
     * ms ago. Example: lastWrite 100,000 and NOW 120,000 give 20,000 < 30,000, so it skips.
     */
    public void write(boolean force) {
        final StringBuilder b = builder;
        String logPath = null;
        Stopwatch sw = new Stopwatch();
        // Captured once so the rate check, the license elapsed times and the stored lastWrite all
        // refer to the same instant.
        final long NOW = Time.getNowInMillis();
        try {
            if (!inprogress.tryLock(force ? 30 : 0, java.util.concurrent.TimeUnit.SECONDS)) {
                log.log(force ? Level.WARNING : Level.FINER, "SKIP - already in progress.");
                return;
            }
        } catch (InterruptedException e1) {
            // This return happens before the try whose finally unlocks, so unlock is never called
            // on a lock this thread does not hold.
            log.log(Level.FINER, "SKIP - interrupted.");
            return;
        }

        try {
            long lastWriteDuration = NOW - lastWrite;
            // Returning here still runs the finally block; logPath is still null, so no file is
            // written, lastWrite stays unchanged, and the lock is released.
            if (!force && lastWriteDuration < 30000) {
                log.log(Level.FINER, "SKIP - already written recently.");
                return;
            }

            // start each write with an empty buffer so earlier output is not repeated
            b.setLength(0);

            final ServiceConfig conf = app.getConfig();
            final BackupConfig bc = conf.serviceBackup.backup;

            ComputerUniqueId appguid = app.getComputerUniqueId();
            String os = SystemProperties.getOsDetails();
            String jvm = SystemProperties.getJvmDetails();
            String guid = String.format("%s from %s", appguid, appguid.getOrigin());

            String defaultLogDir = new File("log").getAbsolutePath();
            // The default is the absolute path of a "log" folder under the working directory, used
            // when no folder comes from the common folder lookup or the configured pattern.
            logPath = CommonFolders.getLogFolder(CPService.getAppBaseName(), defaultLogDir);
            FileHandlerParams appLog = conf.serviceLog.getValue();
            // if a log pattern is configured, use its folder instead of the default log folder
            if (appLog != null) {
                String pattern = appLog.getPattern();
                // After separator fixing, the folder is the text before the last '/'; for a
                // pattern such as "logs/service%g.log" that gives "logs". A pattern with no '/'
                // leaves the default folder in place.
                pattern = FileUtility.fixSeparators(pattern);
                // Find the last '/' and cut off anything after that to get the log folder
                if (LangUtils.hasValue(pattern) && pattern.lastIndexOf('/') >= 0) {
                    logPath = pattern.substring(0, pattern.lastIndexOf('/'));
                }
            }

            // Get Classpath
            String classPath = System.getProperty("java.class.path");

            // System Level Config
            b.append(LINE);
            // Each call writes one "name = value" row; the trailing spaces in the names keep the
            // values aligned in columns.
            line("DateTime    ", new Date());
            line("OS          ", os);
            line("JVM         ", jvm);
            line("Locale      ", java.util.Locale.getDefault().getDisplayName(Locale.ENGLISH) + ", "
                + System.getProperty("user.timezone"));
            line("User        ", System.getProperty("user.name") + ", " + System.getProperty("user.home"));

            // Application Level config
            b.append(NEWLINE);
            line("Application ", CPService.getAppBaseName());
            line("CPVERSION   ", CPVersion.asString());
            line("CPGUID      ", guid);
            line("ProClient   ", conf.channelPartner);
            line("WorkingDir  ", System.getProperty("user.dir"));
            line("LogDir      ", logPath);
            String dataDir = new File(conf.getConfPath()).getAbsolutePath();
            line("AppDataDir  ", dataDir);
            String cachePath = bc.cachePath.getValue();
            line("CacheDir    ", cachePath);
            String archiveDir = bc.manifestPath.getValue();
            line("ArchiveDir  ", archiveDir);
            line("Args        ", ArrayUtils.toString(app.getStartArgs()));
            line("LibraryPath ", System.getProperty("java.library.path"));
            line("ClassPath   ", classPath);

            // if we are still starting up then return
            if (app.isStarting()) {
                // Because logPath is already set, the finally block still writes this short report
                // and records lastWrite, so another non-forced call within 30 seconds is skipped.
                return;
            }

            // Model stuff
            final ServiceModel model = app.getModel();
            final BackupController backup = app.getBackupController();

            header("LICENSE", true);
            line("ServiceModel.authorized        ", model.isAuthorized());
            // License details are printed only for an authorized model; the product, key and CPC
            // lines are further limited to a false channel-partner setting.
            if (model.isAuthorized()) {
                line("ServiceModel.authRules         ", model.getAuthRules());
                if (!conf.channelPartner.getValue()) {
                    ILicense license = model.getLicense();
                    line("ServiceModel.license.product   ", license.getName());
                    line("ServiceModel.license.key       ", license.getKey());

                    ExpireLicense cpcLicense = CPRule.getCPCLicense(license);
                    // The CPC expiry line needs both a non-empty social model and a CPC license
                    // derived from the main license.
                    if (!model.getSocial().isEmpty() && cpcLicense != null) {
                        line("ServiceModel.cpcLicense.product", cpcLicense.getReferenceId());
                        String date = CPFormatter.formatDate(new Date(cpcLicense.getExpireDate()));
                        String duration = "";
                        // The subtraction is ordered so the elapsed value is positive in both
                        // cases. Example: an expiry two hours after NOW takes the "remaining"
                        // branch with a two-hour span, and one two hours before NOW takes "ago".
                        if (cpcLicense.isExpired()) {
                            String d = Time.getLoggingElapsedTimeShortString(NOW - cpcLicense.getExpireDate());
                            duration = "(" + CPText.getString("ago", d) + ")";
                        } else {
                            String d = Time.getLoggingElapsedTimeShortString(cpcLicense.getExpireDate() - NOW);
                            duration = "(" + CPText.getString("remaining", d) + ")";
                        }
                        line("ServiceModel.cpcLicense.expires", date + " " + duration);
                    }
                }
                line("ServiceModel.license           ", model.getLicense());
            }

            // BACKUP
            header("OUTBOUND BACKUP", true);

            line("backupEnabled                 ", backup.isBackupEnabled());
            // The disabled code is printed only when backup is off, to explain why.
            if (!backup.isBackupEnabled()) {
                BackupNotReadyCode backupDisabledCode = backup.getBackupDisabledCode();
                line("backupDisabledCode            ", backupDisabledCode);
            }
            line("backupPaths                   ", bc.backupPaths.pathSet.getValue());
            line("backupPaths.lastModified      ", new Date(bc.backupPaths.lastModified.getValue()));

            // Scan statistics exist only once the controller is set up, and totals are printed
            // only after a scan finishes, since partial counts would mislead.
            if (backup.isSetUp()) {
                com.renrilin.backup.path.ScanStats scanStats = backup.getBackupPathsManager().getScanStats();
                line("scanning                      ", scanStats.isScanning());
                if (!scanStats.isScanning()) {
                    line("totalFiles                    ", scanStats.getTotalFiles());
                    line("totalSize                     ", Formatter.getFileSizeString(scanStats.getTotalSize()));
                }
            }
            // dur treats the configured value as milliseconds.
            line("watcherNoActivityInterval     ", dur(bc.watcherNoActivityInterval) + " (backup frequency)");
            line("backupOpenFiles               ", bc.backupOpenFiles);
            line("backupRunWindow               ", conf.serviceBackup.backupRunWindow);
            line("scanInterval                  ", dur(bc.scanInterval));
            line("scanTime                      ", bc.scanTime);
            line("highBandwidthRate             ", conf.serviceBackup.highBandwidthRate + " (network throttle, user away)");
            line("lowBandwidthRate              ", conf.serviceBackup.lowBandwidthRate + " (network throttle, user present)");
            line("idleThrottleRate              ", bc.idleThrottleRate + " (cpu throttle, user away)");
            line("activeThrottleRate            ", bc.activeThrottleRate + " (cpu throttle, user present)");
            line("compression                   ", bc.compression);
            line("encryptionEnabled             ", bc.encryptionEnabled);
            line("dataDeDuplication             ", bc.dataDeDuplication);

            header("VERSION RETENTION", false);
            line("keepDeleted                   ", bc.keepDeleted);
            // These retention settings are stored in minutes and converted by durMin.
            line("keepDeletedMinutes            ", durMin(bc.keepDeletedMinutes));
            line("versionLastWeekInterval       ", durMin(bc.versionLastWeekInterval));
            line("versionLastNinetyDaysInterval ", durMin(bc.versionLastNinetyDaysInterval));
            line("versionLastYearInterval       ", durMin(bc.versionLastYearInterval));
            line("versionPrevYearsInterval      ", durMin(bc.versionPrevYearsInterval));

            header("DESTINATIONS", false);
            List<BackupTarget> targets = backup.getBackupTargets();
            // Targets whose computer is unknown to the social model, or is not marked as a target,
            // are left out without a line.
            for (Iterator<BackupTarget> iter = targets.iterator(); iter.hasNext();) {
                final BackupTarget target = iter.next();
                final Computer c = model.getSocial().getComputer(target.getTargetId());
                if (c != null && c.isTarget()) {
                    computer(c);
                    if (backup.isSetUp()) {
                        BackupStats stats = target.getStats();
                        com.renrilin.backup.path.ScanStats scanStats = backup.getBackupPathsManager().getScanStats();
                        // The completion ratio is scaled to a percentage and appended as a raw
                        // double, without rounding.
                        b.append(", ").append(CPRule.getBackupCompletedRatio(scanStats, stats, scanStats.isScanning()) * 100).append("% complete");
                    }
                    // Folder (child) targets also show the manifest path resolved from
                    // configuration; every listed target shows its cache manifest path.
                    if (c.isChild()) {
                        builder.append(", manifest=").append(getConfManifestPath(c));
                    }
                    builder.append(", cache=").append(target.getManifestMgr().getManifestPath());
                    // The newline is appended last because computer() and the suffixes above build
                    // one row together.
                    b.append(NEWLINE);
                }
            }

            // LISTEN
            header("INBOUND BACKUP", true);
            line("listenForBackup    ", conf.servicePeer.listenForBackup);
            line("maintenanceInterval", dur(bc.maintenanceInterval));
            line("listen             ", conf.location);
            line("manifestPath       ", bc.manifestPath + " (default location)");
            header("SOURCES", false);
            List<BackupSource> sources = backup.getBackupSources();
            for (Iterator<BackupSource> iter = sources.iterator(); iter.hasNext();) {
                BackupSource s = iter.next();
                Computer c = model.getSocial().getComputer(s.getSourceId());
                if (c != null && c.isSource()) {
                    computer(c);
                    // Progress is computed only when stats exist and some bytes were scanned, so
                    // the ratio always has a positive denominator.
                    if (backup.isSetUp() && (s.getStats() != null) && s.getStats().getNumBytesScanned() > 0) {
                        BackupStats stats = s.getStats();
                        // Completed bytes are scanned bytes minus the remaining bytes, clamped at
                        // zero and capped at 100%. Example: 1,000 scanned and 250 remaining give
                        // 750, which prints 75.0%. Remaining bytes above scanned bytes print 0%.
                        long size = stats.getNumBytesScanned() - stats.getNumRemainingSourceBytesAdjustedWithTodo();
                        long completedSize = Math.max(size, 0);
                        double r = Math.min(MathUtils.getRatio(completedSize, stats.getNumBytesScanned()), 1.0) * 100;
                        b.append(", " + r).append("% complete").append(", manifest=").append(s.getManifestMgr().getManifestPath());
                    }
                    b.append(NEWLINE);
                }
            }

            // SYSTEM
            header("SYSTEM (network, memory, disk, etc)", true);
            line("localHostAddress", Network.getComputerHostAddress());
            line("routerIP        ", Network.getRouterIP());
            line("memory          ", SystemProperties.getMemoryDetails());
            // Disk space is sampled for the system root: C:\ on Windows, / elsewhere.
            if (SystemProperties.isOs(Os.Windows)) {
                line("diskSpace       ", DiskSpace.getDiskSpace(new File("C:\\")));
            } else {
                line("diskSpace       ", DiskSpace.getDiskSpace(new File("/")));
            }

            // Raw settings in config
            header("CONFIG FILE", true);
            // The full configuration is dumped as XML so settings not listed above can still be
            // inspected.
            String xmlString = conf.toXmlString();
            b.append(xmlString).append(NEWLINE).append(NEWLINE);

        } catch (Throwable e) {
            // Catching Throwable keeps a failure in any section from losing the report; the
            // partial buffer is still written by the finally block.
            log.log(Level.WARNING, "Unable to write a complete app.log file. " + e.getMessage(), e);
        } finally {
            // logPath is null only when the call skipped early or failed before the folder was
            // resolved; in that case nothing is written.
            if (logPath != null) {
                try {
                    // finish things up
                    b.append(LINE);
                    // getBytes() with no argument encodes using the platform default charset.
                    FileUtility.writeBytesDurable(logPath + "/app.log", b.toString().getBytes());
                    com.renrilin.io.WriteLogger.log(CPServiceAppLogWriter.class.getSimpleName() + ":" + logPath + "/app.log");
                    // Updated only after the file write succeeds, so a failed write does not delay
                    // the next attempt.
                    lastWrite = NOW;
                    log.info("app.log written, " + sw.toString());
                } catch (Throwable e) {
                    log.log(Level.WARNING, "Unable to write app.log file. " + e.getMessage(), e);
                }
            }
            // Runs on every path that acquired the lock, whether or not the file was written.
            inprogress.unlock();
        }
    }

    /**
     * Returns an empty string for an unset setting, so the row shows no value instead of "null".
     */
    private String dur(ConfigItem<Long> config) {
        Long longValue = config.getValue();
        if (longValue != null) {
            return Time.getLoggingElapsedTimeShortString(longValue);
        } else {
            return "";
        }
    }

    /**
     * Converts minutes to milliseconds before formatting. Example: 1440 minutes becomes 86,400,000
     * ms, one day.
     */
    private String durMin(ConfigItem<Integer> config) {
        Integer value = config.getValue();
        if (value != null) {
            return Time.getLoggingElapsedTimeShortString(value.intValue() * 60 * 1000L);
        } else {
            return "";
        }
    }

    /**
     * Opens with two line breaks. Main sections are framed by star lines above and below the
     * title; subsections get a single dashed line above it.
     */
    private void header(String name, boolean mainSection) {
        builder.append(System.getProperty("line.separator")).append(System.getProperty("line.separator"));
        if (mainSection) {
            builder.append(LINE);
        } else {
            builder.append("---------------------------------------------------------------------------------------------------" + NEWLINE);
        }
        builder.append(name).append(System.getProperty("line.separator"));
        if (mainSection) {
            builder.append(LINE);
        }
    }

    /**
     * StringBuilder.append(Object) writes "null" for a null value, so unset items still produce a
     * row.
     */
    private void line(String name, Object value) {
        builder.append(name).append(" = ").append(value).append(System.getProperty("line.separator"));
    }

    /**
     * Writes a partial row without a newline; callers add progress and path details and then end
     * the line. Folder computers show only folder=true, while others show their addresses and
     * connection state.
     */
    private void computer(Computer c) {
        builder.append(c.getGuid()).append(", ").append(c.getDisplayName());
        if (c.isChild()) {
            builder.append(", folder=true");
        } else {
            builder.append(", private=").append(c.getFullAddress());
            if (c.getPublicLocation() != null) {
                builder.append(", public=").append(c.getPublicLocation().getFullAddress());
            }
            if (c.isConnected()) {
                builder.append(", connectedFor=").append(Time.getLoggingElapsedTimeShortString(Time.getNowInMillis() - c.getConnectedTimeInMillis()));
            } else {
                builder.append(", disconnectCode=").append(c.getDisconnectedCode());
            }
        }
    }

    /**
     * Resolves the manifest path in order: the computer's own config, then its user's config, then
     * the backup default, moving on whenever a value is missing or empty. The computer config
     * lookup is dereferenced directly, so the computer's guid must have an entry.
     */
    private String getConfManifestPath(Computer computer) {
        ComputerConfig conf = app.getConfig().socialNetwork.computerConfigs.get(computer.getGuid());

        String manifestPath = conf.manifestPath.getValue();
        if (!LangUtils.hasValue(manifestPath)) {
            UserConfig userConf = app.getConfig().socialNetwork.userConfigs.get(computer.getUserId());
            if (userConf != null) {
                manifestPath = userConf.manifestPath.getValue();
            }
            if (!LangUtils.hasValue(manifestPath)) {
                manifestPath = app.getConfig().serviceBackup.backup.manifestPath.getValue();
            }
        }
        return manifestPath;
    }
}
