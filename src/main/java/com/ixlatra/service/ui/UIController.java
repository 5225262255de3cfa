/*
 * Serves the local UI clients over the messaging server it extends. Each client message lands on a
 * typed receiveMessage overload. That overload either answers from the service's model, config and
 * backup controller, or forwards the request to the authority through the peer layer, where a
 * UIRequestToCPCThread or another receiver answers later. Restore-tree queries are answered from
 * an archive held here or relayed to the destination, whose later events return through
 * sendBackupQueryResult and are broadcast. The send methods push service events to all clients,
 * and start must run first, because it registers this controller on the alert and social models.
 */
package com.ixlatra.service.ui;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkRequestMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerMessage;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.AttachArchiveResponseMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.DeleteArchiveRequestMessage;
import com.ixlatra.service.ui.message.FindArchiveRequestMessage;
import com.ixlatra.service.ui.message.FindArchiveResponseMessage;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.IArchiveFileNames;
import com.renrilin.utils.UniqueId;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerMessage;
import com.ixlatra.service.ui.message.ChangeDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.CopyJobCancelRequestMessage;
import com.ixlatra.service.ui.message.CopyJobRequestMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.MoveJobRequestMessage;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.ixlatra.service.ui.message.LoadRemotePathRequestMessage;
import com.ixlatra.service.ui.message.LoadRemotePathResponseMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeRequestMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeResponseMessage;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SimpleRequestMessage;
import com.ixlatra.service.ui.message.SimpleResponseMessage;
import com.ixlatra.service.ui.message.UseDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.renrilin.io.CopyJob;
import com.renrilin.queue.JobQueue;
import com.ixlatra.service.ui.message.GetFreeSpaceMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetRestoreStatsMessage;
import com.ixlatra.service.ui.message.RestoreStatsMessage;
import com.renrilin.backup.event.query.ABackupQueryEvent;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.message.query.GetAllVersionsMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsMessage;
import com.renrilin.backup.message.query.GetFileContentsMessage;
import com.renrilin.backup.message.query.SearchFileVersionsMessage;
import com.renrilin.backup.message.restore.StopRestoreMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.io.path.FileId;
import com.renrilin.os.DiskSpace;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.ixlatra.common.cpc.message.CPCAddFriendDestinationRequestMessage;
import com.ixlatra.common.cpc.message.CPCSaveFriendMessage;
import com.ixlatra.common.cpc.message.CPCSetupTwitterRequestMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationRequestMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.GetBackupStatsMessage;
import com.ixlatra.service.ui.message.GetSourceBackupStatsMessage;
import com.ixlatra.service.ui.message.SaveFriendMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.SetupTwitterRequestMessage;
import com.ixlatra.service.ui.message.SetupTwitterResponseMessage;
import com.ixlatra.service.ui.message.SourceBackupStatsMessage;
import com.renrilin.backup.BackupSource;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.cpc.message.CPCRemoveFriendMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeRequestMessage;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.ui.message.ComputerConnectRequestMessage;
import com.ixlatra.service.ui.message.GetScanStatsMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.RemoveFriendMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeRequestMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.messaging.message.IRequestMessage;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.User;
import com.ixlatra.common.cpc.message.CPCChangePasswordMessage;
import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ComputerUniqueId;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.peer.UIRequestToCPCThread;
import com.ixlatra.service.ui.message.AbstractServiceResponseMessage;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.AlertRemoveMessage;
import com.ixlatra.service.ui.message.AlertRequestMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.BackupStoppedMessage;
import com.ixlatra.service.ui.message.ChangePasswordMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.ConnectionDiscoveryStatusMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.ExitingMessage;
import com.ixlatra.service.ui.message.GetBackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetComputersMessage;
import com.ixlatra.service.ui.message.GetConfigRequestMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetRootPathsMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.PauseBackupMessage;
import com.ixlatra.service.ui.message.PauseSystemMessage;
import com.ixlatra.service.ui.message.PingRequestMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsRequestMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.ResumeSystemMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.ShutdownMessage;
import com.ixlatra.service.ui.message.StatusQueryMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.StopServiceMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.UpdateConfigRequestMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UpgradingMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.ixlatra.common.cpc.message.CPCAccountMessage;
import com.ixlatra.common.cpc.message.CPCSendNotificationRequestMessage;
import com.ixlatra.common.cpc.message.CPCWebLoginKeyRequestMessage;
import com.ixlatra.service.ui.message.AccountMessage;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.SendNotificationRequestMessage;
import com.ixlatra.service.ui.message.WebLoginKeyRequestMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.ixlatra.service.backup.BackupController;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.ui.IServerReceiver;
import com.renrilin.messaging.ui.UIServer;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.file.RemotePath;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The service side of the UI connection. It listens on the configured UI location (127.0.0.1:4243 by default),
 * answers the requests of the desktop and console clients, and pushes model changes (alerts, users, computers) and
 * backup events to every connected client.
 */
public class UIController extends UIServer implements IServerReceiver, Model.IModelObserver {
    private static final Logger log = Logger.getLogger(UIController.class.getName());

    /**
     * The running service. Every handler reaches the model, config, peer and backup controllers
     * through it, and several of those may be null or not set up yet, which is why most handlers
     * check before using them.
     */
    private final CPService app;

    /**
     * Takes only the location to listen on; the socket opens later, in start.
     */
    public UIController(CPService app, ILocation location) {
        super(null, null, location);
        this.app = app;
        // every request of the clients comes to the receiveMessage methods below
        addMessageReceiver(this, IServiceMessage.class);
    }

    /**
     * Opens the UI socket; a BindException means the service is already running.
     */
    @Override
    public void start() throws java.io.IOException {
        // The socket opens before the observers are added, so an IOException from super.start
        // leaves the models without this observer.
        super.start();
        final ServiceModel model = app.getModel();
        model.getAlerts().addObserver(this);
        model.getSocial().addObserver(this);
        log.info("UI LISTENING on " + getLocation().getFullAddress());
    }

    @Override
    public void stop() {
        // The model may already be gone during shutdown. The observers are removed before the
        // server stops, so a model change after this point no longer reaches modelUpdated.
        final ServiceModel model = app.getModel();
        if (model != null) {
            model.getAlerts().removeObserver(this);
            model.getSocial().removeObserver(this);
        }
        super.stop();
    }

    /**
     * The alerts or the social network changed: every client gets the new state.
     */
    public void modelUpdated(Model model) {
        // Both pushes pass a null request. newAlert true marks the alert list as pushed by a
        // change, unlike the false used when a client asks for it.
        if (model instanceof AlertModel) {
            sendAlerts(null, true);
        } else if (model instanceof SocialNetworkModel) {
            sendSocialNetwork(null);
        }
    }

    /**
     * Logs the outcome of a user action answered through UIRequestToCPCThread.
     */
    public static void logUserActionResponse(AbstractServiceResponseMessage response) {
        // A null response means there is nothing to log.
        if (response == null) {
            return;
        }
        if (response.isSuccess()) {
            log.info("User action succeeded - " + response.getClass().getSimpleName());
        } else {
            log.info("User action failed - " + response.getClass().getSimpleName() + ", errors=" + response.getErrors());
        }
    }

    // ////////////////////////////////////////////
    // Requests from the clients
    // ////////////////////////////////////////////

    public void receiveMessage(CommandMessage msg) {
        // The command string runs through the same app.runCommand path that StopServiceMessage
        // uses for exit; no reply is sent.
        log.info("UI command: " + msg.getCommand());
        app.runCommand(msg.getCommand());
    }

    public void receiveMessage(PingRequestMessage msg) {
        // Echoes the client's text back in the response.
        sendResponse(msg, new PingResponseMessage(msg.getMessage()));
    }

