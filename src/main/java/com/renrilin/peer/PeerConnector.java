/*
 * Opens outgoing and listening sessions for the owning peer through the message provider, and
 * tracks each outgoing attempt in a map keyed by remote peer. connect tags each session request
 * with its target under "REMOTE_PEER" and records a PendingConnection. A background worker cancels
 * entries whose timeout has passed without the peer connecting. When the provider reports a
 * session ready, the listener binds it to the remote peer, sends the local identity and publishes
 * a connected event. When a session ends, the listener cancels any pending attempt and publishes a
 * connect-failed or disconnected event. Callers and the worker share the pending map, and each
 * access synchronizes on the map itself.
 */
package com.renrilin.peer;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.nio.net.IConnection;
import com.renrilin.peer.event.ConnectFailedEvent;
import com.renrilin.peer.event.ConnectedEvent;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.IdentifierMessage2;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.utils.AWorker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles the processing of connections between peers.
 */
class PeerConnector {

    // system stuff
    private static final Logger log = Logger.getLogger(PeerConnector.class.getName());

    // pending RemotePeer -> PendingConnection
    private final Map<RemotePeer, PendingConnection> pending = new HashMap<RemotePeer, PendingConnection>();

    /**
     * Source of all remote and local sessions; cancelConnect casts it to MessageProvider to reach
     * its connection factory.
     */
    private final IMessageProvider provider;
    private final Peer owner;
    /**
     * One listener instance is passed with every session opened here, so all session callbacks
     * arrive in the same PeerSessionListener.
     */
    private final ISessionListener peerListener;

    /**
     * Started in the constructor and stopped by close; it polls the pending map for expired
     * attempts.
     */
    private final TimeoutWorker timeoutWorker;

    // closed
    private boolean closed = false;

    /**
     * Initialize the PeerConnector
     * 
     * @param peer
     * @param provider
     */
    PeerConnector(Peer peer, IMessageProvider provider) {
        // The timeout thread starts at once, so it runs from construction until close is called.
        this.owner = peer;
        this.provider = provider;
        this.peerListener = new PeerSessionListener();
        this.timeoutWorker = new TimeoutWorker("PeerTimeoutWrk");
        this.timeoutWorker.start();
    }

    // close this instance of the PeerConnector
    void close() {
        // Set first so that later connect calls return early. Pending entries are then only
        // dropped from the map; their connections are not passed to cancelConnect.
        closed = true;
        synchronized (pending) {
            pending.clear();
        }
        timeoutWorker.stop();
        SystemOut.info(getClass(), "close", "PeerConnector closed.");
    }

    /**
     * Drops only the map entry, keeping its connection, unlike cancelConnect, which also asks the
     * factory to cancel it.
     */
    final void removePending(RemotePeer pending) {
        synchronized (this.pending) {
            Object o = this.pending.remove(pending);
            if (o != null) {
                log.finest("PC:: Removed pending connection " + o);
            }
        }
    }

    /**
     * Make a connection request with an already-known remote peer. This is used when a peer plans on connecting to a
     * known remote peer.
     * 
     * @param target
     *            The peer being connected to
     * @param timeout
     *            Specifies how long the connection is allowed to retry connecting.
     * @exception PeerException
     */
    void connect(RemotePeer target, long timeout) throws PeerException {
        // Uses the target's own location and no local bind address.
        connect(target, null, null, timeout);
    }

    /**
     * Binds locally to bindLocation and dials the target's own location.
     */
    void connect(RemotePeer target, ILocation bindLocation, long timeout) throws PeerException {
        connect(target, null, bindLocation, timeout);
    }

    /**
     * Dials the given remote location instead of the target's own, with no local bind address.
     */
    void connectAtLocation(RemotePeer target, ILocation remoteLocation, long timeout) throws PeerException {
        connect(target, remoteLocation, null, timeout);
    }

