/*
 * Request with no payload; fromObject copies nothing, and getRemoteId returns the
 * serialVersionUID, the only value the class supplies.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks for the file scan stats; the answer is a ScanStatsMessage.
 */
public class GetScanStatsMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -7391478179528703723L;

    public GetScanStatsMessage() {
    }

    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