    /**
     * A client starting up: it gets the license, config, social network, alerts and the backup summary.
     */
    public void receiveMessage(StatusQueryMessage msg) {
        final Session session = msg.getSession();
        // The app code is kept in the client's session only when both a session and a non-empty
        // code exist.
        if (session != null && LangUtils.hasValue(msg.getAppCode())) {
            session.put(Property.APP_CODE, msg.getAppCode());
        }
        log.info("Status query from " + msg.getAppCode() + ", username=" + msg.getUsername());
        // The pushes that follow go to this client in a fixed order: status with the channel
        // partner, license, config, users/computers/usages, alerts, then the backup summary.
        sendMessage(msg, new StatusResponseMessage(app.getConfig().channelPartner.getValue(), false));
        sendMessage(msg, buildLicenseMessage(false));
        sendMessage(msg, buildConfigResponse());
        sendSocialNetwork(msg);
        sendAlerts(msg, false);
        sendMessage(msg, new BackupStatsSummaryMessage(getBackupStatsSummary()));
    }

    public void receiveMessage(GetConfigRequestMessage msg) {
        // A config that cannot be serialized still gets an answer, with error 3002 set by
        // buildConfigResponse.
        sendResponse(msg, buildConfigResponse());
    }

    /**
     * Applies the config the client sent, saves it and stores it at the authority.
     */
    public void receiveMessage(UpdateConfigRequestMessage msg) {
        UpdateConfigResponseMessage response;
        // Any Throwable from applying, saving or serializing is answered with a null config and
        // error 3002, so the client always gets a reply. The config is saved only after
        // applyConfig returns.
        try {
            app.getConfig().applyConfig(msg.getConfigXml(), false);
            app.saveConfig();
            response = new UpdateConfigResponseMessage(app.getConfig().toXmlString());
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unable to update config from UI. " + e, e);
            response = new UpdateConfigResponseMessage(null);
            response.addError(3002);
        }
        sendResponse(msg, response);
    }

    public void receiveMessage(AlertRequestMessage msg) {
        sendAlerts(msg, false);
    }

    public void receiveMessage(AlertRemoveMessage msg) {
        // Saving and notifying happen only when remove reports that the id was present.
        // notifyObservers reaches modelUpdated, because start registered this controller on the
        // alert model, and that re-sends the list to every client. No direct reply is sent.
        final AlertModel alerts = app.getModel().getAlerts();
        if (alerts.remove(msg.getAlertId())) {
            app.getModel().save();
            alerts.notifyObservers();
        }
    }

    public void receiveMessage(GetComputersMessage msg) {
        // Answered with the three social network messages of sendSocialNetwork.
        sendSocialNetwork(msg);
    }

    /**
     * The history file (log/history.log) as it is on disk.
     */
    public void receiveMessage(GetHistoryLogMessage msg) {
        // Starts empty, so a missing file or a failed read is still answered, with zero bytes.
        // FileNotFoundException is expected when no history has been written; other failures are
        // logged.
        byte[] bytes = new byte[0];
        try {
            final File file = HistoryLogger.getFile(app.getConfig().historyLog.getPattern());
            if (file.exists()) {
                bytes = FileUtility.readBytes(file.getPath());
            }
        } catch (FileNotFoundException e) {
            // no history yet
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unable to read history log. " + e, e);
        }
        sendResponse(msg, new GetHistoryLogResponseMessage(bytes));
    }

    public void receiveMessage(PauseSystemMessage msg) {
        // Pause, resume and pause-backup do nothing, and send no reply, when the backup controller
        // does not exist yet.
        final BackupController backup = app.getBackupController();
        if (backup != null) {
            backup.pauseSystem(msg.getMinutes());
        }
    }

    public void receiveMessage(ResumeSystemMessage msg) {
        final BackupController backup = app.getBackupController();
        if (backup != null) {
            backup.resumeSystem();
        }
    }

    public void receiveMessage(PauseBackupMessage msg) {
        final BackupController backup = app.getBackupController();
        if (backup != null) {
            backup.pauseBackup(msg.getResumeTime());
        }
    }

    public void receiveMessage(GetBackupStatsSummaryMessage msg) {
        sendResponse(msg, new BackupStatsSummaryMessage(getBackupStatsSummary()));
    }

    public void receiveMessage(StopServiceMessage msg) {
        log.info("UI asked to stop the service.");
        // Clients are told to shut down before the exit command runs, so the broadcast goes out
        // while the server is still up.
        sendBroadcast(new ShutdownMessage());
        app.runCommand("exit");
    }

    public void receiveMessage(ExitingMessage msg) {
        log.info("UI client exiting. session=" + msg.getSession());
    }

    /**
     * Login or registration at the authority; Authorizer answers the client when it is done.
     */
    public void receiveMessage(LoginRequestMessage msg) {
        final CPErrors.Error error;
        // isRegister chooses registration, which also takes the names and the registration key,
        // over a plain login.
        if (msg.isRegister()) {
            error = Authorizer.register(msg.getFirstName(), msg.getLastName(), msg.getUsername(), msg.getPassword(),
                    msg.getRegistrationKey(), msg);
        } else {
            error = Authorizer.login(msg.getUsername(), msg.getPassword(), msg);
        }
        // Only a non-null error is answered here. With null, the request message went to
        // Authorizer, which answers later.
        if (error != null) {
            final LoginResponseMessage response = new LoginResponseMessage();
            response.addError(error);
            sendResponse(msg, response);
        }
    }

    public void receiveMessage(ChangePasswordMessage msg) {
        // The request carries the client's current password hash, the new password and this
        // computer's public key. The thread sends it to the authority and answers the client with
        // the result message.
        final CPCChangePasswordMessage cpcRequest = new CPCChangePasswordMessage(msg.getCurrentPasswordHash(),
                msg.getNewPassword(), app.getComputerUniqueId().getPublicKey());
        new UIRequestToCPCThread(app, cpcRequest, msg, new ChangePasswordResultMessage()).start();
    }

    public void receiveMessage(GetRootPathsMessage msg) {
        // Sends the values of getRootPaths in their insertion order.
        sendResponse(msg, new GetRootPathsResponseMessage(getRootPaths().values()));
    }

    public void receiveMessage(GetChildrenPathsMessage msg) {
        final Path parent = msg.getParentPath();
        // A null parent is answered with no entries instead of a listing, and the result echoes
        // the null parent.
        final Map<String, RemotePath> children = parent != null ? getChildrenPaths(parent)
                : new LinkedHashMap<String, RemotePath>();
        sendResponse(msg, new GetChildrenPathsResultMessage(parent, children.values()));
    }

    public void receiveMessage(RestoreJobsRequestMessage msg) {
        sendResponse(msg, new RestoreJobsResponseMessage(app.getModel().getRestoreQueue().getJobs()));
    }

    public void receiveMessage(AddRestoreMessage msg) {
        final RestoreJob job = msg.getRestoreJob();
        final AddRestoreResponseMessage response = new AddRestoreResponseMessage();
        // A missing job is rejected with error 3002 and nothing is queued, but the queue is still
        // broadcast below.
        if (job == null) {
            response.addError(3002);
        } else {
            app.getModel().getRestoreQueue().add(job);
            // the backup layer starts it (at the destination, or from the archive kept here) unless the destination
            // is busy with another; the queue hands it over later (queueRestore). With nothing to restore from, the
            // job is not kept.
            final BackupTarget t = getTarget(job.getTargetId());
            final BackupController backup = app.getBackupController();
            // a destination busy with another restore queues the job only with something to restore from
            if (t != null && t.getRestoreJob() != null && backup != null && !backup.hasRestoreSource(job)) {
                app.getModel().getRestoreQueue().remove(job.getRestoreId());
                response.addError(CPErrors.Global.PEER_UNAVAILABLE);
            }
            // Worked cases: if the target is busy and there is no source, the first test removes
            // the job with PEER_UNAVAILABLE. If the target is idle or unknown and the controller
            // is set up, the job is handed over now and removed only if addRestoreJob refuses it.
            // The two tests exclude each other, since one needs a running restore and the other
            // its absence. With the controller not set up, getTarget gives null and isSetUp fails,
            // so the job waits in the queue without error.
            if ((t == null || t.getRestoreJob() == null) && backup != null && backup.isSetUp()
                    && !backup.addRestoreJob(job)) {
                app.getModel().getRestoreQueue().remove(job.getRestoreId());
                response.addError(CPErrors.Global.PEER_UNAVAILABLE);
            }
            // The model is saved whether or not the job stayed, so a removal is persisted too.
            app.getModel().save();
        }
        sendResponse(msg, response);
        // Every client, not just the one that asked, gets the updated queue.
        sendBroadcast(new RestoreJobsResponseMessage(app.getModel().getRestoreQueue().getJobs()));
    }

