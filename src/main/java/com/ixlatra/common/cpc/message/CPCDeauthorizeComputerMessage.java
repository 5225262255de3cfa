/*
 * Has no fields, so the class itself is the command, identified by its serialVersionUID returned
 * as remote id.
 */
package com.ixlatra.common.cpc.message;

/**
 * Sent by the CPC to make this computer deauthorize (log out).
 */
public class CPCDeauthorizeComputerMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -2255954424562497566L;

    public CPCDeauthorizeComputerMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
