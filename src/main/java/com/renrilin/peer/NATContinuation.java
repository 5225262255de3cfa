/*
 * Drives NAT traversal between the local peer and one remote peer as a state machine run on its
 * own worker thread. start() resets, picks A_START or P_START from the current role and launches
 * run(), which loops on the current state until STOP. In each state it reflects to learn a bind
 * location and public locations, listens or connects through the PeerConnector, and sends invite,
 * callback or swap messages through the rendezvous peer. Other threads move the machine on through
 * setState, which wakes the worker from waitTimeout, and a JoinEvent for the remote peer sets
 * SUCCESS. On STOP the worker removes its listener, cancels any listen and reports
 * finishContinuation to the remote peer's NAT connector.
 */
package com.renrilin.peer;

import com.renrilin.event.IListener;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.NATCallbackMessage;
import com.renrilin.peer.message.NATInviteMessage;
import com.renrilin.peer.message.NATSwapMessage;
import com.renrilin.utils.UniqueId;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * NAT traversal state machine for one local/remote peer pair, driven by its own worker thread.
 * <p/>
 * The active role reflects, listens and sends an invite; the passive role first tries a direct connect, then
 * reflects, listens and invites back. Failed attempts fall through to SWAP, which is retried a limited number of
 * times before stopping.
 */

final class NATContinuation implements Runnable {
    private static final Logger log = Logger.getLogger(NATContinuation.class.getName());
    /**
     * Timeout for the second reflection, also added to the invite wait (75 s + 12 s = 87 s) and to
     * the active side's swap wait (75 s + 15 s = 90 s).
     */
    private static final long REFLECTOR_RETRY = 75 * 1000;
    private static final long T_CONNECT = 5 * 1000;
    private static final long T_LISTEN = 12 * 1000;
    private static final long T_SWAP = 15 * 1000;
    /**
     * Bounds the number of entries into SWAP over the whole run, not consecutive retries; see the
     * SWAP case in run.
     */
    private static int MAX_SWAP_ATTEMPTS = 3;
    static final byte A_ROLE = 0;
    static final byte P_ROLE = 1;
    /**
     * State codes; STOP is terminal, since once it is set setState ignores every later value.
     */
    static final byte SUCCESS = 0;
    static final byte STOP = 1;
    static final byte SWAP = 9;
    static final byte A_START = 2;
    static final byte A_INV_SENT = 3;
    static final byte A_INV_ACK = 4;
    static final byte A_CB_SENT = 5;
    static final byte P_START = 6;
    static final byte P_INV_ACK = 7;
    static final byte P_CB_ACK = 8;
    /**
     * May change later through setRole; originalRole keeps the constructor value, which asString
     * shows.
     */
    private byte role = A_ROLE;
    private final byte originalRole;
    private byte state = A_START;
    private ILocation bindLocation;
    /**
     * Public locations in the order addPublicLocation appended them; predictLocation reads only
     * the first two, and reset clears the list.
     */
    private final ArrayList<ILocation> publicLocations = new ArrayList<ILocation>();
    private final long natId;
    private final Peer peer;
    private final RemotePeer remotePeer;
    private PeerLocation remotePublicLocation;
    private final PeerConnector connector;
    private RemotePeer rendezvousPeer;
    private Thread worker;
    private final EventListener eventListener;
    /**
     * Guards state changes and pairs the notify in setState with the wait in waitTimeout.
     */
    private final Object[] MONITOR = new Object[0];
    /**
     * True when setState ran since waitTimeout last cleared it, which lets waitTimeout tell a
     * state change from a timeout.
     */
    private boolean stateSet;
    /**
     * Built once in the constructor; toString appends the current role and state on each call.
     */
    private String asString = null;
    /**
     * Wall-clock milliseconds when STOP was first set; stays 0 until then.
     */
    private long stopTime;

