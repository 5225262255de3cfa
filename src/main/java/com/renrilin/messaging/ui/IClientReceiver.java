/*
 * Callback contract for a UI client: connection accepted, connection ended, and a catch-all
 * receiveMessage for messages with no more specific method.
 */
package com.renrilin.messaging.ui;

import com.renrilin.messaging.message.Message;

/**
 * The UI client's receiver: told when the connection to the service is up and when it is gone.
 */
public interface IClientReceiver extends IReceiver
{
    /**
     * The service accepted the message type sent on connect.
     */
    public void connected();

    public void disconnected();

    /**
     * Takes any message that has no more specific receiveMessage method.
     */
    public void receiveMessage(Message message);
}
