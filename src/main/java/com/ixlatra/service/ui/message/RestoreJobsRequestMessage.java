/*
 * Asks the service for its restore jobs and carries nothing else, which is why fromObject is
 * empty. Only the type and its remote id mark the request.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks for the restore jobs; the answer is a RestoreJobsResponseMessage.
 */
public class RestoreJobsRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 267307295140687992L;

    public RestoreJobsRequestMessage() {
    }

    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
