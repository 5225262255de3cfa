/*
 * Boots and runs the long-lived backup service process. main checks the JVM temp folder, builds
 * the single CPService and calls start. start parses arguments, copies custom skin and language
 * files, loads native libraries, config, logging, the computer identity and the service model,
 * builds the peer and backup controllers on one shared MessageProvider, opens the UI socket, runs
 * upgrade and patch checks, and then sets up backup and starts the peer layer. main then blocks on
 * MAIN_MONITOR until the shutdown hook (outside Windows) or exit (on Windows) wakes it. The
 * instance also serves as the IBackupApp and download handler; its authorize, deauthorize,
 * license, identity, patch and social-network callbacks change the shared ServiceModel and
 * ServiceConfig and save them.
 */
package com.ixlatra.service;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPCLogCopier;
import com.ixlatra.common.CPLogFormat;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.common.alert.DownloadingPatchAlert;
import com.ixlatra.common.alert.FreeTrialAlert;
import com.ixlatra.common.alert.FriendInvitationAcceptedAlert;
import com.ixlatra.common.alert.FriendInviteRequestAlert;
import com.ixlatra.common.alert.FriendSpaceRequestAlert;
import com.ixlatra.common.alert.HelpPersonalizeAlert;
import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.LicenseExpiredAlert;
import com.ixlatra.common.alert.MissingDataPassword;
import com.ixlatra.common.alert.PatchFailedAlert;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.HelpNovice;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.LocalLicenseModel;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.upgrade.DownloadManager;
import com.ixlatra.service.upgrade.PatchManager;
import com.ixlatra.service.upgrade.UpgradeManager;
import com.renrilin.activity.IUserActivityDriver;
import com.renrilin.activity.IUserActivityListener;
import com.renrilin.activity.UserActivityWatcher;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.handler.BackupHandlerFactory;
import com.renrilin.config.IConfigComponent;
import com.renrilin.crypto.StringHasher;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.i18n.Text;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.lang.ClassPathHacker;
import com.renrilin.lang.NativeLibraryLoader;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.os.CommonFolders;
import com.renrilin.os.FileCopier;
import com.renrilin.os.mac.io.IOPolicy;
import com.renrilin.os.mac.io.MacIOPriority;
import com.renrilin.os.posix.PosixProcessCommands;
import com.renrilin.os.win.process.ProcessUtil;
import com.renrilin.os.win.process.WindowsPriorityClass;
import com.renrilin.os.win.process.WindowsPriorityClassMapper;
import com.renrilin.os.win.registry.RegistryEditor;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.ArrayUtils;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.PropertiesUtil;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;
import com.renrilin.xml.XmlTool;
import com.jniwrapper.win32.process.CurrentProcess;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import jtux.UProcess;

/**
 * One instance per process, created by main and kept in the static service field so exit can reach
 * it; the constructor only registers it with Authorizer, and real setup happens in start.
 */
public class CPService implements IBackupApp, DownloadManager.IDownloadHandler, CPServiceMBean {
    /**
     * Shared static logger; readLoggingConfiguration attaches the file handler and CPC log handler
     * to the root logger, so records from this logger also reach those handlers once that method
     * has run.
     */
    static public final Logger log = Logger.getLogger(CPService.class.getName());

    /** All controllers */
    private BackupController backup;
    /**
     * Null until start reaches the UI step; cleanup and deauthorize check for null because start
     * can return or fail before that point.
     */
    private UIController ui;
    /**
     * Created by initPeerControllers together with backup, and replaced by a new instance when
     * setupNewIdentity rebuilds the controllers.
     */
    private PeerController peer;
    /** Opened once start() has started the peer layer; a sign-in sent before waits for it. */
    private final CountDownLatch peerStarted = new CountDownLatch(1);
    /**
     * Built by loadConfig; most methods dereference it without a null check, so they assume start
     * has gone past loadConfig.
     */
    private ServiceConfig config;
    private String[] startArgs;
    /**
     * Set by loadModel only while null, so later loadModel calls (such as the one from
     * deauthorize) reuse this object and do not reload it from disk.
     */
    private ServiceModel model;
    /**
     * Created in start only after config and logging exist; getGuid, toString and authorize
     * dereference it.
     */
    private ComputerUniqueId guid;
    private FileCopier fileCopier;
    /**
     * Stays null outside Windows and Mac, or when starting the watcher failed; isUserActive and
     * the idle-delay event handler treat null as having no watcher.
     */
    private UserActivityWatcher userActivityWatcher;

    /**
     * Holds the command-line properties, with the properties packed in the CP_ARGS value merged in
     * afterwards; read by start and loadConfig.
     */
    private final PropertiesUtil programArguments = new PropertiesUtil(new Properties());
    // time the service was started
    private final long startTimeInMillis = Time.getNowInMillis();
    /**
     * Runs the command strings from the command argument during start and from runCommand later.
     */
    private final ServiceCommand command = new ServiceCommand(this);
    /** Whether the native libraries have been loaded. */
    private boolean librariesLoaded = false;

    /**
     * Loaded first by readLoggingConfiguration; the configured log properties file is loaded on
     * top of it into the same Properties object.
     */
    private static final String DEFAULT_LOG_PROPERTIES_FILENAME = "conf/service.log.properties";
    /**
     * Empty marker file created in the config folder by loadConfig whenever channelPartner is
     * true; it is never removed here.
     */
    private static final String CHANNEL_PARTNER_INDICATOR_FILENAME = ".cpp";
    private static final String APP_CODE = "CPS";
    /**
     * Computed during class initialization through getAppBaseName, so the appBaseName system
     * property has to be set when the JVM starts to affect this name; for base name Foo it is "Foo
     * Tray.lnk".
     */
    private static final String CPD_SHORTCUT = getAppBaseName() + " Tray.lnk";
    private DownloadManager downloadMgr;
    /**
     * Registered in loadConfig for the locale, systray-on-startup and user-idle-delay events; the
     * handleEvent overloads of this class take exactly those three event types.
     */
    private final IListener listener = new Listener(this);

    /** All objects lock on this resource when shutting down by jvm hook. See note in main. */
    public static final Object MAIN_MONITOR = new Object[] {};
    /**
     * If the imported security key file holds this word (trimmed, any case), authorize creates a
     * fresh PrivateKey instead of parsing the file content.
     */
    private static final String GENERATE = "generate";

    /**
     * Set by main before start; the Windows branch of exit calls cleanup through it.
     */
    private static CPService service;
    /**
     * Reset to false by start and set to true by stop; main skips its wait when true, and start
     * bails out before final setup if a stop happened during the upgrade and patch steps.
     */
    private static boolean stopped;
    /**
     * True only in the development environment when the command string contains both "exit" and
     * "clean all"; cleanup then closes the model without saving it.
     */
    private static boolean cleanAndExit;

    /**
     * Captured at construction, before checkLocale can change the JVM default, so that clearing
     * the configured locale can restore the machine's own locale.
     */
    private final Locale machineDefaultLocale = Locale.getDefault();

    /**
     * Filled lazily on the first getAppBaseName call and never changed after.
     */
    private static String appBaseName;

    /**
     * Registers with Authorizer before any other setup, so that registration exists even while
     * start is still running.
     */
    public CPService() {
        Authorizer.setApp(this);
    }

    /**
     * Paths relative to the working folder: files staged under .Custom/ are copied to
     * skin/custom/, lang/custom/ or the same relative path outside .Custom/, and MARK is created
     * after a copy.
     */
    public static interface Custom {
        String MARK = "~custom";

        String SRC_DIR = ".Custom/";
        String SRC_SKIN_DIR = SRC_DIR + "skin";
        String SRC_LANG_DIR = SRC_DIR + "lang";

        String SKIN_CUSTOM_DIR = "skin/custom/";
        String LANG_CUSTOM_DIR = "lang/custom/";

    }

