/*
 * Forwards java.util.logging records from client-side loggers to the connected server.
 * UIClient.addLogCategory attaches one handler per logger category, publish filters each record,
 * and UIClient.log wraps the record in a LogMessage carrying the client's app code.
 */
package com.renrilin.messaging.ui;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * This log handler captures the LogRecords on the client and sends them to the currently connected server.
 */
public class ClientLogHandler extends Handler {

    private final UIClient coreClient;

    public ClientLogHandler(UIClient coreClient) {
        // WARNING is the default, so INFO and finer records stay local.
        this(coreClient, Level.WARNING);
    }

    public ClientLogHandler(UIClient coreClient, Level level) {
        super();
        this.coreClient = coreClient;

        // this logging goes over the Session, so only records at the given level (WARNING by default) are sent
        setLevel(level);
    }

    @Override
    public void close() throws SecurityException {
    }

    @Override
    public void flush() {
    }

    @Override
    public void publish(LogRecord record) {
        // isLoggable checks the handler level and any filter, so with the default level a FINE
        // record ends here.
        if (!isLoggable(record)) {
            return;
        }

        // catch ALL exceptions here so logging never fails the caller
        try {
            // if we aren't connected don't try to send this back
            if (!coreClient.isConnected()) {
                return;
            }

            // Any failure in sending is swallowed below, so a logging call can never throw into
            // the code that logged.
            coreClient.log(record);
        } catch (Throwable t) {
            //  nothing we can really do about this...
        }
    }

}