    /**
     * Returns silently when closed or when the target is already connected. Otherwise it marks the
     * target CONNECTING (TRAVERSE mode is left unchanged), replaces any earlier attempt, opens the
     * session and records it. An InvalidConnectStateException from the state change is only
     * logged, and no session is opened.
     */
    void connect(RemotePeer target, ILocation remoteLocation, ILocation bindLocation, long timeout)
            throws PeerException {

        if (closed) {
            log.info("PC:: PeerConnector is closed...skipping connect call. " + target);
            return;
        }
        if (target.isConnected()) {
            log.fine("PC:: RemotePeer is already connected. " + target);
            return;
        }

        try {
            if (target.getMode() != RemotePeer.Mode.TRAVERSE) {
                target.setState(RemotePeer.State.CONNECTING);
            }

            // This map is handed to the provider as the session data; the listener looks the
            // target up again under the same key.
            HashMap<Object, Object> map = new HashMap<Object, Object>();
            map.put("REMOTE_PEER", target);

            // if no location, try to use location from the remote peer
            if (remoteLocation == null) {
                remoteLocation = target.getLocation();
            }

            // Holding the lock across cancel and open means neither the timeout worker nor another
            // connect sees the target between its old and new entry.
            synchronized (pending) {
                if (pending.containsKey(target)) {
                    log.finest("PC:: connect() Cancelling stale connection for " + target + " connect state "
                            + target.getState() + ", " + this);
                    // cancelConnect takes the same lock again (monitors are reentrant) and may
                    // sleep 100 ms while holding it.
                    cancelConnect(target);
                }

                try {
                    if (log.isLoggable(Level.FINER)) {
                        log.finer("PC:: Opening remote session" + " - remoteLocation=" + remoteLocation
                                + ", bindLocation=" + bindLocation + ", timeout=" + timeout + ", target=" + target);
                    }
                    Object c = provider.openRemoteSession(peerListener, remoteLocation, bindLocation, map);
                    // The start time is taken after the open call returns, so the timeout counts
                    // from then; a timeout of zero or less is never expired by the worker.
                    pending.put(target, new PendingConnection(target, c, System.currentTimeMillis(), timeout));
                } catch (IOException e) {
                    // On failure nothing is recorded in pending, and the CONNECTING state set
                    // above is left as it is.
                    throw new PeerException("IOExcepton opening remote session." + " guid=" + target.getGuid()
                            + ", remoteLocation=" + remoteLocation + ", bindLocation=" + bindLocation + ", timeout="
                            + timeout + ", " + e, e);
                }
            }
        } catch (InvalidConnectStateException e) {
            log.info("PC:: Invalid connect state, skipping connect " + e);
        }
    }

    /**
     * Starts NAT traversal through a rendezvous peer for a disconnected TRAVERSE-mode remote,
     * using only the first peer findReflectorRendezvousPeers returns. It returns true when
     * startActiveContinuation completes without an exception. Every other outcome calls
     * remote.connectionFailed() before returning false, including an already connected remote or
     * no rendezvous peer. The whole check runs under the remote's monitor, which initSession also
     * takes.
     */
    boolean connectNAT(RemotePeer remote) {
        boolean started = false;

        synchronized (remote) {
            if (remote.isDisconnected() && remote.getMode() == RemotePeer.Mode.TRAVERSE) {
                log.fine("PC:: Acquiring rendezvous for " + remote.getGuid());

                // find the rendezvouspeer for the remote peer
                RemotePeer[] rendezvousPeers = owner.findReflectorRendezvousPeers(remote);
                RemotePeer rendezvousPeer = (rendezvousPeers.length > 0) ? rendezvousPeers[0] : null;

                if (rendezvousPeer != null) {
                    try {
                        log.fine("PC:: Rendezvous peer found for " + remote.getGuid() + ", rendezvousPeer="
                                + rendezvousPeer);

                        remote.getNATConnector().startActiveContinuation(rendezvousPeer);
                        if (remote != null) {
                            started = true;
                        } else {
                            log.warning("PC:: FAILED TO START ACTIVE NAT! Already running for remote=" + remote);
                        }
                    } catch (InvalidConnectStateException e) {
                        String msg = "PC:: Invalid connect state, skipping nat start " + e;
                        log.log(Level.WARNING, msg, new DebugException(msg, e));
                    }
                } else {
                    log.fine("PC:: No rendezvous peers found for " + remote.getGuid());
                }
            } else {
                log.fine("PC:: Already connected/traversing to " + remote.getGuid());
            }

            if (!started) {
                remote.connectionFailed();
            }
        }

        return started;
    }

