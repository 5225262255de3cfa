/*
 * Parses a text command line and dispatches each command to logging, backup, peer and diagnostic
 * operations on the application it wraps. runAll splits the line into comma-separated commands and
 * each command into space-separated words, then run trims and logs each name and hands it to
 * runCommand. runCommand tests the name against every if block in sequence, case-insensitively,
 * rather than stopping at the first match. Failures are caught for each command in run and for the
 * whole line in runAll, so one bad command is logged and the others still run. dump and the entity
 * lookups are shared helpers, and clean does nothing unless a subclass overrides it.
 */
package com.ixlatra.common;

import com.ixlatra.common.util.CPFormatter;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.Session;
import com.renrilin.net.Network;
import com.renrilin.os.DiskSpace;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.win.process.ProcessUtil;
import com.renrilin.peer.Peer;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only the wrapped application, so all command state is local to each call.
 */
public abstract class AppCommand {
    private static final Logger log = Logger.getLogger(AppCommand.class.getName());

    /**
     * Argument words accepted by the clean command; clean as defined here does nothing with them.
     */
    public static interface CleanParams {
        public static final String ALL = "all";// all cleaning

        public static final String APP = "app";
        public static final String BACKUP = "backup";
        public static final String LOGS = "logs";
    }

    /**
     * First-argument values for dump, matched case-insensitively; ALL covers threads, disk,
     * ifconfig, memory, peer and backup, while manifest and netstat run only when named.
     */
    public static interface DumpParams {
        public static final String ALL = "all"; // all dump commands
        public static final String APP = "app"; // app dump
        public static final String ENV = "env"; // environment
        public static final String BACKUP = "backup"; // backup status
        public static final String MANIFEST = "manifest"; // manifest details
        public static final String MEMORY = "memory"; // dump memory
        public static final String NETSTAT = "netstat"; // netstat data
        public static final String IFCONFIG = "ifconfig"; // network config
                                                          // data
        public static final String PEER = "peer"; // peer status
        public static final String THREADS = "threads"; // list and dump
                                                        // threads
        public static final String VSS = "vss";
        public static final String DISK = "disk"; // dump drive info
        public static final String FILES = "files";
    }

    /**
     * Every backup and peer command reaches its subsystem through this reference.
     */
    private final IBackupApp app;

    public AppCommand(IBackupApp app) {
        this.app = app;
    }

    /**
     * Runs each comma-separated command of flat in order; for example "dump threads,gc" becomes
     * run("dump", ["threads"]) and then run("gc", []). Input without a value does nothing.
     */
    public final void runAll(String flat) {
        try {
            if (!LangUtils.hasValue(flat)) {
                return;
            }

            // In a development environment a single backslash is shorthand for exit and a double
            // backslash for clean all followed by exit; the rewrite happens before splitting, so
            // the expanded text takes the normal path.
            final boolean dev = SystemProperties.isDevEnv();
            if (dev) {
                if (LangUtils.equals(flat, "\\")) {
                    flat = "exit";
                } else if (LangUtils.equals(flat, "\\\\")) {
                    flat = "clean all,exit";
                }
            }

            final String[] commands = LangUtils.split(flat, ',');
            for (String cmd : commands) {
                final String[] allArgs = LangUtils.split(cmd, ' ');
                String[] args = new String[0];
                // The first word becomes the command name and the rest its arguments; a one-word
                // command keeps cmd as it is and gets an empty array, so runCommand never receives
                // null args.
                if (allArgs.length > 1) {
                    cmd = allArgs[0];
                    args = new String[allArgs.length - 1];
                    for (int j=0; j < args.length; j++) {
                        args[j] = allArgs[j+1]; 
                    }
                }
                run(cmd, args);
            }
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Exception running commands! flat=" + flat + ", " + e, e);
        }
    }

