/*
 * Wraps the UI messaging client with one method per service operation. Each method builds a
 * service message from its arguments and hands it to sendMessage, or to sendRequest when a
 * receiver, requestor or context goes along. BackupQueryData bundles the source id, target id,
 * file id, timestamp and include-deleted flag for the version, content and search queries. stop
 * sends an ExitingMessage over an open session, waits half a second, closes the session and then
 * stops the base client.
 */
package com.ixlatra.service.ui.client;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.AlertRemoveMessage;
import com.ixlatra.service.ui.message.AlertRequestMessage;
import com.ixlatra.service.ui.message.ChangePasswordMessage;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.ExitingMessage;
import com.ixlatra.service.ui.message.GetAllVersionsMessage;
import com.ixlatra.service.ui.message.GetBackupStatsMessage;
import com.ixlatra.service.ui.message.GetBackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsMessage;
import com.ixlatra.service.ui.message.GetComputersMessage;
import com.ixlatra.service.ui.message.GetConfigRequestMessage;
import com.ixlatra.service.ui.message.GetFileContentsMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceMessage;
import com.ixlatra.service.ui.message.GetHistoryLogMessage;
import com.ixlatra.service.ui.message.GetRestoreStatsMessage;
import com.ixlatra.service.ui.message.GetRootPathsMessage;
import com.ixlatra.service.ui.message.GetScanStatsMessage;
import com.ixlatra.service.ui.message.GetSourceBackupStatsMessage;
import com.ixlatra.service.ui.message.PauseBackupMessage;
import com.ixlatra.service.ui.message.PauseSystemMessage;
import com.ixlatra.service.ui.message.PingRequestMessage;
import com.ixlatra.service.ui.message.RestoreJobsRequestMessage;
import com.ixlatra.service.ui.message.ResumeSystemMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsMessage;
import com.ixlatra.service.ui.message.StatusQueryMessage;
import com.ixlatra.service.ui.message.StopServiceMessage;
import com.ixlatra.service.ui.message.UpdateConfigRequestMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.messaging.ui.UIClient;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Logger;

public class ServiceClient extends UIClient {

    private static final Logger log = Logger.getLogger(ServiceClient.class.getName());

    /**
     * Passes no message provider to the base class, unlike the four-argument constructor.
     */
    public ServiceClient(String appCode, IClientReceiver reciever, ILocation location) {
        super(appCode, reciever, location);
    }

    public ServiceClient(String appCode, IMessageProvider provider, IClientReceiver receiver, ILocation location) {
        super(appCode, provider, receiver, location);
    }

    @Override
    public void stop() {
        // serverSession is inherited from UIClient; when it is null nothing is sent or closed, and
        // only the base stop runs.
        if (serverSession != null) {
            //if the session is already closed, then there is no reason to send the exiting message.
            if (!serverSession.isClosed()) {
                sendMessage(new ExitingMessage());
                //give the message time to hit the socket, then actually stop the server connection
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException e) {
                    //tried to slepp, but we were interrupted, exit cleanly
                }
            }
            // Reached for both open and already closed sessions, so the session is always closed
            // before super.stop runs.
            serverSession.close();
        }