    /**
     * Tells the peer start listening for incoming connection requests.
     * 
     * @param location
     *            The location (address/port) to listen on
     * @exception PeerException
     */
    void listen(ILocation location) throws PeerException {
        // The IOException is logged with the location and owner, then rethrown wrapped in
        // PeerException.
        try {
            provider.openLocalSession(peerListener, location);
        } catch (IOException e) {
            DebugException ee = new DebugException(e.getMessage(), e, new Object[] { "location=" + location,
                    "owner=" + owner });
            log.log(Level.WARNING, ee.getMessage(), ee);
            throw new PeerException("Unable to listen on location " + location, e);
        }
    }

    /** Cancel a connect call */
    void cancelConnect(RemotePeer peer) {
        // Removes the entry and, if it carried session data, asks the provider's connection
        // factory to cancel it, treating the data as an IConnection. Every exception, including a
        // failed cast or an interrupted sleep, is logged and not rethrown. A peer with no entry is
        // a no-op.
        synchronized (pending) {
            PendingConnection pc = null;
            try {
                pc = pending.remove(peer);
                if (pc != null && pc.getSessionData() != null) {
                    if (log.isLoggable(Level.FINER)) {
                        log.finer("PC:: cancelConnect() closing connection for remote peer=" + peer);
                    }
                    ((MessageProvider) provider).getFactory().cancelConnect((IConnection) pc.getSessionData());
                    // This sleep holds the pending lock, so connect, removePending and the
                    // worker's snapshot wait for it too.
                    Thread.sleep(100); // give it a moment to clear
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "PC:: Unhandled Exception " + peer, e);
            }
        }
    }

    /**
     * Closes listening at the location, then pauses 200 ms; an interrupt just ends the pause
     * early.
     */
    void cancelListen(ILocation location) {
        provider.closeLocal(location);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
    }