    /**
     * Skips names without a value, replaces null args with an empty array and trims the name, so
     * runCommand can rely on a non-null array and a trimmed name.
     */
    private void run(String cmd, String[] args) {
        if (!LangUtils.hasValue(cmd)) {
            return;
        }
        if (args == null) {
            args = new String[0];
        }

        try {
            cmd = cmd.trim();
            log.info("RUN COMMAND: " + cmd + ((args.length > 0) ? ", args=" + Arrays.toString(args) : ""));

            runCommand(cmd, args);
        } catch (Throwable e) {
            log.log(Level.WARNING, "Exception running command=" + cmd + ", " + e, e);
        }
    }

    /**
     * Index errors from short argument lists, NumberFormatException from bad guids and
     * IllegalArgumentException from bad enum or level names all propagate to run, which logs them.
     */
    protected void runCommand(String cmd, String[] args) throws Throwable {
        // "log LEVEL" sets the root logger and "log NAME LEVEL" sets the named logger. Level names
        // are upper-cased before Level.parse, so "log mylogger fine" sets FINE. The level is
        // changed and announced in a config record only when it differs from the current one.
        if (cmd.equalsIgnoreCase("log") && args.length >= 1) {
            Level l = Level.OFF;
            Logger logger = Logger.getLogger("");
            if (args.length == 1) {
                l = Level.parse(args[0].trim().toUpperCase());
            } else if (args.length >= 2) {
                logger = Logger.getLogger(args[0].trim());
                l = Level.parse(args[1].trim().toUpperCase());
            }
            if (logger != null && (logger.getLevel() == null || !logger.getLevel().equals(l))) {
                logger.setLevel(l);
                Logger.getLogger("").config("log." + logger.getName() + ".level=" + l.toString());
            }
        }

        // Sets the backup and scan statistics loggers to FINER, or to the level given as the
        // single argument, and announces each change.
        if (cmd.equalsIgnoreCase("show.stats")) {
            Level l = Level.FINER;
            if (args.length == 1) {
                l = Level.parse(args[0].trim().toUpperCase());
            }
            Logger logger = Logger.getLogger(BackupStats.class.getName());
            logger.setLevel(l);
            Logger.getLogger("").config("log." + logger.getName() + ".level=" + l.toString());

            logger = Logger.getLogger(ScanStats.class.getName());
            logger.setLevel(l);
            Logger.getLogger("").config("log." + logger.getName() + ".level=" + l.toString());
        }

        // With no argument, clean receives null.
        if (cmd.equalsIgnoreCase("clean")) {
            if (args.length > 0) {
                clean(args[0]);
            } else {
                clean(null);
            }
        }

        if (cmd.equalsIgnoreCase("dump")) {
            dump(args);
        }

        // Same as "dump all".
        if (cmd.equalsIgnoreCase("dump.all")) {
            dump("all");
        }

        // Arguments are the target flag, source guid and target guid, then optional
        // verifyChecksums and dumpToCSV; Boolean.parseBoolean treats anything except "true" in any
        // case as false.
        if (cmd.equalsIgnoreCase("backup.diagnoseBlockManifest")) {
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                boolean verifyChecksums = false;
                boolean dumpToCSV = false;
                if (args.length > 3) {
                    verifyChecksums = Boolean.parseBoolean(args[3]);
                    if (args.length > 4) {
                        dumpToCSV = Boolean.parseBoolean(args[4]);
                    }
                }
                log.info("Diagnose BMF command: verifyChecksums=" + verifyChecksums + ", dumpToCSV=" + dumpToCSV
                        + ", " + be);
                be.diagnoseBlockManifest(verifyChecksums, dumpToCSV);
            }
        }

