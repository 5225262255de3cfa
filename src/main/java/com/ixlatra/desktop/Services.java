/*
 * Connects the desktop UI to a background service reached through one ServiceClient at a given
 * host and port. Most outgoing calls from the UI are forwarded to the client, either through its
 * own methods or as request messages sent with a requestor or context object. Most incoming
 * messages arrive through the typed receiveMessage overloads and are republished to listeners with
 * sendEvent, either as the message itself or wrapped in a desktop event. A set of flags tracks
 * whether a connection attempt is in progress, established or being stopped, and the connection
 * callbacks turn changes in these flags into connected, failed or disconnected events. The most
 * recently constructed instance is kept in a static field so it can be looked up from anywhere.
 */
package com.ixlatra.desktop;

import com.ixlatra.common.Computer;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.desktop.ads.Ad;
import com.ixlatra.desktop.events.AlertMessageEvent;
import com.ixlatra.desktop.events.service.BackupStatsEvent;
import com.ixlatra.desktop.events.service.BackupStatsSummaryEvent;
import com.ixlatra.desktop.events.service.ConnectFailedEvent;
import com.ixlatra.desktop.events.service.ConnectedEvent;
import com.ixlatra.desktop.events.service.DisconnectedEvent;
import com.ixlatra.desktop.events.service.RegisterResultEvent;
import com.ixlatra.desktop.events.service.RestoreStatsEvent;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.ui.message.AccountMessage;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ActionCompletedMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationRequestMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.BackupStoppedMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.ComputerConnectRequestMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputerUnauthorizedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.ConnectionDiscoveryStatusMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.CopyJobCancelRequestMessage;
import com.ixlatra.service.ui.message.CopyJobRequestMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.DeleteArchiveRequestMessage;
import com.ixlatra.service.ui.message.FindArchiveRequestMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.LoadRemotePathRequestMessage;
import com.ixlatra.service.ui.message.MoveJobRequestMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RegisterResultMessage;
import com.ixlatra.service.ui.message.RemoveFriendMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeRequestMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStatsMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeRequestMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.ixlatra.service.ui.message.ShutdownMessage;
import com.ixlatra.service.ui.message.SourceBackupStatsMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.UpdateConfigRequestMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UpgradingMessage;
import com.ixlatra.service.ui.message.UseDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.ixlatra.service.ui.message.WebLoginKeyRequestMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.event.Publisher;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;

import java.io.FileFilter;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends Publisher, which supplies the sendEvent used throughout, and implements IClientReceiver
 * so the client can report connection changes and deliver messages back to this object.
 */
public class Services extends Publisher implements IClientReceiver {

    private static final Logger log = Logger.getLogger(Services.class.getName());

    private final String host;
    private final int port;
    /**
     * One client carries all traffic; it is built with this object as its receiver, so connection
     * callbacks and replies come back into this instance.
     */
    private final ServiceClient uiClient;

    /**
     * Both flags are only read or written inside synchronized methods. connecting is true from the
     * end of a successful connect() call until the first connected() or disconnected() callback;
     * connected is true from connected() until a disconnect.
     */
    private boolean connecting;
    private boolean connected;
    /**
     * Set by stop() and never cleared, so it silences every disconnected() callback that arrives
     * after stop() has begun.
     */
    private boolean stopping;

    /**
     * Each new Services overwrites this, so getInstance returns the last one constructed.
     */
    private static Services self;

    public static Services getInstance() {
        // Requires a Services to have been constructed first; the assert only fires when
        // assertions are enabled, and otherwise null is returned before construction.
        assert self != null : "Unable to get Services, instance not created yet.";
        return self;
    }

    public Services(final String host, final int port) {
        this.host = host;
        this.port = port;
        // The client gets the fixed name "CPD", this object as its receiver, and a Location built
        // from the stored host and port. The instance is then published for getInstance.
        this.uiClient = new ServiceClient("CPD", this, new Location(this.host, this.port));
        self = this;
    }

    public void stop() {
        // Stopping is flagged before the client is stopped, so a disconnected() callback caused by
        // the shutdown is not reported as a failed connect or a lost connection.
        stopping = true;
        uiClient.stop();
    }