    /** Attempt to reflect from the NAT continuation */
    void reflect(NATContinuation cont, long retryDuration) throws PeerException {
        // Asks the rendezvous peer's reflector server which address this host is seen from. It
        // stores that address in the continuation as a public location and replaces the
        // continuation's bind location with the local address used. As the log line names them,
        // results[0] is the public address and results[1] the bind address. A missing reflector
        // and any reflect failure both surface as PeerException.
        RemotePeer rendezvous = cont.getRendezvousPeer();
        ILocation reflector = rendezvous.getReflectorLocation();

        if (reflector != null) {
            InetSocketAddress server = new InetSocketAddress(reflector.getAddress(), reflector.getPort());

            // With no bind location on the continuation, null is passed as the bind address.
            InetSocketAddress bind = null;
            ILocation bindLocation = cont.getBindLocation();
            if (bindLocation != null) {
                bind = new InetSocketAddress(bindLocation.getAddress(), bindLocation.getPort());
            }

            try {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("PC:: Reflecting from " + server + ", binding to " + bind + ", retryDuration="
                            + retryDuration + ", " + cont);
                }
                InetSocketAddress[] results = Reflector.reflect(server, bind, retryDuration);

                cont.addPublicLocation(new Location(results[0]));
                if (log.isLoggable(Level.FINER)) {
                    log.finer("PC:: Received public address " + results[0] + ", bind address" + results[1] + ", "
                            + cont);
                }

                // Later reflect calls on this continuation read this back at the bind step above,
                // so they bind to the same local address.
                cont.setBindLocation(new Location(results[1]));

            } catch (Exception e) {
                throw new PeerException(e);
            }
        } else {
            throw new PeerException("PC:: No reflector information provided by rendezvous " + rendezvous);
        }
    }

    /**
     * Session Listener
     * 
     */
    class PeerSessionListener implements ISessionListener, MessageConstants {

        /**
         * Start a new session with a remote peer. This should be called when a new session has been established.
         * 
         * @param session
         */
        private synchronized void initSession(Session session) {
            // Sessions opened by connect carry their target. Sessions accepted by listen carry
            // none, so for them remote is null and only a ConnectedEvent with a null remote is
            // published.
            RemotePeer remote = (RemotePeer) session.get("REMOTE_PEER");
            if (remote != null) {
                log.finest("PC:: Session started for remote=" + remote);
                // assign the session back to the remote peer, unless both peers dialed at once and IdentifierAgent
                // already gave it the other's session: as connect skips a connected remote, this one is dropped
                Session joined;
                // The check and assignment run under the remote's monitor so that no other session
                // assignment can interleave. Example: the remote already holds open session A and
                // session B arrives; joined is A, so B is closed and no event is published.
                synchronized (remote) {
                    joined = remote.getSession();
                    if (joined == null || joined.isClosed()) {
                        remote.setSession(joined = session);
                    }
                }
                if (joined != session) {
                    log.fine("PC:: RemotePeer already has a session, closing session " + session + ", remote=" + remote);
                    session.close();
                    return;
                }
                // assign the session so we can send the remote location
                if (!session.isLocal()) {
                    Location reflectorLocation = null;
                    if (owner.getReflector() != null) {
                        reflectorLocation = owner.getReflector().getExternalLocation();
                    }

                    try {
                        // send the local peer's identification to the remote
                        PeerLocation pl = owner.getIdentityLocation();
                        IdentifierMessage2 msg = new IdentifierMessage2(pl, reflectorLocation, remote.getLocation());
                        // Send failures are only logged; the connected event below is still
                        // published.
                        session.sendMessage(msg);
                    } catch (MessagingClosed e) {
                        log.warning("PC:: MessagingClosed while sending IdentifierMessage2 to " + remote);
                    } catch (Exception e) {
                        log.log(Level.WARNING, "PC:: Unable to send IdentifierMessage - remote=" + remote, e);
                    }
                }
            } else {
                log.finer("PC:: Session " + session.getSessionId() + " started, awaiting remote information,.");
            }
            owner.publish(new ConnectedEvent(owner, remote));
        }

        /**
         * Agents start here when the provider creates the session; tearDownAgents in sessionEnded
         * is the matching step.
         */
        public void sessionCreated(Session s) {
            owner.startUpAgents(s);
        }

        public void sessionReady(Session session) {
            initSession(session);
        }

        public void sessionEnded(Session session) {
            // Agents are torn down for every ended session, whether or not it carries a remote
            // peer.
            owner.tearDownAgents(session);

            long sessionId = session.getSessionId();
            RemotePeer remote = (RemotePeer) session.get("REMOTE_PEER");

            if (remote != null) {
                // remove the connection in case one is still going
                cancelConnect(remote);
                // if its a remote connector, don't do anything
                if (!remote.isTraversing()) {
                    // A start exception is reported as a failed connect only if no other session
                    // has connected the remote in the meantime.
                    if (session.getStartException() != null) {
                        if (!remote.isConnected()) {
                            try {
                                session.close();
                                // set the state so the NAT controller learns of the failure
                                remote.setState(RemotePeer.State.DISCONNECTED);
                                log.finer("PC:: ConnectFailed caused by " + session.getStartException()
                                        + ", remote=" + remote);
                                remote.connectionFailed();
                                owner.publish(new ConnectFailedEvent(owner, remote, session.getStartException()));
                            } catch (InvalidConnectStateException e) {
                                if (remote.isConnected()) {
                                    // the connection was successful. two processes contending so one connects before
                                    // the other can set the failed status
                                    log
                                            .fine("PC:: Invalid connect state...connected during session ended so ignore, remote="
                                                    + remote);
                                } else {
                                    String msg = "PC:: Invalid connect state during sessionEnded after failed connect "
                                            + e;
                                    log.log(Level.WARNING, msg, new DebugException(msg, e));
                                }
                            }
                        } else {
                            log.fine("PC:: Ignored failed connect for connected remote peer, remote=" + remote);
                        }
                    } else {
                        // on disconnect event - is this the same session
                        // another peer could have come over a start exception case and connected
                        Session s = remote.getSession();
                        // Comparing session ids stops an old session's end from disconnecting a
                        // remote that already holds a newer session.
                        if (s != null && s.getSessionId() == sessionId) {
                            log.finer("PC:: Session ended, sessionId=" + sessionId + ", s=" + s + ", remote="
                                    + remote);
                            s.close();
                            try {
                                remote.setState(RemotePeer.State.DISCONNECTED);
                                owner.publish(new DisconnectedEvent(owner, remote, s));
                            } catch (InvalidConnectStateException e) {
                                log
                                        .warning("PC:: Invalid connect state during sessionEnded after being connected"
                                                + e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Information about a peer connection that is taking place.
     * 
     */
    private class PendingConnection {
        /**
         * Holds the remote peer, the object openRemoteSession returned (later cast to IConnection
         * by cancelConnect), the start time in epoch milliseconds and the timeout in milliseconds.
         */
        private final RemotePeer remotePeer;
        private final Object sessionData;
        private final long startTime;
        private final long timeout;

        public PendingConnection(RemotePeer remotePeer, Object sessionData, long startTime, long timeout) {
            this.remotePeer = remotePeer;
            this.sessionData = sessionData;
            this.startTime = startTime;
            this.timeout = timeout;
        }

        // GETTERS AND SETTERS

        public RemotePeer getRemotePeer() {
            return remotePeer;
        }

        public Object getSessionData() {
            return sessionData;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getTimeout() {
            return timeout;
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("PendingConnection[");
            buffer.append("timeout(ms) = ").append(timeout);
            buffer.append(", startTime = ").append(new Date(startTime));
            buffer.append(", remotePeer = ").append(remotePeer);
            buffer.append(", sessionData = ").append(sessionData);
            buffer.append("]");
            return buffer.toString();
        }
    }

    /**
     * Worker that runs through the pending connections and determines if they have timed out or not. If a connection has
     * timed out, then the connection is terminated.
     * 
     */
    private class TimeoutWorker extends AWorker {

        public TimeoutWorker(String threadName) {
            super(threadName);
        }

        /**
         * Copies the entries under the lock, then checks each one without holding it, since
         * cancelConnect sleeps. Example: timeout 10000 and start T; on a pass at T+12000, a peer
         * still not connected is cancelled. Passes run about 5 s apart, so a cancel can trail the
         * timeout by that much.
         */
        protected void doWork() throws Exception {
            Collection<PendingConnection> pending = null;
            synchronized (PeerConnector.this.pending) {
                pending = new ArrayList<PendingConnection>(PeerConnector.this.pending.values());
            }
            for (PendingConnection pc : pending) {
                long timeout = pc.getTimeout();
                if (timeout > 0 && (System.currentTimeMillis() - pc.getStartTime()) > timeout
                        && !pc.getRemotePeer().isConnected()) {
                    log.finer("PC:: Cancelling connection attempt due to timeout - pending connection="
                            + pc);
                    cancelConnect(pc.getRemotePeer());
                }
            }
            // check again in 5 seconds
            synchronized (this) {
                // Waits on the worker's own monitor for up to 5 seconds before the next pass.
                wait(5 * 1000);
            }
        }

        protected boolean handleException(Throwable e) {
            // Every exception from a pass is logged at WARNING with its stack trace.
            log.log(Level.WARNING, "PC:: Exception in TimeoutWorker " + e, e);
            return true;
        }

        public void finish() throws Exception {
            super.finish();
            SystemOut.info(getClass(), "finish", "PeerConnector.TimeoutWorker stopped.");
        }
    }

    /**
     * The pending size is read without taking the map's lock.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("PeerConnector[");
        buffer.append("#pending = ").append(pending.size());
        buffer.append(", closed = ").append(closed);
        buffer.append("]");
        return buffer.toString();
    }

}
