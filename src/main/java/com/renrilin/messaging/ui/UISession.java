/*
 * Shared base for both ends of the UI connection. The constructor resolves the receiver and the
 * message provider and starts the provider; after that a server calls start to listen locally, and
 * a client calls connect to open a remote session. On each new Session, InboundListener and
 * OutboundListener register receivers by message type and run a handshake. The client sends the
 * name of the message class it wants plus a client session id, and the server loads that class
 * into MESSAGE_TYPE_KEY and replies with a result message. That reply makes the client report
 * connected, and session creation and end are passed to subclass hooks.
 */
package com.renrilin.messaging.ui;

import com.ixlatra.service.ui.message.LogMessage;
import com.ixlatra.service.ui.message.SetMessageTypeMessage;
import com.ixlatra.service.ui.message.SetMessageTypeResultMessage;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.utils.LangUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles the connection from the UI (the Client) to the backup engine (the Server).
 */
public abstract class UISession {

    private static final Logger log = Logger.getLogger(UISession.class.getName());

    // /////////////////////////////
    // Context Keys.
    // (These are stored on a per Session basis (along with other session info))
    // /////////////////////////////
    public interface Property {
        // This is the Class for a message type that will be sent over to the Server side of the UI connection.
        public static final String MESSAGE_TYPE_KEY = UISession.class.getName() + ".messageTypeKey";

        // the app code from the client that connects
        public static final String APP_CODE = UISession.class.getName() + ".appCode";

        // this is the Client Session ID for the UIClient and the UIServer here in this class.
        // This is NOT the Session that is used for the actual session in the provider layer.
        public static final String UICLIENT_SESSION_ID = UISession.class.getName() + ".uiClientSessionId";

        // flag for disconnecting without notifying the server
        public static final String DISCONNECT_NORMALLY = UISession.class.getName() + ".disconnectNormally";

        // the password entered by the user
        public static final String PASSWORD = UISession.class.getName() + ".userEnteredPassword";

    }

    /**
     * Serves both as the address that start listens on and the target for connect and closeLocal.
     */
    private final ILocation location;

    /**
     * Falls back to this object when it implements IReceiver, and stays null when neither applies.
     */
    private IReceiver receiver;

    /**
     * Wraps receiver and is registered on every session for ISessionMessage; it is null when there
     * is no receiver.
     */
    private final MessageReceiverProxy proxyReceiver;

    private IMessageProvider provider;

    // this listener is for a session that is coming in to the UI server
    private final ISessionListener inboundListener = new InboundListener();

    // this listener is for an outbound session the UI client (this client) creates
    private final ISessionListener outboundListener = new OutboundListener();

    /**
     * Keeps start from opening a second local session, and stop resets it.
     */
    private boolean inboundListening = false;
    /**
     * Extra per-type receivers, applied only to inbound sessions created after they are added.
     */
    private List<ReceiverEntry> receivers = new ArrayList<ReceiverEntry>();

    // ////////////////////////////////////////////
    // Constructor...
    // ////////////////////////////////////////////

    public UISession(IMessageProvider provider, IReceiver receiver, ILocation location) {
        this.location = location;

        // An explicit receiver takes precedence over this object implementing IReceiver.
        if (receiver != null) {
            this.receiver = receiver;
        }
        else if (this instanceof IReceiver) {
            this.receiver = (IReceiver) this;
        }
        else {
            log.log(Level.WARNING, "NO IReceiver provided.");
        }

        if (this.receiver != null) {
            proxyReceiver = new MessageReceiverProxy(this.receiver);
        }
        else {
            proxyReceiver = null;
        }

        this.provider = provider;
        if (this.provider == null) {
            // With no provider given, a default one is built with the name UI, two workers and
            // security off.
            MessageProviderOptions options = new MessageProviderOptions();
            options.name = "UI";
            options.numWorkers = 2;
            options.securityEnabled = false;

            this.provider = new MessageProvider(options);
        }
        // The provider starts here, so building any UISession starts it even if start or connect
        // is never called.
        this.provider.start();
    }

    // ////////////////////////////////////////////
    // Public (high-level) methods...
    // ////////////////////////////////////////////

    public synchronized void addMessageReceiver(IServerReceiver messageReceiver, Class messageType) {
        // Affects only sessions created later, because InboundListener reads the list in
        // sessionCreated.
        receivers.add(new ReceiverEntry(new MessageReceiverProxy(messageReceiver), messageType));
    }

