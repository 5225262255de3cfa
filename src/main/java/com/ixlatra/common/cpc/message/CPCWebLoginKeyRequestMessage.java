/*
 * Has no fields, so fromObject copies nothing. The class, with its serialVersionUID as remote id,
 * is the whole request.
 */
package com.ixlatra.common.cpc.message;

/**
 * Asks the CPC for a key that logs the signed-in user in to the website; the answer is a
 * CPCWebLoginKeyResponseMessage.
 */
public class CPCWebLoginKeyRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 9184192355418097332L;

    public CPCWebLoginKeyRequestMessage() {
    }

    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