        super.stop();
    }

    public void getApplicationStatus() {
        final String appCode = getAppCode();
        // The user name is read as an optional property while the home directory has its own
        // getter; both travel with the app code in the status query.
        final String username = SystemProperties.getOptional("user.name");
        final String userHome = SystemProperties.getUserHome();
        log.info("Getting initial application state for " + appCode + ", username=" + username + ", userHome=" + userHome);
        sendMessage(new StatusQueryMessage(appCode, username, userHome));
    }

    /**
     * Send a command to the service
     *
     * @param command
     */
    public void sendCommand(String command) {
        log.info("Sent '" + command + "' to service.");
        sendMessage(new CommandMessage(command));
    }
    
    public void getChildrenPaths(Path parentPath, final Object receiver, Object context) {
        // The only request here that forwards a caller-supplied context along with the receiver.
        sendRequest(new GetChildrenPathsMessage(parentPath), receiver, context);
    }

    public void getAllVersions(long sourceId, long targetId, FileId fileId) {
        // Fixes the timestamp at 0 and includeDeleted at true, so callers choose only the source,
        // target and file.
        sendMessage(new GetAllVersionsMessage(new BackupQueryData(sourceId, targetId, fileId, 0, true)));
    }

    public void getChildrenFileVersions(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted) {
        sendMessage(new GetChildrenFileVersionsMessage(new BackupQueryData(sourceId, targetId, fileId, timestamp, includeDeleted)));
    }

    public void getAlerts() {
        sendMessage(new AlertRequestMessage());
    }

    public void resumeSystem() {
        sendMessage(new ResumeSystemMessage());
    }

    public void controlRestore(long restoreId, ControlRestoreMessage.Action action) {
        sendMessage(new ControlRestoreMessage(restoreId, action));
    }

    public void getFileContents(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted) {
        sendMessage(new GetFileContentsMessage(new BackupQueryData(sourceId, targetId, fileId, timestamp, includeDeleted)));
    }

    public void addRestore(RestoreJob job, Object requestor) {
        // Sent as a request with the requestor attached, unlike the fire-and-forget restore
        // control call above.
        sendRequest(new AddRestoreMessage(job), requestor);
    }

    public void searchFileVersions(long sourceId, long targetId, String searchRegex, long timestamp, boolean includeDeleted, byte[] privateKey) {
        // Uses FileId.NULL_ID because the query is driven by the regex over the source and target
        // pair; the private key is passed through inside the message.
        sendMessage(new SearchFileVersionsMessage(new BackupQueryData(sourceId, targetId, FileId.NULL_ID, timestamp, includeDeleted), searchRegex,
                privateKey));
    }

    public void getRootPaths() {
        sendMessage(new GetRootPathsMessage());
    }

    public void getFreeSpace(Path path) {
        sendMessage(new GetFreeSpaceMessage(path));
    }

    public void getScanStats() {
        sendMessage(new GetScanStatsMessage());
    }

    /**
     * Request all inbound Backup Stats
     */
    public void getBackupStats() {
        // Passes 0 as the target id; the one-argument overload sends a given id in the same
        // message type.
        sendMessage(new GetBackupStatsMessage(0));
    }

    /**
     * Request all inbound Backup Stats from a targetId
     */
    public void getBackupStats(long targetId) {
        // Passing 0 here sends the same message as the no-argument form.
        sendMessage(new GetBackupStatsMessage(targetId));
    }
    
    public void getRestoreStats(long sourceId, long targetId) {
        sendMessage(new GetRestoreStatsMessage(sourceId, targetId));
    }

    /**
     * Request all sources Backup Stats
     */
    public void getSourceBackupStats() {
        // Same 0 convention as getBackupStats, here applied to the source id.
        sendMessage(new GetSourceBackupStatsMessage(0));
    }

    public void getSourceBackupStats(long sourceId) {
        sendMessage(new GetSourceBackupStatsMessage(sourceId));
    }

    public void removeAlert(String alertId) {
        sendMessage(new AlertRemoveMessage(alertId));
    }

    public void changePassword(String currentPasswordHash, String newPassword) {
        // The current password is sent as a hash but the new one as given; both go in one
        // fire-and-forget message.
        ChangePasswordMessage message = new ChangePasswordMessage();
        message.setCurrentPasswordHash(currentPasswordHash);
        message.setNewPassword(newPassword);
        sendMessage(message);
    }

    public void getComputers(boolean includeEvents) {
        sendMessage(new GetComputersMessage(includeEvents));
    }

    public void getRestoreJobs() {
        sendMessage(new RestoreJobsRequestMessage());
    }

    public void getHistoryLogFile() {
        sendMessage(new GetHistoryLogMessage());
    }

    /**
     * minutes goes into the message unchanged; no range check happens here.
     */
    public void pauseSystem(int minutes) {
        sendMessage(new PauseSystemMessage(minutes));
    }

    public void getBackupStatsSummary() {
        sendMessage(new GetBackupStatsSummaryMessage());
    }

    public void exiting() {
        // Sends only the exiting notice, without the delay and session close that stop performs.
        sendMessage(new ExitingMessage());
    }

    public void stopService() {
        sendMessage(new StopServiceMessage());
    }

    /**
     * resumeTime is forwarded as is; its unit and meaning are set by whatever handles
     * PauseBackupMessage.
     */
    public void pauseBackup(long guid, long resumeTime) {
        sendMessage(new PauseBackupMessage(guid, resumeTime));
    }

    public void getConfig() {
        // A null receiver is passed, so no caller object is attached for the reply.
        sendRequest(new GetConfigRequestMessage(), null);
    }

    public void updateConfig(ServiceConfig config, Object requestor) {
        // requestor is forwarded as the receiver for the reply to the config update.
        sendRequest(new UpdateConfigRequestMessage(config), requestor);
    }

    /**
     * Send simple ping message to the server.
     */
    public void ping(String msg) {
        // Uses sendRequest with a null receiver, like getConfig.
        sendRequest(new PingRequestMessage(msg), null);
    }

}
