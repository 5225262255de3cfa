/*
 * Places the messaging library's log message in this package under its own remote id, adding
 * nothing else.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;

import java.util.logging.LogRecord;

/**
 * Deprecated; the constructors only pass the application name and log record to the parent.
 */
@Deprecated
public class LogMessage extends com.renrilin.messaging.ui.message.LogMessage implements IMessage {

    private static final long serialVersionUID = -2802717748697649403L;

    public LogMessage() {
    }

    public LogMessage(String applicationName, LogRecord record) {
        super(applicationName, record);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