        // Needs the target flag, source guid and target guid; missing or non-numeric values throw
        // to run. The entity's session is captured before disconnect and is closed only when
        // disconnect reports success.
        if (cmd.equalsIgnoreCase("backup.disconnect")) {
            final boolean target = Boolean.parseBoolean(args[0]);
            final long sourceGuid = Long.parseLong(args[1]);
            final long targetGuid = Long.parseLong(args[2]);

            final BackupEntity be = app.getBackup().getBackupEntity(target, sourceGuid, targetGuid);
            final Session session = be != null ? be.getSession() : null;
            final boolean disconnected = app.getBackup().disconnect(target, sourceGuid, targetGuid);
            if (disconnected) {
                // the other side stops sending too, and validates again on its next connect
                session.close();
            }
            log.info("backup.disconnect: disconnected=" + disconnected + ", target=" + target + ", sourceGuid="
                    + sourceGuid + ", targetGuid=" + targetGuid);
        }

        // An optional fourth argument asks for a deep verification; it defaults to false.
        if (cmd.equalsIgnoreCase("backup.verifyBlockManifest")) {
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                boolean deep = false;
                if (args.length > 3) {
                    deep = Boolean.parseBoolean(args[3]);
                }
                be.verifyBlockManifest(deep);
            }
        }

        if (cmd.equalsIgnoreCase("backup.repairFileManifest")) {
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                be.repairFileManifest();
            }
        }

        // The opened manifest is closed in finally even when clear fails; an IOException from
        // clear is logged rather than rethrown.
        if (cmd.equalsIgnoreCase("backup.clearFileManifest")) {
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                Manifest manifest = be.getManifestMgr().openManifest();
                if (manifest != null) {
                    try {
                        manifest.getFileManifest().clear();
                    } catch (IOException e) {
                        log.log(Level.WARNING, "Exception clearing file manifest " + e + ", " + be, e);
                    } finally {
                        be.getManifestMgr().closeManifest(manifest);
                    }
                } else {
                    log.info("Failed to open Manifest during FMF clear...skipping");
                }
            }
        }

        // Resets every archive property but keeps the last-backup and last-completed-backup
        // timestamps. They are read before reset and written back before store, and then the
        // manifest manager's stats are reinitialised.
        if (cmd.equalsIgnoreCase("backup.resetProps")) {
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                BackupArchiveProperties props = be.getManifestMgr().getProperties();
                long lastBackupTimestamp = props.getLastBackupTimestamp();
                long lastCompletedCheckTimestamp = props.getLastCompletedBackupTimestamp();
                props.reset();
                props.setLastBackupTimestamp(lastBackupTimestamp);
                props.setLastCompletedBackupTimestamp(lastCompletedCheckTimestamp);
                props.store();
                be.getManifestMgr().initStats();
            }
        }

        // Takes exactly two arguments, source guid then target guid; any other count is silently
        // ignored.
        if (cmd.equalsIgnoreCase("backup.pruneFileHistories") && args.length == 2) {
            final long sourceGuid = Long.parseLong(args[0]);
            final long targetGuid = Long.parseLong(args[1]);
            final BackupSource bs = getBackupSource(sourceGuid, targetGuid);
            if (bs != null) {
                bs.pruneFileHistories();
            } else {
                log.info("BackupSource NOT FOUND running pruneFileHistories service command! sourceGuid="
                        + sourceGuid + ", targetGuid=" + targetGuid);
            }
        }

        if (cmd.equalsIgnoreCase("backup.entityCheck")) {
            app.getBackup().performBackupEntityCheck();
        }

        // Takes exactly three arguments: source guid, target guid and a BackupNotReadyCode
        // constant name. valueOf is case-sensitive and throws on an unknown name. The same code is
        // passed whether ready or notReady was named.
        if ((cmd.equalsIgnoreCase("backup.ready") || cmd.equalsIgnoreCase("backup.notReady")) && args.length == 3) {
            final boolean ready = cmd.equalsIgnoreCase("backup.ready");
            final long sourceGuid = Long.parseLong(args[0]);
            final long targetGuid = Long.parseLong(args[1]);
            final BackupNotReadyCode code = BackupNotReadyCode.valueOf(args[2]);
            final BackupSource backupSource = getBackupSource(sourceGuid, targetGuid);
            if (backupSource != null) {
                if (ready) {
                    backupSource.backupReady(code);
                } else {
                    backupSource.backupNotReady(code);
                }
            } else {
                log.info("BackupSource NOT FOUND running backup.ready/notRead service command! sourceGuid="
                        + sourceGuid + ", targetGuid=" + targetGuid);
            }
        }

        if (cmd.equalsIgnoreCase("backup.maint.start")) {
            app.getBackup().getMaintenanceManager().start();
        }

        if (cmd.equalsIgnoreCase("backup.maint.stop")) {
            app.getBackup().getMaintenanceManager().stop();
        }

        // For a target, maintenance runs at once with false, and only while connected. For a
        // source, a job is queued instead after the optional flags are applied: the fourth
        // argument stores verifySourceLength, the fifth marks the job required, and the sixth
        // resets the reduce state.
        if (cmd.equalsIgnoreCase("backup.maint")) {
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                if (be.isBackupTarget()) {
                    BackupTarget target = (BackupTarget) be;
                    if (target.isConnected()) {
                        target.maintainArchive(false);
                    } else {
                        log.warning("BackupTarget NOT CONNECTED running backup.maint," + be);
                    }
                } else {
                    final BackupSource source = (BackupSource) be;
                    boolean required = false;

                    try {
                        if (args.length >= 4) {
                            boolean verifySourceLength = Boolean.parseBoolean(args[3]);
                            if (verifySourceLength) {
                                log.info("backup.maint Setting verifySourceLength to true. " + be);
                                BackupArchiveProperties props = source.getManifestMgr().getProperties();
                                props.setVerifySourceLength(true).store();
                            }

                            if (args.length >= 5) {
                                required = Boolean.parseBoolean(args[4]);
                                if (required) {
                                    log.info("backup.maint Required is true. " + be);
                                }

                                if (args.length == 6) {
                                    boolean resetReduceState = Boolean.parseBoolean(args[5]);
                                    // The maintenance manager is stopped and the thread sleeps
                                    // 1000 ms before the reduce state is stored as OFF; this
                                    // command does not start the manager again.
                                    if (resetReduceState) {
                                        app.getBackup().getMaintenanceManager().stop();
                                        Thread.sleep(1000);

                                        log.info("backup.maint Resetting reduce state. " + be);
                                        BackupArchiveProperties props = source.getManifestMgr().getProperties();
                                        props.setReduceState(BackupArchiveProperties.ReduceState.OFF).store();
                                    }
                                }
                            }
                        }

                        // The two true flags are the same for every source; required stays false
                        // when fewer than five arguments are given.
                        app.getBackup().getMaintenanceManager().addMaintJob(be.getSourceId(), be.getTargetId(), true,
                                true, required);
                    } catch (Exception e) {
                        final DebugException d = new DebugException("Exception running maint " + e + ", " + source, e);
                        log.log(Level.WARNING, d.getMessage(), d);
                    }
                }
            }
        }

        if (cmd.equalsIgnoreCase("backup.clearManifest")) {
            BackupEntity be = getBackupEntity(cmd, args);
            if (be != null) {
                be.clearManifest();
            }
        }

        // With two arguments, passing null as the stats clears the out-of-space state. A third
        // argument names an OutOfSpaceReason constant and builds stats with an allotted value of
        // 10.
        if (cmd.equalsIgnoreCase("backup.outOfSpace") && args.length >= 2) {
            final long sourceGuid = Long.parseLong(args[0]);
            final long targetGuid = Long.parseLong(args[1]);
            final BackupSource backupSource = getBackupSource(sourceGuid, targetGuid);
            if (backupSource != null) {
                OutOfSpaceStats oos = null;
                if (args.length >= 3) {
                    final String reason = args[2];
                    oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.valueOf(reason));
                    oos.setAllotted(10);
                }
                backupSource.setOutOfSpace(oos);
            } else {
                log.info("BackupSource NOT FOUND running backup.outOfSpace service command! sourceGuid=" + sourceGuid
                        + ", targetGuid=" + targetGuid);
            }
        }

        if (cmd.equalsIgnoreCase("backup.resetWorkQueues")) {
            app.getBackup().resetWorkQueues();
        }

        // With no arguments the whole peer disconnects; one argument disconnects only that guid;
        // more arguments do nothing.
        if (cmd.equalsIgnoreCase("disconnect")) {
            if (args.length == 0) {
                app.getPeer().disconnect();
            } else if (args.length == 1) {
                final long guid = Long.parseLong(args[0]);
                app.getPeer().disconnect(guid);
            }
        }

        // Disconnects, waits 500 ms and connects again, either for the whole peer or for one guid,
        // using the same argument rules as disconnect.
        if (cmd.equalsIgnoreCase("reconnect")) {
            if (args.length == 0) {
                app.getPeer().disconnect();
                ThreadUtils.delay(500);
                app.getPeer().connect();
            } else if (args.length == 1) {
                final long guid = Long.parseLong(args[0]);
                app.getPeer().disconnect(guid);
                ThreadUtils.delay(500);
                app.getPeer().connect(guid);
            }
        }

        // Does nothing when no peer is present.
        if (cmd.equalsIgnoreCase("resetConnectAttempts")) {
            final Peer peer = app.getPeer().getPeer();
            if (peer != null) {
                log.info("resetConnectAttempts Resetting connection attempts");
                peer.getPeerGroup().resetConnectAttempts();
            }
        }

        if (cmd.equalsIgnoreCase("gc")) {
            SystemProperties.gc("AppCommand", Level.INFO);
        }

        // Loads the controller by class name, creating it through its public no-argument
        // constructor, and invokes the named no-argument method by reflection. If the method is
        // absent, getMethod throws NoSuchMethodException, which reaches run.
        if (cmd.equalsIgnoreCase("renew.subs")) {
            final Object sc = Class.forName("com.renrilin.controller.SubscriptionController").newInstance();
            final Method m = sc.getClass().getMethod("renewSubscriptons", (Class[]) null);
            if (m != null) {
                m.invoke(sc, (Object[]) null);
            }
        }

        // Extra arguments are ignored; because runAll splits on spaces, a value cannot contain a
        // space.
        if (cmd.equalsIgnoreCase("system.property") && args.length >= 2) {
            final String key = args[0];
            final String value = args[1];
            SystemProperties.setProperty(key, value);
        }
    }

    /**
     * Logs the sections chosen by args[0], or all of them when no argument is given; sections
     * always come out in this fixed order.
     */
    protected void dump(final String... args) {
        String param = args.length > 0 ? args[0] : DumpParams.ALL;
        boolean all = DumpParams.ALL.equalsIgnoreCase(param);

        if (param.equalsIgnoreCase(DumpParams.THREADS) || all) {
            log.config("-------------- THREADS --------------");
            ThreadUtils.logThreadsAndStackTraces();
            log.config("-------------- END THREADS --------------");
        }
        if (param.equalsIgnoreCase(DumpParams.DISK) || all) {
            StringBuilder sb = new StringBuilder();
            final Collection<Volume> fixedRootFiles = RootPaths.getFixedRootFiles();
            for (Volume v : fixedRootFiles) {
                DiskSpace ds = DiskSpace.getDiskSpace(v.getRootDir());
                sb.append("   " + v.getRootDir())
                        .append(" ")
                        .append(CPFormatter.getFileSizeString(ds.getFreeSpace()))
                        .append(" Free, ")
                        .append(CPFormatter.getFileSizeString(ds.getTotalSpace()))
                        .append(" Total")
                        .append("\n");
            }
            log.info("== DISKS ==\n" + sb);
        }
        if (param.equalsIgnoreCase(DumpParams.IFCONFIG) || all) {
            String ifconfig = Network.ifconfig();
            log.info("== IFCONFIG ==\n" + ifconfig);
        }
        if (param.equalsIgnoreCase(DumpParams.MEMORY) || all) {
            SystemProperties.logMemory("ServiceCommand", Level.INFO);
        }
        if (param.equalsIgnoreCase(DumpParams.PEER) || all) {
            log.config("-------------- PEER --------------");
            app.getPeer().log();
            log.config("-------------- END PEER --------------");
        }
        if (param.equalsIgnoreCase(DumpParams.BACKUP) || all) {
            log.config("-------------- BACKUP --------------");
            app.getBackup().log();
            log.config("-------------- END BACKUP --------------");
        }
        // Needs the section name, target flag, source guid and target guid, plus optional
        // includeFileHistories and decryptFiles. For example, "dump manifest false 12 34 true"
        // looks up the entity with target=false, source 12 and target 34, and includes file
        // histories.
        if (param.equalsIgnoreCase(DumpParams.MANIFEST) && args.length >= 4) {
            boolean target = Boolean.parseBoolean(args[1]);
            long sourceGuid = Long.parseLong(args[2]);
            long targetGuid = Long.parseLong(args[3]);
            boolean includeFileHistories = false;
            boolean decryptFiles = false;
            if (args.length > 4) {
                includeFileHistories = Boolean.parseBoolean(args[4]);
            }
            if (args.length > 5) {
                decryptFiles = Boolean.parseBoolean(args[5]);
            }
            BackupEntity be = getBackupEntity(target, sourceGuid, targetGuid);
            if (be != null) {
                be.dumpManifest(System.currentTimeMillis(), includeFileHistories, decryptFiles);
            } else {
                log.info("BackupEntity NOT FOUND running dump.manifestDetails service command! target=" + target
                        + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
            }
        }
        // The process id is added to the header only on Windows.
        if (param.equalsIgnoreCase(DumpParams.NETSTAT)) {
            String netstat = Network.netstat();
            long pid = ProcessUtil.getProcessID();
            boolean win = SystemProperties.isOs(Os.Windows);
            log.info("== NETSTAT " + (win ? "(PID=" + pid + ")" : "") + "==\n" + netstat);
        }
    }

    /**
     * Shared argument layout for entity commands: target flag, source guid and target guid in args
     * 0 to 2. Returns null, after logging the reason, when there are fewer than three arguments or
     * no entity matches. Non-numeric guids throw NumberFormatException to the caller.
     */
    protected final BackupEntity getBackupEntity(final String cmd, final String[] args) {
        if (args.length >= 3) {
            final boolean target = Boolean.parseBoolean(args[0]);
            final long sourceGuid = Long.parseLong(args[1]);
            final long targetGuid = Long.parseLong(args[2]);
            final BackupEntity be = getBackupEntity(target, sourceGuid, targetGuid);
            if (be != null) {
                return be;
            }
            log.info("BackupEntity NOT FOUND running " + cmd + "! target=" + target + ", sourceGuid="
                    + sourceGuid + ", targetGuid=" + targetGuid);
        } else {
            log.info("BackupEntity NOT FOUND. Invalid args=" + Arrays.toString(args));
        }
        return null;
    }

    /**
     * Both the argument-array helper and dump manifest look entities up here, and the method is
     * protected and not final, so a subclass can change the lookup.
     */
    protected BackupEntity getBackupEntity(final boolean target, final long sourceGuid, final long targetGuid) {
        return app.getBackup().getBackupEntity(target, sourceGuid, targetGuid);
    }

    protected BackupSource getBackupSource(final long sourceGuid, final long targetGuid) {
        return app.getBackup().getBackupSource(sourceGuid, targetGuid);
    }

    /**
     * Does nothing here, so clean, including the development shorthand for clean all, has no
     * effect unless a subclass overrides it.
     */
    protected void clean(final String param) {
    }
}