    /**
     * Starts the CPService.
     */
    public void start(final String[] args) {
        // Cleared here so a stop flag left from an earlier run of start in this process does not
        // cut this run short.
        stopped = false;
        startArgs = args;

        // Outside Windows, clean up through a shutdown hook
        if (!SystemProperties.isOs(Os.Windows)) {
            // Outside Windows, System.exit from exit runs this hook, which cleans up, waits 2
            // seconds, wakes main and then halts; Windows does the same work directly in exit
            // instead.
            SystemOut.info(getClass(), "start", "Adding shutdown hook.");
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    try {
                        SystemOut.fine(getClass(), "run", "ShutdownHook...calling cleanup");
                        // Stops the controllers and saves the model before main is released, so
                        // nothing is still running when the process ends.
                        cleanup();

                        SystemOut.fine(getClass(), "run", "ShutdownHook...sleeping 2 seconds");
                        Thread.sleep(2000);
                        synchronized (MAIN_MONITOR) {
                            SystemOut.fine(getClass(), "run", "ShutdownHook...notify main of shutdown.");
                            // Wakes main from its indefinite MAIN_MONITOR wait so it can log and
                            // return.
                            MAIN_MONITOR.notifyAll();
                        }
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    SystemOut.fine(getClass(), "run", "ShutdownHook...calling halt.");
                    // Calling System.exit from inside a shutdown hook would block forever, so halt
                    // is used; halt also ends the JVM without waiting for any other hooks.
                    Runtime.getRuntime().halt(0); // return 0 for success
                }
            });
        }

        try {
            // Turns the start arguments into properties; these drive config selection, version
            // override, commands and development overrides below.
            final Properties argProps = AppUtil.getCommandLineProperties(args);
            programArguments.setFromAnother(argProps);

            // CP_ARGS carries more properties packed into one string; they are parsed and merged
            // after the plain command-line ones.
            final String cpargs = programArguments.getOptional("CP_ARGS");
            if (LangUtils.hasValue(cpargs)) {
                final Properties cpArgProps = AppUtil.fromString(cpargs);
                programArguments.setFromAnother(cpArgProps);
            }

            final String version = programArguments.getOptional("version");
            // Version override only in the development environment; a non-numeric value makes
            // Long.parseLong throw, which reaches the Throwable catch and exits with stack dumps.
            if (LangUtils.hasValue(version) && SystemProperties.isDevEnv()) {
                CPVersion.setVersion(Long.parseLong(version));
                SystemOut.info(getClass(), "start", "VERSION CHANGED to " + CPVersion.asString());
            }

            final boolean waitForCustom = programArguments.getOptionalBoolean("waitForCustom", false);
            // Runs before native libraries, config and logging are loaded, so any files it copies
            // out of .Custom/ are already in place for those loads.
            copyCustom(waitForCustom);

            // Exits the whole process on failure; its report text is kept and logged at CONFIG
            // level once logging is configured.
            final String libLog = loadNativeLibraries();

            // Initialize config and logging
            loadConfig();
            // Needs config for the log file parameters and CPC log interval; messages logged
            // before this line use the JVM's default logging setup.
            readLoggingConfiguration();
            log.info("*************************************************************");
            log.info("*************************************************************");
            log.info("STARTED " + getAppBaseName() + "Service - " + config.serviceUI.getServiceLocation());
            log.info("CPVERSION = " + CPVersion.asString());
            guid = new ComputerUniqueId(this); // requires config, logging
            log.info(String.format("CPGUID = %s from %s", guid, guid.getOrigin()));
            SystemProperties.logEnvironment(Level.CONFIG);
            log.info("Locale = " + Locale.getDefault().getDisplayName(Locale.ENGLISH));
            log.info("ProClient = " + config.channelPartner);
            log.info("ARGS = " + ArrayUtils.toString(startArgs));
            log.info(config.servicePeer.authority.getValue().toString());
            log.config(libLog);
            ClassPathHacker.logURLs(Level.CONFIG);

            // Needs both guid and config, which is why it runs only after both exist.
            writeAppLog(startArgs);

            // Print our configuration
            log.config("*** PROGRAM ARGUMENT PROPERTIES ***");
            programArguments.dumpProperties(log, Level.CONFIG);

            SystemProperties.dumpProperties(log, Level.CONFIG);
            XmlTool.log();

            // Set process priority and priority boost
            if (SystemProperties.isOs(Os.Windows)) {
                // Priority class and boost come from config; any failure is only logged and
                // startup continues.
                try {
                    final CurrentProcess cp = new CurrentProcess();
                    final boolean windowsPriorityBoost = config.windowsPriorityBoost.getValue().booleanValue();
                    final WindowsPriorityClass windowsPriorityClass = config.windowsPriorityClass.get();

                    cp.setPriorityBoost(windowsPriorityBoost);
                    cp.setPriorityClass(WindowsPriorityClassMapper.getPriorityClass(windowsPriorityClass));
                } catch (Exception e) {
                    log.log(Level.WARNING, "Exception setting process priority and boost! " + e, e);
                }
            } else if (SystemProperties.isOs(Os.Macintosh) && !SystemProperties.isOsVersion(OsVersion.MacTiger)) {
                try {
                    final MacIOPriority macIOPriority = config.macIOPriority.get();
                    IOPolicy.getInstance().setIoPolicy(macIOPriority);
                    final MacIOPriority after = IOPolicy.getInstance().getIoPolicy();
                    log.info("IOPriority after setting=" + after);
                } catch (Exception e) {
                    log.log(Level.WARNING, "Exception setting io policy! " + e, e);
                }
            }

            // Initialize backup handlers
            final String handlerFile = config.serviceBackup.backup.handlerFile.getValue();
            // Backup handlers are initialized from the configured handler file before the model
            // and backup controller are created.
            BackupHandlerFactory.initialize(handlerFile);

            // Load the service model
            loadModel();
            // Passing false because HistoryLogger.init runs right after; this call only deletes
            // history files when the model's stored history locale differs from the configured
            // one.
            checkHistoryLogLocale(false);
            HistoryLogger.init(config.historyLog.getValue());
            HistoryLogger.info(getClass().getSimpleName() + ".started");

            // check for authority validity
            checkAuthority();

            // Config is logged after loadModel and checkAuthority, so it shows any authority
            // address copied from the model.
            config.log();
            log.config("Config: " + config);
            log.info("*************************************************************");
            // Logs process ids, and on POSIX systems the open-file limits as well.
            logIds();

            // Sanity check
            StringHasher.C42.verifyMethodsExist(log);

            final String commands = programArguments.getOptional("command");
            // Plain substring tests: a command string such as "clean all;exit" in the development
            // environment sets the flag, while the same string outside it does not.
            cleanAndExit = SystemProperties.isDevEnv() && LangUtils.hasValue(commands) && (commands.indexOf("exit") > -1)
                    && (commands.indexOf("clean all") > -1);

            // Commands run at this point with config, model and identity loaded, but before the
            // file copier, controllers, download manager and UI exist.
            command.runAll(commands);
            // With an exit command, start returns here and leaves every controller null; main then
            // waits on MAIN_MONITOR unless stop has been called.
            if (LangUtils.hasValue(commands) && commands.indexOf("exit") > -1) {
                log.info("Command-line EXIT, skipping setup and start.");
                return;
            }

            // The copier works through the copy queue stored in the service model.
            fileCopier = new FileCopier(model.getCopyQueue());
            fileCopier.start();

            // Downloaded upgrade files go to the configured upgrade path; this object is passed in
            // as the download handler.
            downloadMgr = new DownloadManager(this, new File(config.servicePeer.upgradePath.getValue()));

            // Builds the peer and backup controllers but does not start them; they are started
            // further down.
            initPeerControllers();

            // NOTE: We need to bind sockets first in case the CPService is already running
            ui = new UIController(this, config.serviceUI.getServiceLocation());
            // A BindException here means the UI address is taken and is handled by the catch
            // below.
            ui.start();

            // upgrade
            checkUpgrade();

            // When PatchManager reports that patches must be applied, start returns without
            // setting up backup or starting the peer layer.
            if (PatchManager.run(this, true)) {
                log.info("PatchManager indicated that patches must be applied!");
                return;
            }

            // stop can be called while the upgrade and patch steps run; if it was, the rest of
            // startup is skipped.
            if (stopped) {
                log.info("CPService has already been stopped!");
                return;
            }

            // Adds or removes the Windows startup shortcut to match the systrayOnStartup setting.
            configureStartMenu(config.systrayOnStartup.getValue().booleanValue());

            // The backup layer has to be setup before the PeerController is started
            if (model.isAuthorized()) {
                // Only an authorized model gets a backup layer here; changeLicense sets it up
                // later when a license arrives.
                backup.setUp();
            } else {
                log.info("Not authorized, skip setting up backup layer.");
            }
            // A PeerException from here means the peer address is already in use and ends in
            // exit(false) below.
            peer.start();
            // Releases anyone blocked in awaitPeerStarted; this happens only on this successful
            // path.
            peerStarted.countDown();
            // Started last so idle and active callbacks reach a backup controller that already
            // exists.
            startUserActivityWatcher();

            // Checks every five minutes that the default config file still exists and stops the
            // service if it is gone.
            SystemWatcher.addSystemCheck(new FilesRemovedSystemCheck());
            // Writes the vars script only when it is missing.
            writeSystemScript();
            log.info("CrashPlanService started.");
            log.info("*************************************************************");

        } catch (BindException e) {
            // The UI port is already used
            log.log(Level.WARNING,
                    ">>>>> CPService is already running on " + config.serviceUI.getServiceLocation().getFullAddress()
                            + " <<<<<");
            // Both port-conflict cases exit without thread stack dumps; any other failure below
            // dumps them.
            exit(false);
        } catch (PeerException e) {
            // The peer port is already used
            log.log(Level.WARNING, ">>>>> CPService is already listening on " + config.location + " <<<<<");
            exit(false);
        } catch (Throwable e) {
            log.log(Level.WARNING, "" + e.getMessage(), e);
            System.out.println("Exiting!!! " + e);
            e.printStackTrace();
            exit(true);
        }
    }

    /**
     * Writes basic information about the machine to app.log.
     */
    private void writeAppLog(final String[] startArgs) {
        // Gathers machine, JVM, version, identity and folder details into one block and writes it
        // to app.log in the log folder; any failure is only logged.
        try {
            final String os = SystemProperties.getOsDetails();
            final String jvm = SystemProperties.getJvmDetails();
            final String guid = String.format("%s from %s", this.guid, this.guid.getOrigin());
            final String defaultLogDir = new File("log").getAbsolutePath();
            String logPath = CommonFolders.getLogFolder(getAppBaseName(), defaultLogDir);

            // Grab any custom logging location
            final FileHandlerParams appLogParams = config.serviceLog.getValue();
            // A configured log pattern overrides the log folder with its directory part; for
            // example the pattern "/opt/app/log/service.log" gives "/opt/app/log", and a pattern
            // without any slash keeps the default folder.
            if (appLogParams != null) {
                String pattern = appLogParams.getPattern();
                pattern = FileUtility.fixSeparators(pattern);

                if (LangUtils.hasValue(pattern) && pattern.lastIndexOf('/') >= 0) {
                    logPath = pattern.substring(0, pattern.lastIndexOf('/'));
                }
            }

            final String classPath = System.getProperty("java.class.path");
            final String newline = System.getProperty("line.separator");

            final StringBuilder b = new StringBuilder();
            b.append("***************************************************************************************************" + newline);
            b.append("DateTime    = " + new Date() + newline);
            b.append("OS          = " + os + newline);
            b.append("JVM         = " + jvm + newline);
            b.append("Locale      = " + Locale.getDefault().getDisplayName(Locale.ENGLISH) + ", "
                    + System.getProperty("user.timezone") + newline);
            b.append("User        = " + System.getProperty("user.name"));
            b.append(", " + System.getProperty("user.home") + newline);
            b.append(newline);
            b.append("Application = " + getAppBaseName() + newline);
            b.append("CPVERSION   = " + CPVersion.asString() + newline);
            b.append("CPGUID      = " + guid + newline);
            b.append("ProClient   = " + config.channelPartner + newline);
            b.append("WorkingDir  = " + System.getProperty("user.dir") + newline);
            b.append("LogDir      = " + logPath + newline);

            final String dataDir = new File(config.getConfPath()).getAbsolutePath();
            b.append("AppDataDir  = " + dataDir + newline);

            final String cachePath = config.serviceBackup.backup.cachePath.getValue();
            b.append("CacheDir    = " + cachePath + newline);

            final String archiveDir = config.serviceBackup.backup.manifestPath.getValue();
            b.append("ArchiveDir  = " + archiveDir + newline);

            b.append("Args        = " + ArrayUtils.toString(startArgs) + newline);

            b.append("LibraryPath = " + System.getProperty("java.library.path") + newline);
            b.append("ClassPath   = " + classPath + newline);
            b.append("***************************************************************************************************" + newline);
            // Written again on every start with the current details.
            FileUtility.writeBytesDurable(logPath + "/app.log", b.toString().getBytes());

        } catch (Throwable e) {
            // Don't let an exception in writing this cause the app to fail.
            log.log(Level.WARNING, "Unable to write app.log file. " + e.getMessage(), e);
        }
    }

    private void initPeerControllers() {
        // Builds one MessageProvider from the peer and backup config values and shares it between
        // a new PeerController and a new BackupController; start calls this once, and
        // setupNewIdentity calls it again to replace both controllers.
        final MessageProviderOptions options = new MessageProviderOptions();
        options.name = "Peer";
        options.numWorkers = config.servicePeer.inboundWorkers.getValue().intValue();
        options.socketSendBufferSize = config.servicePeer.socketSendBufferSize.getValue().intValue();
        options.socketReceiveBufferSize = config.servicePeer.socketReceiveBufferSize.getValue().intValue();
        options.trafficClass = config.serviceBackup.tcpTrafficClass.get();
        options.tcpNoDelay = config.serviceBackup.tcpNoDelay.getValue().booleanValue();

        options.securityEnabled = true; // security is always enabled

        // The provider is told to watch the machine's network interfaces.
        options.watchNetworkInterfaces = true;

        log.info("Creating MessageProvider with options=" + options);
        if (!options.securityEnabled) {
            log.info("Disabling MessageProvider's Security Provider!");
        }
        final MessageProvider provider = new MessageProvider(options);
        // Inbound and outbound buffer sizes are set separately, with their own values for
        // site-local connections.
        provider.setInboundMessageBufferSize(config.servicePeer.inboundMessageBufferSize.getValue().intValue());
        provider.setOutboundMessageBufferSize(config.servicePeer.outboundMessageBufferSize.getValue().intValue());
        provider.setSiteLocalInboundMessageBufferSize(config.servicePeer.siteLocalInboundMessageBufferSize.getValue()
                .intValue());
        provider.setSiteLocalOutboundMessageBufferSize(config.servicePeer.siteLocalOutboundMessageBufferSize.getValue()
                .intValue());
        provider.logSocketDefaults();

        // Init our sub-controllers, both sharing the provider
        this.peer = new PeerController(this, provider);
        // Both controllers get the same provider instance, so they use the same workers and socket
        // options.
        this.backup = new BackupController(this, provider);
    }

    /**
     * On Windows and Mac the system tells when the user last used the keyboard or mouse: after
     * userIdleDelay without it the backup runs at its idle throttle rate, and at its active rate
     * again once the user is back. A failure is logged and startup continues.
     */
    private void startUserActivityWatcher() {
        // Only Windows and Mac have a driver; on other systems the method returns without a
        // watcher, so isUserActive stays false.
        try {
            final IUserActivityDriver driver;
            if (SystemProperties.isOs(Os.Windows)) {
                driver = new com.renrilin.os.win.activity.UserActivityDriver();
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                driver = new com.renrilin.os.mac.activity.UserActivityDriver();
            } else {
                return;
            }
            userActivityWatcher = new UserActivityWatcher(driver);
            // The initial idle delay comes from config; the user-idle-delay event handler updates
            // it later.
            userActivityWatcher.setIdleDelayInMillis(config.userIdleDelay.getValue().longValue());
            userActivityWatcher.addListener(new IUserActivityListener() {
                public void active() {
                    // Called when the user is back at the computer; switches the backup controller
                    // to its active state.
                    getBackupController().setActive();
                }

                public void idle() {
                    getBackupController().setIdle(false);
                }
            });
            // Any failure while building or starting the watcher is caught below, and the field
            // may then be left non-null even though the watcher did not start.
            userActivityWatcher.start();
        } catch (Throwable e) {
            log.log(Level.WARNING, "Exception starting user activity watcher! " + e, e);
        }
    }

    /**
     * Whether the user activity watcher last saw the user at the computer; false where none runs.
     */
    public boolean isUserActive() {
        // No watcher gives false; with a watcher, the result is the inverse of its idle state, for
        // example true right after mouse use and false once the idle delay has passed.
        return userActivityWatcher != null && !userActivityWatcher.isIdle();
    }

    private void writeSystemScript() {
        // bin/vars.bat on Windows, bin/vars.sh elsewhere, relative to the working folder; an
        // existing file is never overwritten.
        final String filename = SystemProperties.isOs(Os.Windows) ? "bin/vars.bat" : "bin/vars.sh";
        final File varsFile = new File(filename);
        if (!varsFile.exists()) {
            try {
                log.info("Missing vars file; " + filename);
                final String newline = System.getProperty("line.separator");
                final boolean proClient = config.channelPartner.getValue().booleanValue();
                // OEM is flagged whenever the base name differs from the built-in default name
                // that getAppBaseName falls back to.
                final boolean oem = !getAppBaseName().equals("CrashPlan");

                final StringBuilder script = new StringBuilder();
                script.append("SET APP_BASE_NAME=" + getAppBaseName()).append(newline);
                script.append("SET APP_BASE_NAME_LOWER=" + getAppBaseName().toLowerCase()).append(newline);
                // APP_DIR is the canonical working folder, so it points to the same place the
                // relative bin/ path was resolved against.
                script.append("SET APP_DIR=" + new File(".").getCanonicalPath()).append(newline);
                if (proClient) {
                    script.append("SET PRO_CLIENT=true").append(newline);
                }
                if (oem) {
                    script.append("SET OEM=true").append(newline);
                }
                // Failures are logged and do not affect startup.
                FileUtility.writeBytes(filename, script.toString().getBytes());
                log.info("Written vars file; " + filename);

            } catch (Throwable e) {
                // Don't let an exception in writing this cause the app to fail.
                log.log(Level.WARNING, "Unable to write vars file, " + filename + ". " + e.getMessage(), e);
            }
        }
    }

    public FileCopier getFileCopier() {
        return fileCopier;
    }

    private void loadConfig() throws Exception {
        // Builds the config, registers the event listener, loads the config, then migrates or
        // fills in missing authority, username, user home and hide-address values; all these
        // changes are saved once at the end. It then creates the channel partner marker and
        // applies development-only overrides, which this method does not save.
        SystemOut.info(getClass(), "loadConfig", "BEGIN Loading Configuration");

        try {

            // Optional explicit config file; null when the argument is absent.
            File configXmlFile = programArguments.getOptionalFile("config");
            final boolean configInCommon = programArguments.getOptionalBoolean("configInCommon",
                    false);
            File configXmlPath = null;
            // With configInCommon, the config lives in the platform's common data folder for the
            // app base name instead of the default location.
            if (configInCommon) {
                // In development, when a specific config file is given, use its name as a subfolder of the
                // common data folder so several instances can run side by side.
                String commonProp = SystemProperties.getOptional("c42.app.commonDataFolder");
                // For example, config file "node2.xml" with common data folder "/data" in
                // development changes the property to "/data/node2", so several instances can keep
                // separate data; a name starting with ".xml" (index 0) is used whole.
                if (configXmlFile != null && LangUtils.hasValue(commonProp) && SystemProperties.isDevEnv()) {
                    final String filename = configXmlFile.getName();
                    final int ind = filename.indexOf(".xml");
                    final String configName = (ind > 0) ? filename.substring(0, ind) : filename;
                    System.setProperty("c42.app.commonDataFolder", commonProp + "/" + configName);
                }

                final String commonPath = CommonFolders.getCommonData(getAppBaseName());
                configXmlPath = new File(commonPath);
            }

            // Either argument may be null, depending on the config and configInCommon arguments.
            this.config = new ServiceConfig(configXmlFile, configXmlPath);
            // Listeners are added before load; the matching handleEvent methods below react to
            // later changes of these values.
            this.config.serviceUI.locale.addListener(this.listener, ServiceUIConfig.Events.LocaleModifiedEvent.class);
            this.config.systrayOnStartup.addListener(this.listener,
                    ServiceConfig.Events.SystrayOnStartupModifiedEvent.class);
            this.config.userIdleDelay.addListener(this.listener, ServiceConfig.Events.UserIdleDelayModifiedEvent.class);
            this.config.load(getAppBaseName());

            // Collects every change made below, so the config is saved at most once.
            boolean configChanged = false;

            // Migrate central config to authority if present
            AuthorityLocation authority = getConfig().servicePeer.authority.getValue();
            // With no authority, a default one is created; with no address, the address of the
            // older central setting is copied in and central is cleared, so this migration runs
            // only once.
            if ((authority == null) || !LangUtils.hasValue(authority.getAddress())) {
                if (authority == null) {
                    authority = new AuthorityLocation();
                    this.config.servicePeer.authority.setValue(authority);
                    configChanged = true;
                    SystemOut.info(getClass(), "loadConfig", "  No authority, use default. " + authority);
                }
                final Computer cpc = getConfig().servicePeer.central.getValue();
                if (cpc != null) {
                    authority.setAddress(cpc.getFullAddress());
                    SystemOut.info(
                            getClass(),
                            "loadConfig",
                            "  Converting old 'central' config to 'authority'. authority=" + authority + ", cpc="
                                    + cpc);
                    this.config.servicePeer.central.setValue(null);
                    configChanged = true;
                }
            }
            // Holds on both paths: either a loaded authority or the newly created default.
            assert (authority != null);
            SystemOut.info(getClass(), "loadConfig", "  " + authority);

            // Migrate old username to machine authority location
            final boolean missingParam = this.config.servicePeer.authority.getValue().isMissingParam();
            // Lookup order for the username: the CP_USER_NAME program argument, then the Java
            // system property, then the environment variable; the first non-empty value is used,
            // and its source is logged.
            if (missingParam) {

                String usernameSource = "ARGS";
                String username = programArguments.getOptional("CP_USER_NAME");
                if (!LangUtils.hasValue(username)) {
                    usernameSource = "JAVA";
                    username = SystemProperties.getOptional("CP_USER_NAME");
                    if (!LangUtils.hasValue(username)) {
                        usernameSource = "ENV";
                        username = System.getenv("CP_USER_NAME");
                    }
                }
                if (LangUtils.hasValue(username)) {
                    // Trimmed before use; useMachineUsername returns whether it changed the
                    // authority, and only then is a save needed.
                    username = username.trim();
                    if (this.config.servicePeer.authority.getValue().useMachineUsername(username)) {
                        configChanged = true;
                        SystemOut.info(getClass(), "loadConfig", "  SET config.servicePeer.authority.username to "
                                + username + ", src=" + usernameSource);
                    }
                }
            }

            // Fill in a missing user home
            String userhome = this.config.userHome.getValue();
            // Runs only when config has no user home; it uses the same argument, system property,
            // environment order as the username, and storeUserHome checks that the folder exists.
            if (!LangUtils.hasValue(userhome)) {
                userhome = programArguments.getOptional("CP_USER_HOME");
                String userhomeSource = "ARGS";
                if (!LangUtils.hasValue(userhome)) {
                    userhome = SystemProperties.getOptional("CP_USER_HOME");
                    userhomeSource = "JAVA";
                    if (!LangUtils.hasValue(userhome)) {
                        userhome = System.getenv("CP_USER_HOME");
                        userhomeSource = "ENV";
                    }
                }
                if (LangUtils.hasValue(userhome)) {
                    if (storeUserHome(userhome)) {
                        configChanged = true;
                        SystemOut.info(getClass(), "loadConfig", "  SET config.userHome to " + userhome + ", src="
                                + userhomeSource);
                    }
                }
            }

            // Show the address when none exists
            if (!LangUtils.hasValue(authority.getAddress())) {
                // With no authority address at all, hideAddress is forced off.
                SystemOut.info(getClass(), "loadConfig", "  SET config.servicePeer.authority.hideAddress=false, no address exists.");
                authority.setHideAddress(false);
                configChanged = true;
            }

            // One save for all the migrations above; the development overrides below come after it
            // and are not saved here.
            if (configChanged) {
                this.config.save();
            }

            // Ensure there is an indicator file for channel partner
            final boolean channelPartner = getConfig().channelPartner.getValue().booleanValue();
            // Marker file is created only when missing and is left alone when channelPartner is
            // turned off.
            if (channelPartner) {
                final File file = new File(config.getConfPath() + "/" + CHANNEL_PARTNER_INDICATOR_FILENAME);
                if (!file.exists()) {
                    SystemOut.info(getClass(), "loadConfig", "  Created ProClient indicator file at " + file);
                    file.createNewFile();
                }
            }

            // Overrides for local development
            if (SystemProperties.isDevEnv()) {
                // Development only: a license argument replaces the configured license file, which
                // loadModel then reads.
                final String lic = programArguments.getOptional("license");
                if (LangUtils.hasValue(lic)) {
                    this.config.licenseFile.setValue(lic);
                }

                // getOptionalBoolean returns null when the argument is absent, so config keeps its
                // value.
                final Boolean proClient = programArguments.getOptionalBoolean("channelPartner");
                if (proClient != null) {
                    this.config.channelPartner.setValue(proClient);
                }

                final String computerName = this.config.getName();
                // Development only: the computer name from config is exposed as the COMPUTERNAME
                // system property.
                System.setProperty("COMPUTERNAME", computerName);
            }
        } finally {
            // Logged whether loading succeeded or threw.
            SystemOut.info(getClass(), "loadConfig", "END Loading Configuration");
        }
    }

    public boolean storeUserHome(String newUserHome) {
        // Acts only when config has no user home and the new value is non-empty; returns true
        // whenever it stored something, even when that turned out to be "Unknown".
        boolean needsUserHome = !LangUtils.hasValue(this.config.userHome.getValue());
        if (needsUserHome && LangUtils.hasValue(newUserHome)) {
            log.info("SET config.userHome to " + newUserHome);
            // Stored trimmed, so "/home/user " is saved as "/home/user", and that trimmed value is
            // checked for existence.
            this.config.userHome.setValue(newUserHome.trim());

            String configUserHome = this.config.userHome.getValue();
            final boolean valid = new File(configUserHome).exists();
            if (!valid) {
                log.warning("User home does not exist, setting as Unknown!  userHome=" + configUserHome);
                log.info("SET config.userHome to Unknown");
                // A folder that does not exist is replaced by the literal "Unknown", so the user
                // home slot counts as filled and this method will not act again.
                this.config.userHome.setValue("Unknown");
            }

            // Give an empty backup selection a default path
            final PathSet backupPaths = this.config.serviceBackup.backup.backupPaths.pathSet.getValue();
            // A default path is needed only when there are no top-level backup paths and the
            // selection was not explicitly cleared; an explicitly emptied selection is left as it
            // is.
            final boolean needsDefaultPath = (backupPaths.getTopLevelPaths().size() == 0) && !backupPaths.isCleared();
            if (needsDefaultPath) {
                if (valid) {
                    log.info("No default backup path, using " + configUserHome);
                    // A valid user home becomes the first backup path.
                    this.config.serviceBackup.backup.backupPaths.pathSet.addPath(new Path(configUserHome, true));
                } else {
                    // Mark the backup paths as cleared rather than guessing a location
                    log.info("Unknown user home, setting backup paths as cleared.");
                    // Marking the set as cleared makes needsDefaultPath false on later calls
                    // instead of guessing a location.
                    this.config.serviceBackup.backup.backupPaths.pathSet.getValue().setCleared(true);
                }
                // During loadConfig the backup controller does not exist yet, so only later calls
                // tell the backup paths manager about the change.
                if (getBackupController() != null) {
                    getBackupController().getBackupPathsManager().backupPathsChanged();
                }
            }

            return true;
        }
        return false;
    }

    // EVENT
    public void handleEvent(ServiceUIConfig.Events.LocaleModifiedEvent event) {
        // true so the history logger is restarted if the history files get deleted for the new
        // locale.
        checkLocale(true);
    }

    private void checkLocale(boolean reinitHistory) {
        // Called only from the locale event; a configured locale replaces the JVM default when it
        // differs, and an empty setting restores the locale the machine had at construction. Both
        // branches rebuild the text instances and check the history locale.
        if (LangUtils.hasValue(config.serviceUI.locale.getValue())) {

            final Locale confLocale = config.serviceUI.getLocale();
            final Locale currentLocale = Locale.getDefault();
            if (!currentLocale.equals(confLocale)) {
                log.config("Locale changed to " + confLocale.getDisplayName(Locale.ENGLISH));
                // Locale.setDefault changes the locale for the whole JVM, not just this service.
                Locale.setDefault(confLocale);
                // The cached text instance is cleared before the new one is installed, so later
                // text lookups use the new locale.
                CPText.clearInstance();
                Text.setInstance(CPText.getTextInstance());
                checkHistoryLogLocale(reinitHistory);
                HistoryLogger.reinitBundle();
            }
        } else {
            // no config, see if we are different than the machine
            final Locale currentLocale = Locale.getDefault();
            if (!currentLocale.equals(machineDefaultLocale)) {
                log.config("Locale changed to " + machineDefaultLocale.getDisplayName(Locale.ENGLISH));
                Locale.setDefault(machineDefaultLocale);
                CPText.clearInstance();
                Text.setInstance(CPText.getTextInstance());
                checkHistoryLogLocale(reinitHistory);
                HistoryLogger.reinitBundle();
            }
        }
    }

    private void checkHistoryLogLocale(boolean reinitHistory) {
        // Does nothing before the model is loaded.
        if (model == null) {
            return;
        }
        final Locale conf = config.serviceUI.getLocale();
        final Locale history = model.getHistoryLocale();
        // When both the configured and recorded history locales are known and differ, the history
        // files are deleted, since they were written in the old language; the new locale is then
        // recorded and saved.
        if (history != null && conf != null) {
            if (!conf.equals(history)) {
                log.info("Deleting history files since the locale has changed from " + history + " to "
                        + conf);
                final String pattern = config.historyLog.getPattern();
                final File historyFile = HistoryLogger.getFile(pattern);
                // deleteAll returns whether the delete worked; a failed delete is not logged, and
                // the locale is updated anyway.
                final boolean deleted = FileUtility.deleteAll(historyFile);
                if (deleted) {
                    log.info("Deleted history file, " + historyFile);
                }
                model.setHistoryLocale(conf);
                model.save();
                // Only the event path restarts the logger; start passes false because it
                // initializes the history logger right after this check.
                if (reinitHistory) {
                    try {
                        HistoryLogger.init(config.historyLog.getValue());
                        HistoryLogger.info(getClass().getSimpleName() + ".started");
                    } catch (IOException e) {
                        log.log(Level.WARNING, "Unable to reinit history logger. " + e.getMessage(), e);
                    }
                }
            }
        } else {
            // If either locale is null, nothing is deleted and the configured locale (possibly
            // null) is just recorded; for example a first run with no recorded locale simply
            // stores the current one.
            model.setHistoryLocale(conf);
            model.save();
        }
    }

    private void copyCustom(final boolean waitForCustom) {
        // Optionally waits for .Custom/ to appear, then copies its skin files, language files and
        // any remaining files into place, creates the marker and deletes the folder. Every error
        // is logged, so startup goes on either way.
        SystemOut.info(getClass(), "copyCustom", "BEGIN Copy Custom, waitForCustom=" + waitForCustom);

        try {

            final File customDir = new File(Custom.SRC_DIR);

            if (waitForCustom) {
                SystemOut.info(getClass(), "copyCustom", "  Waiting for custom skin to appear in " + customDir);
                try {
                    final Stopwatch sw = new Stopwatch();
                    // Polls every 250 ms for at most 10 seconds; for example, if the folder
                    // appears after 1.3 s, the loop ends on the next poll at about 1.5 s.
                    final long maxWait = 10000;
                    while (!customDir.exists() && sw.getElapsed() < maxWait) {
                        Thread.sleep(250);
                    }
                    SystemOut.info(getClass(), "copyCustom",
                            "  Waited " + Formatter.getDurationString(sw.getElapsed())
                                    + " for custom skin to appear in " + customDir);
                } catch (InterruptedException e) {
                    SystemOut.info(getClass(), "copyCustom",
                            "  InterruptedException while waiting for custom skin to appear in " + customDir);
                }
            } else {
                SystemOut.info(getClass(), "copyCustom", "  NOT waiting for custom skin to appear in " + customDir);
            }

            try {
                if (customDir.exists() && customDir.isDirectory()) {

                    SystemOut.info(getClass(), "copyCustom", "  Copying custom skin from " + customDir);

                    SystemOut.info(getClass(), "copyCustom", "  Waiting 2s...");
                    Thread.sleep(2000);

                    // Skin and language copying each delete their own subfolder when done, so the
                    // general recursive copy that follows only sees the rest of .Custom/.
                    copyCustomSkin();
                    copyCustomLang();
                    copyCustom(customDir);

                    // Mark that the custom files have been copied
                    new File(Custom.MARK).createNewFile();
                    SystemOut.info(getClass(), "copyCustom", "  Delete " + customDir);
                    // Deleting the staged folder means the next start finds nothing to copy.
                    FileUtility.deleteAll(customDir);
                    SystemOut.info(getClass(), "copyCustom", "  DONE copying custom.");

                } else {
                    SystemOut.info(getClass(), "copyCustom", "  No custom skin to copy from " + customDir);
                }
            } catch (Throwable e) {
                // Don't let a broken attempt to copy custom config crash the app...
                final String msg = "  Exception copying custom config - " + e;
                SystemOut.log(Level.WARNING, getClass(), "copyCustom", msg);
                e.printStackTrace();
            }
        } finally {
            SystemOut.info(getClass(), "copyCustom", "END Copy Custom");
        }
    }

    private void copyCustomSkin() throws Exception {
        // Copies only the regular files directly inside .Custom/skin into skin/custom/, skipping
        // subfolders, and then deletes the source folder.
        final File srcSkinDir = new File(Custom.SRC_SKIN_DIR);
        if (srcSkinDir.exists() && srcSkinDir.isDirectory()) {
            SystemOut.info(getClass(), "copyCustom", "Custom src skin dir found: " + srcSkinDir);
            final File[] files = srcSkinDir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isFile()) {
                        final String to = Custom.SKIN_CUSTOM_DIR + file.getName();
                        SystemOut.info(getClass(), "copyCustom", "Copying custom skin " + file + " to " + to);
                        FileUtility.copyFile(file, new File(to));
                    }
                }
            }
            FileUtility.deleteAll(srcSkinDir);
        }
    }

    private void copyCustomLang() throws Exception {
        // For each language file, if a stock file of the same name exists in lang/, only the keys
        // that differ are written; otherwise the file is copied whole.
        final File srcLangDir = new File(Custom.SRC_LANG_DIR);
        if (srcLangDir.exists() && srcLangDir.isDirectory()) {
            SystemOut.info(getClass(), "copyCustom", "Custom src lang dir found: " + srcLangDir);
            final File[] files = srcLangDir.listFiles();
            if (files != null && files.length > 0) {
                // Created before writing, so the FileOutputStream below has a folder to write
                // into.
                new File(Custom.LANG_CUSTOM_DIR).mkdir();
                for (File file : files) {
                    if (file.isFile()) {
                        final String to = Custom.LANG_CUSTOM_DIR + file.getName();
                        final File orig = new File("lang/" + file.getName());
                        if (orig.exists()) {
                            final Properties pruned = pruneLang(orig, file);
                            // Properties.store writes in ISO-8859-1 with unicode escapes and puts
                            // the comment and a timestamp at the top.
                            final FileOutputStream out = new FileOutputStream(to);
                            pruned.store(out, "This file contains the differences only.  Pruned and written on "
                                    + new Date(System.currentTimeMillis()));
                            out.close();
                        } else {
                            SystemOut.info(getClass(), "copyCustom", "Copying custom lang " + file + " to " + to);
                            FileUtility.copyFile(file, new File(to));
                        }

                    }
                }
            }
            FileUtility.deleteAll(srcLangDir);
        }
    }

    private Properties pruneLang(File orig, File custom) throws Exception {
        // Returns the custom properties without every key whose value matches the stock file; for
        // example stock a=Hello,b=Bye and custom a=Hello,b=Ciao,c=X give b=Ciao,c=X.
        final Properties origProps = new Properties();
        final Properties customProps = new Properties();

        FileInputStream in = new FileInputStream(orig);
        origProps.load(in);
        in.close();

        in = new FileInputStream(custom);
        customProps.load(in);
        in.close();

        for (Iterator iterator = customProps.keySet().iterator(); iterator.hasNext();) {
            final String key = (String) iterator.next();
            final String value = customProps.getProperty(key);
            final String origValue = origProps.getProperty(key);
            // Keys missing from the stock file, where origValue is null, are always kept.
            if (origValue != null && origValue.equals(value)) {
                SystemOut.fine(getClass(), "pruneLang", "Pruning identical custom lang key=" + key
                        + ", custom file=" + custom.getName());
                // Removing through the key-set iterator removes the entry from customProps itself.
                iterator.remove();
            }
        }

        return customProps;
    }

    private void copyCustom(File parent) throws Exception {
        // Copies files recursively, each to its own absolute path with the .Custom/ part removed;
        // for example /app/.Custom/conf/x.xml goes to /app/conf/x.xml.
        final File[] files = parent.listFiles();
        // listFiles returns null for a non-folder or an I/O error, in which case nothing is
        // copied.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    copyCustom(file);
                } else {
                    final String to = FileUtility.fixSeparators(file.getAbsolutePath()).replaceAll(Custom.SRC_DIR, "");
                    SystemOut.info(getClass(), "copyCustom", "Copying custom " + file + " to " + to);
                    FileUtility.copyFile(file, new File(to));
                }
            }
        }
    }

    private String loadNativeLibraries() {
        String libLog = null;
        try {
            // Returns the loader's report for later logging; on failure the process exits with
            // status 1, so callers never see null from a failure.
            libLog = NativeLibraryLoader.appendToPath();
            librariesLoaded = true;
        } catch (Exception e) {
            SystemOut.warning(CPService.class, "loadNativeLibraries", "Unable to load native libraries, exiting!", e);
            System.exit(1);
        }
        return libLog;
    }

    public void logIds() {
        // POSIX systems log uid, gid, pid and the open-file soft and hard limits; Windows logs
        // only the pid.
        if (SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Linux) || SystemProperties.isOs(Os.Solaris)) {
            log.info("uid: " + PosixProcessCommands.getuid());
            log.info("gid: " + PosixProcessCommands.getgid());
            log.info("pid: " + PosixProcessCommands.getpid());

            final UProcess.s_rlimit rlimit = PosixProcessCommands.getOpenFilesLimit();
            log.info("open files: cur=" + rlimit.rlim_cur + ", max=" + rlimit.rlim_max);
        }
        if (SystemProperties.isOs(Os.Windows)) {
            log.info("pid: " + ProcessUtil.getProcessID());
        }
    }

    private void checkUpgrade() {
        try {
            // First clears traces of a failed upgrade, then decides whether UpgradeManager runs,
            // and records the running version in config.
            final long currentVersion = CPVersion.getVersion();

            // An upgrade version that differs from the running version means a previous upgrade failed,
            // so its patches are removed
            final Long upgradeVersion = config.servicePeer.upgradeVersion.getValue();
            // A stored upgradeVersion that differs from the running version means the expected
            // version did not start, so its downloaded upgrades are removed; the value is cleared
            // and saved in both cases.
            if (upgradeVersion != null && upgradeVersion > 0) {
                if (upgradeVersion.longValue() != currentVersion) {
                    // There was a failed upgrade!
                    final String msg = "Upgrade failed, cleaning failed upgrades - upgradeVersion=" + upgradeVersion
                            + ", currentVersion=" + currentVersion;
                    // toString reads the model and identity; both are loaded before this method
                    // runs in start.
                    log.log(Level.WARNING, msg, new DebugException(msg, new String[] { toString() }));
                    downloadMgr.removeUpgrades(currentVersion);
                }
                config.servicePeer.upgradeVersion.setValue(null);
                config.save();
            }

            boolean skipUpgrade = false;
            boolean upgrade = false;
            final Long lastKnownVersion = config.servicePeer.lastKnownVersion.getValue();
            // lastKnownVersion 100 with current 120 runs the upgrade and logs history entries; 120
            // with 120, or a higher stored value, skips everything; a missing or zero value runs
            // UpgradeManager without history entries.
            if (lastKnownVersion != null && lastKnownVersion > 0) {
                if (lastKnownVersion < currentVersion) {
                    upgrade = true;
                } else {
                    skipUpgrade = true;
                }
            }

            if (!skipUpgrade) {
                if (upgrade) {
                    HistoryLogger.info(getClass().getSimpleName() + "upgrade.applying", CPFormatter
                            .formatVersionNumber(currentVersion));
                }
                UpgradeManager.run(this);
                if (upgrade) {
                    HistoryLogger.info(getClass().getSimpleName() + "upgrade.complete", CPFormatter
                            .formatVersionNumber(currentVersion));
                }
                // Recording the current version means the next start with the same version skips
                // this work.
                config.servicePeer.lastKnownVersion.setValue(currentVersion);
                config.save();
            }
        } catch (Throwable e) {
            // Failures are logged as severe and startup goes on without the upgrade step.
            log.log(Level.SEVERE, "Exception checking for upgrades! " + e, e);
        }
    }

    private void loadModel() {
        // Loads the model from disk only while the field is null, applies a development license
        // file, makes sure the social model is not empty, checks the GUID, adjusts start-up alerts
        // and saves only when something changed.
        log.entering("BackupService", "loadServiceModel");
        log.log(Level.INFO, "**** LOAD MODEL ****");

        if (model == null) {
            model = ServiceModel.load(this.config, getGuid());
        }

        LocalLicenseModel dm = null;
        // Development only: a valid local license file supplies license, password and login key,
        // and its keys are given to the identity only when the identity has no private key yet.
        if (SystemProperties.isDevEnv()) {
            final String licenseFilename = this.config.licenseFile.getValue();
            if (LangUtils.hasValue(licenseFilename)) {
                dm = LocalLicenseModel.load(licenseFilename);
                if (dm != null && dm.isValid()) {
                    if (getComputerUniqueId().getPrivateKey() == null) {
                        getComputerUniqueId().setKeys(dm.getSecurityKeyType(), dm.getPrivateKey(),
                                dm.getPublicKey());
                    }
                    model.setLicense(dm.getLicense(), true);
                    model.setPassword(dm.getPassword());
                    model.save();
                    model.saveLoginKey(dm.getLoginKey());
                }
            }
        }

        // Make sure Social Network has a local user and computer
        if (model.getSocial().isEmpty()) {
            model.getSocial().reset(this);
        }

        // Check the GUID against what's in the model
        loadModelCheckGuidAgainstModel();

        // Check for alerts that should be there
        boolean save = false;
        // The welcome alert is added once; recording WELCOME in helpNovice keeps it from coming
        // back on later loads.
        if (!config.helpNovice.is(HelpNovice.WELCOME)) {
            getModel().getAlerts().addReplace(new HelpWelcomeAlert());
            config.helpNovice.add(HelpNovice.WELCOME);
            save = true;
        }

        // Remove leftover patch alerts
        save |= model.getAlerts().remove(DownloadingPatchAlert.GUID);
        // Any leftover downloading, applying or failed patch alert is dropped; using |= keeps save
        // true once any removal happened.
        save |= model.getAlerts().remove(ApplyingPatchAlert.GUID);
        save |= model.getAlerts().remove(PatchFailedAlert.GUID);

        // Remove deprecated alerts
        save |= loadModelRemoveDeprecatedAlerts();

        // Model and config are saved together, and only when an alert or helpNovice changed.
        if (save) {
            getModel().save();
            getConfig().save();
        }

        log.config("GUID is " + getGuid());
        if (model.isAuthorized()) {
            log.config("AUTHORIZED!");
            guid.log();
            model.log();
        } else {
            log.config("NOT AUTHORIZED " + (model.isAuthenticated() ? " but authenticated" : ""));
            this.guid.log();
            this.model.log();
        }
    }

    private boolean loadModelRemoveDeprecatedAlerts() {
        // Returns true when any deprecated alert was present and removed; FreeTrialAlert is
        // removed by type rather than by a single GUID.
        boolean save = false;

        save |= model.getAlerts().remove(LicenseExpiredAlert.GUID);

        save |= model.getAlerts().removeType(FreeTrialAlert.class);

        save |= model.getAlerts().remove(HelpPersonalizeAlert.GUID);

        save |= model.getAlerts().remove(MissingDataPassword.GUID);

        return save;
    }

    private void loadModelCheckGuidAgainstModel() {
        // When the last known version is at or below the fixed threshold, a differing GUID stored
        // in the model wins and the identity is reset to it; otherwise the model must hold a self
        // computer for the current GUID, or the service is deauthorized.
        final Long lastKnownVersion = config.servicePeer.lastKnownVersion.getValue();

        final boolean upgradeFromM20 = lastKnownVersion != null && lastKnownVersion <= 1231130849047L;

        if (upgradeFromM20) {
            // The model tells us the old GUID
            final Computer myComputer = model.getSocial().getMyComputer();
            // myComputer null means nothing to compare, so no reset happens.
            final boolean guidMismatch = myComputer != null && myComputer.getGuid() != getGuid();

            if (guidMismatch) {
                // We have an old GUID that we must use
                log.warning(String.format("RESET GUID - model=%d, identity=%d, lastKnownVersion=%d",
                        myComputer.getGuid(),
                        getGuid(),
                        lastKnownVersion));
                // The identity takes the model's GUID, so later lookups by getGuid find the
                // model's own computer.
                this.guid.reset(myComputer.getGuid());
            } else {
                log.info("Model valid for GUID " + this.guid);
            }
        } else {
            final Computer myComputer = model.getSocial().getComputer(getGuid());
            // A missing or non-self computer is only logged as invalid when authorized, but it
            // deauthorizes in every case; deauthorize itself calls loadModel again after resetting
            // the social model.
            if (myComputer == null || !myComputer.isSelf()) {
                if (getModel().isAuthorized()) {
                    DebugException e = new DebugException("INVALID MODEL! My computer not found for guid="
                            + getGuid());
                    log.log(Level.WARNING, e.toString(), e);
                }
                deauthorize("Invalid model! My computer not found for guid=" + getGuid());
            } else {
                log.info("Model valid for GUID " + this.guid);
            }
        }
    }

    public Computer getCPC() {
        final Computer cpc = model.getSocial().getCPC();
        return cpc;
    }

    /** Reads the logging configuration from the default and configured properties files and
     * sets up the service log, CPC log and history log handlers. */
    private void readLoggingConfiguration() throws IOException {
        // Merges the default and configured log properties (or, in development, only the personal
        // file), loads them into LogManager, and then adds the service file handler, CPC log
        // handlers and history log path.
        final Properties logProps = new Properties();
        PropertiesUtil.load(DEFAULT_LOG_PROPERTIES_FILENAME, logProps);

        PropertiesUtil.load(config.logPropertiesFile.getValue(), logProps, false);

        // Under development conditions, the log.properties is expected to live in conf/test/
        // and be named my.log.properties
        if (SystemProperties.isDevEnv()) {
            final boolean exists = new File("conf/test/my.log.properties").exists();
            if (exists) {
                // In development, the personal file replaces all properties loaded so far instead
                // of adding to them.
                logProps.clear();
                PropertiesUtil.load("conf/test/my.log.properties", logProps);
            }
        }

        // LogManager.readConfiguration only takes a stream, so the merged properties are written
        // to memory and read back; the call resets existing logging handlers, which is why the
        // handlers are added after it.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        logProps.store(out, null);
        final BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(out.toByteArray()));
        LogManager.getLogManager().readConfiguration(in);

        // Get log limits from config
        final FileHandlerParams appLog = config.serviceLog.getValue();
        // With file parameters in config, an empty pattern falls back to the FileHandler pattern
        // from the log properties; the pattern is made absolute, its folders are created, and a
        // root FileHandler with the configured limit, count, append and level is added.
        if (appLog != null) {
            // force log to config location
            String pattern = appLog.getPattern();
            if (!LangUtils.hasValue(pattern)) {
                pattern = logProps.getProperty("java.util.logging.FileHandler.pattern");
            }
            if (LangUtils.hasValue(pattern)) {
                config.serviceLog.setPattern(new File(pattern).getAbsolutePath());
                FileUtility.ensurePath(pattern);
            }

            // create a fileHandler with configured limits for the base CPService log
            final FileHandler fileHandler = new FileHandler(appLog.getPattern(), appLog.getLimit(),
                    appLog.getCount(), appLog.isAppend());
            fileHandler.setFormatter(new CPLogFormat(getAppBaseName()));
            fileHandler.setLevel(appLog.getLevel());
            Logger.getLogger("").addHandler(fileHandler);
        }

        // log any warnings or errors to the CPC as well
        final long errorInterval = config.serviceErrorInterval.getValue().longValue();
        // Root-level handler forwarding WARNING and above, with the configured error interval
        // passed in.
        final CPCLogHandler logHandler = new CPCLogHandler(this, Level.WARNING, true, errorInterval);
        Logger.getLogger("").addHandler(logHandler);

        // Separate handler on this named logger at INFO, built with the false flag instead of
        // true.
        Logger.getLogger("com.ixlatra.desktop.ads.Ad").addHandler(
                new CPCLogHandler(this, Level.INFO, false, errorInterval));

        FileHandlerParams historyLog = config.historyLog.getValue();
        // The history log pattern is made absolute and its folders are created before
        // HistoryLogger.init uses it in start.
        if (historyLog != null && LangUtils.hasValue(historyLog.getPattern())) {
            config.historyLog.setPattern(new File(historyLog.getPattern()).getAbsolutePath());
            FileUtility.ensurePath(historyLog.getPattern());
        }
    }

    public void cleanup() {
        // Closes and saves the model first, then stops UI, peer, backup, downloads, the activity
        // watcher, the peer factory and the system watcher; null checks let it run after a partial
        // start. It is called from the shutdown hook and from the Windows branch of exit.
        SystemOut.info(CPService.class, "cleanup", "Stopping service...");
        if (model != null) {
            model.close();
            if (!cleanAndExit) {
                // If we are cleaning and exiting, the model has likely been removed or is corrupted
                // so we cannot save it
                model.save();
            }
        }
        if (ui != null)
            ui.stop();
        if (peer != null)
            peer.stop();
        if (backup != null)
            backup.tearDown();
        if (downloadMgr != null)
            downloadMgr.stop();
        if (userActivityWatcher != null)
            userActivityWatcher.stop();

        PeerFactory.getInstance().stop();

        SystemWatcher.stop();

        SystemOut.info(CPService.class, "cleanup", "Service stopped");
    }

    ////////////////////////
    // Accessor Methods ////
    ////////////////////////

    public UIController getUI() {
        return ui;
    }

    public String[] getStartArgs() {
        return startArgs;
    }

    /**
     * True until the peer layer has been started.
     */
    public boolean isStarting() {
        // Stays true while the peer controller or its peer is missing, for example before
        // initPeerControllers or while the peer layer is starting.
        return peer == null || peer.getPeer() == null;
    }

    public TargetBackupManager getBackup() {
        // Returns the same object as getBackupController, typed as TargetBackupManager.
        return backup;
    }

    public BackupController getBackupController() {
        return backup;
    }

    public PeerController getPeer() {
        return peer;
    }

    /**
     * Waits up to waitTime ms for start() to start the peer layer, which comes after the UI socket opens.
     */
    public void awaitPeerStarted(long waitTime) {
        try {
            // Returns after the peer layer starts or after the timeout, without saying which; an
            // interrupt ends the wait early and the interrupt flag is set again for the caller.
            peerStarted.await(waitTime, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public ServiceConfig getConfig() {
        return config;
    }

    public ServiceModel getModel() {
        return model;
    }

    public Computer getMyComputer() {
        // Null when the social model has no computer for the current identity GUID.
        final Computer c = getModel().getSocial().getComputer(this.guid.getGuid());
        return c;
    }

    public User getMyUser() {
        final SocialNetworkModel social = model.getSocial();
        final Computer c = social.getComputer(this.guid.getGuid());
        // Looks up the user who owns this identity's computer; null when that computer is missing.
        if (c != null) {
            final User u = social.getUser(c.getUserId());
            return u;
        }
        return null;
    }

    protected void showUsage() {
        System.out.println("Usage: java " + getClass() + " <properties config file>");
    }

    /**
     * Where we actually launch.
     */
    public static void main(String[] args) {

        // Check the JVM temp folder before starting
        String tmpdirname = System.getProperty("java.io.tmpdir");
        // Any missing, non-folder or unwritable temp folder ends the process with status 1 before
        // anything else starts.
        if (tmpdirname == null) {
            SystemOut.info(CPService.class, "init", "No JVM temp directory configured!");
            System.exit(1);
        }
        final File tmpdir = new File(tmpdirname);
        if (!tmpdir.exists()) {
            SystemOut.info(CPService.class, "init", "JVM temp directory " + tmpdirname + " does not exist!");
            System.exit(1);
        }
        if (!tmpdir.isDirectory()) {
            SystemOut.info(CPService.class, "init", "JVM temp directory " + tmpdirname + " is not a directory!");
            System.exit(1);
        }
        if (!tmpdir.canWrite()) {
            SystemOut.info(CPService.class, "init", "JVM temp directory " + tmpdirname
                    + " exists but we can't write to it!");
            System.exit(1);
        }

        // Cache hostname lookups for 5 minutes
        System.setProperty("networkaddress.cache.ttl", "300");
        // Set before any service code runs.
        System.setProperty("file.encoding", "UTF-8");

        SystemOut.info(CPService.class, "main", "*************************************************************");
        SystemOut.info(CPService.class, "main", "*************************************************************");
        SystemOut.info(CPService.class, "main", "STARTED " + getAppBaseName() + "Service");
        SystemOut.info(CPService.class, "main", "CPVERSION = " + CPVersion.asString());
        SystemOut.info(CPService.class, "main", "LOCALE = " + Locale.getDefault().getDisplayName(Locale.ENGLISH));
        SystemOut.info(CPService.class, "main", "ARGS = " + ArrayUtils.toString(args));
        SystemOut.info(CPService.class, "main", "*************************************************************");

        // Set before start so that all XML parsing in the service uses the internal
        // DocumentBuilderFactory.
        XmlTool.useInternalDocumentBuilderFactory();

        // and let's get going...
        service = new CPService();
        // start catches every throwable itself and exits the process on failure, so it always
        // returns to main normally.
        service.start(args);

        // Wait until we're done or the shutdown hook notifies us it is time to leave.
        if (!stopped) {
            // Blocks until the shutdown hook or the Windows branch of exit calls notifyAll;
            // without either, main never returns.
            synchronized (MAIN_MONITOR) {
                try {
                    // wait indefinitely
                    MAIN_MONITOR.wait();
                } catch (InterruptedException e) {
                    log.info("  Interrupted");
                    // Clears the interrupt flag, and main then returns.
                    Thread.interrupted();
                }
            }
        } else {
            SystemOut.info(CPService.class, "main", "Already stopped, don't wait.");
        }
        SystemOut.fine(CPService.class, "main", "Exiting main()...");
    }

    public static void stop() {
        // Marks the service as stopped before exiting, so start and main skip work still waiting;
        // used by the file-removal check and after patch downloads.
        stopped = true;
        exit(false);
    }

    public static void exit(boolean printStack) {
        // Outside Windows, System.exit runs the hook registered in start, which does the cleanup.
        // On Windows, a daemon thread halts the process after 8 seconds while cleanup runs on this
        // thread and main is woken.
        if (printStack) {
            // printStack true logs every thread's stack first; start uses it for unexpected
            // failures.
            ThreadUtils.logThreadsAndStackTraces();
        }
        HistoryLogger.info(CPService.class.getSimpleName() + ".stopped");
        SystemOut.info(CPService.class, "exit", "*****  STOPPING  *****");
        if (!SystemProperties.isOs(Os.Windows)) {
            SystemOut.fine(CPService.class, "exit", "Calling System.exit(0)");
            System.exit(0);
        } else {
            // Started before cleanup, so the process ends about 8 seconds later even if cleanup
            // hangs or other threads keep the JVM alive.
            new WindowsShutdownThread().start();
            service.cleanup();

            synchronized (MAIN_MONITOR) {
                SystemOut.fine(CPService.class, "exit", "Notify main of shutdown.");
                MAIN_MONITOR.notifyAll();
            }
        }
    }

    public void restart() {
        // Starts a platform restart script from the bin folder and returns; this service is not
        // stopped here, and any failure, including an unsupported OS, is logged as severe.
        try {
            final String path = "bin";
            if (SystemProperties.isOs(Os.Windows)) {

                // Output goes to a new restart_<millis>.log file in bin, because the command runs
                // with bin as its folder.
                final String cmd = "cmd /c start /b restart.bat > restart_" + System.currentTimeMillis() + ".log";
                log.info("RESTART COMMAND = " + cmd);
                final com.jniwrapper.win32.process.Process p = ProcessUtil.execute(cmd, false, "bin");
                p.close();
                log.info("After executing restart command");
            } else {

                final File dir = new File(path);
                String script;
                if (SystemProperties.isOs(Os.Macintosh)) {
                    script = "restart.sh";
                } else if (SystemProperties.isOs(Os.Linux)) {
                    script = "restartLinux.sh";
                } else if (SystemProperties.isOs(Os.Solaris)) {
                    script = "restart_solaris.sh";
                } else {
                    throw new DebugRuntimeException("UNSUPPORTED OS!");
                }
                // Absolute path to the script; the working folder is also set to bin.
                final String cmd = FileUtility.fixSeparators(dir.getAbsolutePath()) + "/" + script;
                log.info("Issuing restart command " + cmd);
                final ProcessBuilder pb = new ProcessBuilder(cmd);
                pb.directory(dir.getAbsoluteFile());
                pb.start();
            }
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Exception trying to run restart command!", e);
        }
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("myComputer=").append(getMyComputer());
        if (startArgs == null) {
            buffer.append(", startArgs=").append("null");
        } else {
            buffer.append(", startArgs=").append(Arrays.asList(startArgs).toString());
        }
        buffer.append(", peer=").append(peer);
        buffer.append(", backup=").append(backup);
        buffer.append(", ui=").append(ui);
        buffer.append(", config=").append(config);
        buffer.append(" ]");
        return buffer.toString();
    }

    /////////////////////////////////////////////////////////////////////////////////
    // IBackupApp
    /////////////////////////////////////////////////////////////////////////////////

    public Computer getComputer(long id) {
        return getModel().getSocial().getComputer(id);
    }

    public User getUser(int userId) {
        return getModel().getSocial().getUser(userId);
    }

    public String getAppCode() {
        return APP_CODE;
    }

    public void deauthorize(final String reason) {
        // Keeps the last authorized time, tears down backup, resets model, social data and peer,
        // deletes the model, key and config files, then reruns loadModel on the in-memory model
        // and tells the UI about the license.
        if (getModel().isAuthenticated()) {
            log.log(Level.WARNING, "DEAUTHORIZE - " + reason);
        }

        // Read before model.deauthorize and written back after loadModel so the value survives the
        // reset.
        final long lastAuth = getModel().getAppState().getLastAuthorizedTime();
        if (backup != null && backup.isSetUp()) {
            backup.tearDown();
        }
        getModel().deauthorize();
        getModel().getSocial().reset(CPService.this);
        if (peer != null) {
            peer.deauthorize();
        }
        // Deletes the files on disk; the in-memory model remains and is saved again later, for
        // example by cleanup.
        cleanALL();
        loadModel();
        getModel().getAppState().setLastAuthorizedTime(lastAuth);
        if (ui != null) {
            // ui can still be null when this runs from loadModel during start.
            ui.sendComputerLicense(false);
        }
    }

    public void authorize(final int myUserId, final CPLicense lic, final PrivateKey loginKey,
            PrivateKey privateKey, final PublicKey publicKey, final String password,
            final boolean userManuallyEnteredPassword) {
        // Secret arguments appear only as "****" in the entry log.
        log.entering("BackupService", "authorize", new Object[] { "myUserId=" + myUserId, lic, "****",
                "****", publicKey, "****", userManuallyEnteredPassword });
        log.info("AUTHORIZE with CPC - " + lic);

        final User myUser = getModel().getSocial().getUser(myUserId);
        // Checked only when assertions are enabled; the user must already be in the social model,
        // and a login key must come from the argument or the model.
        assert (myUser != null) : "Should have already added the user to the model.";
        assert (loginKey != null) || (getModel().getLoginKey() != null) : "We must have a login key before we authorize.";

        // A null loginKey keeps the one already stored in the model.
        if (loginKey != null) {
            model.saveLoginKey(loginKey);
        }

        // Key type by argument: a private key gives AccountPassword, no private but a public key
        // gives PrivatePassword, and neither gives CustomKey.
        SecurityKeyType securityKeyType = SecurityKeyType.AccountPassword;
        if ((privateKey == null) && (publicKey != null)) {
            securityKeyType = SecurityKeyType.PrivatePassword;
        } else if ((privateKey == null) && (publicKey == null)) {
            securityKeyType = SecurityKeyType.CustomKey;
        }

        final boolean proClient = config.channelPartner.getValue().booleanValue();
        final boolean custom = securityKeyType.equals(SecurityKeyType.CustomKey);
        // For a channel partner identity without a private key, in the custom-key case, a key file
        // at the provided location replaces privateKey: either a newly generated key or one parsed
        // from the file.
        if (proClient && !guid.isPrivateKey() && custom) {
            // Check for CPC security key
            final String filename = config.getProvidedSecurityKeyLocation();
            final File securityKeyFile = new File(filename);
            if (securityKeyFile.exists()) {
                boolean read = false;
                log.info("IMPORT custom security key from " + filename);
                try {
                    final byte[] bytes = FileUtility.readBytes(filename);
                    // An empty file is left in place and only produces the warning below.
                    if (bytes != null && bytes.length > 0) {
                        String key = new String(bytes);
                        if (key.trim().equalsIgnoreCase(GENERATE)) {
                            privateKey = new PrivateKey();
                        } else {
                            privateKey = new PrivateKey(key);
                        }
                        read = true;
                        // The key file is deleted only after it was read successfully.
                        deleteFile(securityKeyFile);
                        log.info("  Security key imported");
                    }
                } catch (FileNotFoundException e) {
                    // The file existed when checked, but opening it failed with
                    // FileNotFoundException.
                    log.fine("Unable to read import_key, no file found. " + filename);
                } catch (Throwable e) {
                    log.log(Level.WARNING, "Unable to read local security key file, " + e.getMessage());
                }
                if (!read) {
                    log.log(Level.WARNING, "Unable to import custom security key file from " + filename);
                }
            }
        }

        final User user = getMyUser();
        // The identity stores the user's name and organization, key type and keys, including any
        // imported private key.
        this.guid.save(user.getUsername(), user.getOrgName(), securityKeyType, privateKey, publicKey);
        this.guid.log();
        // Gives the backup controller the identity's private key after saving, which may differ
        // from the argument.
        this.getBackupController().setPrivateKey(this.guid.getPrivateKey(), false);

        // Then updates the license, sets up or refreshes the backup layer, and tells the UI;
        // social observers are notified last.
        changeLicense(lic, password, userManuallyEnteredPassword);
        getModel().getSocial().notifyObservers();
    }

    public void cleanALL() {
        // Removes the model, login key, provided key and config XML files, and removes the startup
        // shortcut.
        deleteFile(config.getServiceModelLocation());
        deleteFile(config.getLoginKeyLocation());
        deleteFile(config.getProvidedSecurityKeyLocation());
        deleteFile(config.getConfigXmlFile());

        configureStartMenu(false);
    }

    public void deleteFile(String filename) {
        deleteFile(new File(filename));
    }

    public void deleteFile(final File file) {

        // Never throws: an exception counts as a failed delete, and every outcome is written to
        // both the log and stdout.
        boolean deleted = false;
        try {
            deleted = FileUtility.deleteAll(file);
        } catch (Exception e) {
            log.log(Level.WARNING, "" + e.getMessage(), e);
        }
        if (deleted) {
            log.info("DELETED file=" + file);
            System.out.println("DELETED file=" + file);
        } else {
            log.warning("FAILED to delete file=" + file);
            System.out.println("FAILED to delete file=" + file);
        }
    }

    public void changeLicense(final CPLicense lic, final String password, final boolean userManuallyEnteredPassword) {
        // Updates the stored auto-login value when needed, saves license and password to the
        // model, sets up or refreshes backup, and tells the UI whether the stored value changed.
        log.entering("CPService", "changeLicense", lic);

        boolean updatedConfigPassword = false;
        final ServiceUIConfig uiConfig = this.config.serviceUI;
        // A manually entered password replaces the stored value whenever auto-login is on and the
        // value differs; the config is saved locally only.
        if (userManuallyEnteredPassword) {
            if (uiConfig.autoLogin.getValue().booleanValue()
                    && !LangUtils.equals(password, uiConfig.autoLoginPasswordHash.getValue())) {
                uiConfig.autoLoginPasswordHash.setValue(password);
                getConfig().save();
                updatedConfigPassword = true;
            }
        } else {
            // Otherwise the stored value is replaced only if it still matches the model's current
            // password, which is checked before setPassword below changes it; saveConfig also
            // sends the config to the CPC.
            final boolean autoLogin = validateAutoLogin();
            if (autoLogin && !LangUtils.equals(password, uiConfig.autoLoginPasswordHash.getValue())) {
                uiConfig.autoLoginPasswordHash.setValue(password);
                saveConfig();
                updatedConfigPassword = true;
            }
        }
        getModel().setLicense(lic, false);
        getModel().setPassword(password);
        getModel().save();

        // backup must already exist, so this needs initPeerControllers to have run.
        if (!backup.isSetUp()) {
            backup.setUp();
        } else {
            // Already set up; just notify the backup layer of the license change
            backup.licenseChanged();
        }

        // Saved again after the backup layer's setup or license change.
        getModel().save();
        getUI().sendComputerLicense(updatedConfigPassword);
    }

    private boolean validateAutoLogin() {
        // True only when auto-login is on, a stored value exists, and the model reports that it
        // matches its password.
        final boolean autoLogin = getConfig().serviceUI.autoLogin.getValue().booleanValue();
        if (autoLogin) {
            final String autoLoginPasswordHash = getConfig().serviceUI.autoLoginPasswordHash.getValue();
            if (LangUtils.hasValue(autoLoginPasswordHash)) {
                final boolean match = getModel().isPasswordMatch(autoLoginPasswordHash);
                return match;
            }
        }
        return false;
    }

    public void runCommand(final String flat) {
        command.runAll(flat);
    }

    public void configureStartMenu(final boolean includeCPT) {
        // Returns before native libraries are loaded; outside Windows it only logs at FINER level.
        if (!librariesLoaded) {
            return;
        }
        try {

            if (SystemProperties.isOs(Os.Windows)) {
                log.info("Deleting shortcut from Start Menu.");
                // Reads the common startup folder from the machine registry.
                final String startUpFilename = RegistryEditor.getLocalMachine().getValue(
                        "Software/Microsoft/Windows/CurrentVersion/Explorer/Shell Folders", "Common Startup");
                if (log.isLoggable(Level.FINER)) {
                    log.finer("startUpFilename=" + startUpFilename);
                }
                final File destShortcutFile = new File(startUpFilename + "/" + CPD_SHORTCUT);
                // true copies the tray shortcut from conf/ into the startup folder when it is
                // missing; false deletes it when present.
                if (includeCPT) {
                    if (!destShortcutFile.exists()) {
                        try {
                            final String srcShortcutFilename = "conf/" + CPD_SHORTCUT;
                            log.info("Copy '" + srcShortcutFilename + "' to '" + destShortcutFile + "'");
                            final File srcShortcutFile = new File(srcShortcutFilename);
                            if (srcShortcutFile.exists() && srcShortcutFile.canRead()) {
                                FileUtility.copyFile(srcShortcutFile, destShortcutFile);
                            } else {
                                log.log(Level.WARNING, "Unable to create shortcut, missing source shortcut. "
                                        + srcShortcutFilename);
                            }
                        } catch (IOException e) {
                            log.log(Level.WARNING, "Unable to create shortcut in Start Menu. " + e.getMessage(), e);
                        }
                    }
                } else {
                    if (destShortcutFile.exists()) {
                        final boolean deleted = destShortcutFile.delete();
                        if (deleted) {
                            log.info("Deleted '" + destShortcutFile + "'.");
                        } else {
                            log.log(Level.WARNING, "Unable to delete shortcut from Start Menu. Delete failed.");
                        }
                    }
                }
            } else {
                log.log(Level.FINER, "NOT IMPLEMENTED - configure show or hide CPT");
            }

        } catch (Throwable e) {
            log.log(Level.SEVERE, "Exception configuring start menu! " + e, e);
        }

    }

    /*
     * Sends a copy of the named log file to the CPC.
     */
    public boolean sendLogCopy(String logName) {
        final PeerController pc = getPeer();
        // Asks for a CPC connection first; without a CPC peer (for example when deauthorized), it
        // returns false.
        pc.connectCPC(true);
        final RemotePeer cpc = pc.getCPC();
        if (cpc == null) {
            log.warning("Unable to send log file, CPC peer doesn't exist yet. Likely because we are deauthorized.");
            return false;
        }

        final CPCLogCopier copier = new CPCLogCopier();
        final String serviceLog = getConfig().serviceLog.getPattern();
        final String parent = new File(serviceLog).getParent();
        // Looked up in the folder of the service log; if the exact name is missing, the name with
        // ".0" appended is tried, so "service.log" can resolve to "service.log.0".
        File logFile = new File(parent + "/" + logName);
        if (!logFile.exists()) {
            // assume we just need to add the .0
            logFile = new File(parent + "/" + logName + ".0");
        }

        if (logFile.exists()) {
            return copier.sendCopy(cpc, logFile);
        }

        log.info("Log file doesn't exist " + logName);
        return false;
    }

    /**
     * Shows the downloading alert and starts downloading the given patches.
     */
    public void downloadPatches(final Collection<CPCVersionResponseMessage2.PatchFile> patchFiles) {
        // Shows the downloading alert and clears any failed alert before the download starts, so
        // observers see the new state; this object was given to DownloadManager as its handler in
        // start.
        getModel().getAlerts().addReplace(new DownloadingPatchAlert());
        getModel().getAlerts().remove(PatchFailedAlert.GUID);
        getModel().save();
        getModel().getAlerts().notifyObservers();

        downloadMgr.start(patchFiles);
    }

    public String getDownloadHost() {
        // First try and find the authority based on an active connection
        String downloadHost = null;
        final Computer cpc = getCPC();
        if (cpc != null && getModel().isAuthorized()) {
            // If we are truly connected to authority, grab its address from the active connection
            final RemotePeer cpcPeer = getPeer().getCPC();
            Session session = null;
            // Assigns session inside the condition, so its remote location is used only when the
            // peer is connected and has a session.
            if (cpcPeer.isConnected() && (session = cpcPeer.getSession()) != null) {
                final ILocation remoteLocation = session.getRemoteLocation();
                downloadHost = remoteLocation.getAddress();
                log.info("Connected to authority. Using remote location address - downloadHost=" + downloadHost);
            } else {
                // Not connected, use the authority's primary address
                downloadHost = cpc.getAddress();
                log.info("Not connected to authority. Using primary address - downloadHost=" + downloadHost);
            }
        }
        if (downloadHost == null) {
            // As a last resort, use the authority address provided in config.xml, but ensure it exists
            final AuthorityLocation loc = getConfig().servicePeer.authority.getValue();
            downloadHost = loc != null ? loc.getAddress() : null;
            log.info("Using authority from config - downloadHost=" + downloadHost);
        }
        return downloadHost;
    }

    public long getGuid() {
        return this.guid.getGuid();
    }

    /** 
     * @return the computer identity 
     */
    public ComputerUniqueId getComputerUniqueId() {
        return this.guid;
    }

    public void filesDownloaded() {
        // Both patch alerts are removed, and model save and notify happen only when something was
        // removed.
        final boolean removed = getModel().getAlerts().remove(DownloadingPatchAlert.GUID);
        final boolean removedFail = getModel().getAlerts().remove(PatchFailedAlert.GUID);
        if (removed || removedFail) {
            getModel().save();
            getModel().getAlerts().notifyObservers();
        }

        // PatchManager.run with false returns true when patches will be applied; stop then exits
        // the process.
        if (PatchManager.run(this, false)) {
            // some patches are being applied which means we must stop the service.
            log.info("Stopping to run a patch.");
            stop();
        }
    }

    public void downloadFailed() {
        // Swaps the downloading alert for the failed alert.
        getModel().getAlerts().remove(DownloadingPatchAlert.GUID);
        getModel().getAlerts().addReplace(new PatchFailedAlert());
        getModel().save();
        getModel().getAlerts().notifyObservers();
    }

    public void restartDownload() {
        // Only reconnects to the authority; it does not start a download itself.
        reconnectAuthority();
    }

    public void reconnectAuthority() {
        // No CPC in the model means nothing happens. Otherwise the failed-patch alert is cleared,
        // the CPC is disconnected, and after 500 ms its location and public location are
        // reconnected before asking for the CPC connection.
        final Computer cpc = getCPC();
        if (cpc != null) {
            final boolean removed = getModel().getAlerts().remove(PatchFailedAlert.GUID);
            if (removed) {
                getModel().save();
                getModel().getAlerts().notifyObservers();
            }
            final long guid = cpc.getGuid();
            getPeer().disconnect(guid);
            ThreadUtils.delay(500);
            final PeerLocation location = cpc.getLocation();
            final ILocation publicLocation = cpc.getPublicLocation();
            getPeer().getPeer().getPeerGroup().connectPeer(location, publicLocation);
            getPeer().connectCPC(true);
        }
    }

    public void setupNewIdentity(final Long guid) {
        // Needs the peer controller from start. Order: stop peer, tear down backup, reset the
        // identity and social model, save, build new controllers on a new provider, set up backup
        // if authorized, start peer. peerStarted is not reopened.
        peer.stop();

        if ((backup != null) && backup.isSetUp()) {
            backup.tearDown(); // Completely tear down backup layer
        }
        this.guid.reset(guid);
        log.info("CHANGE COMPUTER IDENTITY to " + this.guid);
        model.getSocial().reset(this);
        // The user for the new identity's computer must exist after the social reset, since it is
        // dereferenced here.
        getMyUser().setUsernameFromAuthorityLocationConfig(false);
        model.getSocial().notifyObservers();
        model.save();
        initPeerControllers();
        if (model.isAuthorized()) {
            backup.setUp(); // need to rebuild backup layer
        }
        try {
            // A failure to restart the peer layer is logged, not thrown, and leaves the new
            // controllers in place.
            peer.start();
        } catch (PeerException e) {
            DebugException d = new DebugException("Exception restarting peer layer! " + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
    }

    public boolean isUpgrading() {
        // True while either the downloading or the applying patch alert is present.
        final AlertModel alerts = this.model.getAlerts();
        final boolean upgrading = (alerts.get(DownloadingPatchAlert.GUID) != null)
                || (alerts.get(ApplyingPatchAlert.GUID) != null);
        return upgrading;
    }

    /**
     * Save the Computer.fullAddress to config, if it is null or doesn't exist.
     */
    private void checkAuthority() {
        final AuthorityLocation authority = config.servicePeer.authority.getValue();
        // Runs in start after loadModel: when config has no authority address and the model's CPC
        // has one, a copy of the authority gets the CPC's full and public addresses and is saved
        // to config.
        if ((authority == null) || !LangUtils.hasValue(authority.getAddress())) {
            final Computer cpc = getCPC();
            if (cpc != null && LangUtils.hasValue(cpc.getAddress())) {
                final AuthorityLocation newAuthority = AuthorityLocation.copy(authority);
                newAuthority.setAddress(cpc.getFullAddress());
                newAuthority.setSecondaryAddress(cpc.getPublicAddress());

                log.warning("MISSING authority in config, saving from model! " + newAuthority);
                config.servicePeer.authority.setValue(newAuthority);
                config.save();
            }
        }
    }

    public long getStartTimeInMillis() {
        return this.startTimeInMillis;
    }

    private static class WindowsShutdownThread extends Thread {
        /**
         * Daemon thread, so it never keeps the JVM alive itself; only the Windows branch of exit
         * starts it.
         */
        public WindowsShutdownThread() {
            super("WindowsShutdownThread");
            super.setDaemon(true);
        }

        @Override
        public void run() {
            super.run();

            synchronized (this) {
                try {
                    // Nothing notifies this monitor, so this is a fixed 8-second timeout; for
                    // example, if cleanup ends in 3 seconds but other threads remain, the halt
                    // still comes at about 8 seconds.
                    wait(8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            SystemOut.fine(getClass(), "run", "WindowsShutdownThread...calling halt.");
            // halt ends the JVM without running shutdown hooks.
            Runtime.getRuntime().halt(0); // return 0 for success
        }
    }

    /**
     * Stops the service if the default config file has been removed.
     */
    public class FilesRemovedSystemCheck implements ISystemCheck {

        public long getDelay() {
            // 5 × 60 × 1000 = 300000 ms between checks.
            return 5 * 60 * 1000; // check every 5 minutes.
        }

        /**
         * A missing default config file stops the service; outside Windows stop ends in
         * System.exit, so the false return is reached only on Windows.
         */
        public boolean performCheck() {
            // Check if the default config file exists
            final File defaultConfigFile = getConfig().getDefaultConfig();
            if (!defaultConfigFile.exists()) {
                final String msg = "Default config file has been removed!! Stopping CPService";
                log.log(Level.SEVERE, msg, new DebugException(msg));
                CPService.stop();
                return false;
            }
            return true;
        }
    }

    public boolean isListenForBackup() {
        // Read straight from config on each call; updateSocialNetwork can switch it to true.
        return config.servicePeer.listenForBackup.getValue().booleanValue();
    }

    public PeerLocation getListenLocation() {
        // Pairs the identity GUID with the configured listen location.
        final ILocation loc = config.getLocation();
        final PeerLocation peerLoc = new PeerLocation(getGuid(), loc);
        return peerLoc;
    }

    public void saveConfig() {
        // Saves the config and then sends it to the CPC, so the peer controller must exist.
        getConfig().save(true);
        getPeer().sendCPCStoreConfig();
    }

    public static String getAppBaseName() {
        // Reads the appBaseName system property once, or uses the built-in default, and caches it;
        // it is also used during class initialization.
        if (appBaseName == null) {
            // if necessary, override it
            appBaseName = SystemProperties.getOptional("appBaseName", "CrashPlan");
        }
        return appBaseName;
    }

    public static String getSupportEmail() {
        // The whole address is lowercased, so base names that differ only in letter case give the
        // same address.
        return ("support@" + getAppBaseName() + ".example").toLowerCase();
    }

    public void addComputerProperties(Properties props) {
        // OS and Java properties are copied only when set; the default time zone ID is always
        // added.
        addProperty(props, "os.name");
        addProperty(props, "os.version");
        addProperty(props, "os.arch");
        addProperty(props, "java.version");
        props.setProperty("timezone", "" + TimeZone.getDefault().getID());
    }

    private void addProperty(Properties props, String name) {
        final String value = SystemProperties.getOptional(name);
        if (value != null) {
            props.setProperty(name, value);
        }
    }

    /**
     * Updates the authority address from a received CPC computer, rebuilds friend alerts, merges
     * users and computers into the social model, prunes or adjusts per-user and per-computer
     * config, possibly enables listening for backups, then saves and notifies once for config and
     * once for alerts.
     */
    public void updateSocialNetwork(int myUserId, Collection<User> users, Collection<Computer> computers,
            Collection<TargetComputerUsage> targetComputerUsages, boolean reset, boolean notifySocial) {
        final AlertModel alerts = getModel().getAlerts();
        boolean alertsChanged = false;
        boolean configChanged = false;

        // Update the authority in config if it was sent from the authority
        final Computer cpc = getCPC();
        // Only the first CPC in the list is handled. A valid primary address can update config for
        // channel partners; an invalid one makes the incoming computer keep the existing addresses
        // so the update does not wipe them.
        for (Computer c : computers) {
            if (c.isCpc()) {
                // With no CPC in the model yet, both existing addresses are null, so any valid new
                // address counts as a change.
                final String existingPrimaryAddress = cpc != null ? cpc.getFullAddress() : null;
                final String existingSecondaryAddress = cpc != null ? cpc.getPublicAddress() : null;
                final Location primaryAddress = Location.getValidLocation(c.getFullAddress());
                if (primaryAddress != null) {
                    final Location secondaryAddress = Location.getValidLocation(c.getPublicAddress());
                    log.info("Using authority provided addresses. primaryAddress=" + primaryAddress
                            + (secondaryAddress != null ? ", secondaryAddress=" + secondaryAddress : ""));

                    if (getConfig().channelPartner.getValue().booleanValue()) { // check if pro
                        // For example, the same primary address with a secondary that went from
                        // null to "b:4242" still counts as a change and is saved.
                        if (!LangUtils.equals(existingPrimaryAddress, primaryAddress.getFullAddress())
                                || !LangUtils.equals(existingSecondaryAddress,
                                        (secondaryAddress != null ? secondaryAddress.getFullAddress() : null))) {
                            log.info("Setting authority addresses from server in config. primaryAddress="
                                    + primaryAddress + ", secondaryAddress=" + secondaryAddress
                                    + ", existingPrimaryAddress=" + existingPrimaryAddress
                                    + ", existingSecondaryAddress=" + existingSecondaryAddress);

                            final AuthorityLocation auth = getConfig().servicePeer.authority.getValue();
                            auth.setAddress(primaryAddress.getFullAddress());
                            auth.setSecondaryAddress(secondaryAddress != null ? secondaryAddress.getFullAddress()
                                    : null);
                            getConfig().servicePeer.authority.setValue(auth);
                            // Saved and sent right away; configChanged also causes the save and UI
                            // config update further down.
                            saveConfig();
                            configChanged = true;
                        }
                    }
                } else {
                    log.info("Retaining original authority addresses! newPrimaryAddress=" + c.getFullAddress()
                            + ", newSecondaryAddress=" + c.getPublicAddress() + ", existingPrimaryAddress: "
                            + existingPrimaryAddress + ", existingPrimaryAddress: " + existingSecondaryAddress);
                    // The existing addresses are written back onto the incoming computer before
                    // the social update.
                    c.setAddress(existingPrimaryAddress);
                    c.setPublicAddress(existingSecondaryAddress);
                }
                // only the first authority is used
                break;
            }
        }

        if (reset) {
            // On a full reset, all friend space and invite alerts are dropped first; the per-user
            // loop below adds back the ones that still apply.
            alertsChanged |= alerts.removeType(FriendSpaceRequestAlert.class);
            alertsChanged |= alerts.removeType(FriendInviteRequestAlert.class);
        }

        // getting a list of friends that were previously invited,
        // these will be used later if new friends notification is required
        final Set<Integer> invitedFriendsByUserId = new HashSet<Integer>();
        // Taken before the update, so an accepted alert further down appears only for users who
        // were already invited before this update.
        final List<User> localUsers = getModel().getSocial().getUsers();
        for (User u : localUsers) {
            if ((u.getUserId() != myUserId) && u.isInvited()) {
                invitedFriendsByUserId.add(u.getUserId());
            }
        }

        // The merged social model is saved immediately; observers are notified only when
        // notifySocial is true.
        getModel().getSocial().update(users, computers, targetComputerUsages, reset);
        getModel().save();
        getModel().getSocial().log();
        if (notifySocial) {
            getModel().getSocial().notifyObservers();
        }

        // remove any stale user configs
        final List<IConfigComponent> userConfigs = getConfig().socialNetwork.userConfigs.list();
        // Config entries for users that no longer exist in the social model are removed.
        for (IConfigComponent userConfigComponent : userConfigs) {
            final UserConfig userConfig = (UserConfig) userConfigComponent;
            final int userId = userConfig.userId.getValue().intValue();
            final User user = getModel().getSocial().getUser(userId);
            if (user == null) {
                getConfig().socialNetwork.userConfigs.remove(userConfig);
                configChanged = true;
            }
        }

        // remove any stale computer configs
        final List<IConfigComponent> computerConfigs = getConfig().socialNetwork.computerConfigs.list();
        // Config entries for computers that no longer exist in the social model are removed.
        for (IConfigComponent computerConfigComponent : computerConfigs) {
            final ComputerConfig computerConfig = (ComputerConfig) computerConfigComponent;
            final long guid = computerConfig.guid.getValue().longValue();
            final Computer computer = getModel().getSocial().getComputer(guid);
            if (computer == null) {
                getConfig().socialNetwork.computerConfigs.remove(computerConfig);
                configChanged = true;
            }
        }

        // remove any target manifest path for computers (since they are not sources anymore)
        for (Computer computer : computers) {
            // A computer that is no longer a source loses its manifest path only if the path is
            // unlocked, non-empty, and flagged as the default; custom or locked paths stay.
            final ComputerConfig cc = getConfig().socialNetwork.computerConfigs.get(computer.getGuid());
            if (!computer.isSource() && (cc != null) && !cc.manifestPath.isLocked()
                    && LangUtils.hasValue(cc.manifestPath.getValue()) && cc.manifestPathDefault.getValue().booleanValue()) {
                cc.manifestPath.setValue(null);
                configChanged = true;
            }
        }

        // remove any target manifest path for users (since they do not have sources anymore)
        for (User user : users) {
            // A user with no source computer left loses a default, unlocked manifest path the same
            // way.
            boolean sourceExists = false;
            final List<Computer> userComputers = getModel().getSocial().getUserComputers(user.getUserId());
            for (Computer userComputer : userComputers) {
                sourceExists |= userComputer.isSource();
            }
            final UserConfig uc = getConfig().socialNetwork.userConfigs.get(user.getUserId());
            if (!sourceExists && (uc != null) && !uc.manifestPath.isLocked()
                    && LangUtils.hasValue(uc.manifestPath.getValue()) && uc.manifestPathDefault.getValue().booleanValue()) {
                uc.manifestPath.setValue(null);
                configChanged = true;
            }
        }

        // force "Server options:  Allow other people to back up" to be TRUE if necessary
        if (!getConfig().servicePeer.listenForBackup.getValue().booleanValue()) {
            // Listening for backups is turned on when any computer in the update is a source other
            // than this one, or belongs to another user marked as offered; the loop stops at the
            // first match.
            boolean sourceExists = false;
            for (Computer computer : computers) {
                sourceExists |= computer.isSource() && !computer.isSelf();
                if (!computer.isOwn()) {
                    final User user = getModel().getSocial().getUser(computer.getUserId());
                    if (user.isOffered()) {
                        sourceExists = true;
                    }
                }
                if (sourceExists) {
                    break;
                }
            }
            if (sourceExists) {
                getConfig().servicePeer.listenForBackup.setValue(true);
                configChanged = true;
            }
        }

        if (configChanged) {
            // Saved, sent to the CPC, and pushed to the UI once for all config changes above.
            saveConfig();
            getUI().sendConfigResponse(null);
        }

        for (User user : users) {

            // The local user gets no friend alerts.
            if (user.getUserId() == myUserId) {
                continue;
            }

            final boolean invitation = ((user.getUserId() != myUserId) && (user.isInvited()) && user
                    .isFriendshipInitiator());
            final FriendInviteRequestAlert inviteReqAlert = new FriendInviteRequestAlert(user.getUserId(),
                    user.getDisplayName());
            // Invite alerts are added or removed on every update, so they follow the user's
            // current invited and initiator state.
            if (invitation) {
                alertsChanged |= alerts.add(inviteReqAlert);
            } else {
                alertsChanged |= alerts.remove(inviteReqAlert.getGuid());
            }

            final FriendSpaceRequestAlert spaceReqAlert = new FriendSpaceRequestAlert(user.getUserId(),
                    user.getDisplayName());
            // A space request alert appears only when the same user has no pending invitation.
            if (user.isRequestForSpace() && !invitation) {
                alertsChanged |= alerts.add(spaceReqAlert);
            } else {
                alertsChanged |= alerts.remove(spaceReqAlert.getGuid());
            }

            final FriendInvitationAcceptedAlert acceptedAlert = new FriendInvitationAcceptedAlert(user
                    .getUserId(), user.getDisplayName());
            // Added for users who accepted, were invited before this update, and did not start the
            // friendship; this loop never removes it.
            if (user.isAccepted() && invitedFriendsByUserId.contains(user.getUserId())
                    && !user.isFriendshipInitiator()) {
                alertsChanged |= alerts.add(acceptedAlert);
            }
        }

        // One model save and one alert notification cover all alert changes above.
        if (alertsChanged) {
            getModel().save();
            alerts.notifyObservers();
        }
    }

    // EVENT
    public void handleEvent(ServiceConfig.Events.SystrayOnStartupModifiedEvent event) {
        // Applies the new systrayOnStartup value to the startup shortcut at once.
        configureStartMenu(getConfig().systrayOnStartup.getValue().booleanValue());
    }

    // EVENT
    public void handleEvent(ServiceConfig.Events.UserIdleDelayModifiedEvent event) {
        // Without a watcher (other systems or a failed start), the new delay is only kept in
        // config.
        if (userActivityWatcher != null) {
            userActivityWatcher.setIdleDelayInMillis(getConfig().userIdleDelay.getValue().longValue());
        }
    }
}