    public void receiveMessage(ControlRestoreMessage msg) {
        // Unknown ids are only logged; no reply or broadcast follows.
        final RestoreJob job = app.getModel().getRestoreQueue().get(msg.getRestoreId());
        if (job == null) {
            log.info("Restore job not found, restoreId=" + msg.getRestoreId());
            return;
        }
        // REMOVE cancels and drops the job and STOP only cancels it. Any other action clears the
        // cancel flag, so queueRestore can pick the job again.
        if (msg.getAction() == ControlRestoreMessage.Action.REMOVE) {
            job.setCanceled(true);
            app.getModel().getRestoreQueue().remove(msg.getRestoreId());
        } else if (msg.getAction() == ControlRestoreMessage.Action.STOP) {
            job.setCanceled(true);
        } else {
            job.setCanceled(false);
        }
        final BackupTarget t = getTarget(job.getTargetId());
        // Only a job this destination is running right now (the same instance) that is now
        // canceled needs stopping. A resumed job, or one that is only queued, skips this.
        if (t != null && t.getRestoreJob() == job && job.isCanceled()) {
            // the destination stops the restore it runs, and its answer lets the job go; a job not running goes now
            try {
                if (t.getRestoreStats() != null && t.getRestoreStats().isRestoring()) {
                    t.sendMessage(new StopRestoreMessage());
                } else {
                    t.setRestoreJob(null);
                }
            } catch (Exception e) {
                log.log(Level.INFO, "Unable to stop the restore at " + t + ", " + e);
                // If the stop cannot be sent, the job is released at once, so the destination is
                // not held by a restore it can no longer be told to stop.
                t.setRestoreJob(null);
            }
        }
        // After a stop was sent the destination still holds the job, so queueRestore returns
        // early. After a release or a resume it hands over the first open job, which for a resume
        // can be this same job.
        queueRestore(job.getTargetId());
        app.getModel().save();
        sendBroadcast(new RestoreJobsResponseMessage(app.getModel().getRestoreQueue().getJobs()));
    }

    /**
     * Hands the first open restore job of the queue for the destination to the backup layer, unless the destination
     * holds one; the backup selector starts it once the destination is available.
     */
    private void queueRestore(long targetId) {
        final BackupTarget t = getTarget(targetId);
        // A null target covers an unknown id and also a controller that is missing or not set up,
        // so past this check getBackupController is known to be non-null.
        if (t == null || t.getRestoreJob() != null) {
            return;
        }
        // Queue order decides: the first job for this target that is neither completed nor
        // canceled is handed over, and only one job per call.
        for (RestoreJob j : app.getModel().getRestoreQueue().getJobs()) {
            if (j.getTargetId() == targetId && !j.isCompleted() && !j.isCanceled()) {
                app.getBackupController().addRestoreJob(j);
                return;
            }
        }
    }

    private BackupTarget getTarget(long targetId) {
        final BackupController backup = app.getBackupController();
        // Null unless the controller exists and is set up, so callers need only one null check.
        return backup != null && backup.isSetUp() ? backup.getBackupTarget(targetId) : null;
    }

    /**
     * Connect to a computer now.
     */
    public void receiveMessage(ComputerConnectRequestMessage msg) {
        // No reply; the request is ignored when the peer layer does not exist.
        if (app.getPeer() != null) {
            app.getPeer().connect(msg.getGuid());
        }
    }

    public void receiveMessage(GetScanStatsMessage msg) {
        final BackupController backup = app.getBackupController();
        // No reply at all while the controller is missing or not set up.
        if (backup != null && backup.isSetUp()) {
            sendResponse(msg, new ScanStatsMessage(backup.getBackupPathsManager().getScanStats()));
        }
    }

    /**
     * Asks the authority to remove a friend; CPCReceiver answers the client with RemoveFriendResponseMessage.
     */
    public void receiveMessage(RemoveFriendMessage msg) {
        // The session id is the request's context, so the authority's answer can be routed back to
        // this client. It is null for a message with no session.
        final Long sessionId = msg.getSession() != null ? Long.valueOf(msg.getSession().getSessionId()) : null;
        // sendToCPC fails when there is no login at the authority. The client then gets error 3001
        // with the authority's address, or an empty string if none is known.
        if (!sendToCPC(new CPCRemoveFriendMessage(msg.getUserId()), sessionId)) {
            sendResponse(msg, new RemoveFriendResponseMessage().addError(3001, getCPCAddress()));
        }
    }

    /**
     * Changes how the data is protected: the account password, a private data password or a custom key. The
     * authority must agree first; CPCReceiver then applies it and answers the client.
     */
    public void receiveMessage(SecurityKeyTypeRequestMessage msg) {
        final SecurityKeyType type = msg.getType();
        PublicKey publicKey = null;
        PrivateKey customKey = null;
        // For PrivatePassword a new public key is built from this computer's private key and the
        // data password. For CustomKey the client's key is taken. For any other type both stay
        // null, and the authority gets a null public key.
        if (SecurityKeyType.PrivatePassword.equals(type)) {
            publicKey = PublicKey.create(app.getComputerUniqueId().getPrivateKey(), msg.getDataPassword());
        } else if (SecurityKeyType.CustomKey.equals(type)) {
            customKey = msg.getPrivateKey();
        }
        final Long sessionId = msg.getSession() != null ? Long.valueOf(msg.getSession().getSessionId()) : null;
        // Whatever handles the authority's answer receives this array, so the order session id,
        // type, public key, custom key is part of the contract.
        final Object[] context = new Object[] { sessionId, type, publicKey, customKey };
        if (!sendToCPC(new CPCSecurityKeyTypeRequestMessage(publicKey), context)) {
            sendResponse(msg, new SecurityKeyTypeResponseMessage().addError(3001, getCPCAddress()));
        }
    }

    /**
     * Stats of the destinations this computer backs up to; target id 0 for all.
     */
    public void receiveMessage(GetBackupStatsMessage msg) {
        final BackupController backup = app.getBackupController();
        if (backup == null) {
            return;
        }
        for (BackupTarget t : backup.getBackupTargets()) {
            // Id 0 matches every target, so one request can get several BackupStatsMessage
            // replies, one per target. It gets none when no id matches or there are no targets.
            if (msg.getTargetId() == 0 || msg.getTargetId() == t.getTargetId()) {
                sendResponse(msg, new BackupStatsMessage(t.getStats()));
            }
        }
    }

    /**
     * Stats of the computers backing up to this one; source id 0 for all.
     */
    public void receiveMessage(GetSourceBackupStatsMessage msg) {
        final BackupController backup = app.getBackupController();
        if (backup == null) {
            return;
        }
        for (BackupSource s : backup.getBackupSources()) {
            // Same matching as for targets: 0 means every source, with one reply each.
            if (msg.getSourceId() == 0 || msg.getSourceId() == s.getSourceId()) {
                sendResponse(msg, new SourceBackupStatsMessage(s.getStats()));
            }
        }
    }

    public void receiveMessage(SetupTwitterRequestMessage msg) {
        // The credentials go to the authority; the thread answers the client with the response
        // message.
        new UIRequestToCPCThread(app, new CPCSetupTwitterRequestMessage(msg.getUserId(), msg.getScreenName(),
                msg.getAccessToken(), msg.getAccessTokenSecret()), msg, new SetupTwitterResponseMessage()).start();
    }

