/*
 * A signal with no fields: receiving it is the whole message. Its serialVersionUID doubles as the
 * remote id that identifies it.
 */
package com.ixlatra.common.cpc.message;

/**
 * Sent by the CPC when the central copy of this client's config.xml changed; the client then asks for it with a CPCGetConfigMessage.
 */
public class CPCConfigChangedMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 1229436810832477451L;

    public CPCConfigChangedMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
