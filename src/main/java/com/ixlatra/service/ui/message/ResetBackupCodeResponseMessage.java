/*
 * Answers a backup code reset and has no fields of its own. fromObject only passes the copy on to
 * the parent, and getRemoteId returns this class's constant.
 */
package com.ixlatra.service.ui.message;

/**
 * Answer to a ResetBackupCodeRequestMessage.
 */
public class ResetBackupCodeResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -2755188283612834343L;

    public ResetBackupCodeResponseMessage() {
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
