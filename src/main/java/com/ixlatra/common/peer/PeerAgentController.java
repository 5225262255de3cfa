/*
 * Connects a backup application to a peer-to-peer messaging layer. start builds the local peer
 * from the app's listen location, registers this object as event listener and agent, and may then
 * listen; stop closes the peer again. Send methods first store the outgoing message in the
 * recipient's session, then send, and report failure as false rather than throwing. Status queries
 * read the VALID, VERSION and AUTHORIZED attributes in each remote peer's session, and
 * checkVersions writes the first two when a version message arrives. Subclasses supply startUp,
 * onJoined and the keep-alive and version handlers.
 */
package com.ixlatra.common.peer;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.peer.message.IVersionMessage;
import com.ixlatra.common.peer.message.VersionMessage;
import com.ixlatra.common.util.CPRule;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.event.ConnectedEvent;
import com.renrilin.peer.event.ConnectingEvent;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.peer.event.PeerEvent;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.KeepAliveMessage;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class PeerAgentController extends PeerAppController implements IPeerAgent {
    private static final Logger log = Logger.getLogger(PeerAgentController.class.getName());

    /**
     * Passed to PeerFactory when the local peer is created, so every peer this controller builds
     * uses this provider.
     */
    protected final IMessageProvider provider;

    protected PeerAgentController(IBackupApp app, IMessageProvider provider) {
        super(app);
        this.provider = provider;
    }

    /**
     * The order matters: the peer must exist before the listener and agent can be registered on
     * it. A duplicate agent becomes an unchecked DebugRuntimeException. Listening is started last,
     * and only when the app enables backup listening.
     */
    public void start() throws PeerException {

        final PeerLocation loc = app.getListenLocation();
        initPeer(loc);

        // Wraps this controller so that PeerEvent notifications reach the handleEvent overloads
        // below.
        peer.addListener(new Listener(this), PeerEvent.class);

        try {
            peer.addAgent(this);
        } catch (final AgentExistsException e) {
            throw new DebugRuntimeException("Unable to start peer controller, " + e.getMessage());
        }

        if (app.isListenForBackup()) {
            listen();
        }
    }

    /**
     * Overridable hook. An override must assign peer, because start uses it right after this call.
     */
    protected void initPeer(PeerLocation loc) {
        peer = PeerFactory.getInstance().create(loc, provider);
    }

    protected void listen() throws PeerException {
        peer.listen();
        log.info("Backup LISTENING on " + app.getListenLocation());
    }

    /**
     * Calling this again does nothing, since peer is set to null after closing. While peer is
     * null, the queries below return 0, false, null or NONE. The method pauses 100 ms after
     * closing, before the final log line.
     */
    public void stop() {
        if (peer == null) {
            return;
        }

        log.info("Closing peer=" + peer);
        PeerFactory.getInstance().closePeer(peer);
        peer = null;

        try {
            Thread.sleep(100);
        } catch (final InterruptedException e) {
        }
        SystemOut.info(getClass(), "stop", "PeerController stopped.");
    }

    public abstract void startUp(Session session) throws AgentStartUpException;

    public void tearDown(Session session) throws AgentTearDownException {
    }

    /**
     * The message is stored under REQUEST in the session before sending, so that session holds the
     * last thing sent. An unavailable peer is logged at fine level and any other PeerException as
     * a warning, and both return false.
     */
    public boolean sendMessage(RemotePeer recipient, IMessage message) {
        try {
            final Session session = recipient.getSession();
            if (session != null) {
                session.put(SessionKeys.REQUEST, message);
            }
            recipient.sendMessage(message);
            return true;
        } catch (final PeerUnavailableException e) {
            log.fine("Peer unavailable while sending message to peer=" + recipient + ", message="
                    + message.getClass().getName());
        } catch (final PeerException e) {
            log.log(Level.WARNING, "Unable to send message to peer=" + recipient + ", message="
                    + message.getClass().getName() + " : " + e, e);
        }
        return false;
    }

    public boolean sendRequest(RemotePeer recipient, IRequestMessage message) {
        return sendRequest(recipient, message, null, null);
    }

    /**
     * A context that also implements IMessageReceiverProxyTarget serves as the receiver too. For
     * example, passing such a handler sends with receiver = handler and context = handler. Any
     * other context is sent with a null receiver.
     */
    public boolean sendRequest(RemotePeer recipient, IRequestMessage message, Object context) {

        if (context instanceof IMessageReceiverProxyTarget) {
            return sendRequest(recipient, message, (IMessageReceiverProxyTarget) context, context);
        }

        return sendRequest(recipient, message, null, context);
    }

    /**
     * Unlike sendMessage, a null recipient is logged and returns false. Otherwise it follows the
     * same store-then-send steps and the same error handling.
     */
    public boolean sendRequest(RemotePeer recipient, IRequestMessage message, IMessageReceiverProxyTarget receiver,
            Object context) {

        if (recipient == null) {
            log.log(Level.WARNING, "Unable to send request to recipient, recipient doesn't exist.");
            return false;
        }

        try {
            final Session session = recipient.getSession();
            if (session != null) {
                session.put(SessionKeys.REQUEST, message);
            }
            recipient.sendRequest(message, receiver, context);
            return true;
        } catch (final PeerUnavailableException e) {
            log.fine("Peer unavailable while sending request to peer=" + recipient + ", message="
                    + message.getClass().getName());
        } catch (final PeerException e) {
            log.log(
                    Level.WARNING,
                    "Unable to send message to peer, " + e.getMessage() + " : " + message.getClass().getName() + " : "
                            + recipient, e);
        }
        return false;
    }

    /**
     * Builds on getConnectedTimeInMillis, so a peer that is connected but not yet validated counts
     * as not connected.
     */
    public boolean isConnected(long uid) {
        final long time = getConnectedTimeInMillis(uid);
        return time > 0;
    }

    /**
     * Returns 0 when the guid is below 1, there is no local peer, the guid is unknown, there is no
     * session, VALID is not true, or the peer is not connected. Otherwise it returns the peer's
     * connected time.
     */
    public long getConnectedTimeInMillis(long guid) {
        if (guid < 1 || peer == null) {
            return 0;
        }
        final RemotePeer p = peer.getPeerGroup().getPeer(guid);
        if (p != null) {
            final Session session = p.getSession();
            if (session != null) {
                final Boolean valid = (Boolean) session.get(SessionKeys.VALID);
                return valid != null && valid && p.isConnected() ? p
                        .getConnectedTime() : 0;
            }
        }
        return 0;
    }

    /**
     * A peer that is not connected, or has no session, gives UNREACHABLE if connect attempts were
     * made and NONE otherwise. A connected peer with VALID true gives CONNECTED. Without a
     * recorded remote version the result is NONE. A host peer on our exact version whose
     * AUTHORIZED is false gives NOT_AUTHORIZED. Otherwise the versions are compared: ours 5 and
     * theirs 7 gives NEW_VERSION, and ours 7 and theirs 5 gives OLD_VERSION.
     */
    public IComputer.DisconnectedCode getDisconnectedCode(long guid) {
        if (guid < 1 || peer == null) {
            return IComputer.DisconnectedCode.NONE;
        }

        final RemotePeer lPeer = peer.getPeerGroup().getPeer(guid);
        if (lPeer == null) {
            return IComputer.DisconnectedCode.NONE;
        }

        final Session session = lPeer.getSession();
        if (lPeer.isConnected() && session != null) {
            final Boolean valid = (Boolean) session.get(SessionKeys.VALID);
            final Long theirVersion = (Long) session.get(SessionKeys.VERSION);
            if (valid != null && valid && lPeer.isConnected()) {
                return IComputer.DisconnectedCode.CONNECTED;
            } else if (theirVersion != null) {
                final long ourVersion = CPVersion.getVersion();
                if (lPeer.isHost() && ourVersion == theirVersion) {
                    final Boolean authorized = (Boolean) session.get(SessionKeys.AUTHORIZED);
                    if (authorized != null && !authorized) {
                        return IComputer.DisconnectedCode.NOT_AUTHORIZED;
                    }
                }
                final boolean theyAreNewer = ourVersion < theirVersion;
                return theyAreNewer ? IComputer.DisconnectedCode.NEW_VERSION : IComputer.DisconnectedCode.OLD_VERSION;
            } else {
                return IComputer.DisconnectedCode.NONE;
            }
        } else if (lPeer.getConnectAttempts() > 0) {
            return IComputer.DisconnectedCode.UNREACHABLE;
        }
        return IComputer.DisconnectedCode.NONE;
    }

    /**
     * Returns null unless CPRule classes the code as an error. NEW_VERSION maps to error 1011 and
     * any other error code to 1010, each carrying the given address.
     */
    public CPErrors.Error getDisconnectedError(long guid, String address) {
        CPErrors.Error error = null;
        final IComputer.DisconnectedCode dcode = getDisconnectedCode(guid);
        if (CPRule.isErrorDisconnectCode(dcode)) {
            if (dcode.equals(IComputer.DisconnectedCode.NEW_VERSION)) {
                error = new CPErrors.Error(1011, address);
            } else {
                error = new CPErrors.Error(1010, address);
            }
        }
        return error;
    }

    /**
     * A retry time is reported only for a known peer that is currently disconnected. In every
     * other case the result is 0.
     */
    public long getNextRetryTime(long guid) {
        if (guid < 1 || peer == null) {
            return 0;
        }
        final RemotePeer p = peer.getPeerGroup().getPeer(guid);
        if (p != null && p.isDisconnected()) {
            return p.getNextRetryTime();
        }
        return 0;
    }

    /**
     * Forces a connection attempt to every peer in the group without waiting for any of them.
     */
    public void connect() {
        if (peer == null) {
            return;
        }

        final List<RemotePeer> peers = peer.getPeerGroup().getPeers();
        for (final RemotePeer p : peers) {
            connect(p.getGuid());
        }
    }

    public void connect(long guid) {
        log.info("Attempt connect to guid=" + guid);
        connect(guid, 0, true);
    }

    /**
     * Forces a connect when force is set or the peer is not connected. With waitTime 0 the attempt
     * is only started and false is returned. With a positive waitTime it polls every 100 ms until
     * the peer connects or the time runs out. For example, with waitTime 30000 a
     * still-disconnected peer is forced again at about 11 s and 22 s. It then waits for the
     * session's VALID flag within the same time budget.
     */
    public boolean connect(long guid, long waitTime, boolean force) {
        if (guid < 1 || peer == null) {
            return false;
        }
        boolean connected = false;
        RemotePeer p = null;
        try {
            p = peer.getPeerGroup().getPeer(guid);
            if (p != null) {
                if (force || !p.isConnected()) {
                    p.connectForced();
                }
                if (waitTime > 0) {
                    final long retryDelay = 11000;
                    final long start = System.currentTimeMillis();
                    long waited = 0;
                    long retry = System.currentTimeMillis();
                    // The assignments inside the condition keep connected and waited current on
                    // each pass, for the log line after the loop.
                    while (!(connected = p.isConnected()) && (waited = System.currentTimeMillis() - start) < waitTime) {
                        ThreadUtils.delay(100);
                        if (System.currentTimeMillis() - retry > retryDelay) {
                            if (p.isDisconnected()) {
                                log.fine("... connect retrying" + ", waited=" + waited + ", retryDelay="
                                        + retryDelay + ", " + p);
                                p.connectForced();
                                retry = System.currentTimeMillis();
                            }
                        }
                    }
                    Boolean valid = null;
                    if (connected) {
                        while ((valid = isValid(p)) == null && (waited = System.currentTimeMillis() - start) < waitTime) {
                            ThreadUtils.delay(100);
                        }
                    }

                    log.fine("... connect end, connected=" + connected + ", waited=" + waited + ", valid=" + valid
                            + ", " + p);
                    // The result reflects validation, not just connection. A peer that connected
                    // but was not validated before waitTime ran out returns false.
                    connected = valid != null ? valid : false;
                }
            }
        } catch (final InvalidConnectStateException e) {
            log.log(Level.WARNING, "Unable to connect to remote peer " + p, e);
        }
        return connected;
    }

    /**
     * Returns null both when the peer is not connected and when VALID has not been set yet, and
     * the caller keeps waiting in either case.
     */
    private Boolean isValid(RemotePeer p) {
        if (p.isConnected()) {
            final Boolean connected = (Boolean) p.getSession().get(SessionKeys.VALID);
            return connected;
        }
        return null;
    }

    /**
     * Asks every peer in the group to disconnect, skipping null entries.
     */
    public void disconnect() {
        if (peer == null) {
            return;
        }

        final List<RemotePeer> peers = peer.getPeerGroup().getPeers();
        for (final RemotePeer p : peers) {
            if (p != null) {
                p.disconnect();
            }
        }
    }

    /**
     * Returns true once a known peer has been asked to disconnect, and false when there is no
     * local peer or the guid is unknown.
     */
    public boolean disconnect(long guid) {
        if (peer == null) {
            return false;
        }

        final RemotePeer p = peer.getPeerGroup().getPeer(guid);
        if (p != null) {
            p.disconnect();
            return true;
        }
        return false;
    }

    public RemotePeer getRemotePeer(long uid) {
        return peer != null ? peer.getPeerGroup().getPeer(uid) : null;
    }

    /**
     * Reads the peer stored under the "REMOTE_PEER" key in the message's session. The result is
     * null when that key is absent.
     */
    protected RemotePeer getRemotePeer(Message message) {
        return (RemotePeer) message.getSession().get("REMOTE_PEER");
    }

    protected abstract void onJoined(RemotePeer remotePeer);

    public void handleEvent(ConnectedEvent event) {
        log.entering("PeerController", "handleEvent", new Object[] { event });
    }

    /**
     * A join is handed straight to the subclass's onJoined.
     */
    public void handleEvent(JoinEvent event) {
        log.entering("PeerController", "handleEvent", new Object[] { event });

        final RemotePeer remotePeer = event.getTargetPeer();

        onJoined(remotePeer);
    }

    /**
     * The disconnect is passed to the app's backup, along with the peer's guid and the event's
     * session.
     */
    public void handleEvent(DisconnectedEvent event) {
        log.entering("PeerController", "handleEvent", new Object[] { event });

        final RemotePeer remotePeer = event.getTargetPeer();

        if ( log.isLoggable(Level.FINER)) log.finer("DISCONNECTED - " + remotePeer);

        app.getBackup().disconnect(remotePeer.getGuid(), event.getSession());
    }

    public void handleEvent(ConnectingEvent nonEvent) {
        /* Override only if necessary */}

    /**
     * Generic messages are ignored here; the typed overloads below handle keep-alive and version
     * messages.
     */
    public void receiveMessage(IMessage message) {
    }

    public abstract void receiveMessage(KeepAliveMessage message);

    public abstract void receiveMessage(VersionMessage message);

    /**
     * The CPVersion result is ANDed with every extra condition. For example, a passing version
     * check with conditions (true, false) gives false. VALID and VERSION are written only when the
     * message has a session, but the result is returned either way. A false VALID makes
     * getConnectedTimeInMillis report 0 for that peer.
     */
    public boolean checkVersions(long remoteGuid, IVersionMessage msg, Boolean... otherConditions) {
        final long remoteVersion = msg.getVersion();
        final long remoteMinimumVersion = msg.getMinimumVersion();

        boolean valid = CPVersion.checkVersions(remoteGuid, remoteMinimumVersion, remoteVersion);

        final Session session = msg.getSession();
        if (session != null) {
            if (otherConditions != null && otherConditions.length > 0) {
                for (final Boolean otherCondition : otherConditions) {
                    valid &= otherCondition;
                }
            }
            session.put(SessionKeys.VALID, valid);
            session.put(SessionKeys.VERSION, remoteVersion);
        }

        return valid;
    }

    /**
     * Delegates to the peer's own logging. Does nothing after stop or before start.
     */
    public void log() {
        if (peer != null) {
            peer.log();
        }
    }
}
