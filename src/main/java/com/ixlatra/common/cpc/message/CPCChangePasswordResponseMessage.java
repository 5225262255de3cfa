/*
 * Adds no fields of its own. Its class, and its serialVersionUID returned as remote id, tell this
 * answer apart from other responses.
 */
package com.ixlatra.common.cpc.message;

/**
 * Answer of the CPC to a CPCChangePasswordMessage; a failure carries the errors.
 */
public class CPCChangePasswordResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 1618656650853112151L;

    public CPCChangePasswordResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
