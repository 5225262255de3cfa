/*
 * Asks the service to resume after a pause. It has no fields, so fromObject does nothing, and the
 * type together with its remote id is the whole request.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Resumes the paused service.
 */
public class ResumeSystemMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -2239839063951707409L;

    public ResumeSystemMessage() {
    }

    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
