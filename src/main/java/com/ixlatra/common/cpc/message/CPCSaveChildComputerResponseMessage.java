/*
 * Adds no fields. The base response holds the outcome, and this class's serialVersionUID is
 * returned as its remote id.
 */
package com.ixlatra.common.cpc.message;

/**
 * Answer of the CPC to a CPCSaveChildComputerMessage; a failure carries the errors.
 */
public class CPCSaveChildComputerResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -564649981391123006L;

    public CPCSaveChildComputerResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