    /**
     * Synchronized together with the flag check, so two concurrent calls cannot both open a
     * listener; any call after the first simply returns.
     */
    protected synchronized void start() throws IOException {
        if (inboundListening) {
            return;
        }

        provider.openLocalSession(inboundListener, location);
        inboundListening = true;
    }

    public boolean isListening() {
        return inboundListening;
    }

    public ILocation getLocation() {
        return location;
    }

    protected void connect(Class<?> messageType) throws IOException {
        Map<Object, Object> sessionData = null;
        // With a null messageType no session data is sent, and OutboundListener.sessionReady then
        // skips the handshake.
        if (messageType != null) {
            // this has to be sent across to the server
            sessionData = new HashMap<Object, Object>();
            sessionData.put(Property.MESSAGE_TYPE_KEY, messageType);
        }

        // The session callbacks for this connection go to outboundListener.
        provider.openRemoteSession(outboundListener, location, sessionData);
    }

    public void stop() {
        if (provider != null) {
            // The local listener is closed first, and there is a 200 ms pause before the provider
            // stops; an interrupt only ends the pause early.
            provider.closeLocal(location);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            provider.stop();
        }

        inboundListening = false;

        SystemOut.info(getClass(), "stop", "UISession stopped.");
    }

    // ////////////////////////////////////////////
    // Internal methods...
    // ////////////////////////////////////////////

    /**
     * Override this method if you want a session created callback for the client session.
     */
    protected void outboundSessionCreated(Session session) {
        // do nothing
    }

    /**
     * Override this method if you want a session created callback for the server session.
     */
    protected void inboundSessionCreated(Session session) {
        // do nothing
    }

    /**
     * Connection closed on the provider level. Subclasses might care about this condition and can override this
     * method in case they need to do something.
     */
    protected void sessionEnded(Session session) {
        // nothing to do here
    }

    /**
     * Resolves the message type named by the client without running its static initializers; the class is only used
     * for instance checks.
     */
    private static Class<?> loadMessageType(String messageType) throws ClassNotFoundException {
        return Class.forName(messageType, false, UISession.class.getClassLoader());
    }

    /**
     * Pairs a proxied receiver with the message class that it handles on inbound sessions.
     */
    private class ReceiverEntry {
        private MessageReceiverProxy proxy;

        private Class messageType;

        private ReceiverEntry(MessageReceiverProxy proxy, Class messageType) {
            this.proxy = proxy;
            this.messageType = messageType;
        }

        public MessageReceiverProxy getProxy() {
            return proxy;
        }

        public void setProxy(MessageReceiverProxy proxy) {
            this.proxy = proxy;
        }

        public Class getMessageType() {
            return messageType;
        }

        public void setMessageType(Class messageType) {
            this.messageType = messageType;
        }

    }

    // ////////////////////////////////////////////
    // Inner Helper Classes...
    // ////////////////////////////////////////////

    // Note: This is essentially the UIClient's listener.
    private class OutboundListener implements ISessionListener, IMessageReceiver {

        /**
         * Fixed when this UISession is constructed, so every connect from the same instance sends
         * the same id.
         */
        private final long clientSessionId = System.currentTimeMillis();

        public OutboundListener() {
        }

        public void sessionCreated(Session session) {
            // The handshake result is routed to this listener, and ISessionMessage types go to the
            // subclass receiver.
            session.setMessageReceiver(this, com.renrilin.messaging.ui.message.SetMessageTypeResultMessage.class);
            session.setMessageReceiver(proxyReceiver, ISessionMessage.class);

            // Lets UIClient store the session before anything is sent on it.
            outboundSessionCreated(session);
        }

        @Override
        public void sessionReady(Session session) {
            // Reads MESSAGE_TYPE_KEY, which connect supplied in the session data.
            Class<?> messageType = (Class) session.get(Property.MESSAGE_TYPE_KEY);

            // Only send the message type if one was set
            if (messageType != null) {
                try {
                    // Only the class name is sent; the server resolves it with loadMessageType.
                    session.sendMessage(new com.renrilin.messaging.ui.message.SetMessageTypeMessage(
                        messageType.getName(), clientSessionId));
                } catch (MessageException e) {
                    log.log(Level.WARNING, "Exception sending message type message! - session=" + session, e);
                }
            }
        }

        public void sessionEnded(Session session) {
            // The subclass cleanup runs before the receiver hears of the disconnect. The receiver
            // is treated as an IClientReceiver because this listener serves the client side.
            UISession.this.sessionEnded(session);

            IClientReceiver r = (IClientReceiver) receiver;
            r.disconnected();
        }