    public synchronized void connect() throws IOException {
        // Clears both flags, asks the client to connect with IServiceMessage as the message type,
        // and only then sets connecting. If the client throws, connecting stays false, so a later
        // disconnected() reports nothing. Because connected() and disconnected() lock the same
        // monitor, a callback from another thread waits until this method has set connecting.
        connected = false;
        connecting = false;
        uiClient.connect(IServiceMessage.class);
        connecting = true;
    }

    /**
     * @see com.renrilin.messaging.ui.IClientReceiver#connected()
     */
    @Override
    public synchronized void connected() {
        // Only the first callback while not connected is acted on. It marks the link up, ends the
        // connecting phase, registers log categories with the client (the Ad class at INFO level)
        // and publishes a ConnectedEvent with true. A repeated callback only logs a warning and
        // sends no second event.
        if (!connected) {
            log.finer("Heard Connected Message");
            connected = true;
            connecting = false;
            uiClient.addLogCategory("");
            uiClient.addLogCategory(Ad.class.getName(), Level.INFO);
            sendEvent(new ConnectedEvent(this, true));
        } else {
            log.warning("Services already connected!");
        }
    }

    /**
     * @see com.renrilin.messaging.ui.IClientReceiver#disconnected()
     */
    @Override
    public synchronized void disconnected() {
        // There are three outcomes. While stopping, nothing is reported. During a connect attempt
        // the link never came up, so a ConnectFailedEvent is sent. After a successful connect, a
        // DisconnectedEvent is sent. When neither flag is set, for example on a second disconnect,
        // the call does nothing.
        if (stopping) {
            return;
        } else if (connecting) {
            connected = false;
            connecting = false;
            sendEvent(new ConnectFailedEvent(this));
        } else if (connected) {
            log.info("DISCONNECTED!");
            connected = false;
            connecting = false;
            sendEvent(new DisconnectedEvent(this));
        }
    }