    NATContinuation(long natId, Peer peer, RemotePeer remotePeer, byte role) {
        super();
        this.natId = natId;
        this.role = role;
        originalRole = role;
        this.peer = peer;
        this.remotePeer = remotePeer;
        // Taken from the remote peer's parent at construction; every reflect, listen, connect and
        // cancel in this class goes through this connector.
        connector = this.remotePeer.getParent().getConnector();
        eventListener = new EventListener();
        asString = "[NATContinuation[" + this.natId + "](" + originalRole + "):" + this.peer.getGuid() + "<->"
                        + this.remotePeer.getGuid() + "]";
        log.fine(asString + "[" + getRoleString(this.role) + "] CONSTRUCTED.");
    }

    /**
     * Picks the address to announce to the remote side. With one public location it is used as is;
     * with two or more, the port is extrapolated from the first two as a constant step on the
     * first address, e.g. ports 40000 then 40002 give 2*40002-40000 = 40004. A result below 1025
     * or above 65534 falls back to the second port. An empty list makes get(0) throw, which run
     * turns into STOP.
     */
    final private ILocation predictLocation() {
        final ILocation predicted;
        if (publicLocations.size() == 1) {
            predicted = (ILocation) publicLocations.get(0);
        }
        else {
            ILocation firstLocation = (ILocation) publicLocations.get(0);
            ILocation secondLocation = (ILocation) publicLocations.get(1);
            Location location = new Location();
            location.setAddress(firstLocation.getAddress());
            int port = ((2 * secondLocation.getPort()) - firstLocation.getPort());
            if (port < 1025) {
                logBadPort(port);
                port = secondLocation.getPort();
            }
            else if (port > 65534) {
                logBadPort(port);
                port = secondLocation.getPort();
            }
            location.setPort(port);
            predicted = location;
            log.finer(this + "predictLocation(): predicted=" + predicted + ", publicLocations=" + publicLocations);
        }
        return predicted;
    }

    private void logBadPort(int port) {
        final String msg = "Bad port=" + port + ", " + this;
        log.warning(msg);
    }

    /**
     * Reflect to get X location and bind L location
     * 
     * @param connector
     * @return true if original reflection succeeded
     */
    final private boolean reflect(PeerConnector connector) {
        // Reflects twice, a second apart, the second time with the longer REFLECTOR_RETRY timeout,
        // and passes this continuation to the connector. A PeerException from either call yields
        // false, which both callers turn into STOP; other exceptions reach the catch in run.
        try {
            connector.reflect(this, 0);
            ThreadUtils.delay(1000);
            connector.reflect(this, REFLECTOR_RETRY);
            return true;
        }
        catch (PeerException e) {
            Throwable t = e.getCause();
            log.log(Level.INFO, this + "Unable to reflect - bindLocation=" + getBindLocation() + ", rendezvous="
                            + getRendezvousPeer() + ", " + t, t);
            return false;
        }
    }

    /**
     * Tells the remote peer, through the rendezvous peer, where to connect: the predicted location
     * tagged with the local guid. rendezvousPeer must be set before this runs; a null one throws
     * inside run and stops the machine.
     */
    final private void sendInvite() throws PeerException {
        ILocation predictedLocation = predictLocation();
        log.fine(this + "Sending invite remote to connect on " + predictedLocation);
        NATInviteMessage msg = new NATInviteMessage(natId, remotePeer.getGuid(), new PeerLocation(
                        this.peer.getGuid(), predictedLocation));
        rendezvousPeer.sendMessage(msg);
    }

    /**
     * Same as sendInvite but as a callback message; run uses it when the active side's direct
     * connect timed out.
     */
    final private void sendCallback() throws PeerException {
        ILocation predictedLocation = predictLocation();
        log.fine(this + "Sending callback to remote to connect on " + predictedLocation);
        NATCallbackMessage msg = new NATCallbackMessage(natId, remotePeer.getGuid(), new PeerLocation(
                        this.peer.getGuid(), predictedLocation));
        rendezvousPeer.sendMessage(msg);
    }

    /**
     * Carries both guids and no location; run sends it only in the active role.
     */
    final private void sendSwap() throws PeerException {
        log.fine(this + "Sending swap to remote ");
        NATSwapMessage msg = new NATSwapMessage(natId, peer.getGuid(), remotePeer.getGuid());
        rendezvousPeer.sendMessage(msg);
    }

