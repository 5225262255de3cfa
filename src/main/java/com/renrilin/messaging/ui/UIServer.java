/*
 * Server side of the UI connection. It listens through the UISession base, adds each inbound
 * client Session to a set as the base reports it, and removes the Session when it ends. Outgoing
 * messages go to one session by id, back to the session a request came from, or to every session
 * as a broadcast. Every path ends in the private sendMessage, which delivers a message only if it
 * is an instance of the class the client registered under MESSAGE_TYPE_KEY. Senders copy the set
 * under its lock and then send without holding the lock.
 */
package com.renrilin.messaging.ui;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.utils.LangUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles the Server side operations for a connection from the UI (the Client) to the backup engine (the
 * Server).
 */
public class UIServer extends UISession {

    private static final Logger log = Logger.getLogger(UIServer.class.getName());

    /**
     * Guarded by its own monitor, because provider callbacks add and remove entries while callers
     * read the set from other threads.
     */
    private final Set<Session> clientSessions = new HashSet<Session>();

    // ////////////////////////////////////////////
    // Constructors (and initialization methods)...
    // ////////////////////////////////////////////

    public UIServer(IMessageProvider provider, IServerReceiver receiver, ILocation location) {
        super(provider, receiver, location);
    }

    // ////////////////////////////////////////////
    // Lifecycle methods...
    // ////////////////////////////////////////////

    @Override
    public void start() throws IOException {
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    protected void inboundSessionCreated(Session session) {
        super.inboundSessionCreated(session);

        synchronized (clientSessions) {
            clientSessions.add(session);
        }
    }

    @Override
    protected void sessionEnded(Session session) {
        super.sessionEnded(session);

        synchronized (clientSessions) {
            clientSessions.remove(session);
        }
    }

    public void sendMessage(long sessionId, IMessage msg) {
        // A copy taken under the lock lets the loop send without holding it, so a slow send does
        // not block sessions being added or removed.
        Set<Session> sessions = new HashSet<Session>();
        synchronized (clientSessions) {
            sessions.addAll(clientSessions);
        }

        for (Session s : sessions) {
            // Stops at the first session whose id matches.
            if (s.getSessionId() == sessionId) {
                sendMessage(s, msg);
                return;
            }
        }

        // Reached only when no current session has that id, for example after that client has
        // disconnected.
        log.log(Level.WARNING, "Unable to send message, session not found. session=" + sessionId + ", message=" + msg);
    }

    public Session getSession(long sessionId) {
        synchronized (clientSessions) {
            for (Session s : clientSessions) {
                if (s.getSessionId() == sessionId) {
                    return s;
                }
            }
        }

        return null;
    }

    public boolean isSession() {
        synchronized (clientSessions) {
            if (!clientSessions.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public boolean isConnected(String appCode) {
        // Returns false at once for an appCode that LangUtils.hasValue rejects.
        if (!LangUtils.hasValue(appCode)) {
            return false;
        }
        synchronized (clientSessions) {
            if (!clientSessions.isEmpty()) {
                for (Session s : clientSessions) {
                    // APP_CODE is read from each session's own properties, and a session that
                    // lacks one never matches.
                    String ac = (String) s.get(Property.APP_CODE);
                    if (LangUtils.hasValue(ac) && ac.equals(appCode)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void sendBroadcast(IMessage message) {
        Set<Session> sessions = new HashSet<Session>();
        synchronized (clientSessions) {
            sessions.addAll(clientSessions);
        }

        if (!sessions.isEmpty()) {
            for (Session s : sessions) {
                sendMessage(s, message);
            }
        }
    }

    public void sendResponse(IMessage requestMessage, IMessage responseMessage) {
        // set the requestId on the response, if we have one
        if (responseMessage instanceof IResponseMessage && requestMessage instanceof IRequestMessage) {
            // The response gets the request's id only when the two messages are the request and
            // response types; any other response is sent unchanged.
            IRequestMessage request = (IRequestMessage) requestMessage;
            IResponseMessage response = (IResponseMessage) responseMessage;
            response.setRequestId(request.getRequestId());
        }

        // Replies on the same session the request arrived on.
        sendMessage(requestMessage.getSession(), responseMessage);
    }

    public void sendMessage(IMessage request, IMessage response) {
        // A null request leaves no session to reply to, so the message is broadcast to every
        // client instead.
        if (request != null) {
            sendResponse(request, response);
        }
        else {
            sendBroadcast(response);
        }
    }

    private void sendMessage(Session session, IMessage message) {
        try {
            Session s = session;
            Class cl = (Class) s.get(Property.MESSAGE_TYPE_KEY);

            // This key is filled in when UISession handles the client's SetMessageTypeMessage;
            // until then the session is only warned about and gets no messages.
            if (cl != null) {
                // A message of another class is dropped without any log, so a client registered
                // for type A never receives a broadcast of type B.
                if (cl.isInstance(message)) {
                    if (log.isLoggable(Level.FINEST)) {
                        // The message is serialized here only to report its size at FINEST, and
                        // null bytes count as 0.
                        byte[] bytes = message.toBytes();
                        long byteCount = bytes != null ? bytes.length : 0;
                        log.log(Level.FINEST, "SENDING {0} ({1,number,####} bytes) to UI - {2}", new Object[] {
                            message.getClass().getSimpleName(), byteCount, message });

                    }
                    else if (log.isLoggable(Level.FINER)) {
                        log.finer("SENDING " + message.getClass().getSimpleName() + " to UI - " + message);
                    }
                    s.sendMessage(message);
                }
            }
            else {
                log.warning("Missing message type key! - message=" + message + ", session=" + s);
            }
        } catch (MessagingClosed e) {
            // Closed connections are logged at FINE and other failures at INFO. Neither reaches
            // the caller, so a broadcast goes on to the next session.
            log.fine("UI connection closed sending " + message);
        } catch (Exception e) {
            log.log(Level.INFO, "Exception sending message to UI!" + e + ", " + this, e);
        }
    }

}
