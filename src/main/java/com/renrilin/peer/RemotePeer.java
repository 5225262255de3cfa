package com.renrilin.peer;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.peer.event.ConnectAttemptCycleFailedEvent;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used to hold information about a remote peer
 */
public class RemotePeer implements MessageConstants {

    /**
     * Used for connection-related state
     */
    enum State {
        /**
         * Irrelevant RemotePeer state but used by Peers to easily determine if new or disconnected
         */
        NEW,
        /**
         * The RemotePeer is disconnected and needs to connect
         */
        DISCONNECTED,
        /**
         * The RemotePeer is connected
         */
        CONNECTED,
        /**
         * The Connector is trying to connect to the RemotePeer. Will be set back to DISCONNECT if no session is returned
         * or connection fails
         */
        CONNECTING,
        /**
         * The Connector or NATConnector is trying to traverse NAT. Will be set back to DISCONNECT if failed.
         */
        TRAVERSING;
    }

    enum Mode {
        HOST, PUBLIC, TRAVERSE;
    }

    private static final Logger log = Logger.getLogger(RemotePeer.class.getName());

    static final int DEFAULT_PORT = 4242;

    /**
     * Min amount of time to pass before we allow reconnecting in millis
     */
    private static final long MIN_RETRY = 30000;
    /**
     * Max amount of time to wait between connect retry attempts
     */
    private static final long MAX_RETRY = 300000;

    /** Minimum retry delay for host (peers with {@link #isHost()} == true) */
    private static final long RANDOM_MIN_RETRY = 60000;
    /** Maximum retry delay for host */
    private static final long RANDOM_MAX_RETRY = 600000;

    /** Amount of time after which to try connecting nomatter what */
    private static final long SAFEGUARD_RETRY = 600000;

    /**
     * Amount of time since {@link #getConnectingTime()} after which it is safe to retry the connection again even when
     * the max attempts have been reached.
     */
    private static final long SAFEGUARD_MAX_ATTEMPTS_RETRY = 1000 * 60 /* 1 min */* 60 /* 1 hr */;
    /** Don't allow connecting state to go on forever */
    private static final long CONNECTING_DELAY = MAX_RETRY;

    /** Used to determine if we should send a keep alive of not */
    private static final long KEEP_ALIVE_SEND_DELAY = 120000;
    /**
     * Used to determine if we should just disconnect becuase keep alive not received in timely fashion
     */
    private static final long MISSED_KEEP_ALIVE_DELAY = 600000;
    /**
     * Amount of time to wait for a connect in millis
     */
    public static final long CONNECT_TIMEOUT = 5000;
    /** Max amount of time to wait for a connect in millis */
    private static final long MAX_CONNECT_TIMEOUT = 30000;

    private Mode connectMode = Mode.HOST;
    /** Current connection state of this remote peer */
    private State connectState = State.NEW;

    // must not be reset after the ctor
    private final Peer parent;

    private PeerLocation location;
    private PeerLocation proxyLocation;
    private boolean firstConnect = true;
    private boolean reconnectable = true;
    private boolean passive = false;

    private Session session;
    private long connectingTime;
    private long connectedTime;
    private int connectAttempts;
    private ILocation reflectorLocation;
    private long retryDelay;
    private long connectActivityTime = System.currentTimeMillis();
    private long keepAliveSentTime;
    private ILocation publicLocation;

    private NATConnector natConnector;

    RemotePeer(Peer parent, PeerLocation location) {
        this.parent = parent;
        this.location = location;
        natConnector = new NATConnector(this);
    }

    public boolean isPassive() {
        return passive;
    }

    public void setPassive(boolean b) {
        this.passive = b;
    }

