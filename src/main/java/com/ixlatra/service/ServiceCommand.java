/*
 * Extends the base command runner. Every command first goes to AppCommand.runCommand and is then
 * compared, ignoring case, against each service command name in a chain of independent checks, not
 * else-ifs. The commands before the BackupController lookup act on the app, peer, alerts and
 * upgrade. Those after it need a backup controller and are silently skipped when there is none.
 * clean removes backup state, app state or the log folder's other files, depending on its
 * parameter.
 */
package com.ixlatra.service;

import com.ixlatra.common.AppCommand;
import com.ixlatra.common.ServiceCommandName;
import com.ixlatra.common.alert.DownloadingPatchAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.backup.BackupStatusCheck;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.peer.CPCSafetyConnectCheck;
import com.ixlatra.service.upgrade.UpgradeFaker;
import com.renrilin.io.FileUtility;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The service's commands (ServiceCommandName) on top of those AppCommand runs. They come from the command line
 * ("command" property), the UI (CommandMessage) and the authority (CPCServiceCommand).
 */
public class ServiceCommand extends AppCommand {
    private static final Logger log = Logger.getLogger(ServiceCommand.class.getName());

    private final CPService app;

    public ServiceCommand(CPService app) {
        super(app);
        this.app = app;
    }

    @Override
    protected void runCommand(String cmd, String[] args) throws Throwable {
        // The parent runs first for every command, and every test below is still checked, so a
        // name that both the parent and this class handle runs in both.
        super.runCommand(cmd, args);

        if (cmd.equalsIgnoreCase(ServiceCommandName.GUID)) {
            // The log also gets the computer unique id; standard output gets only the GUID.
            log.info("GUID = " + app.getGuid() + ", " + app.getComputerUniqueId());
            System.out.println("GUID = " + app.getGuid());
        }

        if (cmd.equalsIgnoreCase(ServiceCommandName.EXIT) || cmd.equalsIgnoreCase(ServiceCommandName.STOP)) {
            // stopped on its own thread so the caller (a UI session, the CPC or start()) is not ended mid-call
            new Thread("ServiceCommand-" + cmd) {
                @Override
                public void run() {
                    CPService.stop();
                }
            }.start();
        }

        if (cmd.equalsIgnoreCase(ServiceCommandName.RESTART)) {
            app.restart();
        }

        if (cmd.equalsIgnoreCase(ServiceCommandName.DEAUTHORIZE)) {
            app.deauthorize("Service command " + cmd);
        }

        if (cmd.equalsIgnoreCase(ServiceCommandName.REAUTHORIZE)) {
            Authorizer.reauthorize();
        }

        if (cmd.equalsIgnoreCase(ServiceCommandName.RECONNECT_AUTHORITY)
                || cmd.equalsIgnoreCase(ServiceCommandName.RECONNECT_AUTHORITY_SHORT)) {
            app.reconnectAuthority();
        }

        // Peer commands are silently ignored when no peer exists yet.
        if (cmd.equalsIgnoreCase(ServiceCommandName.RESET_AUTHORITY) && app.getPeer() != null) {
            app.getPeer().resetAuthorityAddress();
        }

        if (cmd.equalsIgnoreCase(ServiceCommandName.SAFETY_CONNECT_CHECK) && app.getPeer() != null) {
            new CPCSafetyConnectCheck(app).performCheck();
        }

        if (cmd.equalsIgnoreCase(ServiceCommandName.START_CONNECTION_DISCOVERY) && app.getPeer() != null) {
            app.getPeer().wakeupConnectionDiscovery();
        }

        if (cmd.equalsIgnoreCase(ServiceCommandName.SEND_LOG)) {
            // With no argument, the file name part of the service log pattern is sent.
            final String name = args.length > 0 ? args[0] : new File(app.getConfig().serviceLog.getPattern()).getName();
            final boolean sent = app.sendLogCopy(name);
            log.info("send.log " + name + ", sent=" + sent);
        }

        if (cmd.equalsIgnoreCase(ServiceCommandName.ALERT_ADD) && args.length > 0) {
            // the alert class, simple names are taken from com.ixlatra.common.alert
            final String name = args[0].indexOf('.') < 0 ? IAlert.class.getPackage().getName() + "." + args[0] : args[0];
            final IAlert alert = (IAlert) Class.forName(name).newInstance();
            final AlertModel alerts = app.getModel().getAlerts();
            // The model is saved before observers are notified.
            alerts.addReplace(alert);
            app.getModel().save();
            alerts.notifyObservers();
        }

        if (cmd.equalsIgnoreCase(ServiceCommandName.ALERT_REMOVE) && args.length > 0) {
            // an alert guid, or an alert class whose guid is its class name
            final String guid = args[0].indexOf('.') < 0 ? IAlert.class.getPackage().getName() + "." + args[0] : args[0];
            final AlertModel alerts = app.getModel().getAlerts();
            // The non-short-circuit | runs both removals, so both the raw argument and its
            // package-qualified form are tried. Save and notify happen if either one removed
            // something.
            if (alerts.remove(args[0]) | alerts.remove(guid)) {
                app.getModel().save();
                alerts.notifyObservers();
            }
        }

        if (cmd.equalsIgnoreCase(ServiceCommandName.FAKE_UPGRADE)) {
            new UpgradeFaker(app).run();
        }

        if (cmd.equalsIgnoreCase(ServiceCommandName.FAKE_DOWNLOAD)) {
            final AlertModel alerts = app.getModel().getAlerts();
            alerts.addReplace(new DownloadingPatchAlert());
            app.getModel().save();
            alerts.notifyObservers();
        }

        // Every command after this point needs the backup controller.
        final BackupController backup = app.getBackupController();
        if (backup == null) {
            return;
        }

        // pause [minutes]: stop backup; with minutes the whole system is paused and resumes by itself
        if (cmd.equalsIgnoreCase(ServiceCommandName.PAUSE) || cmd.equalsIgnoreCase(ServiceCommandName.PAUSE_SYSTEM)) {
            // A non-numeric argument makes parseInt throw. Example: PAUSE alone or PAUSE with 0 or
            // a negative number calls stop(); PAUSE 30 pauses the system for 30 minutes;
            // PAUSE_SYSTEM without minutes pauses it for 24 × 60 = 1440 minutes.
            final int minutes = args.length > 0 ? Integer.parseInt(args[0]) : 0;
            if (cmd.equalsIgnoreCase(ServiceCommandName.PAUSE_SYSTEM) || minutes > 0) {
                backup.pauseSystem(minutes > 0 ? minutes : 24 * 60);
            } else {
                backup.stop();
            }
        }

        if (cmd.equalsIgnoreCase(ServiceCommandName.RESUME) || cmd.equalsIgnoreCase(ServiceCommandName.RESUME_SYSTEM)) {
            // The system pause is always lifted, but backup is restarted only when the layer is
            // set up.
            backup.resumeSystem();
            if (backup.isSetUp()) {
                backup.start();
            }
        }

        if (cmd.equalsIgnoreCase(ServiceCommandName.BACKUP_STATUS) && backup.isSetUp()) {
            new BackupStatusCheck(backup, app).performCheck();
        }

        // Scan now: a full scan that also looks for files gone from the selection and marks them deleted
        if (cmd.equalsIgnoreCase(ServiceCommandName.BACKUP_SCAN) && backup.isSetUp()) {
            backup.getBackupPathsManager().rescan(true, false);
        }

        if (cmd.equalsIgnoreCase(ServiceCommandName.BACKUP_FLUSH_PENDING) && backup.isSetUp()) {
            backup.getBackupPathsManager().flushScheduledFiles(0);
        }

        if (cmd.equalsIgnoreCase(ServiceCommandName.FORCE_IDLE)) {
            backup.setIdle(true);
        }

        // the idle state goes back to the user activity watcher; where none runs, idle, as the backup starts
        if (cmd.equalsIgnoreCase(ServiceCommandName.AUTO_IDLE)) {
            if (app.isUserActive()) {
                backup.setActive();
            } else {
                backup.setIdle(false);
            }
        }
    }