        public void receiveMessage(IMessage message) {
            if (message instanceof com.renrilin.messaging.ui.message.SetMessageTypeResultMessage) {
                IClientReceiver r = (IClientReceiver) receiver;
                // connected is reported only after the server has accepted the message type, not
                // when the session opens.
                r.connected();
            }
            // anything other than the message type result is unexpected
            else {
                log.warning("Unexpected message received by UISession's OutboundListener - " + message);
            }
        }

    }

    // Note: This is essentially the UIServer's listener.
    private class InboundListener implements ISessionListener, IMessageReceiver {

        public InboundListener() {
            // nothing to do here
        }

        public void sessionCreated(Session session) {
            // Both LogMessage classes and both SetMessageTypeMessage classes, the imported ones
            // and the ones in this package's message subpackage, are routed to this listener.
            session.setMessageReceiver(this, SetMessageTypeMessage.class);
            session.setMessageReceiver(this, com.renrilin.messaging.ui.message.SetMessageTypeMessage.class);
            session.setMessageReceiver(this, LogMessage.class);
            session.setMessageReceiver(this, com.renrilin.messaging.ui.message.LogMessage.class);
            session.setMessageReceiver(proxyReceiver, ISessionMessage.class);

            // Receivers added with addMessageReceiver are registered after the built-in ones.
            for (ReceiverEntry entry : receivers) {
                session.setMessageReceiver(entry.getProxy(), entry.getMessageType());
            }

            // UIServer adds the session to its set at this point.
            inboundSessionCreated(session);

        }

        @Override
        public void sessionReady(Session session) {
        }

        public void sessionEnded(Session session) {
            UISession.this.sessionEnded(session);
        }

        public void receiveMessage(IMessage message) {
            if (message instanceof com.renrilin.messaging.ui.message.LogMessage) {
                com.renrilin.messaging.ui.message.LogMessage logMsg = (com.renrilin.messaging.ui.message.LogMessage) message;
                // log to the local logger rather than the one named in the record
                if (LangUtils.hasValue(logMsg.getLogRecord().getLoggerName())) {
                    // A record with no logger name is dropped in this branch, while the branch
                    // below logs every record it gets.
                    Logger l = UISession.log;
                    l.log(logMsg.getLogRecord());
                }
            }
            else if (message instanceof LogMessage) {
                LogMessage logMsg = (LogMessage) message;
                // Also written to this class's logger, whatever logger the record names.
                UISession.log.log(logMsg.getLogRecord());
            }
            else if (message instanceof SetMessageTypeMessage) {
                // this is on the server - UIServer

                SetMessageTypeMessage msg = (SetMessageTypeMessage) message;
                Session session = msg.getSession();
                String messageType = msg.getMessageType();
                long clientSessionId = msg.getClientSessionId();
                try {
                    // The class is resolved without initialization on this class's loader. An
                    // unknown name leaves MESSAGE_TYPE_KEY unset and sends no result, so UIServer
                    // sends that client nothing and the client never reports connected.
                    session.put(Property.MESSAGE_TYPE_KEY, loadMessageType(messageType));
                    session.put(Property.UICLIENT_SESSION_ID, clientSessionId);
                    // This reply is what makes OutboundListener call connected on the client.
                    session.sendMessage(new SetMessageTypeResultMessage());
                } catch (ClassNotFoundException e) {
                    log.warning("Class not found for set message type! - messageType=" + messageType + ", session="
                        + session);
                } catch (MessageException e) {
                    log.warning("Exception sending set message type result! - session=" + session);
                }
            }
            else if (message instanceof com.renrilin.messaging.ui.message.SetMessageTypeMessage) {
                // this is on the server - UIServer

                com.renrilin.messaging.ui.message.SetMessageTypeMessage msg = (com.renrilin.messaging.ui.message.SetMessageTypeMessage) message;
                Session session = msg.getSession();
                String messageType = msg.getMessageType();
                long clientSessionId = msg.getClientSessionId();
                try {
                    // Same handshake as the branch above, but answered with the result class that
                    // OutboundListener is registered for.
                    session.put(Property.MESSAGE_TYPE_KEY, loadMessageType(messageType));
                    session.put(Property.UICLIENT_SESSION_ID, clientSessionId);
                    session.sendMessage(new com.renrilin.messaging.ui.message.SetMessageTypeResultMessage());
                } catch (ClassNotFoundException e) {
                    log.warning("Class not found for set message type! - messageType=" + messageType + ", session="
                        + session);
                } catch (MessageException e) {
                    log.warning("Exception sending set message type result! - session=" + session);
                }
            }
        }
    }

}
