package com.ixlatra.service.ui.message;

import com.renrilin.messaging.ui.ISessionMessage;

/**
 * Marks the messages between the UI clients (desktop, console) and the service. A client
 * connects with this type, so every implementing class is a message of the UI connection.
 */
public interface IServiceMessage extends ISessionMessage {
}
