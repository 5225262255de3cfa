/*
 * Client side of the UI connection. It opens an outbound session through the UISession base, keeps
 * the Session that the base's listener hands to outboundSessionCreated, and sends messages and
 * requests over it. Every send first checks that session, and when there is none or it is closed
 * the send drops the message with a FINER log, so callers never see MessagingClosed. Log
 * categories registered here attach ClientLogHandlers whose records return through log and
 * sendMessage. sessionEnded detaches those handlers and clears the session before passing the
 * event to the base.
 */
package com.renrilin.messaging.ui;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.ui.message.LogMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * This class handles the Client side operations for a connection from the UI (the Client) to the backup engine (the
 * Server).
 */
public class UIClient extends UISession {

    private static final Logger log = Logger.getLogger(UIClient.class.getName());

    /**
     * Set only by outboundSessionCreated and cleared by sessionEnded, so it is null before a
     * connection is made and after a disconnect.
     */
    protected Session serverSession;

    /**
     * Carried in every LogMessage that log builds.
     */
    private final String appCode;

    // log handlers hooked into loggers by category, unhooked when the session ends
    private final Map<String, Handler> logCategories = new HashMap<String, Handler>();

    // ////////////////////////////////////////////
    // Constructors (and initialization methods)...
    // ////////////////////////////////////////////

    public UIClient(String appCode, IClientReceiver reciever, ILocation location) {
        // A null provider makes UISession build and start its own default provider.
        this(appCode, null, reciever, location);
    }

    public UIClient(String appCode, IMessageProvider provider, IClientReceiver receiver, ILocation location) {
        super(provider, receiver, location);
        this.appCode = appCode;
    }

    public String getAppCode() {
        return appCode;
    }

    public void addLogCategory(String category) {
        addLogCategory(category, Level.WARNING);
    }

    public void addLogCategory(String category, Level level) {
        // Each category gets its own handler at its own level, so WARNING on one logger and FINE
        // on another can coexist.
        ClientLogHandler handler = new ClientLogHandler(this, level);

        // keep a list of the handlers
        logCategories.put(category, handler);

        // hook this handler in to the logger
        Logger.getLogger(category).addHandler(handler);
    }

    @Override
    protected void outboundSessionCreated(Session session) {
        serverSession = session;
    }

    @Override
    protected void sessionEnded(Session session) {
        // Handlers are removed from their loggers before the map is cleared; otherwise they would
        // stay attached and keep receiving records after the session is gone.
        for (String cat : logCategories.keySet()) {
            Handler handler = logCategories.get(cat);

            // unhook this handler from the logger
            Logger.getLogger(cat).removeHandler(handler);
        }

        logCategories.clear();
        serverSession = null;

        // The base hook runs last, once the handlers are detached and serverSession is null.
        super.sessionEnded(session);
    }

    @Override
    public void connect(Class messageType) throws IOException {
        super.connect(messageType);
    }

    // ////////////////////////////////////////////
    // Public (high-level) methods...
    // ////////////////////////////////////////////

    public void sendMessage(IMessage message) {
        if (serverSession == null || serverSession.isClosed()) {
            log.finer("Session is closed.");
            return;
        }

        try {
            // The guard avoids building the string, and calling message.toString, when FINER is
            // off.
            if (log.isLoggable(Level.FINER)) {
                log.finer("UI sending message... " + message);
            }
            serverSession.sendMessage(message);
        } catch (MessagingClosed e) {
            // A session that closes between the check above and the send is treated like one that
            // was already closed, not as an error.
            log.finer("Session is closed.");
        } catch (MessageException e) {
            log.log(Level.WARNING, "Exception sending to outgoing! - message=" + message + ", e=" + e, e);
        }
    }

    public void sendRequest(IRequestMessage request) {
        // Passes a null receiver and a null context to the three-argument form.
        this.sendRequest(request, null, null);
    }

    public void sendRequest(IRequestMessage request, Object context) {
        if (serverSession == null || serverSession.isClosed()) {
            log.finer("Session is closed.");
            return;
        }

        try {
            if (log.isLoggable(Level.FINER)) {
                log.finer("UI sending message... " + request);
            }
            serverSession.sendRequest(request, context);
        } catch (MessagingClosed e) {
            log.finer("Session is closed.");
        } catch (MessageException e) {
            log.log(Level.WARNING, "Exception sending to outgoing! - message=" + request + ", e=" + e, e);
        }
    }

    public void sendRequest(IRequestMessage request, Object receiver, Object context) {
        if (serverSession == null || serverSession.isClosed()) {
            log.finer("Session is closed.");
            return;
        }

        try {
            if (log.isLoggable(Level.FINER)) {
                log.finer("UI sending message... " + request);
            }
            serverSession.sendRequest(request, receiver, context);
        } catch (MessagingClosed e) {
            log.finer("Session is closed.");
        } catch (MessageException e) {
            log.log(Level.WARNING, "Exception sending to outgoing! - message=" + request + ", e=" + e, e);
        }
    }

    public void log(LogRecord record) {
        // Goes through sendMessage, so when there is no open session the record is dropped without
        // any error reaching ClientLogHandler.
        sendMessage(new LogMessage(appCode, record));
    }

    public boolean isConnected() {
        // This is the same test that every send method makes before writing to the session.
        return (serverSession != null && !serverSession.isClosed());
    }

}
