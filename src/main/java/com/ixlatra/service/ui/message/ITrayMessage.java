package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks the messages the service sends to the system tray (menu bar) application.
 */
public interface ITrayMessage extends IMessage {
}