    /**
     * Blocks the worker up to waitTime ms and returns true when no setState happened during the
     * wait, i.e. it timed out. Clearing stateSet under MONITOR before waiting means only state
     * changes made during this wait count. An interrupt is logged and then judged by stateSet like
     * any other wake-up.
     */
    final private boolean waitTimeout(long waitTime) {
        synchronized (MONITOR) {
            stateSet = false;
            try {
                MONITOR.wait(waitTime);
            }
            catch (InterruptedException e) {
                log.fine(this + " woken up while waiting");
            }
            if (log.isLoggable(Level.FINER)) {
                log.finer(this + "waitTimeout(): stateSet=" + stateSet);
            }
            return !stateSet;
        }
    }

    private String getRoleString(byte role) {
        return role == A_ROLE ? "active" : "passive";
    }

    private String getStateString(byte state) {
        switch (state) {
        case SUCCESS:
            return "SUCCESS";
        case STOP:
            return "STOP";
        case A_START:
            return "A_START";
        case A_INV_SENT:
            return "A_INV_SENT";
        case A_INV_ACK:
            return "A_INV_ACK";
        case A_CB_SENT:
            return "A_CB_SENT";
        case P_START:
            return "P_START";
        case P_INV_ACK:
            return "P_INV_ACK";
        case P_CB_ACK:
            return "P_CB_ACK";
        case SWAP:
            return "SWAP";
        default:
            return "" + role;
        }
    }

    long getNatId() {
        return natId;
    }

    /**
     * Clears the public locations and, through setBindLocation(null), cancels any listen on the
     * old bind location, so each attempt starts from fresh reflection results.
     */
    void reset() {
        publicLocations.clear();
        setBindLocation(null);
    }

    byte getState() {
        return state;
    }

    /**
     * Once STOP is set, further sets are ignored and logged as a warning
     */
    void setState(byte state) {
        // The write, stateSet and notify happen under MONITOR together; waitTimeout is called only
        // from run, so the worker is the one thread notify can wake.
        synchronized (MONITOR) {
            byte oldState = this.state;
            if (oldState != STOP) {
                this.state = state;
                if (this.state == STOP) {
                    stopTime = System.currentTimeMillis();
                }
                if (log.isLoggable(Level.FINER)) {
                    log.finer(this + "SET STATE; oldState=" + getStateString(oldState));
                }
                stateSet = true;
                MONITOR.notify();
            }
            else {
                log.warning(this + "SET STATE; Already STOPPED attempting to set state=" + state);
            }
        }
    }

    boolean isStopped() {
        return state == STOP;
    }

    long getStopTime() {
        return stopTime;
    }

    byte getRole() {
        return role;
    }

    /**
     * Changes the role used by start to pick the initial state and by SWAP to decide who sends;
     * originalRole and asString keep the constructor value.
     */
    void setRole(byte role) {
        byte oldRole = this.role;
        this.role = role;
        log.fine(this + "SET ROLE; oldRole=" + getRoleString(oldRole));
    }

    void addPublicLocation(ILocation exLocation) {
        publicLocations.add(exLocation);
    }

    RemotePeer getRendezvousPeer() {
        return rendezvousPeer;
    }

    void setRendezvousPeer(RemotePeer rendezvousPeer) {
        this.rendezvousPeer = rendezvousPeer;
    }

    ILocation getBindLocation() {
        return bindLocation;
    }

    void setBindLocation(ILocation bindAddress) {
        // Cancels the listen on the location being replaced; a failure is only logged, so the new
        // value is always stored.
        if (bindLocation != null) {
            try {
                log.fine(this + " Cancelling previous bindLocation=" + bindLocation);
                connector.cancelListen(bindLocation);
            }
            catch (Throwable e) {
                log.log(Level.WARNING, "Exception cancelling listen " + e + ", " + this, e);
            }
        }
        bindLocation = bindAddress;
    }