    /**
     * app: model, login key, provided key and config files; backup: manifest and cache folders; logs: the log
     * folder; all: everything.
     */
    @Override
    protected void clean(String param) {
        // A null parameter means APP, and any unrecognised value matches none of the branches, so
        // nothing is cleaned.
        final String p = param != null ? param : CleanParams.APP;
        final boolean all = CleanParams.ALL.equalsIgnoreCase(p);
        if (all || CleanParams.BACKUP.equalsIgnoreCase(p)) {
            final BackupController backup = app.getBackupController();
            if (backup != null && backup.isSetUp()) {
                backup.tearDown();
            }
            // The manifest and cache paths are deleted even when there is no controller or it was
            // never set up.
            app.deleteFile(app.getConfig().serviceBackup.backup.manifestPath.getValue());
            app.deleteFile(app.getConfig().serviceBackup.backup.cachePath.getValue());
        }
        if (all || CleanParams.APP.equalsIgnoreCase(p)) {
            app.cleanALL();
        }
        if (all || CleanParams.LOGS.equalsIgnoreCase(p)) {
            // The log folder is the parent of the pattern's file; with no parent the logs branch
            // does nothing.
            final File logDir = new File(app.getConfig().serviceLog.getPattern()).getParentFile();
            if (logDir != null) {
                try {
                    // the open service log stays, only the other files go
                    final File[] files = logDir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            // Every file whose name starts with the pattern's file name is kept,
                            // so rotated siblings that share the prefix stay as well.
                            if (!f.getName().startsWith(new File(app.getConfig().serviceLog.getPattern()).getName())) {
                                FileUtility.deleteAll(f);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure is logged, not thrown; the backup and app cleaning above has
                    // already run.
                    log.log(Level.WARNING, "Unable to clean logs in " + logDir + ", " + e, e);
                }
            }
        }
    }
}