    private final long getDelay() {
        long delay = -1L;
        int attempts = getConnectAttempts();
        // if peer has not been connected yet then use a progressive delay
        if (firstConnect) {
            // With no prior connection the delay grows by 30 s per attempt and starts at zero, so
            // a fresh peer is tried immediately: attempts 0 gives 0, 1 gives 30000, 3 gives 90000,
            // and 10 or more are capped at 300000.
            delay = Math.min(MIN_RETRY * attempts, MAX_RETRY);
            if (log.isLoggable(Level.FINEST)) {
                log.finest("RP:: RemotePeer has never been connected. delay=" + delay + ", " + this);
            }
        }
        // if host then use a random retry delay
        else if (isHost() && parent.getPeerGroup().isRandomRetryDelay()) {
            // retryDelay is reset to 0 on CONNECTED, so one random delay is drawn after each
            // disconnect and then reused for every retry until the next successful connect.
            if (retryDelay < RANDOM_MIN_RETRY) {
                retryDelay = generateRandomDelay();
            }
            delay = Math.min(retryDelay, RANDOM_MAX_RETRY);
            if (log.isLoggable(Level.FINEST)) {
                log.finest("RP:: RemotePeer(HOSTED) was previously connected. delay=" + delay + ", " + this);
            }
        }
        // peer has been connected previously so use a progressive delay
        else {
            // A previously connected peer never gets a zero delay: attempts 0 gives 30000, 4 gives
            // 150000, and 9 or more give the 300000 cap.
            delay = Math.min(MIN_RETRY * (attempts + 1), MAX_RETRY);
            if (log.isLoggable(Level.FINEST)) {
                log.finest("RP:: RemotePeer was previously connected. delay=" + delay + ", " + this);
            }
        }
        return delay;
    }

    /*
     * Random delay between RANDOM_MIN_RETRY and RANDOM_MAX_RETRY.
     */
    private static long generateRandomDelay() {
        Random random = new Random();
        // nextInt(540000) yields 0..539999, so the result lies in 60000..599999 and the cap
        // applied in getDelay() never cuts it.
        int randomDelay = random.nextInt((int) (RANDOM_MAX_RETRY - RANDOM_MIN_RETRY));
        return RANDOM_MIN_RETRY + (long) (randomDelay);
    }

    private static String fullAddress(ILocation l) {
        return l != null ? l.getFullAddress() : "na";
    }

    /**
     * @return true if the remote peer's location is a host, false otherwise
     */
    public boolean isHost() {
        return this.location.isHost();
    }

    /**
     * @return true if the connectLoop() should try to connect to this peer again in case of failures
     */
    public boolean isReconnectable() {
        return reconnectable;
    }

    /**
     * Set to false to indicate to connector that it shouldn't try to reconnect if it rolls over to disconnected state.
     * 
     * @param reconnectable
     */
    public void setReconnectable(boolean reconnectable) {
        this.reconnectable = reconnectable;
    }

    /**
     * 
     * @return Last activity time for this remote peer
     */
    long getLastActivityTime() {
        // With no session this falls back to connectActivityTime, which every state change
        // refreshes and which starts at construction time.
        return Math.max(connectActivityTime, (session != null ? session.getLastActivityTime() : 0));
    }

    void setKeepAliveSentTime() {
        keepAliveSentTime = System.currentTimeMillis();
    }

    /**
     * Adds an additional reference to RemotePeer onto session for handler access. Session is set to null when the state
     * changes to disconnected.
     * 
     * @param session
     */
    synchronized void setSession(Session session) {
        this.session = session;
        if (session != null) {
            // Handlers that only hold the Session find this RemotePeer under this key.
            session.put("REMOTE_PEER", this);
        }
    }

    /**
     * @return true if {@link #connectState} is {@link State#TRAVERSING}
     */
    final boolean isTraversing() {
        return connectState == State.TRAVERSING;
    }

    /**
     * @return true if {@link #connectState} is {@link State#CONNECTING}
     */
    final boolean isConnecting() {
        return connectState == State.CONNECTING;
    }