    void start() {
        // A continuation runs at most once: a second start, or a start after STOP, only logs a
        // warning.
        if (state != STOP && worker == null) {
            reset();
            // This setState also sets stateSet, but waitTimeout clears it before waiting, so the
            // initial state does not count as a wake-up.
            setState(role == A_ROLE ? A_START : P_START);
            log.fine(this + "start()...");
            worker = new Thread(this, "NATContinuation-" + hashCode());
            log.fine(this + "start()...starting worker thread...");
            worker.start();
        }
        else {
            log.warning(this + "Attempted to start in stop state OR already started - " + remotePeer);
        }
    }

    byte getOriginalRole() {
        return originalRole;
    }

    long getRemotePeerGuid() {
        return remotePeer.getGuid();
    }

    void setRemotePublicLocation(PeerLocation remotePublicLocation) {
        this.remotePublicLocation = remotePublicLocation;
    }

    public void run() {
        // Registered before the loop so a join during any wait can set SUCCESS; the returned
        // handle is removed after the loop.
        IListener listener = peer.addListener(eventListener, JoinEvent.class);
        // Local to this run and kept across loop iterations, so it counts every entry into SWAP.
        int swapCount = 0;
        // Each pass handles the current state once; a state set by another thread during a wait is
        // acted on in the next pass.
        while (state != STOP) {
            try {
                if (log.isLoggable(Level.FINER)) {
                    log.finer(this + "run(): swapCount=" + swapCount);
                }
                switch (state) {
                case SUCCESS: {
                    log.fine(this + "TRAVERSED to " + remotePeer + ", STOP");
                    // The remote peer is marked CONNECTED before STOP ends the loop.
                    remotePeer.setState(RemotePeer.State.CONNECTED);
                    setState(STOP);
                    break;
                }
                case A_START: {
                    log.fine(this + "START TRAVERSAL; RESET; REFLECT");
                    reset();
                    // A failed reflection ends the traversal at once; there is no retry in this
                    // state.
                    if (!reflect(connector)) {
                        log.warning(this + "Failed TO REFLECT in A_START, STOP");
                        setState(STOP);
                        break;
                    }
                    if (bindLocation != null) {
                        log.fine(this + "LISTEN on " + addr(bindLocation));
                        // Listening starts before the invite goes out, so the bind location is
                        // already open when the remote side acts on it.
                        connector.listen(bindLocation);
                        log.fine(this + "SEND INVITE, A_INV_SENT");
                        sendInvite();
                        setState(A_INV_SENT);
                        break;
                    }
                    else {
                        log
                                        .warning(this
                                                        + "CANNOT LISTEN in A_START! Reflect failed to determine bind location, STOP ");
                        setState(STOP);
                        break;
                    }
                }
                case A_INV_SENT: {
                    // Waits 87 s for another thread to set a state such as A_INV_ACK or SUCCESS;
                    // on a timeout with the state unchanged the traversal stops, otherwise the
                    // next pass handles the new state.
                    if (waitTimeout(REFLECTOR_RETRY + T_LISTEN)) {
                        if (state == A_INV_SENT) {
                            log.warning(this + "INVITE timeout, STOP");
                            setState(STOP);
                        }
                    }
                    break;
                }
                case A_INV_ACK: {
                    log.fine(this + "INVITE ACK received");
                    if (bindLocation != null) {
                        log.fine(this + "LISTEN cancelled on " + addr(bindLocation));
                        // The listen on the bind location is cancelled before connecting from that
                        // same bind location.
                        connector.cancelListen(bindLocation);
                    }
                    log.fine(this + "CONNECT to " + addr(remotePublicLocation) + " binding on " + addr(bindLocation));
                    try {
                        // A failed connect is only logged; the wait below decides what happens
                        // next.
                        connector.connect(remotePeer, remotePublicLocation, bindLocation, T_CONNECT);
                    }
                    catch (PeerException e) {
                        log.log(Level.INFO, "PeerException attempting to connect in A_INV_ACK. " + this, e);
                    }

                    // On a timeout while still unconnected, the connect is cancelled, the bind
                    // location listens again and a callback asks the remote side to connect back.
                    if (waitTimeout(T_CONNECT) && !remotePeer.isConnected()) {
                        log.fine(this + "CONNECT *timeout* to " + addr(remotePublicLocation) + "; LISTEN on "
                                        + addr(bindLocation) + "; SEND CALLBACK, A_CB_SENT");
                        connector.cancelConnect(remotePeer);
                        connector.listen(bindLocation);
                        sendCallback();
                        setState(A_CB_SENT);
                    }
                    // If nothing moved the state on, e.g. the wait timed out while remotePeer
                    // already reports connected, the traversal stops.
                    if (state == A_INV_ACK) {
                        log.warning(this + "A_INV_ACK not set, STOP; " + remotePeer);
                        setState(STOP);
                    }
                    break;
                }
                case A_CB_SENT: {
                    // Unless another thread changes the state during the 12 s wait, both checks
                    // lead to SWAP: a timeout while unconnected, or a state still A_CB_SENT
                    // afterwards.
                    if (waitTimeout(T_LISTEN) && !remotePeer.isConnected()) {
                        log.info(this + " CALLBACK timeout, SWAP");
                        setState(SWAP);
                    }
                    if (state == A_CB_SENT) {
                        log.fine(this + "A_CB_SENT, SWAP");
                        setState(SWAP);
                    }
                    break;
                }
                case P_START: {
                    // The passive side first tries a direct connect to the location given by
                    // setRemotePublicLocation, with no reflection.
                    log.fine(this + "INVITE received; RESET; CONNECT to " + addr(remotePublicLocation));
                    reset();
                    try {
                        connector.connectAtLocation(remotePeer, remotePublicLocation, T_CONNECT);
                    }
                    catch (PeerException e) {
                        log.log(Level.INFO, "PeerException attempting to connect in P_START. " + this, e);
                    }
                    // On a timeout with the state unchanged the connect is cancelled and P_INV_ACK
                    // reflects and invites back; an earlier wake-up leaves the new state to the
                    // next pass.
                    if (waitTimeout(T_CONNECT) && state == P_START) {
                        log.fine(this + "CONNECT timeout, to " + addr(remotePublicLocation) + ", P_INV_ACK");
                        connector.cancelConnect(remotePeer);
                        setState(P_INV_ACK);
                    }
                    break;
                }
                case P_INV_ACK: {
                    log.fine(this + "REFLECT");
                    // Mirrors A_START, but the passive side then waits here itself for 12 s and
                    // stops if no state change arrives.
                    if (reflect(connector) == false) {
                        log.warning(this + "Failed TO REFLECT in P_INV_ACK, STOP");
                        setState(STOP);
                        break;
                    }
                    if (bindLocation != null) {
                        log.fine(this + "LISTEN on " + addr(bindLocation));
                        connector.listen(bindLocation);
                        log.fine(this + "SEND INVITE");
                        sendInvite();
                        if (waitTimeout(T_LISTEN) && state == P_INV_ACK) {
                            log.warning(this + "LISTEN timeout, STOP");
                            setState(STOP);
                        }
                        break;
                    }
                    else {
                        log
                                        .warning(this
                                                        + "CANNOT LISTEN in P_INV_ACK! Reflect failed to determine bind location, STOP");
                        setState(STOP);
                        break;
                    }
                }
                case P_CB_ACK: {
                    // Mirrors A_INV_ACK, except that a connect timeout goes to SWAP instead of
                    // listening again.
                    log.fine(this + "CALLBACK received");
                    if (bindLocation != null) {
                        log.fine(this + "LISTEN cancelled on " + addr(bindLocation));
                        connector.cancelListen(bindLocation);
                    }
                    log.fine(this + "CONNECT to " + addr(remotePublicLocation) + " binding on " + addr(bindLocation));
                    try {
                        connector.connect(remotePeer, remotePublicLocation, bindLocation, T_CONNECT);
                    }
                    catch (PeerException e) {
                        log.log(Level.INFO,
                                        "PeerException attempting to connect in P_CB_ACK. remotePublicLocation="
                                                        + remotePublicLocation + ", " + this, e);
                    }

                    if (waitTimeout(T_CONNECT) && state == P_CB_ACK) {
                        log.info(this + "CONNECT timeout to " + addr(remotePublicLocation) + ", SWAP");
                        setState(SWAP);
                    }
                    break;
                }
                case SWAP: {
                    // swapCount counts every entry into SWAP during the run: entries one to three
                    // pass (0<3, 1<3, 2<3) and the fourth stops. A timeout with the state still
                    // SWAP stops at once, so a further attempt happens only when a setState call
                    // wakes this wait and the machine later comes back to SWAP.
                    if (swapCount++ < MAX_SWAP_ATTEMPTS) {
                        log.fine(this + "SWAP attempt " + swapCount);
                        long waitTime = T_SWAP;
                        // Only active role sends swap
                        if (role == A_ROLE) {
                            // The active side waits 15 s + 75 s = 90 s after sending the swap; the
                            // passive side sends nothing and waits 15 s.
                            waitTime += REFLECTOR_RETRY;
                            log.fine(this + "SENDING SWAP - swapCount=" + swapCount + ", waitTime=" + waitTime);
                            sendSwap();
                        }
                        if (waitTimeout(waitTime) && (state == SWAP)) {
                            log.warning(this + " SWAP attempt " + swapCount + " timeout, waitTime=" + waitTime
                                            + ", STOP");
                            setState(STOP);
                        }
                    }
                    else {
                        log.fine(this + " MAX SWAP ATTEMPTS Exceeded, STOP");
                        setState(STOP);
                    }
                    break;
                }
                default:
                    break;
                } // end switch
            }
            catch (Exception e) {
                // Any exception from a state step stops the machine; a ConnectException or
                // PeerUnavailableException cause is logged at INFO, anything else at WARNING with
                // a DebugException carrying the remote peer, bind location and public locations.
                Throwable cause = e.getCause();
                if (cause != null && cause instanceof ConnectException) {
                    log.log(Level.INFO, "ConnectException, STOP " + e + " " + this + ", bindLocation=" + bindLocation
                                    + ", remotePublicLocation=" + remotePublicLocation, e);
                }
                else if (cause != null && cause instanceof PeerUnavailableException) {
                    log.log(Level.INFO, "PeerUnavailableException, STOP " + e + " " + this + ", bindLocation="
                                    + bindLocation + ", remotePublicLocation=" + remotePublicLocation, e);
                }
                else {
                    final String msg = "Unhandled Exception, STOP " + e + " " + this + ", bindLocation=" + bindLocation
                                    + ", remotePublicLocation=" + remotePublicLocation;
                    log.log(Level.WARNING, msg, new DebugException(msg, e, new Object[] { remotePeer, bindLocation,
                                    publicLocations }));
                }
                setState(STOP);
            }
        } // end while

        log.fine(this + " STOPPED");
        // Removing the listener means later JoinEvents no longer reach setState, where they would
        // only log a warning after STOP.
        peer.removeListener(listener);

        // Closes any listen left open by A_CB_SENT, P_INV_ACK or an exception.
        if (bindLocation != null) {
            log.fine(this + "LISTEN cancelled " + bindLocation);
            connector.cancelListen(bindLocation);
        }

        // Completion is reported by natId only after the listener and listen are cleaned up.
        remotePeer.getNATConnector().finishContinuation(natId);
    }

    @Override
    public String toString() {
        return asString + "[" + getRoleString(role) + "/" + getStateString(state) + "] ";
    }

    /**
     * Matches JoinEvents by the target peer's guid; it is called by the peer's publisher, not by
     * the worker, which is why setState locks MONITOR.
     */
    public final class EventListener extends PeerEventAdapter {
        @Override
        public void handleEvent(JoinEvent event) {
            if (event.getTargetPeer().getGuid() == remotePeer.getGuid()) {
                log.fine(asString + "setting state to " + "SUCCESS");
                setState(SUCCESS);
            }
        }
    }

    private static final String addr(ILocation loc) {
        // Null-safe, because the logged locations may be unset in early or failed states.
        return (loc != null ? loc.getFullAddress() : null);
    }

    /**
     * Ids come from UniqueId; callers pass the result to the constructor as natId.
     */
    static final long generateNatId() {
        long id = UniqueId.generateId();
        return id;
    }
}
