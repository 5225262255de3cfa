/*
 * Binds the library's set-message-type result into the service's messaging, with the serial
 * version uid as its remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;

/**
 * The service's answer to a SetMessageTypeMessage: the client is connected.
 */
public class SetMessageTypeResultMessage extends com.renrilin.messaging.ui.message.SetMessageTypeResultMessage implements IMessage {

    private static final long serialVersionUID = -3685784896832711448L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
