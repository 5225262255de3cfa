/*
 * Request for the root paths; it has no fields, so the type alone carries the request.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class GetRootPathsMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 8010978701546506625L;

    public GetRootPathsMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Left empty because there are no fields to copy.
     */
    @Override
    public void fromObject(Object o) {
    }
}
