/*
 * A test client that connects to a backup service at a given address and port and reacts to the
 * service's messages, mostly by logging them. In source mode it asks for the root's child file
 * versions once connected; in the other mode it calls resumeSystem. Some handlers send the next
 * request: file contents lead to adding a restore job, a started restore leads to stats requests
 * every second, and a completed restore leads to a file search. A finished scan fetches the
 * config, and its reply flips the selected backup path and sends the config back. All of these
 * requests go through the single ServiceClient created in start, so start must run before any
 * handler.
 */
package com.ixlatra.service.ui.client;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ActionCompletedMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.BackupStoppedMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputerUnauthorizedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RegisterResultMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStatsMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.ShutdownMessage;
import com.ixlatra.service.ui.message.SourceBackupStatsMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Format42;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.utils.AWorker;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Receives service callbacks as typed receiveMessage overloads, one per message class, and sends
 * follow-up requests through uiClient.
 */
public class TestApp implements IClientReceiver {
    private static final Logger log = Logger.getLogger(TestApp.class.getName());

    /**
     * Set once in start from the command-line mode; connected and the restore-stopped handler
     * branch on it.
     */
    private boolean source; // source or dest?
    private ServiceClient uiClient;
    /**
     * Passed as the version time both to the restore group and to the file search, so both use the
     * same point in time.
     */
    private final long restoreTimestamp = 0;
    /**
     * sourceId and targetId hold the same value and are always passed together, as a source/target
     * pair in restore and search calls.
     */
    private final long sourceId = 54L;
    private final long targetId = 54L;
    private ILocation location;
    /**
     * The single path put into the restore group that the file-contents handler builds.
     */
    private Path restorePath;

    /**
     * Stores the location and mode before building the client, because the client gets this object
     * as its receiver and callbacks read these fields. Connection is the last step.
     */
    public void start(boolean isSource, ILocation location) throws IOException {
        this.location = location;
        this.source = isSource;
        this.uiClient = new ServiceClient("TestApp", this, this.location);
        uiClient.addLogCategory(TestApp.class.getName());
        connect();
    }

    /**
     * Hands the service message interface to the client; it is reused by the first connect and by
     * every reconnect after a disconnect.
     */
    private void connect() throws IOException {
        uiClient.connect(IServiceMessage.class);
    }

    // ---------------------------- IClientReceiver interface --------------------------------------------------
    
    @Override
    public void connected() {
        // Source mode starts from the root FileId with 0 and true as the last arguments; the other
        // mode only asks the service to resume.
        if(source) {
            uiClient.getChildrenFileVersions( targetId, sourceId, FileId.ROOT_ID, 0, true );
        } else {
            uiClient.resumeSystem();
        }
    }

