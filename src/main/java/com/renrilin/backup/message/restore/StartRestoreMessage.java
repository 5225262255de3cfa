/*
 * Sends a SecureRestoreJob to the restore sender as the message's single object payload.
 * getRemoteRestoreJob casts that payload back.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.messaging.message.ObjectMessage;
import com.renrilin.messaging.security.ISecureMessage;

/**
 * Instructs the restore sender to begin the restore
 */
public final class StartRestoreMessage extends ObjectMessage implements IBackupSourceMessage, ISecureMessage {

    private static final long serialVersionUID = 4211554008713776378L;

    public StartRestoreMessage() {
    }

    public StartRestoreMessage(SecureRestoreJob job) {
        super(job);
    }

    public SecureRestoreJob getRemoteRestoreJob() {
        // Throws ClassCastException if the stored object is not a SecureRestoreJob; a null payload
        // returns null.
        return (SecureRestoreJob)super.getObject();
    }

    public long getRemoteId() {
        return 4211554008713776378L;
    }

}
