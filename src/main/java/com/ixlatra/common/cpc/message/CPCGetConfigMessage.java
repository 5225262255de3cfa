/*
 * Has no fields, so the class fully states the request. getRemoteId returns the serialVersionUID
 * as the id that names this kind of message.
 */
package com.ixlatra.common.cpc.message;

/**
 * Asks the CPC for the central copy of this client's config.xml; the answer is a
 * CPCConfigResponseMessage.
 */
public class CPCGetConfigMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 4608274168087930627L;

    public CPCGetConfigMessage() {
    }

    /**
     * There are no fields, so there is nothing to copy.
     */
    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