    @Override
    public void disconnected() {
        // Reconnects at once on each disconnect; if that connect throws, the stack trace is
        // printed and no further attempt is made from here.
        log.info("Disconnected");
        try {
            connect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void receiveMessage(Message message) {
        // Fallback for any message that has no typed overload; it only logs a warning.
        log.warning("ClientMessageReceiver: unhandled message="+message);
    }

    public void receiveMessage(ScanStartedMessage message) {
        log.info("File scan started!");
    }

    public void receiveMessage(ScanStoppedMessage message) {
        log.info("File scan stopped!");
        // The end of a scan starts the config round trip, which is finished by the
        // GetConfigResponseMessage handler below.
        uiClient.getConfig();
    }

    public void receiveMessage(ScanStatsMessage message) {
        log.info("ScanStats: " + message.getScanStats());
    }

    public void receiveMessage(BackupStartedMessage message) {
        log.info("Backup started!");
    }

    public void receiveMessage(BackupStoppedMessage message) {
        log.info("Backup stopped!");
    }

    public void receiveMessage(BackupCompletedMessage message) {
        log.info("Backup completed!");
        if(source) {
        }
    }

    public void receiveMessage(BackupStatsMessage message) {
        BackupStats bs = message.getBackupStats();
        log.info("BackupStats: " + bs + "\n-------");
    }
    
    public void receiveMessage(SourceBackupStatsMessage message) {
        BackupStats bs = message.getBackupStats();
        log.info("SourceBackupStats: " + bs + "\n-------");
    }

    public void receiveMessage(GetChildrenPathsResultMessage message) {
    }

    public void receiveMessage(GetAllVersionsResultMessage message) {
        VersionSet versionSet = message.getVersionSet();
        // The collection is raw, so each element is cast to Version while iterating.
        Collection versions = versionSet.getVersions();
        log.info("GetAllVersionsResult: "+message.getBackupQueryData()+", #versions="+versions.size());
        Version version;
        for(Iterator iter=versions.iterator();iter.hasNext();) {
            version = (Version) iter.next();
            // The version timestamp is read as epoch milliseconds and wrapped in a Date so the log
            // shows a readable time.
            log.info("version date: "+new Date(version.getTimestamp())+", "+version);
        }
    }

    public void receiveMessage(GetFileContentsResultMessage message) {
        FileContents fc = message.getFileContents();
        log.info("GetFileContentsResult: fileContents="+fc);
        // Builds a restore job with id 1 for the fixed source/target pair. The file count is
        // directories plus files, so 3 directories and 10 files give 13. The byte count is the
        // reported size, and the job restores into "/restore/".
        RestoreJob ins = new RestoreJob(1, sourceId, targetId);
        ins.setNumFilesToRestore(fc.getNumDirectories() + fc.getNumFiles());
        ins.setNumBytesToRestore(fc.getSize());
        ins.setRestorePath("/restore/");
        PathSet pathSet = new PathSet();
        pathSet.addPath(this.restorePath);
        ins.addRestoreGroup(pathSet, restoreTimestamp);
        // Passes this object along with the job; the service's reply arrives as an
        // AddRestoreResponseMessage.
        uiClient.addRestore(ins, this);
    }

    public void receiveMessage(RestoreStartedMessage message) {
        log.info("Restore started!  targetId="+message.getTargetId());
        // Starts polling. Each RestoreStatsMessage reply schedules the next request one second
        // later, so polling goes on as long as replies keep coming.
        getRestoreStats();
    }

    public void receiveMessage(RestoreStoppedMessage message) {
    	if (message.getRestoreJob().isCompleted()) {
    		// (?i) makes the match ignore case, so a full match of .*txt accepts names such as
    		// NOTES.TXT or notes.txt.
    		String regex = "(?i).*txt";
    		log.info("Restore completed!");
    		if(source) {
    			log.info("Search for files - regex=" + regex);
    			// Only source mode searches, using the same restoreTimestamp as the restore
    			// itself; true and null are passed as the last two arguments.
    			uiClient.searchFileVersions( targetId, sourceId, regex, restoreTimestamp, true, null );
    		}
    	} else {
    		log.info("Restore stopped!  targetId="+message.getTargetId());
    	}

    }
    
    public void receiveMessage(RestoreStatsMessage message) {
        log.info("RestoreStats: " + message.getRestoreStats());
        // Asks again after each reply, which keeps the one-second stats loop running.
        getRestoreStats();
    }
    
    public void receiveMessage(StatusResponseMessage message) {
        log.info("StatusMessage : " + message);
    }
    
    public void receiveMessage(RegisterResultMessage message) {
        log.info("RegisterResultMessage - " + message.toString());
    }
    
    public void receiveMessage(ComputerConnectedMessage message) {
        log.info("Computer connected");
    }
    
    public void receiveMessage(ComputerDisconnectedMessage message) {
        log.info("Computer disconnected");
    }
    
    public void receiveMessage(ComputerUnauthorizedMessage message) {
        log.info("Computer unauthorized");
    }
    
    public void receiveMessage(ComputersMessage message) {
        log.info(message.toString());
    }
    
    public void receiveMessage(TargetComputerUsagesMessage message) {
        log.info(message.toString());
    }
    
    public void receiveMessage(ActionCompletedMessage message) {
        log.info("Action completed");
    }
    
    public void receiveMessage(GetHistoryLogResponseMessage message) {
        log.info(message.toString());
    }

    public void receiveMessage(BackupStatsSummaryMessage message) {
        log.info("BackupStatsSummary: " + message.getStats());
    }
    public void receiveMessage(LoginResponseMessage message) {
        log.info(message.toString());
    }
    
    public void receiveMessage(GetConfigResponseMessage msg) {
        try {
            log.info(msg.toString());
            // The reply carries the whole config as XML, which is parsed into a fresh
            // ServiceConfig before it is changed and sent back.
            ServiceConfig config = new ServiceConfig();
            config.fromXml(msg.getConfigXml());
            PathSet pathSet = config.serviceBackup.backup.backupPaths.pathSet.getValue();
            File test1 = new File("c:/testuser/dirA");
            File test2 = new File("c:/testuser/sample");
            // toggle the backup selection between the two test paths
            if(pathSet.isSelected(test1)) {
                config.serviceBackup.backup.backupPaths.pathSet.clear();
                config.serviceBackup.backup.backupPaths.pathSet.addPath(new Path(test2.getPath(), false));
            } else {
                config.serviceBackup.backup.backupPaths.pathSet.clear();
                config.serviceBackup.backup.backupPaths.pathSet.addPath(new Path(test1.getPath(), true));
            }
            // The original response message is sent with the changed config; the answer comes back
            // as UpdateConfigResponseMessage. A failure in parsing or updating only prints a stack
            // trace.
            uiClient.updateConfig(config, msg);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public void receiveMessage(UpdateConfigResponseMessage msg) {
        log.info(msg.toString());
    }
    
    public void receiveMessage( GetRootPathsResponseMessage message ) {
        log.info("BackupPaths: " + message.getRoots());
    }
    
    public void receiveMessage( GetFreeSpaceResponseMessage message ) {
    }

    public void receiveMessage(AccountResponseMessage msg) {
        log.info(msg.toString());
    }

    public void receiveMessage( AddRestoreResponseMessage msg ) {
        log.info(msg.toString());
    }
    public void receiveMessage( PingResponseMessage msg ) {
        log.info(msg.toString());
    }
    public void receiveMessage( SaveDestinationResponseMessage msg ) {
        log.info(msg.toString());
    }
    public void receiveMessage( RestoreJobsResponseMessage msg ) {
        log.info(msg.toString());
    }
    public void receiveMessage( CopyJobResponseMessage msg ) {
        log.info(msg.toString());
    }

    // ---------------------------- main --------------------------------------------------------------------

    public static void main(String[] args) {
        try {
            // "clean" deletes every subdirectory of backups/ under the working directory, together
            // with its contents; plain files in backups/ are left in place.
            if(args.length == 1 && "clean".equals(args[0])) {
                String base = "backups/";
                File[] children = new File(base).listFiles();
                for(int i=0;i<children.length;i++) {
                    if(children[i].isDirectory()) {
                        FileUtility.deleteAll(children[i]);
                    }
                }
            } else if(args.length == 3) {
                // Three arguments are mode, address and port. Any first argument other than
                // exactly "source" gives the other mode, and a port that is not a number throws
                // NumberFormatException, which the outer catch prints.
                boolean source = "source".equals(args[0]);
                String addr = args[1];
                int port = Integer.parseInt(args[2]);
                // Logging is started at FINE before the client is created, so messages from
                // connecting are already formatted.
                Format42.start(Level.FINE);
                TestApp app = new TestApp();
                app.start(source,  new Location(addr,port));
            } else {
                System.out.println("INVALID ARGS!");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One-shot thread that waits one second and then asks for backup stats for targetId. An
     * interrupt only prints a trace, and the request is still sent.
     */
    private void getBackupStats() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                uiClient.getBackupStats(targetId);
            }
        }).start();
    }

    /**
     * Same one-second delay as getBackupStats, but asks for restore stats for the source/target
     * pair; repeated calls from the RestoreStats handler form the polling loop.
     */
    private void getRestoreStats() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                uiClient.getRestoreStats(sourceId, targetId);
            }
        }).start();
    }

    private int pauseCount = 0;
    /**
     * After 15 seconds, asks the service to pause the backup identified by guid, passing 60000,
     * and counts the request in pauseCount.
     */
    private void pauseBackup(final long guid) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                uiClient.pauseBackup(guid, 60000);
                pauseCount++;
            }
        }).start();
    }

    /**
     * Each doWork call requests a stats summary and then waits up to 500 ms on the worker's own
     * monitor, which spaces out the requests.
     */
    private class StatsSummaryWorker extends AWorker {
        public StatsSummaryWorker() {
            super("StatsSummaryWorker");
        }
        @Override
        protected void doWork() throws Exception {
            uiClient.getBackupStatsSummary();
            synchronized(this) {
                wait(500);
            }
        }
        @Override
        protected boolean handleException(Throwable t) {
            // Returns true for every throwable; what that means is decided by AWorker.
            return true;
        }
    }

    public void receiveMessage( UpdateLicenseMessage msg ) {
    }
    public void receiveMessage( AlertListMessage msg ) {
    }
    /**
     * A shutdown notice from the service ends the whole JVM with status 0 after logging entry.
     */
    public void receiveMessage( ShutdownMessage message ) {
        log.entering("TestApp", "receiveMessage");
        System.exit(0);
    }

    public void receiveMessage( UsersMessage msg ) {
        log.info(msg.toString());
    }

    public void receiveMessage( RemoveFriendResponseMessage msg ) {
    	log.info(msg.toString());
    }

    public void receiveMessage( SaveFriendResponseMessage msg ) {
    	log.info(msg.toString());
    }

}