    /**
     * Synchronized so that callers on other threads see the values last written by connect() and
     * the callbacks.
     */
    public synchronized boolean isConnecting() {
        return connecting;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Catch-all overload required by IClientReceiver: any message passed here is only logged as a
     * warning and is not republished.
     */
    @Override
    public void receiveMessage(Message message) {
        log.warning("ClientMessageReceiver: unhandled message=" + message);
    }

    /**
     * Like most typed overloads below, this republishes the received message object itself as the
     * event, so listeners get the service's message unchanged.
     */
    public void receiveMessage(StatusResponseMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(RegisterResultMessage message) {
        // Only the result code is passed on, wrapped in a RegisterResultEvent.
        sendEvent(new RegisterResultEvent(this, message.getResultCode()));
    }

    public void receiveMessage(ChangePasswordResultMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(ComputerConnectedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(ComputerDisconnectedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(BackupStartedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(BackupStoppedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(BackupCompletedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(ScanStatsMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(RestoreStatsMessage message) {
        // Only the restore statistics are passed on, wrapped in a RestoreStatsEvent.
        sendEvent(new RestoreStatsEvent(this, message.getRestoreStats()));
    }

    public void receiveMessage(BackupStatsMessage message) {
        // The target and source IDs are read from the stats object itself, so each event carries
        // the pair it describes.
        sendEvent(new BackupStatsEvent(this, message.getBackupStats().getTargetId(), message.getBackupStats().getSourceId(), message.getBackupStats()));
    }

    public void receiveMessage(SourceBackupStatsMessage message) {
        // Produces the same BackupStatsEvent as BackupStatsMessage, so per-source and per-target
        // statistics reach listeners as one event type.
        sendEvent(new BackupStatsEvent(this, message.getBackupStats().getTargetId(), message.getBackupStats().getSourceId(), message.getBackupStats()));
    }

    public void receiveMessage(BackupStatsSummaryMessage message) {
        // Only the summary stats are kept, wrapped in a BackupStatsSummaryEvent.
        sendEvent(new BackupStatsSummaryEvent(this, message.getStats()));
    }

    public void receiveMessage(GetFileContentsResultMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(GetRootPathsResponseMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(GetFreeSpaceResponseMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(ComputersMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(TargetComputerUsagesMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(AlertListMessage message) {
        // The alert list becomes an AlertMessageEvent that holds just the alert collection.
        sendEvent(new AlertMessageEvent(this, message.getAlerts()));
    }

    public void receiveMessage(ComputerUnauthorizedMessage message) {

    }

    public void receiveMessage(GetChildrenFileVersionsResultMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(GetAllVersionsResultMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(SearchFileVersionsResultMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(GetHistoryLogResponseMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(RestoreStartedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(RestoreStoppedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(ScanStartedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(ScanStoppedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(UpdateLicenseMessage message) {
        sendEvent(message);
    }

    /**
     * The request methods from here on return nothing. Any reply can only come back later as a
     * message, either into this object or, where a receiver is passed in, to that receiver.
     */
    public void getHistoryLogFile() {
        uiClient.getHistoryLogFile();
    }

    public void removeAlert(final String alertId) {
        uiClient.removeAlert(alertId);
    }

    public void getApplicationStatus() {
        uiClient.getApplicationStatus();
    }

    public void changePassword(final String currentPassword, final String newPassword) {
        uiClient.changePassword(currentPassword, newPassword);
    }

    public void getRootPaths() {
        uiClient.getRootPaths();
    }

    public void getScanStats() {
        uiClient.getScanStats();
    }

    public void getBackupStats(final long targetId) {
        uiClient.getBackupStats(targetId);
    }

    public void getSourceBackupStats(final long sourceId) {
        uiClient.getSourceBackupStats(sourceId);
    }

    /**
     * The source ID comes before the target ID here, the opposite order from the destination-first
     * naming used elsewhere, and both are passed through unchanged.
     */
    public void getRestoreStats(final long sourceId, final long targetId) {
        uiClient.getRestoreStats(sourceId, targetId);
    }

    public void getBackupStatsSummary() {
        uiClient.getBackupStatsSummary();
    }

    public void getComputers() {
        // Always passes true to the client's getComputers, so callers of this wrapper cannot
        // choose the other form.
        uiClient.getComputers(true);
    }

    public void getRestoreJobs() {
        uiClient.getRestoreJobs();
    }

    public void getChildrenPaths(final Path parentPath, final Object receiver, final Object context) {
        // The caller's receiver and context are handed to the client unchanged along with the
        // parent path.
        uiClient.getChildrenPaths(parentPath, receiver, context);
    }

    public void getChildrenFileVersions(final long sourceId, final long targetId, final FileId parentFileId,
            final long timestamp, final boolean includeDeleted) {
        uiClient.getChildrenFileVersions(sourceId, targetId, parentFileId, timestamp, includeDeleted);
    }

    public void searchFileVersions(final long sourceId, final long targetId, final String searchPattern,
            final long fileTimestamp, final boolean includeDeleted, byte[] privateKey) {
        // The private key bytes are forwarded exactly as given, together with the search pattern
        // and the timestamp filters.
        uiClient.searchFileVersions(sourceId, targetId, searchPattern, fileTimestamp, includeDeleted, privateKey);
    }

    public void getAllVersions(final long sourceId, final long targetId, final FileId fileId) {
        uiClient.getAllVersions(sourceId, targetId, fileId);
    }

    public void getFileContents(final long sourceId, final long targetId, final FileId fileId, final long fileTimestamp,
            final boolean includeDeleted) {
        uiClient.getFileContents(sourceId, targetId, fileId, fileTimestamp, includeDeleted);
    }

    public void controlRestore(final long restoreId, final ControlRestoreMessage.Action action) {
        uiClient.controlRestore(restoreId, action);
    }

    public void restoreFiles(final RestoreJob job, final Object requestor) {
        // Maps onto the client's addRestore; the requestor is passed along unchanged with the job.
        uiClient.addRestore(job, requestor);
    }

    public void getAlerts() {
        uiClient.getAlerts();
    }

    public void getDestinations() {
        log.finer("Get Destinations");
    }

    public void sendCommand(final String command) {
        // Forwards a free-form command string to the client without checking it.
        uiClient.sendCommand(command);
    }

    public void receiveMessage(ActionCompletedMessage message) {

    }

    public void receiveMessage(ShutdownMessage message) {
        // Ends the whole JVM with status 0 as soon as the service announces shutdown; no code
        // after this call runs.
        log.info("Exiting... (the service is shutting down)");
        System.exit(0);
    }

    public void receiveMessage(UpgradingMessage message) {
        log.info("The service is upgrading, starting up the UI.  Latest Version:" + message.getNewVersion());
        // Launches the upgrade UI with the announced version. Only when runUpgradeUI returns does
        // the JVM exit with status 0.
        UpgradeUIApp.runUpgradeUI(message.getNewVersion());
        log.info("Exiting... (the service is shutting down)");
        System.exit(0);
    }

    public void receiveMessage(UsersMessage message) {
        sendEvent(message);
    }

    public void removeFriend(final int userId) {
        // Sent with sendMessage rather than sendRequest, so no requestor or context goes with it.
        uiClient.sendMessage(new RemoveFriendMessage(userId));
    }

    public void receiveMessage(RemoveFriendResponseMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(SaveFriendResponseMessage msg) {
        sendEvent(msg);
    }

    public void pauseBackup(final long task, final long pauseUntilWhen) {
        // The task and the pause-until value are forwarded unchanged.
        uiClient.pauseBackup(task, pauseUntilWhen);
    }

    public void updateAccountInformation(final User user, final String licenseKey, final boolean reset) {
        // Sent as a request with a null context, so no caller object is attached to it.
        uiClient.sendRequest(new AccountMessage(user, licenseKey, reset), null);
    }

    public void receiveMessage(AccountResponseMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(GetConfigResponseMessage msg) {
        sendEvent(msg);
    }

    public void getConfig() {
        uiClient.getConfig();
    }

    public void updateConfig(final ServiceConfig config, final Object requestor) {
        // Sends the config with the caller's requestor through the client's dedicated updateConfig
        // method.
        uiClient.updateConfig(config, requestor);
    }

    public void updateConfigWithTweet(final ServiceConfig config, final String statusTweet,
            final String followerTweet, final Object requestor) {
        // Unlike updateConfig, this builds the UpdateConfigRequestMessage here so that the two
        // tweet strings travel with the config.
        uiClient.sendRequest(new UpdateConfigRequestMessage(config, statusTweet, followerTweet), requestor);
    }

    public void receiveMessage(UpdateConfigResponseMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(AddRestoreResponseMessage msg) {
        sendEvent(msg);
    }

    public void ping(final String msg) {
        uiClient.ping(msg);
    }

    public void receiveMessage(PingResponseMessage msg) {
        sendEvent(msg);
    }

    public void saveDestination(final long guid, final Computer computer, final ComputerConfig config, final Object requestor) {
        // Packs the guid, the computer and its config into one SaveDestinationMessage sent with
        // the caller's requestor.
        uiClient.sendRequest(new SaveDestinationMessage(guid, computer, config), requestor);
    }

    public void saveFriend(final int userId, final User user, final UserConfig config,
            final boolean isEnterKeyAction, final Object requestor) {
        // isEnterKeyAction travels in the message unchanged, together with the user ID, the user
        // and the config.
        uiClient.sendRequest(new SaveFriendMessage(userId, user, config, isEnterKeyAction), requestor);
    }

    public void receiveMessage(SaveDestinationResponseMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(RestoreJobsResponseMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(CopyJobResponseMessage msg) {
        sendEvent(msg);
    }

    public void sendMoveJobRequest(final SourceManifestCopyJob srcJob, final String newDstPath, final Object context) {
        // Builds the move request from the existing job and its new destination path; the context
        // goes along with the request.
        final MoveJobRequestMessage request = new MoveJobRequestMessage(srcJob, newDstPath);
        uiClient.sendRequest(request, context);
    }

    public void sendCopyJobRequest(long jobId) {
        // Identifies the copy job only by its ID and uses the one-argument sendRequest, so no
        // context is attached.
        final CopyJobRequestMessage request = new CopyJobRequestMessage();
        request.setJobId(jobId);
        uiClient.sendRequest(request);
    }

    public void sendCopyJobRequest(final long sourceGuid, final long targetGuid, final Object context) {
        // Identifies the copy by a source and target guid pair instead of a job ID, and attaches
        // the caller's context.
        final CopyJobRequestMessage request = new CopyJobRequestMessage();
        request.setSource(sourceGuid, targetGuid);
        uiClient.sendRequest(request, context);
    }

    public void sendCopyJobCancelRequest(long jobId) {
        // Cancellation goes through sendMessage and carries only the job ID.
        final CopyJobCancelRequestMessage request = new CopyJobCancelRequestMessage(jobId);
        uiClient.sendMessage(request);
    }

    public void sendComputerConnect(long guid) {
        // Sent with a null context, so no caller object is attached to the connect request.
        final ComputerConnectRequestMessage request = new ComputerConnectRequestMessage(guid);
        uiClient.sendRequest(request, null);
    }

    public void sendLoadRemotePath(final String defaultPath, final boolean connect, final FileFilter includeFilter,
            final IMessageReceiver receiver, final Object context) {
        // The only call here that uses the three-argument sendRequest, passing an explicit
        // receiver as well as a context alongside the path, the connect flag and the file filter.
        final LoadRemotePathRequestMessage request = new LoadRemotePathRequestMessage(defaultPath, connect,
                includeFilter);
        uiClient.sendRequest(request, receiver, context);
    }

    public void receiveMessage(ConnectionDiscoveryStatusMessage msg) {
        sendEvent(msg);
    }

    public void updateDataPassword(SecurityKeyType securityKeyType, String dataPassword, PrivateKey privateKey,
            Object context) {
        // The key type, the data password and the private key go together in a single
        // SecurityKeyTypeRequestMessage.
        final SecurityKeyTypeRequestMessage request = new SecurityKeyTypeRequestMessage(securityKeyType, dataPassword,
                privateKey);
        uiClient.sendRequest(request, context);
    }

    public void receiveMessage(SecurityKeyTypeResponseMessage msg) {
        sendEvent(msg);
    }

    public void sendUseDataPassword(final String dataPassword, final Object source) {
        // The data password is the only field of the request; the source object goes along as its
        // context.
        final UseDataPasswordRequestMessage request = new UseDataPasswordRequestMessage(dataPassword);
        uiClient.sendRequest(request, source);
    }

    public void receiveMessage(UseDataPasswordResponseMessage msg) {
        sendEvent(msg);
    }

    public void getWebLoginKey(final Object context) {
        // Sent as a WebLoginKeyRequestMessage with no fields set; the caller's context is the only
        // other argument.
        final WebLoginKeyRequestMessage request = new WebLoginKeyRequestMessage();
        uiClient.sendRequest(request, context);
    }

    public void receiveMessage(WebLoginKeyResponseMessage msg) {
        sendEvent(msg);
    }

    public void sendAddFriendDestination(final String code, final Object context) {
        // The code is the only content of the request.
        final AddFriendDestinationRequestMessage request = new AddFriendDestinationRequestMessage(code);
        uiClient.sendRequest(request, context);
    }

    public void receiveMessage(AddFriendDestinationResponseMessage msg) {
        sendEvent(msg);
    }

    public void sendResetBackupCode(final Object context) {
        // The request has no fields set; only the caller's context accompanies it.
        final ResetBackupCodeRequestMessage request = new ResetBackupCodeRequestMessage();
        uiClient.sendRequest(request, context);
    }

    public void receiveMessage(ResetBackupCodeResponseMessage msg) {
        sendEvent(msg);
    }


    public void sendCreateFolder(final String path, final Object context) {
        // Logs the target path at info level before the request is sent.
        log.info("Send request to CPS to create folder at " + path);
        final CreateFolderArchiveRequestMessage request = new CreateFolderArchiveRequestMessage(path);
        uiClient.sendRequest(request, context);
    }

    public void sendFindArchiveRequest(final String selectedDirectory, Object context) {
        // Logs the chosen directory at info level before the request is sent.
        log.info("Send request to CPS to retrieve archive details from " + selectedDirectory);
        final FindArchiveRequestMessage request = new FindArchiveRequestMessage(selectedDirectory);
        uiClient.sendRequest(request, context);
    }

    public void sendAttachArchiveRequest(Properties importPropertiesDetails, Long childGuid, Object context) {
        // childGuid is a boxed Long and is passed exactly as given, so a null value reaches the
        // message as null.
        final AttachArchiveRequestMessage request = new AttachArchiveRequestMessage(importPropertiesDetails, childGuid);
        uiClient.sendRequest(request, context);
    }

    public void sendDeleteArchiveRequest(Properties selectedProperties) {
        // Uses the one-argument sendRequest, so unlike the other archive requests no context is
        // attached.
        final DeleteArchiveRequestMessage request = new DeleteArchiveRequestMessage(selectedProperties);
        uiClient.sendRequest(request);
    }

	/**
	 * Generic entry point for request types that have no wrapper above; the request and context
	 * are passed to the client unchanged.
	 */
	public void sendRequest(IRequestMessage request, Object context) {
		uiClient.sendRequest(request, context);
	}
}