    /**
     * Keeps the friend's local settings and sends the friend to the authority.
     */
    public void receiveMessage(SaveFriendMessage msg) {
        // The local settings are replaced and saved before the authority is asked, so they stay
        // even if the authority refuses.
        if (msg.getConfig() != null) {
            app.getConfig().socialNetwork.userConfigs.replace(msg.getConfig());
            app.getConfig().save();
        }
        new UIRequestToCPCThread(app, new CPCSaveFriendMessage(msg.getUser()), msg, new SaveFriendResponseMessage())
                .start();
    }

    public void receiveMessage(AddFriendDestinationRequestMessage msg) {
        // The code goes to the authority, and the thread answers the client.
        new UIRequestToCPCThread(app, new CPCAddFriendDestinationRequestMessage(msg.getCode()), msg,
                new AddFriendDestinationResponseMessage()).start();
    }

    /**
     * Changes the user details and/or the licence key at the authority; CPCReceiver applies a licence that comes
     * back and answers the client with AccountResponseMessage.
     */
    public void receiveMessage(AccountMessage msg) {
        final Long sessionId = msg.getSession() != null ? Long.valueOf(msg.getSession().getSessionId()) : null;
        // Same routing as for RemoveFriendMessage: the session id travels as context, and an
        // unreachable authority gives error 3001 at once.
        if (!sendToCPC(new CPCAccountMessage(msg.getUser(), msg.getLicenseKey(), msg.isReset()), sessionId)) {
            sendResponse(msg, new AccountResponseMessage().addError(3001, getCPCAddress()));
        }
    }

    public void receiveMessage(WebLoginKeyRequestMessage msg) {
        new UIRequestToCPCThread(app, new CPCWebLoginKeyRequestMessage(), msg, new WebLoginKeyResponseMessage()).start();
    }

    /**
     * The authority composes and delivers the notification about this computer; no answer.
     */
    public void receiveMessage(SendNotificationRequestMessage msg) {
        final PeerController peer = app.getPeer();
        // The checks short-circuit. A missing peer layer, no login at the authority, or a refused
        // send is only logged, and the client never gets a reply.
        if (peer == null || !peer.isCPCLoggedIn() || !peer.sendMessage(peer.getCPC(), new CPCSendNotificationRequestMessage(
                app.getGuid(), msg.getNotification(), msg.getDeliveryMethod(), msg.getNotificationParams()))) {
            log.info("Notification not sent to the authority. " + msg);
        }
    }

    // ////////////////////////////////////////////
    // Restore tree: answered from the archive kept here (a BackupSource), or asked of the destination holding the
    // archive (a BackupTarget); its answer comes back as a backup query event (sendBackupQueryResult)
    // ////////////////////////////////////////////

    public void receiveMessage(com.ixlatra.service.ui.message.GetChildrenFileVersionsMessage msg) {
        final BackupQueryData q = msg.getBackupQueryData();
        SecureFileVersionSet set = null;
        try {
            final BackupSource s = getArchiveHere(q);
            // There are three outcomes. The query is answered here from the local archive; or it
            // is sent on to the destination and returns without a reply, the answer arriving later
            // through sendBackupQueryResult; or it is answered now with an empty set whose query
            // carries the error code.
            if (s != null) {
                set = s.getChildrenFileVersions(q);
            } else if (askDestination(q, new GetChildrenFileVersionsMessage(q))) {
                return;
            }
        } catch (Exception e) {
            queryFailed(q, e);
        }
        // Also reached after a failure, so the client always gets a result, an empty set when none
        // was read.
        sendMessage(msg, new GetChildrenFileVersionsResultMessage(q, set != null ? set : new SecureFileVersionSet()));
    }

    public void receiveMessage(com.ixlatra.service.ui.message.GetAllVersionsMessage msg) {
        final BackupQueryData q = msg.getBackupQueryData();
        VersionSet set = null;
        try {
            final BackupSource s = getArchiveHere(q);
            // Same flow as the children query, for every version of a file.
            if (s != null) {
                set = s.getAllVersions(q);
            } else if (askDestination(q, new GetAllVersionsMessage(q))) {
                return;
            }
        } catch (Exception e) {
            queryFailed(q, e);
        }
        sendMessage(msg, new GetAllVersionsResultMessage(q, set != null ? set : new VersionSet()));
    }

    public void receiveMessage(com.ixlatra.service.ui.message.GetFileContentsMessage msg) {
        final BackupQueryData q = msg.getBackupQueryData();
        FileContents contents = null;
        try {
            final BackupSource s = getArchiveHere(q);
            if (s != null) {
                contents = s.getFileContents(q);
            } else if (askDestination(q, new GetFileContentsMessage(q))) {
                return;
            }
        } catch (Exception e) {
            queryFailed(q, e);
        }
        // Same flow again; the fallback here is empty contents for the queried file id.
        sendMessage(msg, new GetFileContentsResultMessage(q, contents != null ? contents : new FileContents(q
                .getFileId())));
    }

    /**
     * The private key of the message opens the file names. At a destination the names are matched in this
     * computer's copy of the destination's manifest and the destination answers with the versions of those files.
     */
    public void receiveMessage(com.ixlatra.service.ui.message.SearchFileVersionsMessage msg) {
        final BackupQueryData q = msg.getBackupQueryData();
        SecureFileVersionSet set = null;
        try {
            // Building the cipher can throw before any branch runs; that failure goes to
            // queryFailed like the others.
            final Blowfish128 cipher = new PrivateKey(msg.getPrivateKey()).getCipher128();
            final BackupSource s = getArchiveHere(q);
            final BackupTarget t = getTarget(q.getTargetId());
            // Branch order: the archive held here; then this computer's own backup at the
            // destination (the source ids match); then another of the user's computers at a
            // connected destination; otherwise NOT_INITIALIZED.
            if (s != null) {
                set = s.searchFileVersions(q, msg.getSearchRegex(), cipher);
            } else if (t != null && q.getSourceId() == t.getSourceId()) {
                final List<FileId> fileIds = new ArrayList<FileId>();
                // Names are matched in the local manifest copy, so only file ids go to the
                // destination. The manifest is closed in finally even if the search throws, and a
                // null manifest sends an empty id list.
                final Manifest manifest = t.getManifestMgr().openManifest();
                if (manifest != null) {
                    try {
                        for (SecureFileVersion v : manifest.searchForFileVersions(msg.getSearchRegex(), 0, true,
                                cipher).getFileVersions()) {
                            fileIds.add(v.getFileId());
                        }
                    } finally {
                        t.getManifestMgr().closeManifest(manifest);
                    }
                }
                if (askDestination(q, new SearchFileVersionsMessage(q, fileIds))) {
                    return;
                }
            } else if (t != null && t.isConnected()) {
                // another computer of the user that backs up to the destination: its names are matched in the
                // paths of its files that the destination sends
                final SecureBackupFilePaths paths = t.getRelatedPathsFile(q.getSourceId());
                // A missing paths file skips the ask. In every failing case the code is then
                // forced to NOT_INITIALIZED, replacing whatever askDestination may have set.
                if (paths != null && askDestination(q, new SearchFileVersionsMessage(q, paths.getFileIdsBySourcePath(
                        msg.getSearchRegex(), true, cipher)))) {
                    return;
                }
                q.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
            } else {
                q.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
            }
        } catch (Exception e) {
            queryFailed(q, e);
        }
        sendMessage(msg, new SearchFileVersionsResultMessage(q, set != null ? set : new SecureFileVersionSet()));
    }

