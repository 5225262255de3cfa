/*
 * Adds no fields. The outcome lives in the base response class, and this class's serialVersionUID
 * serves as its remote id.
 */
package com.ixlatra.common.cpc.message;

/**
 * Answer of the CPC to a CPCEstablishNetworkRequestMessage; a failure carries the errors.
 */
public class CPCEstablishNetworkResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -3130097554627224641L;

    public CPCEstablishNetworkResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