    /**
     * @return Gets the amount of time to wait for each connection - min is 5 secs, max is 30s. A host that was
     *         connected before always gets the max.
     */
    long getConnectTimeout() {
        long timeout;
        if (isHost() && !firstConnect) {
            timeout = MAX_CONNECT_TIMEOUT;
        } else {
            // Each attempt adds 5 s: attempts 0 gives 5000, 2 gives 15000, and 5 or more give the
            // 30000 cap.
            timeout = Math.min(CONNECT_TIMEOUT * (1 + getConnectAttempts()), MAX_CONNECT_TIMEOUT);
        }
        return timeout;
    }

    /**
     * @return true if this remote peer is connected and we haven't recently sent out a keep alive, false otherwise
     */
    boolean shouldSendKeepAlive() {
        if (isConnected()) {
            long duration = System.currentTimeMillis() - keepAliveSentTime;
            // keepAliveSentTime is zeroed on CONNECTED, so the first check after connecting always
            // asks for a keep alive.
            if (duration > KEEP_ALIVE_SEND_DELAY) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the remote peer has been connected for a while, we haven't read a message in a while and no
     *         message is currently being received, false otherwise
     */
    boolean shouldDisconnectSilent() {
        // Allow a remote peer to be disconnected if:
        // 1. it's connected
        // 2. it has been connected for longer than the missed keep alive delay
        // 3. there hasn't been a read in a while
        // 4. it is not currently receiving a message
        if (isConnected() && getConnectedTime() > 0 && getLastConnectedDuration() > MISSED_KEEP_ALIVE_DELAY) {
            // With no session the last read time counts as 0, so the inactivity equals the current
            // epoch millis and always exceeds the limit.
            boolean inactive = getReadInactivity() > MISSED_KEEP_ALIVE_DELAY;
            if (inactive) {
                boolean receiving = isReceivingMessage();
                if (!receiving) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean shouldDisconnectStalled() {
        // Catches a connect or NAT traversal that has seen no state change or session activity for
        // 300000 ms.
        return (isConnecting() || isTraversing()) && getInactivity() > CONNECTING_DELAY;
    }

    /**
     * Used to determine if we should start the connection or not.
     * 
     * @param maxAttempts
     * @return true if a connect should be attempted now, false otherwise
     */
    synchronized boolean shouldConnect(int maxAttempts) {
        // only connect if connect state is NEW or the peer is reconnectable and disconnected
        if (connectState == State.NEW || (reconnectable && isDisconnected())) {
            if (log.isLoggable(Level.FINER)) {
                log.finer("RP:RemotePeer shouldConnect() mode = " + connectMode + ", reconnectable=" + reconnectable
                    + ", maxAttempts=" + maxAttempts + ", " + this);
            }
            switch (connectMode) {
                case HOST:
                    // non-host that has reached the max attempts
                    if (!isHost() && maxAttempts > 0 && connectAttempts >= maxAttempts) {
                        if (getLastConnectingDuration() > SAFEGUARD_MAX_ATTEMPTS_RETRY) {
                            log.fine("RP:: Max attempts safeguard time reached. maxAttempts=" + maxAttempts
                                + ", lastConnectingDuration=" + getLastConnectingDuration() + ", " + this);
                            return true;
                        } else {
                            if (log.isLoggable(Level.FINER)) {
                                log.finer("RP:RemotePeer shouldConnect() max attempts reached, skip. maxAttempts="
                                    + maxAttempts + ", " + this);
                            }
                            return false;
                        }
                    }

                    long inactivity = getInactivity();
                    long delay = getDelay();
                    // if there is no delay or the delay has passed then try to connect, otherwise only past the
                    // safeguard time
                    if (delay == 0 || (delay > -1 && inactivity > delay)) {
                        if (log.isLoggable(Level.FINER)) {
                            log.finer("RP:: RemotePeer delay reached so trying now. maxAttempts=" + maxAttempts
                                + ", " + this);
                        }
                    } else {
                        // If CONNECTING was never set, connectingTime is 0 and the duration equals
                        // the current epoch millis, so this safeguard passes.
                        if ((inactivity > SAFEGUARD_RETRY) || (getLastConnectingDuration() > SAFEGUARD_RETRY)) {
                            log.fine("RP:: RemotePeer connect has not been attempted for the maximum retry delay so try now. maxAttempts="
                                + maxAttempts + ", " + this);
                        } else {
                            return false;
                        }
                    }
                    return true;

                case PUBLIC:
                // Fallback modes skip the delay so the next way of reaching the peer is tried
                // right after the previous one failed.
                case TRAVERSE:
                    return true;
            }
        }
        return false;
    }

    final NATConnector getNATConnector() {
        return this.natConnector;
    }

    final State getState() {
        return connectState;
    }

    final synchronized void setState(State connectState) throws InvalidConnectStateException {
        if (this.connectState != connectState) {
            long now = System.currentTimeMillis();
            if (connectState == State.CONNECTING) {
                // Only a single connect can be in play - otherwise the guard for CONNECTING blocks it
                if (!isDisconnected()) {
                    throw new InvalidConnectStateException("RP:: Illegal CONNECTING state attempt " + this);
                }
                connectingTime = now;
                // Only HOST-mode attempts are counted, so PUBLIC and TRAVERSE tries in the same
                // cycle do not add to the delay, the timeout or the max-attempts check.
                if (connectMode == Mode.HOST) {
                    connectAttempts++;
                }
            } else if (connectState == State.TRAVERSING) {
                if (isConnected()) {
                    throw new InvalidConnectStateException(
                        "RP:: Illegal TRAVERSING state attempt, already connected " + this);
                }
                // Entering TRAVERSING also switches the mode, so connectionFailed() treats a
                // failure here as the end of a cycle.
                setMode(Mode.TRAVERSE);
            } else if (connectState == State.CONNECTED) {
                if (session != null && session.isClosed()) {
                    throw new InvalidConnectStateException(
                        "RP:: Illegal CONNECTED state attempt, session is closed " + this);
                }
                connectedTime = now;
                // A successful connect restarts the retry cycle: attempts and keep alive time
                // cleared, mode back to HOST, random host delay redrawn next time, and
                // getDelay()/getConnectTimeout() switch to their previously connected branches.
                resetConnectAttempts();
                setMode(Mode.HOST);
                retryDelay = 0;
                firstConnect = false;
            } else if (isDisconnected()) {
                // only allowed to set session to null if it is in a DISCONNECTED state
                if (session != null && !session.isClosed()) {
                    throw new InvalidConnectStateException(
                        "RP:: Illegal DISCONNECTED state attempt, session is open " + this);
                }
                // normally, the session should be closed already, but to adhere to 'neverInconsistent' principle
                session = null;
            }
            // Every real state change refreshes the activity time that getInactivity(), getDelay()
            // checks and shouldDisconnectStalled() measure from.
            connectActivityTime = now;
            State oldState = this.connectState;
            this.connectState = connectState;
            // Transitions into or out of CONNECTED are logged at a higher level than the others.
            if (isConnected() || oldState == State.CONNECTED) {
                log.fine("RP:: STATE CHANGE " + this);
            } else {
                log.finer("RP:: STATE CHANGE " + this);
            }
        } else {
            log.finer("RP:: Connect state already set - connectState=" + connectState + ", " + this);
        }
    }

    /**
     * @return mode of connection for how to connect to device
     */
    Mode getMode() {
        return this.connectMode;
    }

    /**
     * Sets the connection mode.
     * 
     * @param connectMode
     *            the mode to use for the next connect attempt
     */
    synchronized void setMode(Mode connectMode) {
        // strict assert in case state machine gets changed
        assert connectMode != Mode.HOST || connectMode != Mode.PUBLIC || connectMode != Mode.TRAVERSE : String.format(
            "Illegal connect mode %s", connectMode);
        this.connectMode = connectMode;
    }

    synchronized void connectionFailed() {
        // Acts only once the state is NEW or DISCONNECTED; callers must set the state before
        // reporting the failure.
        if (isDisconnected()) {
            boolean cycleFailed = false;
            boolean wakeupRemotePeerList = false;
            switch (connectMode) {
                case HOST:
                    ILocation lHostLocation = getLocation();
                    ILocation pubLoc = getPublicLocation();
                    // PUBLIC is tried only when a public location with a positive port is known
                    // and its address differs, ignoring case, from the main location; a null main
                    // location compares as different.
                    if (pubLoc != null
                        && !pubLoc.getFullAddress().equalsIgnoreCase(lHostLocation != null
                            ? lHostLocation.getFullAddress() : null) && pubLoc.getPort() > 0) {
                        log.finer("RP:: connectionFailed()HOST: setting to PUBLIC - " + this);
                        setMode(Mode.PUBLIC);
                    }
                    // if host, then trying to traverse won't work so keep HOST mode
                    else if (!isHost()) {
                        log.finer("RP:: connectionFailed()HOST: setting to TRAVERSE - " + this);
                        setMode(Mode.TRAVERSE);
                    } else {
                        log.finer("RP:: connectionFailed()HOST: keep as HOST connect mode - " + this);
                        cycleFailed = true;
                    }
                    // Set on every HOST failure, including when the mode stays HOST.
                    wakeupRemotePeerList = true;
                    break;

                case PUBLIC:
                    if (!isHost()) {
                        log.finer("RP:: connectionFailed()PUBLIC: setting to TRAVERSE - " + this);
                        setMode(Mode.TRAVERSE);
                        wakeupRemotePeerList = true;
                    } else {
                        // if this is a host and PUBLIC connect fails then go back to HOST and follow the usual retry
                        // logic instead of traversing.
                        log.finer("RP:: connectionFailed()PUBLIC: 'hosted' peer, go back to HOST connect mode - " + this);
                        setMode(Mode.HOST);
                        cycleFailed = true;
                    }
                    break;

                case TRAVERSE:
                    // a failed TRAVERSE returns back to HOST mode
                    log.finer("RP:: connectionFailed()TRAVERSE: setting to HOST - " + this);
                    // TRAVERSE is the last fallback, so its failure always ends the cycle and
                    // returns to HOST.
                    setMode(Mode.HOST);
                    cycleFailed = true;
                    break;
            }
            // notify listeners that a retry cycle was done
            if (cycleFailed) {
                // Fired only when the mode is back at, or stays at, HOST, i.e. once per full
                // HOST/PUBLIC/TRAVERSE cycle.
                parent.publish(new ConnectAttemptCycleFailedEvent(parent, this));
            }
            // wake up the peer group so it can start trying to connect with the new mode
            if (wakeupRemotePeerList) {
                parent.getPeerGroup().wakeup();
            }
        } else {
            log.finer("RP:: connectionFailed(): RemotePeer is not disconnected or we haven't tried connect mode! "
                + this);
        }
    }

    public long getGuid() {
        return location.getPeerId();
    }

    public PeerLocation getLocation() {
        return location;
    }

    /**
     * @param anotherLocation
     *            location to check against
     * @return true if this peer's current location doesn't match this new location, false otherwise
     */
    public boolean isAddressDifferent(Location anotherLocation) {
        String address = anotherLocation.getAddress();
        boolean different =
            LangUtils.hasValue(address) && !"0.0.0.0".equals(address) && !anotherLocation.equals(this.getLocation());
        return different;
    }

    /**
     * @param anotherPublicLocation
     *            public location to check against, null is considered valid.
     * @return true if this peer's current public location doesn't match this new public location, false otherwise
     */
    public boolean isPublicAddressDifferent(ILocation anotherPublicLocation) {
        boolean publicDifferent = false;
        // Both null counts as equal; a null new value against a stored one counts as different.
        if (anotherPublicLocation != null) {
            ILocation existingPubLoc = getPublicLocation();
            if (existingPubLoc == null || !anotherPublicLocation.equals(existingPubLoc)) {
                publicDifferent = true;
            }
        } else if (getPublicLocation() != null) {
            publicDifferent = true;
        }
        return publicDifferent;
    }

    /**
     * @param anotherLocation
     * @param anotherPublicLocation
     * @return true if {@link #isAddressDifferent(Location)} or if {@link #isPublicAddressDifferent(ILocation)} returns
     *         true.
     * @see #isAddressDifferent(Location)
     * @see #isPublicAddressDifferent(ILocation)
     */
    public boolean isEitherAddressDifferent(Location anotherLocation, ILocation anotherPublicLocation) {
        boolean different = isAddressDifferent(anotherLocation);
        boolean publicDifferent = isPublicAddressDifferent(anotherPublicLocation);
        return different || publicDifferent;
    }

    public void setLocation(PeerLocation location) {
        this.location = location;
    }

    public PeerLocation getProxyLocation() {
        return proxyLocation;
    }

    public void setProxyLocation(PeerLocation proxyLocation) {
        this.proxyLocation = proxyLocation;
    }

    /**
     * Forces a reconnect by resetting the connect attempts and state.
     * 
     * @throws InvalidConnectStateException
     */
    public void connectForced() throws InvalidConnectStateException {
        // stop NAT continuation from running
        natConnector.stopAllContinuations();
        // restart the connect cycle from HOST mode
        if (connectMode == Mode.TRAVERSE) {
            setMode(Mode.HOST);
        }
        resetConnectAttempts();
        // With firstConnect set and no attempts, getDelay() returns 0 and shouldConnect() goes
        // ahead on the next wakeup.
        firstConnect = true;

        setState(State.NEW);
        parent.getPeerGroup().wakeup();
    }

    /**
     * Cancels any pending connect and closes this peer's session if it has an open one, otherwise sets the state to
     * disconnected.
     */
    public void disconnect() {
        // The pending connect is cancelled before taking this lock.
        parent.getConnector().cancelConnect(this);
        synchronized (this) {
            // An open session is only closed here and the state is left as is; DISCONNECTED is set
            // directly only when there is no open session.
            if (session != null && !session.isClosed()) {
                session.close();
            } else {
                try {
                    setState(State.DISCONNECTED);
                } catch (InvalidConnectStateException e) {
                    // An illegal transition is logged, not thrown, so disconnect() never fails.
                    log.warning("RP:: disconnect()- Invalid connect state " + e);
                }
            }
        }
    }

    public Session getSession() {
        return session;
    }

    public Peer getParent() {
        return parent;
    }

    public long getNextRetryTime() {
        // Absolute time in millis, the last activity plus the current retry delay.
        return getLastActivityTime() + getDelay();
    }

    public final void sendMessage(IMessage message) throws PeerException {
        if (session != null && !session.isClosed()) {
            try {
                session.sendMessage(message);
            } catch (MessagingClosed e) {
                // close peer
                log.fine("RP:: Peer messaging is closed. Closing remote peer. " + this);
                disconnect();
                throw new PeerUnavailableException();
            } catch (MessageException e) {
                // not handled here, let the top level handle it
                throw new PeerException("RP:: MessageException sending message=" + message + ", " + e + " " + this, e);
            }
        } else {
            // A null or closed session is reported as unavailable without changing the state.
            throw new PeerUnavailableException(); // no connection
        }
    }

    public final void sendRequest(IRequestMessage message) throws PeerException {
        sendRequest(message, null);
    }

    public final void sendRequest(IRequestMessage message, Object context) throws PeerException {
        // A context that is itself a receiver target also serves as the receiver.
        if (context instanceof IMessageReceiverProxyTarget) {
            sendRequest(message, (IMessageReceiverProxyTarget) context, context);
        } else {
            sendRequest(message, null, context);
        }
    }

    public final void sendRequest(IRequestMessage message, IMessageReceiverProxyTarget receiver, Object context)
        throws PeerException {
        if (session != null && !session.isClosed()) {
            try {
                session.sendRequest(message, receiver, context);
            } catch (MessagingClosed e) {
                // close peer
                log.fine("RP:: Peer messaging is closed. Closing remote peer. " + this);
                disconnect();
                throw new PeerUnavailableException();
            } catch (MessageException e) {
                // not handled here, let the top level handle it
                throw new PeerException("RP:: MessageException sending request=" + message + ", " + e + " " + this, e);
            }
        } else {
            throw new PeerUnavailableException(); // no connection
        }
    }

    public int getConnectAttempts() {
        return connectAttempts;
    }

    public void resetConnectAttempts() {
        connectAttempts = 0;
        // The keep alive time is cleared with the attempts, which makes shouldSendKeepAlive() true
        // on the next connected check.
        keepAliveSentTime = 0;
    }

    public long getConnectingTime() {
        return connectingTime;
    }

    public long getConnectedTime() {
        return connectedTime;
    }

    public final boolean isConnected() {
        return connectState == State.CONNECTED;
    }

    public final boolean isDisconnected() {
        // NEW counts as disconnected, so it passes the CONNECTING guard and the connectionFailed()
        // check.
        return connectState == State.NEW || connectState == State.DISCONNECTED;
    }

    public ILocation getPublicLocation() {
        return publicLocation;
    }

    public void setPublicLocation(ILocation publicLocation) {
        this.publicLocation = publicLocation;
    }

    public ILocation getReflectorLocation() {
        return reflectorLocation;
    }

    public void setReflectorLocation(ILocation reflectorLocation) {
        this.reflectorLocation = reflectorLocation;
    }

    public long getInactivity() {
        return System.currentTimeMillis() - getLastActivityTime();
    }

    public boolean isReceivingMessage() {
        Session s = getSession();
        return (s != null) ? s.isReceivingMessage() : false;
    }

    public long getReadInactivity() {
        Session s = getSession();
        return System.currentTimeMillis() - (s != null ? s.getLastReadTime() : 0);
    }

    public long getWriteInactivity() {
        Session s = getSession();
        return System.currentTimeMillis() - (s != null ? s.getLastWriteTime() : 0);
    }

    public long getLastConnectingDuration() {
        // Before any CONNECTING, connectingTime is 0 and this returns the current epoch millis.
        return System.currentTimeMillis() - getConnectingTime();
    }

    public long getLastConnectedDuration() {
        return System.currentTimeMillis() - getConnectedTime();
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder("RemotePeer-[");
        sb.append(getGuid());

        if (isHost()) {
            sb.append(", server=true");
        }

        if (passive) {
            sb.append(", passive=true");
        }

        sb.append(", state=").append(connectState);
        sb.append(", mode=").append(connectMode);
        sb.append(", location=").append(fullAddress(location));
        sb.append(", public=").append(fullAddress(publicLocation));
        sb.append(", connecting=").append(Time.getTimeString(connectingTime));
        sb.append(", connected=").append(Time.getTimeString(connectedTime));
        sb.append(", attempts=").append(connectAttempts);
        sb.append(", connectActivity=").append(Time.getTimeString(connectActivityTime));
        sb.append(", keepAliveSent=").append(Time.getTimeString(keepAliveSentTime));
        sb.append(", retryDelay=").append(retryDelay);
        sb.append(", reflector=").append(fullAddress(reflectorLocation));
        sb.append(", #nat=").append(natConnector.size());
        sb.append(", session=").append(session);
        sb.append("]");

        return sb.toString();
    }

}