    /**
     * The destination's answer to a restore query, to every client; each client keeps the answers for the backup
     * it shows.
     */
    public void sendBackupQueryResult(ABackupQueryEvent event) {
        // Every client gets the answer. Event types other than the four handled here are dropped
        // without any message.
        final BackupQueryData q = event.getBackupQueryData();
        if (event instanceof ChildrenFileVersionsEvent) {
            sendBroadcast(new GetChildrenFileVersionsResultMessage(q, ((ChildrenFileVersionsEvent) event)
                    .getFileVersionSet()));
        } else if (event instanceof SearchFileVersionsEvent) {
            sendBroadcast(new SearchFileVersionsResultMessage(q, ((SearchFileVersionsEvent) event)
                    .getFileVersionSet()));
        } else if (event instanceof AllVersionsEvent) {
            sendBroadcast(new GetAllVersionsResultMessage(q, ((AllVersionsEvent) event).getVersionSet()));
        } else if (event instanceof FileContentsEvent) {
            sendBroadcast(new GetFileContentsResultMessage(q, ((FileContentsEvent) event).getFileContents()));
        }
    }

    /**
     * The archive of the query when this computer holds it.
     */
    private BackupSource getArchiveHere(BackupQueryData q) {
        final BackupController backup = app.getBackupController();
        // Null when the controller is missing or not set up, or when no archive for this source
        // and target pair is held here.
        return backup != null && backup.isSetUp() ? backup.getBackupSource(q.getSourceId(), q.getTargetId()) : null;
    }

    /**
     * Sends the query to the destination holding the archive; false (with the error set on the query) when there is
     * no such destination or it is not connected.
     */
    private boolean askDestination(BackupQueryData q, IMessage query) {
        final BackupTarget t = getTarget(q.getTargetId());
        // A send failure is logged and then treated like a missing or disconnected destination.
        if (t != null && t.isConnected()) {
            try {
                t.sendMessage(query);
                return true;
            } catch (Exception e) {
                log.log(Level.INFO, "Unable to ask the destination " + t + ", " + e);
            }
        }
        // An error already set on the query is kept; only an unset one becomes NOT_INITIALIZED.
        if (q.getErrorCode() == null) {
            q.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
        }
        return false;
    }

    private static void queryFailed(BackupQueryData q, Exception e) {
        log.log(Level.WARNING, "Restore query failed, " + q + ", " + e, e);
        // A FileNotFoundException, being an IOException, maps to IO_EXCEPTION. Any exception that
        // is neither crypto nor IO maps to SEVERE.
        q.setErrorCode(e instanceof CryptoException ? BackupQueryErrorCode.CRYPTO_EXCEPTION
                : e instanceof java.io.IOException ? BackupQueryErrorCode.IO_EXCEPTION : BackupQueryErrorCode.SEVERE);
    }

    /**
     * Stats of the restore from the destination (a BackupTarget), or of the restore another computer runs from the
     * archive kept here.
     */
    public void receiveMessage(GetRestoreStatsMessage msg) {
        final BackupController backup = app.getBackupController();
        // No reply while the controller is missing or not set up.
        if (backup == null || !backup.isSetUp()) {
            return;
        }
        final BackupTarget t = backup.getBackupTarget(msg.getTargetId());
        final BackupSource s = backup.getBackupSource(msg.getSourceId(), msg.getTargetId());
        // The destination's own restore stats win. Only without them are the stats of a restore
        // run from the archive here used, and with neither no reply is sent.
        final RestoreStats stats = t != null && t.getRestoreStats() != null ? t.getRestoreStats()
                : s != null ? s.getRemoteRestoreStats() : null;
        if (stats != null) {
            sendResponse(msg, new RestoreStatsMessage(stats));
        }
    }

    public void receiveMessage(GetFreeSpaceMessage msg) {
        final Path path = msg.getPath();
        // The reply is -1 when no path is given.
        sendResponse(msg, new GetFreeSpaceResponseMessage(path != null ? DiskSpace.getFreeSpace(new File(path
                .getSafePath())) : -1));
    }

    // ////////////////////////////////////////////
    // Data password, backup code, destinations
    // ////////////////////////////////////////////

    /**
     * The data password opens the private key kept (encrypted) in the public key; the backup layer gets the key
     * and tells the clients.
     */
    public void receiveMessage(UseDataPasswordRequestMessage msg) {
        final UseDataPasswordResponseMessage response = new UseDataPasswordResponseMessage();
        // A wrong password, a missing public key and a failure while opening all come back as null
        // and give INCORRECT_PASSWORD.
        final PrivateKey key = openDataKey(msg.getDataPassword());
        if (key == null) {
            response.addError(CPErrors.UseDataPassword.INCORRECT_PASSWORD);
        } else {
            // The key is handed over with the key type already stored for this computer and with
            // its current public key.
            app.getBackupController().setSecurityKey(app.getComputerUniqueId().getSecurityKeyType(), key,
                    app.getComputerUniqueId().getPublicKey());
        }
        sendResponse(msg, response);
    }

    /**
     * The current data password must open the private key; the key is then kept under the new password, once the
     * authority stored the new public key.
     */
    public void receiveMessage(ChangeDataPasswordRequestMessage msg) {
        final SimpleResponseMessage response = new SimpleResponseMessage(SimpleRequestMessage.MessageId.CHANGE_DATA_PASSWORD);
        final PrivateKey key = openDataKey(msg.getCurrentPassword());
        // An empty new password is refused with the same INCORRECT_PASSWORD error as a wrong
        // current one.
        if (key == null || !LangUtils.hasValue(msg.getNewPassword())) {
            response.addError(CPErrors.UseDataPassword.INCORRECT_PASSWORD);
            sendResponse(msg, response);
        } else {
            // The new public key wraps the same private key under the new password;
            // DataPasswordChange answers the client later.
            new DataPasswordChange(app, key, PublicKey.create(key, msg.getNewPassword()), msg, response).start();
        }
    }

    /**
     * Sends the new public key to the authority and, when it agrees, keeps it with the private key.
     */
    public static class DataPasswordChange extends UIRequestToCPCThread {
        /**
         * Held until the authority answers, so the key pair it agreed to is the one applied.
         */
        private final CPService app;
        private final PrivateKey privateKey;
        private final PublicKey publicKey;

        DataPasswordChange(CPService app, PrivateKey privateKey, PublicKey publicKey, RequestMessage uiRequest,
                AbstractServiceResponseMessage uiResponse) {
            super(app, new CPCSecurityKeyTypeRequestMessage(publicKey), uiRequest, uiResponse);
            this.app = app;
            this.privateKey = privateKey;
            this.publicKey = publicKey;
        }

        @Override
        public void receiveMessage(CPCResponseMessage cpcResponse) {
            // The key is set only on success, and before super answers the client, so a client
            // told of success already has the new key in place.
            if (cpcResponse.isSuccess()) {
                app.getBackupController().setSecurityKey(SecurityKeyType.PrivatePassword, privateKey, publicKey);
            }
            super.receiveMessage(cpcResponse);
        }
    }

    /**
     * The private key that the data password opens, null for a wrong password.
     */
    private PrivateKey openDataKey(String dataPassword) {
        final PublicKey publicKey = app.getComputerUniqueId().getPublicKey();
        try {
            // A missing public key gives null. Any RuntimeException while opening is logged and
            // treated like a wrong password.
            return publicKey != null ? publicKey.getPrivateKey(dataPassword) : null;
        } catch (RuntimeException e) {
            log.log(Level.INFO, "Unable to open the data key, " + e);
            return null;
        }
    }

    /**
     * This computer saved at the authority without a backup code gets a new one; the new code comes with the social
     * network.
     */
    public void receiveMessage(ResetBackupCodeRequestMessage msg) {
        // The computer sent carries only this computer's GUID.
        new UIRequestToCPCThread(app, new CPCSaveComputerMessage(new Computer(app.getGuid())), msg,
                new ResetBackupCodeResponseMessage()).start();
    }

