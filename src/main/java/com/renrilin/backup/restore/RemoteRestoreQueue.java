package com.renrilin.backup.restore;

import com.renrilin.backup.BackupSource;
import com.renrilin.backup.exception.QueueNotRunningException;
import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.restore.FileRestoreFailedMessage;
import com.renrilin.backup.message.restore.RestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreStoppedMessage;
import com.renrilin.backup.save.BackupData;

import java.util.logging.Logger;

public class RemoteRestoreQueue extends RestoreQueue {

    private static final Logger log = Logger.getLogger(RemoteRestoreQueue.class.getName());

    public RemoteRestoreQueue(BackupSource backupSource, ManifestManager manifestManager, SecureRestoreJob job) {
        super(backupSource, manifestManager, job);
    }

    @Override
    protected RestoreResult processRestoreTodo(RestoreTodo todo) throws QueueNotRunningException, Exception {
        SecureFileVersion fileVersion = todo.getFileVersion();
        IBackupHandler restoreHandler = todo.getBackupHandler();
        restoreHandler.init(env, new RestoreControl(), fileVersion);
        RestoreResult result = restoreHandler.executeRemoteRestore(todo.getFileHistory());
        return result;
    }

    @Override
    protected boolean isOk() {
        return backupSource.isAuthorized();
    }

    @Override
    protected void kill(String msg, Throwable e) {
        super.kill(msg, e);
        backupSource.stopRemoteRestore(0);
    }

    @Override
    protected void restoreStarted(RestoreJob job) throws Exception {
        // The source records the start before the started message is sent.
        backupSource.restoreStarted(job);
        backupSource.sendMessage(new RestoreStartedMessage());
    }

    @Override
    protected void restoreStopped(boolean completed, boolean error) throws Exception {
        // The problem count is read from the source's remote stats, since this queue keeps none.
        // The job then goes to the source, and its session timestamp goes into the stopped
        // message.
        restoreJob.setCompleted(completed, backupSource.getRemoteRestoreStats().getProblemCount());
        backupSource.restoreStopped(restoreJob);
        backupSource.sendMessage(new RestoreStoppedMessage(completed, error, restoreJob.getSessionTimestamp()));
    }

    @Override
    protected void notifyFileRestoreStarted(RestoreTodo todo) throws Exception {
        backupSource.fileRestoreStarted(todo.getFileVersion());
    }

    @Override
    public void trackRestoreData(BackupData backupData) {
        backupSource.restoreBackupData(backupData);
    }

    @Override
    protected void notifyFileRestoreDone(RestoreTodo todo) throws Exception {
        backupSource.fileRestoreDone(todo.getFileVersion());
    }

    @Override
    protected void notifyFileRestoreFailed(RestoreTodo todo, RestoreResult result) throws Exception {
        // The result is passed to the source as given; no default is built for a null result here.
        // The failure message then follows.
        backupSource.fileRestoreFailed(todo.getFileVersion(), result);
        backupSource.sendMessage(new FileRestoreFailedMessage(todo.getFileVersion()));
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("RemoteRestoreQueue@").append(hashCode());
        buffer.append("[ ");
        buffer.append(super.toString());
        buffer.append("]");
        return buffer.toString();
    }

}
