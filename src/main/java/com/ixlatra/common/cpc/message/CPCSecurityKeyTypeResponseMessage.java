/*
 * Adds no fields to the base response, so the class itself, with its serialVersionUID used as
 * remote id, marks the answer.
 */
package com.ixlatra.common.cpc.message;

/**
 * Answer of the CPC to a CPCSecurityKeyTypeRequestMessage; a failure carries the errors.
 */
public class CPCSecurityKeyTypeResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -2471112427620328571L;

    public CPCSecurityKeyTypeResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