    /**
     * Keeps the destination's local settings and saves the computer at the authority; a computer newly marked as
     * destination is started being used, one unmarked or deleted is stopped.
     */
    public void receiveMessage(SaveDestinationMessage msg) {
        // Local settings are saved even when the computer is null or the authority later refuses.
        if (msg.getConfig() != null) {
            app.getConfig().socialNetwork.computerConfigs.replace(msg.getConfig());
            app.getConfig().save();
        }
        final Computer c = msg.getComputer();
        // Without a computer the client is answered at once and the authority is not asked.
        if (c == null) {
            sendResponse(msg, new SaveDestinationResponseMessage());
            return;
        }
        final CPCSaveComputerMessage cpcRequest = new CPCSaveComputerMessage(c);
        final Computer known = app.getComputer(c.getGuid());
        // wasTarget reflects the computer as known here before this save.
        final boolean wasTarget = known != null && known.isTarget();
        // Worked cases: a computer that was not a target and is now marked target and not deleted
        // starts being used. A target now unmarked or deleted stops being used. Any other change,
        // such as renaming a target, sends neither flag.
        if (c.isTarget() && !c.isDeleted() && !wasTarget) {
            cpcRequest.startUsing();
        } else if ((!c.isTarget() || c.isDeleted()) && wasTarget) {
            cpcRequest.stopUsing();
        }
        new UIRequestToCPCThread(app, cpcRequest, msg, new SaveDestinationResponseMessage()).start();
    }

    /**
     * The folders (by the filter) of this computer: with connect the roots and the folders down to the default path,
     * else the folders in the default path. The request's context tells the client which folder was loaded.
     */
    public void receiveMessage(LoadRemotePathRequestMessage msg) {
        final List<RemotePath> paths = new ArrayList<RemotePath>();
        final String path = msg.getDefaultPath();
        // With connect, the default path's own entries are not listed. For a default path /a/b the
        // roots come first, then the entries of /a, then those of /, nearest ancestor first.
        if (msg.isConnect()) {
            paths.addAll(getRootPaths().values());
            for (File f = path != null ? new File(path).getParentFile() : null; f != null; f = f.getParentFile()) {
                paths.addAll(listFolder(f, msg.getIncludeFilter()));
            }
        } else if (path != null) {
            // Without connect, only the default path's entries are sent; a null path is answered
            // with an empty list.
            paths.addAll(listFolder(new File(path), msg.getIncludeFilter()));
        }
        sendResponse(msg, new LoadRemotePathResponseMessage(paths));
    }

