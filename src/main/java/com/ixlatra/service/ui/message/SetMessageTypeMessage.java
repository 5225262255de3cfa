/*
 * Binds the library's set-message-type message into the service's messaging by supplying a remote
 * id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;

/**
 * The service's own form of the message a UI client sends once connected: the message type it
 * wants to receive and its session id.
 */
public class SetMessageTypeMessage extends com.renrilin.messaging.ui.message.SetMessageTypeMessage implements IMessage {

    private static final long serialVersionUID = -3191154530912541265L;

    public SetMessageTypeMessage() {
    }

    @Override
    public long getRemoteId() {
        // The remote id is the serial version uid, so changing that constant changes the id too.
        return serialVersionUID;
    }
}
