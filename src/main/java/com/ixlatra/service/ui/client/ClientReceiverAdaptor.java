/*
 * No-op IClientReceiver: connection, disconnection and incoming messages are all ignored, so
 * subclasses override only the callbacks they handle.
 */
package com.ixlatra.service.ui.client;

import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;

/**
 * IClientReceiver that ignores everything; subclasses override only the callbacks they need.
 */
public class ClientReceiverAdaptor implements IClientReceiver {

    public void connected() {
    }

    public void disconnected() {
    }

    public void receiveMessage(Message message) {
    }
}