    private static List<RemotePath> listFolder(File folder, java.io.FileFilter filter) {
        final List<RemotePath> paths = new ArrayList<RemotePath>();
        // listFiles gives null for a path that is not a readable directory, which yields an empty
        // list. The entries are sorted by File ordering.
        final File[] files = filter != null ? folder.listFiles(filter) : folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                paths.add(new RemotePath(f));
            }
        }
        return paths;
    }

    // ////////////////////////////////////////////
    // Copy jobs (the service's file copier queue)
    // ////////////////////////////////////////////

    /**
     * The copy job by its id, or the job copying the archive of the source at the target; sourceMissing when this
     * computer holds no such archive.
     */
    public void receiveMessage(CopyJobRequestMessage msg) {
        final JobQueue<CopyJob> queue = app.getModel().getCopyQueue();
        CopyJob job = null;
        boolean sourceMissing = false;
        // A job id takes precedence. Otherwise both GUIDs are needed; with only one of them, the
        // reply carries no job and sourceMissing false.
        if (msg.getJobId() != null) {
            job = queue.getJob(msg.getJobId().longValue());
        } else if (msg.getSourceGuid() != null && msg.getTargetGuid() != null) {
            // The loop does not stop at a match, so the last matching job in the list is the one
            // answered.
            for (CopyJob j : queue.list()) {
                if (j instanceof SourceManifestCopyJob
                        && ((SourceManifestCopyJob) j).getSourceGuid() == msg.getSourceGuid().longValue()
                        && ((SourceManifestCopyJob) j).getTargetGuid() == msg.getTargetGuid().longValue()) {
                    job = j;
                }
            }
            final BackupController backup = app.getBackupController();
            final BackupSource s = backup != null && backup.isSetUp() ? backup.getBackupSource(msg.getSourceGuid()
                    .longValue(), msg.getTargetGuid().longValue()) : null;
            // sourceMissing is true only when no job was found and either there is no archive here
            // for the pair or its manifest path does not exist on disk.
            sourceMissing = job == null && (s == null || !new File(s.getManifestMgr().getManifestPath()).exists());
        }
        final CopyJobResponseMessage response = new CopyJobResponseMessage(job);
        response.setSourceMissing(sourceMissing);
        sendResponse(msg, response);
    }

    public void receiveMessage(CopyJobCancelRequestMessage msg) {
        final JobQueue<CopyJob> queue = app.getModel().getCopyQueue();
        final CopyJob job = queue.getJob(msg.getJobId());
        // A finished job is dropped from the queue. Any other id, whether running, waiting or
        // unknown, goes to cancel. No reply is sent.
        if (job != null && job.isDone()) {
            queue.remove(msg.getJobId());
        } else {
            queue.cancel(msg.getJobId());
        }
    }

    /**
     * Moves the archive of the source kept here into the folder: the job goes on the copy queue, the client gets it
     * and then asks for it by its id. Backup waits meanwhile; once copied, the computer keeps its archives in the
     * folder (the config is saved, stored at the authority and sent to the clients) and the archive is opened there.
     * An archive cannot move into itself.
     */
    public void receiveMessage(final MoveJobRequestMessage msg) {
        final SourceManifestCopyJob job = msg.getJob();
        final BackupController backup = app.getBackupController();
        final BackupSource s = backup != null && backup.isSetUp() ? backup.getBackupSource(job.getSourceGuid(),
                job.getTargetGuid()) : null;
        // Without that archive here, the client is answered with sourceMissing and nothing is
        // queued.
        if (s == null) {
            final CopyJobResponseMessage response = new CopyJobResponseMessage();
            response.setSourceMissing(true);
            sendResponse(msg, response);
            return;
        }
        final File archive = new File(s.getManifestMgr().getManifestPath());
        final File folder = new File(msg.getDestination());
        // The archive folder moves into the chosen folder, so the job's destination is that folder
        // plus the archive's own name. For archive /d/123 and folder /e, the destination is
        // /e/123.
        job.add(archive.getPath(), folder.getPath(), CopyJob.Option.MOVE);
        job.setDestination(new File(folder, archive.getName()).getPath());
        // The error is set before queuing when the folder is the archive itself or isParent holds
        // for the pair. The job still goes to the copier, and the listener below then releases the
        // backup.
        if (archive.equals(folder) || FileUtility.isParent(archive, folder)) {
            job.setError(CopyJob.Error.DESTINATION_UNAVAILABLE);
        }
        final JobQueue<CopyJob> queue = app.getModel().getCopyQueue();
        // The listener is added before the job reaches the copier, so its stop event cannot be
        // missed.
        queue.addListener(new IListener() {
            public void handleEvent(IEvent event) {
                // Events for other jobs, and stops that leave this job not done, are ignored. The
                // listener removes itself only on this job's final stop.
                if (!job.equals(((JobQueue.JobStoppedEvent) event).getJob()) || !job.isDone()) {
                    return;
                }
                queue.removeListener(this);
                if (!job.isError() && !job.isCanceled()) {
                    // The folder is recorded for the other computer of the pair: the target when
                    // this computer is the source, else the source. The config is saved and pushed
                    // to the clients before the archive is reopened at its new path.
                    keepArchiveFolder(job.getSourceGuid() == app.getGuid() ? job.getTargetGuid() : job.getSourceGuid(),
                            folder.getPath());
                    app.saveConfig();
                    sendConfigResponse(null);
                    try {
                        s.updateManifestPath(job.getDestination());
                    } catch (Exception e) {
                        log.log(Level.WARNING, "Unable to open the moved archive " + job.getDestination(), e);
                    }
                }
                // Runs on success, error and cancel alike, pairing with the backupNotReady below
                // so backup is never left held by this move.
                s.backupReady(BackupNotReadyCode.MANIFEST_MOVED);
            }
        }, JobQueue.JobStoppedEvent.class);
        // Backup of this archive is held before the copy starts. The client then gets the queued
        // job and asks for it by id.
        s.backupNotReady(BackupNotReadyCode.MANIFEST_MOVED);
        app.getFileCopier().add(job);
        sendResponse(msg, new CopyJobResponseMessage(job));
    }

    // ////////////////////////////////////////////
    // Archives in folders (child computers) and attached archives
    // ////////////////////////////////////////////

    /**
     * A folder without an archive becomes a new child computer (a destination) keeping its archives there; for a
     * folder holding an archive the client gets its properties (to attach it).
     */
    public void receiveMessage(CreateFolderArchiveRequestMessage msg) {
        final CreateFolderArchiveResponseMessage response = new CreateFolderArchiveResponseMessage();
        // An archive already in the folder, or one level below it, is answered with its
        // properties, and no child computer is made.
        final Properties archive = findArchive(new File(msg.getPath()));
        if (archive != null) {
            response.setArchiveProperties(archive);
            sendResponse(msg, response);
            return;
        }
        // The new child has a fresh generated GUID, this computer as parent, the folder path as
        // name and the target flag set. The folder is recorded in the config before the authority
        // is asked, so it stays even if that request fails.
        final Computer child = new Computer(UniqueId.generateId());
        child.setParentGuid(app.getGuid());
        child.setName(msg.getPath());
        child.setTarget(true);
        keepArchiveFolder(child.getGuid(), msg.getPath());
        new UIRequestToCPCThread(app, new CPCSaveChildComputerMessage(child), msg, response).start();
    }

    public void receiveMessage(FindArchiveRequestMessage msg) {
        // A null directory, or a folder without an archive, is answered with ARCHIVE_NOT_FOUND and
        // null properties.
        final Properties archive = msg.getDirectory() != null ? findArchive(new File(msg.getDirectory())) : null;
        final FindArchiveResponseMessage response = new FindArchiveResponseMessage(archive);
        if (archive == null) {
            response.addError(CPErrors.Import.ARCHIVE_NOT_FOUND);
        }
        sendResponse(msg, response);
    }

    /**
     * Attaches the archive found: this computer's archive in a folder of its child computer, or another computer's
     * archive that backs up here from now on. The archive kept before for the same backup, if any, is answered.
     */
    public void receiveMessage(AttachArchiveRequestMessage msg) {
        final BackupServerProperties archive = new BackupServerProperties(msg.getArchiveProperties());
        final String location = archive.getLocation();
        // The location must be an existing directory; otherwise the client gets ARCHIVE_NOT_FOUND
        // and nothing changes.
        if (location == null || !new File(location).isDirectory()) {
            sendResponse(msg, new AttachArchiveResponseMessage().addError(CPErrors.Import.ARCHIVE_NOT_FOUND));
            return;
        }
        final Long childGuid = msg.getChildGuid();
        // With a child GUID the archive is attached to that child; without one, to this computer.
        final long targetGuid = childGuid != null ? childGuid.longValue() : app.getGuid();
        final BackupController backup = app.getBackupController();
        final BackupSource before = backup != null && backup.isSetUp() ? backup.getBackupSource(archive.getGuid(),
                targetGuid) : null;
        final File beforeFile = before != null ? new File(before.getManifestMgr().getManifestPath(),
                IArchiveFileNames.PROPERTIES_NAME) : null;
        // The earlier archive's properties come back only when its properties file exists and it
        // sits in a different folder from the new location. Attaching the same folder again
        // returns null.
        final AttachArchiveResponseMessage response = new AttachArchiveResponseMessage(beforeFile != null
                && beforeFile.isFile() && !beforeFile.getParentFile().equals(new File(location)) ? findArchive(beforeFile
                .getParentFile()) : null);
        // The kept folder is the parent of the archive's folder: for location /x/archives/77 it is
        // /x/archives. It is keyed by the child's GUID for a child, else by the GUID of the
        // archive's computer.
        keepArchiveFolder(childGuid != null ? targetGuid : archive.getGuid(), new File(location).getParent());
        if (childGuid != null) {
            // A Computer with the child GUID is saved at the authority as a target of this
            // computer; otherwise a network with the archive's computer is requested. Either way
            // the thread answers with the response built above.
            final Computer child = new Computer(targetGuid);
            child.setParentGuid(app.getGuid());
            child.setName(new File(location).getParent());
            child.setTarget(true);
            new UIRequestToCPCThread(app, new CPCSaveChildComputerMessage(child), msg, response).start();
        } else {
            new UIRequestToCPCThread(app, new CPCEstablishNetworkRequestMessage(archive.getGuid()), msg, response)
                    .start();
        }
    }

    /**
     * Deletes the archive folder, unless a backup uses it.
     */
    public void receiveMessage(DeleteArchiveRequestMessage msg) {
        final String location = msg.getArchiveProperties() != null ? new BackupServerProperties(msg
                .getArchiveProperties()).getLocation() : null;
        // Only a folder holding an archive properties file is deleted. Anything else is ignored
        // silently, and no reply is sent in any case.
        if (location == null || !new File(location, IArchiveFileNames.PROPERTIES_NAME).isFile()) {
            return;
        }
        final BackupController backup = app.getBackupController();
        if (backup != null) {
            // Every backup entity's manifest path is compared with the location, and a match keeps
            // the folder.
            for (BackupEntity e : backup.getBackupEntities()) {
                if (new File(e.getManifestMgr().getManifestPath()).equals(new File(location))) {
                    log.info("Archive in use, not deleted: " + location);
                    return;
                }
            }
        }
        log.info("Delete archive " + location);
        FileUtility.deleteAll(new File(location));
    }

    /**
     * The properties of the archive in the folder or in one of its folders, null when there is none.
     */
    private static Properties findArchive(File folder) {
        File file = new File(folder, IArchiveFileNames.PROPERTIES_NAME);
        final File[] folders = folder.listFiles();
        // The folder itself is checked first. Only when it holds no properties file are its direct
        // subfolders searched, in sorted order, and the first hit wins. Deeper levels are not
        // searched.
        if (!file.isFile() && folders != null) {
            Arrays.sort(folders);
            for (File f : folders) {
                if (new File(f, IArchiveFileNames.PROPERTIES_NAME).isFile()) {
                    file = new File(f, IArchiveFileNames.PROPERTIES_NAME);
                    break;
                }
            }
        }
        if (!file.isFile()) {
            return null;
        }
        final Properties archive = new Properties();
        // The entries are copied into a new plain Properties object for the caller.
        archive.putAll(new BackupServerProperties(file));
        return archive;
    }

    /**
     * The archives of the computer's backups are kept in the folder; the config is saved.
     */
    private void keepArchiveFolder(long guid, String folder) {
        ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(guid);
        // A computer with no config entry gets one, so the folder is always recorded; an existing
        // folder value is overwritten.
        if (cc == null) {
            cc = new ComputerConfig(guid);
            app.getConfig().socialNetwork.computerConfigs.add(cc);
        }
        cc.manifestPath.setValue(folder);
        app.getConfig().save();
    }

    private boolean sendToCPC(IRequestMessage cpcRequest, Object context) {
        final PeerController peer = app.getPeer();
        // Returns false without a peer layer or without a login at the authority, and otherwise
        // whatever sendRequest reports. The context goes along with the request.
        if (peer == null || !peer.isCPCLoggedIn()) {
            return false;
        }
        return peer.sendRequest(peer.getCPC(), cpcRequest, context);
    }

    private String getCPCAddress() {
        final Computer cpc = app.getCPC();
        // An empty string when the authority computer is not known, so error text never gets a
        // null address.
        return cpc != null ? cpc.getFullAddress() : "";
    }

    // ////////////////////////////////////////////
    // Pushed to the clients
    // ////////////////////////////////////////////

    /**
     * The license state; updatedConfigPassword tells the client to store the new auto-login password.
     */
    public void sendComputerLicense(boolean updatedConfigPassword) {
        sendBroadcast(buildLicenseMessage(updatedConfigPassword));
    }

    /**
     * The config, to the client that asked or (request null) to every client.
     */
    public void sendConfigResponse(RequestMessage request) {
        sendMessage(request, buildConfigResponse());
    }

    public void sendBackupStatsSummary() {
        sendBroadcast(new BackupStatsSummaryMessage(getBackupStatsSummary()));
    }

    /**
     * The start of every destination's backup state, so clients refresh their backup view.
     */
    public void sendAllBackupStats() {
        final BackupController backup = app.getBackupController();
        if (backup == null) {
            return;
        }
        for (BackupTarget t : backup.getBackupTargets()) {
            // The true flag is the isBackupTarget value, which sendBackupStarted takes from the
            // entity itself.
            sendBroadcast(new BackupStartedMessage(t.getSourceId(), t.getTargetId(), true, t.getStats()));
        }
    }

    public void sendComputerConnected(long guid) {
        sendBroadcast(new ComputerConnectedMessage(guid));
    }

    public void sendComputerDisconnected(long guid, IComputer.DisconnectedCode code, int ignored) {
        // The retry time is 0 when there is no peer layer to ask.
        final long nextRetryTime = app.getPeer() != null ? app.getPeer().getNextRetryTime(guid) : 0;
        sendBroadcast(new ComputerDisconnectedMessage(guid, code, nextRetryTime));
    }

    public void sendUpgradingMessage(Long newVersion) {
        sendBroadcast(new UpgradingMessage(newVersion));
    }

    public void sendConnectionDiscoveryStatus(ConnectionDiscoveryStatus status) {
        sendBroadcast(new ConnectionDiscoveryStatusMessage(status));
    }

    public void sendScanStarted() {
        final BackupController backup = app.getBackupController();
        // The scan stats are null while the controller is missing or not set up.
        sendBroadcast(new ScanStartedMessage(backup != null && backup.isSetUp() ? backup.getBackupPathsManager()
                .getScanStats() : null));
    }

    public void sendScanStopped(ScanStats stats) {
        sendBroadcast(new ScanStoppedMessage(stats));
    }

    public void sendBackupStarted(BackupEntity entity) {
        sendBroadcast(new BackupStartedMessage(entity.getSourceId(), entity.getTargetId(), entity.isBackupTarget(),
                entity.getStats()));
    }

    public void sendBackupStopped(BackupEntity entity, boolean completed) {
        // completed chooses BackupCompletedMessage over BackupStoppedMessage; both carry the same
        // fields.
        if (completed) {
            sendBroadcast(new BackupCompletedMessage(entity.getSourceId(), entity.getTargetId(),
                    entity.isBackupTarget(), entity.getStats()));
        } else {
            sendBroadcast(new BackupStoppedMessage(entity.getSourceId(), entity.getTargetId(), entity.isBackupTarget(),
                    entity.getStats()));
        }
    }

    public void sendRestoreStarted(RestoreJob job) {
        sendBroadcast(new RestoreStartedMessage(job));
    }

    public void sendRestoreStopped(RestoreJob job, RestoreStats stats) {
        sendBroadcast(new RestoreStoppedMessage(job, stats));
        // The stopped job's destination may now be free, so the next open job for it is handed
        // over before the clients get the queue, which then shows the handover.
        if (job != null) {
            queueRestore(job.getTargetId());
        }
        sendBroadcast(new RestoreJobsResponseMessage(app.getModel().getRestoreQueue().getJobs()));
    }

    // ////////////////////////////////////////////
    // Paths of this computer
    // ////////////////////////////////////////////

    /**
     * The roots of the file system (drives, volumes), keyed by path.
     */
    public Map<String, RemotePath> getRootPaths() {
        final Map<String, RemotePath> paths = new LinkedHashMap<String, RemotePath>();
        // Keyed by safe path in RootPaths order. Each root is marked with whether its directory
        // exists now.
        for (Volume v : RootPaths.getRootFiles()) {
            final RemotePath p = new RemotePath(v.getRootDir());
            p.setExists(v.getRootDir().exists());
            paths.put(p.getSafePath(), p);
        }
        return paths;
    }

    /**
     * The entries of a folder, keyed by path and sorted by name; empty for a missing or unreadable folder.
     */
    public Map<String, RemotePath> getChildrenPaths(Path parent) {
        final Map<String, RemotePath> paths = new LinkedHashMap<String, RemotePath>();
        // A parent that cannot be listed gives null from listFiles, and so an empty map.
        final File[] files = new File(parent.getSafePath()).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                final RemotePath p = new RemotePath(f);
                p.setExists(f.exists());
                paths.put(p.getSafePath(), p);
            }
        }
        return paths;
    }

    // ////////////////////////////////////////////
    // Helpers
    // ////////////////////////////////////////////

    private UpdateLicenseMessage buildLicenseMessage(boolean updatedConfigPassword) {
        final ServiceModel model = app.getModel();
        final UpdateLicenseMessage msg = new UpdateLicenseMessage();
        // The license is sent only when the model reports one; otherwise null.
        msg.setLicense(model.isLicense() ? model.getLicense() : null);
        msg.setAuthenticated(model.isAuthorized());
        final User me = app.getMyUser();
        // The username is null when no user is known.
        msg.setUsername(me != null ? me.getUsername() : null);
        msg.setPassword(model.getPassword());
        msg.setUpdateConfigPassword(updatedConfigPassword);
        // the key of this computer's archives goes along, unless a private data password keeps it from the client,
        // which then opens the public key with it
        final ComputerUniqueId id = app.getComputerUniqueId();
        final SecurityKeyType type = id.getSecurityKeyType();
        msg.setSecurityKey(type, id.isPrivateKey(), SecurityKeyType.PrivatePassword.equals(type) ? null
                : id.getPrivateKey());
        msg.setPublicKey(id.getPublicKey());
        msg.setAuthorizeRules(model.getAuthRules());
        return msg;
    }

    private GetConfigResponseMessage buildConfigResponse() {
        final ServiceModel model = app.getModel();
        String configXml = null;
        try {
            // A failed serialization is still answered, with a null config, the other model values
            // and error 3002.
            configXml = app.getConfig().toXmlString();
        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to write config xml. " + e, e);
        }
        final GetConfigResponseMessage response = new GetConfigResponseMessage(configXml, model.getAdFeedUrl(),
                model.getTwitterConsumerKey(), model.getTwitterConsumerSecret(), model.getSenderEmail());
        if (configXml == null) {
            response.addError(3002);
        }
        return response;
    }

    private void sendAlerts(IMessage request, boolean newAlert) {
        // newAlert is false when answering a request and true when a change pushes the list.
        sendMessage(request, new AlertListMessage(app.getModel().getAlerts().getAlerts(), newAlert));
    }

    private void sendSocialNetwork(IMessage request) {
        final SocialNetworkModel social = app.getModel().getSocial();
        final User me = app.getMyUser();
        // When no user is known, LOCAL_USER_ID is sent as this computer's user id.
        final int myUserId = me != null ? me.getUserId() : SocialNetworkModel.LOCAL_USER_ID;
        // connection state of each computer as the peer layer knows it
        for (Computer c : social.getComputers()) {
            // Skipped for this computer itself, and for every computer when no peer layer exists.
            if (app.getPeer() != null && !c.isSelf()) {
                c.setConnectedTimeInMillis(app.getPeer().getConnectedTimeInMillis(c.getGuid()));
                c.setDisconnectedCode(app.getPeer().getDisconnectedCode(c.getGuid()));
            }
        }
        // Order of the pushes: users, then computers, then target usages.
        sendMessage(request, new UsersMessage(myUserId, social.getUsers()));
        sendMessage(request, new ComputersMessage(social.getComputers()));
        sendMessage(request, new TargetComputerUsagesMessage(social.getTargetComputerUsages()));
    }

    private com.ixlatra.service.backup.BackupStatsSummary getBackupStatsSummary() {
        final BackupController backup = app.getBackupController();
        // Without a controller, a summary built from 0 and false is sent.
        return backup != null ? backup.getBackupStatsSummary() : new com.ixlatra.service.backup.BackupStatsSummary(0,
                false);
    }
}
