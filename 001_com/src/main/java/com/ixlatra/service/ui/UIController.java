package com.ixlatra.service.ui;

import com.ixlatra.common.Computer;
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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The service side of the UI connection. It listens on the configured UI location (127.0.0.1:4243 by default),
 * answers the requests of the desktop and console clients, and pushes model changes (alerts, users, computers) and
 * backup events to every connected client.
 */
public class UIController extends UIServer implements IServerReceiver, Model.IModelObserver {
    private static final Logger log = Logger.getLogger(UIController.class.getName());

    private final CPService app;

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
        super.start();
        final ServiceModel model = app.getModel();
        model.getAlerts().addObserver(this);
        model.getSocial().addObserver(this);
        log.info("UI LISTENING on " + getLocation().getFullAddress());
    }

    @Override
    public void stop() {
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
        log.info("UI command: " + msg.getCommand());
        app.runCommand(msg.getCommand());
    }

    public void receiveMessage(PingRequestMessage msg) {
        sendResponse(msg, new PingResponseMessage(msg.getMessage()));
    }

    /**
     * A client starting up: it gets the license, config, social network, alerts and the backup summary.
     */
    public void receiveMessage(StatusQueryMessage msg) {
        final Session session = msg.getSession();
        if (session != null && LangUtils.hasValue(msg.getAppCode())) {
            session.put(Property.APP_CODE, msg.getAppCode());
        }
        log.info("Status query from " + msg.getAppCode() + ", username=" + msg.getUsername());
        sendMessage(msg, new StatusResponseMessage(app.getConfig().channelPartner.getValue(), false));
        sendMessage(msg, buildLicenseMessage(false));
        sendMessage(msg, buildConfigResponse());
        sendSocialNetwork(msg);
        sendAlerts(msg, false);
        sendMessage(msg, new BackupStatsSummaryMessage(getBackupStatsSummary()));
    }

    public void receiveMessage(GetConfigRequestMessage msg) {
        sendResponse(msg, buildConfigResponse());
    }

    /**
     * Applies the config the client sent, saves it and stores it at the authority.
     */
    public void receiveMessage(UpdateConfigRequestMessage msg) {
        UpdateConfigResponseMessage response;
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
        final AlertModel alerts = app.getModel().getAlerts();
        if (alerts.remove(msg.getAlertId())) {
            app.getModel().save();
            alerts.notifyObservers();
        }
    }

    public void receiveMessage(GetComputersMessage msg) {
        sendSocialNetwork(msg);
    }

    /**
     * The history file (log/history.log) as it is on disk.
     */
    public void receiveMessage(GetHistoryLogMessage msg) {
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
        if (msg.isRegister()) {
            error = Authorizer.register(msg.getFirstName(), msg.getLastName(), msg.getUsername(), msg.getPassword(),
                    msg.getRegistrationKey(), msg);
        } else {
            error = Authorizer.login(msg.getUsername(), msg.getPassword(), msg);
        }
        if (error != null) {
            final LoginResponseMessage response = new LoginResponseMessage();
            response.addError(error);
            sendResponse(msg, response);
        }
    }

    public void receiveMessage(ChangePasswordMessage msg) {
        final CPCChangePasswordMessage cpcRequest = new CPCChangePasswordMessage(msg.getCurrentPasswordHash(),
                msg.getNewPassword(), app.getComputerUniqueId().getPublicKey());
        new UIRequestToCPCThread(app, cpcRequest, msg, new ChangePasswordResultMessage()).start();
    }

    public void receiveMessage(GetRootPathsMessage msg) {
        sendResponse(msg, new GetRootPathsResponseMessage(getRootPaths().values()));
    }

    public void receiveMessage(GetChildrenPathsMessage msg) {
        final Path parent = msg.getParentPath();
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
        if (job == null) {
            response.addError(3002);
        } else {
            app.getModel().getRestoreQueue().add(job);
            app.getModel().save();
        }
        sendResponse(msg, response);
        sendBroadcast(new RestoreJobsResponseMessage(app.getModel().getRestoreQueue().getJobs()));
    }

    public void receiveMessage(ControlRestoreMessage msg) {
        final RestoreJob job = app.getModel().getRestoreQueue().get(msg.getRestoreId());
        if (job == null) {
            log.info("Restore job not found, restoreId=" + msg.getRestoreId());
            return;
        }
        if (msg.getAction() == ControlRestoreMessage.Action.REMOVE) {
            job.setCanceled(true);
            app.getModel().getRestoreQueue().remove(msg.getRestoreId());
        } else if (msg.getAction() == ControlRestoreMessage.Action.STOP) {
            job.setCanceled(true);
        } else {
            job.setCanceled(false);
        }
        app.getModel().save();
        sendBroadcast(new RestoreJobsResponseMessage(app.getModel().getRestoreQueue().getJobs()));
    }

    /**
     * Connect to a computer now.
     */
    public void receiveMessage(ComputerConnectRequestMessage msg) {
        if (app.getPeer() != null) {
            app.getPeer().connect(msg.getGuid());
        }
    }

    public void receiveMessage(GetScanStatsMessage msg) {
        final BackupController backup = app.getBackupController();
        if (backup != null && backup.isSetUp()) {
            sendResponse(msg, new ScanStatsMessage(backup.getBackupPathsManager().getScanStats()));
        }
    }

    /**
     * Asks the authority to remove a friend; CPCReceiver answers the client with RemoveFriendResponseMessage.
     */
    public void receiveMessage(RemoveFriendMessage msg) {
        final Long sessionId = msg.getSession() != null ? Long.valueOf(msg.getSession().getSessionId()) : null;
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
        if (SecurityKeyType.PrivatePassword.equals(type)) {
            publicKey = PublicKey.create(app.getComputerUniqueId().getPrivateKey(), msg.getDataPassword());
        } else if (SecurityKeyType.CustomKey.equals(type)) {
            customKey = msg.getPrivateKey();
        }
        final Long sessionId = msg.getSession() != null ? Long.valueOf(msg.getSession().getSessionId()) : null;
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
            if (msg.getSourceId() == 0 || msg.getSourceId() == s.getSourceId()) {
                sendResponse(msg, new SourceBackupStatsMessage(s.getStats()));
            }
        }
    }

    public void receiveMessage(SetupTwitterRequestMessage msg) {
        new UIRequestToCPCThread(app, new CPCSetupTwitterRequestMessage(msg.getUserId(), msg.getScreenName(),
                msg.getAccessToken(), msg.getAccessTokenSecret()), msg, new SetupTwitterResponseMessage()).start();
    }

    /**
     * Keeps the friend's local settings and sends the friend to the authority.
     */
    public void receiveMessage(SaveFriendMessage msg) {
        if (msg.getConfig() != null) {
            app.getConfig().socialNetwork.userConfigs.replace(msg.getConfig());
            app.getConfig().save();
        }
        new UIRequestToCPCThread(app, new CPCSaveFriendMessage(msg.getUser()), msg, new SaveFriendResponseMessage())
                .start();
    }

    public void receiveMessage(AddFriendDestinationRequestMessage msg) {
        new UIRequestToCPCThread(app, new CPCAddFriendDestinationRequestMessage(msg.getCode()), msg,
                new AddFriendDestinationResponseMessage()).start();
    }

    private boolean sendToCPC(IRequestMessage cpcRequest, Object context) {
        final PeerController peer = app.getPeer();
        if (peer == null || !peer.isCPCLoggedIn()) {
            return false;
        }
        return peer.sendRequest(peer.getCPC(), cpcRequest, context);
    }

    private String getCPCAddress() {
        final Computer cpc = app.getCPC();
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
            sendBroadcast(new BackupStartedMessage(t.getSourceId(), t.getTargetId(), true, t.getStats()));
        }
    }

    public void sendComputerConnected(long guid) {
        sendBroadcast(new ComputerConnectedMessage(guid));
    }

    public void sendComputerDisconnected(long guid, IComputer.DisconnectedCode code, int ignored) {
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
    }

    // ////////////////////////////////////////////
    // Paths of this computer
    // ////////////////////////////////////////////

    /**
     * The roots of the file system (drives, volumes), keyed by path.
     */
    public Map<String, RemotePath> getRootPaths() {
        final Map<String, RemotePath> paths = new LinkedHashMap<String, RemotePath>();
        for (Volume v : RootPaths.getRootFiles()) {
            final RemotePath p = new RemotePath(v.getRootDir());
            paths.put(p.getSafePath(), p);
        }
        return paths;
    }

    /**
     * The entries of a folder, keyed by path and sorted by name; empty for a missing or unreadable folder.
     */
    public Map<String, RemotePath> getChildrenPaths(Path parent) {
        final Map<String, RemotePath> paths = new LinkedHashMap<String, RemotePath>();
        final File[] files = new File(parent.getSafePath()).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                final RemotePath p = new RemotePath(f);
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
        msg.setLicense(model.isLicense() ? model.getLicense() : null);
        msg.setAuthenticated(model.isAuthorized());
        final User me = app.getMyUser();
        msg.setUsername(me != null ? me.getUsername() : null);
        msg.setPassword(model.getPassword());
        msg.setUpdateConfigPassword(updatedConfigPassword);
        msg.setSecurityKey(app.getComputerUniqueId().getSecurityKeyType(), app.getComputerUniqueId().isPrivateKey(),
                null);
        msg.setAuthorizeRules(model.getAuthRules());
        return msg;
    }

    private GetConfigResponseMessage buildConfigResponse() {
        final ServiceModel model = app.getModel();
        String configXml = null;
        try {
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
        sendMessage(request, new AlertListMessage(app.getModel().getAlerts().getAlerts(), newAlert));
    }

    private void sendSocialNetwork(IMessage request) {
        final SocialNetworkModel social = app.getModel().getSocial();
        final User me = app.getMyUser();
        final int myUserId = me != null ? me.getUserId() : SocialNetworkModel.LOCAL_USER_ID;
        // connection state of each computer as the peer layer knows it
        for (Computer c : social.getComputers()) {
            if (app.getPeer() != null && !c.isSelf()) {
                c.setConnectedTimeInMillis(app.getPeer().getConnectedTimeInMillis(c.getGuid()));
                c.setDisconnectedCode(app.getPeer().getDisconnectedCode(c.getGuid()));
            }
        }
        sendMessage(request, new UsersMessage(myUserId, social.getUsers()));
        sendMessage(request, new ComputersMessage(social.getComputers()));
        sendMessage(request, new TargetComputerUsagesMessage(social.getTargetComputerUsages()));
    }

    private com.ixlatra.service.backup.BackupStatsSummary getBackupStatsSummary() {
        final BackupController backup = app.getBackupController();
        return backup != null ? backup.getBackupStatsSummary() : new com.ixlatra.service.backup.BackupStatsSummary(0,
                false);
    }
}
