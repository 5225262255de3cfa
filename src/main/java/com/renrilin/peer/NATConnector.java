package com.renrilin.peer;

import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.InvalidConnectStateException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Associates NATContinuation with RemotePeers.
 */
class NATConnector {

    private static final Logger log = Logger.getLogger(NATConnector.class.getName());

    /**
     * This caps the number of running continuations per remote guid and original role. It is
     * checked in addContinuation.
     */
    private static final int MAX_NATS = 2;
    
    // Continuations marked STOPPED for at least 3 minutes are disposed of.
    private static final long STOPPED_CONTINUATIONS_DELAY = 180 * 1000;

    /** The remote peer for this NAT connector */
    private final RemotePeer remote;

    /** Map of NAT sessions for this connector, keyed by NAT id */
    private final Map<Long, NATContinuation> continuations = new HashMap<Long, NATContinuation>();

    NATConnector(RemotePeer remote) {
        this.remote = remote;
    }

    /**
     * Mark the remote peer as TRAVERSING, and start a duplex traversal engine to handle the low-level tasks of NAT traversal.
     * 
     * @param natId ID of the NAT session
     * @param role role of the local side in the traversal
     * @param rendezvous peer relaying the NAT messages
     * @param remotePublicLocation public location of the remote peer, may be null
     * @return the started continuation, or null if it could not be added
     */
    NATContinuation startContinuation(long natId, byte role, RemotePeer rendezvous, PeerLocation remotePublicLocation)
            throws InvalidConnectStateException {

        // A pending direct connect is abandoned before traversal. An InvalidConnectStateException
        // from setState propagates to the caller with nothing added.
        if (remote.isConnecting()) {
            log.fine("RP: NAT: startContinuation() Cancel connecting. - " + this);
            remote.disconnect();
        }

        // The state is set before the add, so the peer is TRAVERSING even when addContinuation
        // refuses and this returns null.
        remote.setState(RemotePeer.State.TRAVERSING);

        NATContinuation c = new NATContinuation(natId, remote.getParent(), remote, role);
        c.setRendezvousPeer(rendezvous);
        c.setRemotePublicLocation(remotePublicLocation);

        if (addContinuation(c)) {
            log.fine("RP: NAT: Starting NATContinuation " + c + ", " + this);
            // start() runs only for continuations already in the map, so every running
            // continuation is reachable through getContinuation.
            c.start();
            return c;
        }
        else {
            log.warning("RP: NAT: Failed to start NATContinuation " + c + ", " + this);
            return null;
        }

    }

    boolean haveActiveContinuations() {

        // Stopped continuations stay in the map until clearStoppedContinuations removes them, so
        // activity depends on isStopped and not on map size.
        synchronized (continuations) {

            for (NATContinuation nat : continuations.values()) {
                if (!nat.isStopped()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Add the supplied continuation to this connector. The key for continuations is the NAT id.
     * 
     * @param nat the continuation
     * @return true if added otherwise false
     */
    boolean addContinuation(NATContinuation nat) {
        synchronized (continuations) {
            // A duplicate NAT id is refused rather than replacing the continuation that is already
            // running.
            if (!continuations.containsKey(nat.getNatId())) {
                
                // Check that there aren't too many NATContinuations running toward the same node with the same role.
                
                int existingNatCount = 0;
                // Only non-stopped continuations with the same remote guid and original role count
                // toward MAX_NATS.
                for (NATContinuation existingNat : continuations.values()) {
                    if (!existingNat.isStopped() && 
                        existingNat.getRemotePeerGuid() == nat.getRemotePeerGuid() &&
                        existingNat.getOriginalRole() == nat.getOriginalRole()) {
                        existingNatCount++;
                    }
                }
                if (existingNatCount <= MAX_NATS) {
                    continuations.put(nat.getNatId(), nat);
                    return true;
                }
                else {
                    log.warning("RP:: TOO MANY Running Continuations w/ same guid/role already exists! Skipping add for nat=" 
                            + nat + ", existingNatCount=" + existingNatCount + ", continutations=" + continuations);
                }
            }
            else {
                log.warning("RP:: Continuation already exists! nat=" + nat);
            }
            return false;
        }
    }
    
    void clearStoppedContinuations() {
        synchronized (continuations) {
            
            if (!continuations.isEmpty()) {

                long now = System.currentTimeMillis();
                for (Iterator<NATContinuation> it = continuations.values().iterator(); it.hasNext();) {
                    NATContinuation nat = it.next();
                    // Removal goes through the iterator, because removing from the map while
                    // iterating its values would throw ConcurrentModificationException. Example: a
                    // continuation stopped at time t is removed by the first call at t + 180000 ms
                    // or later.
                    if (nat.isStopped() && (now - nat.getStopTime()) >= STOPPED_CONTINUATIONS_DELAY) {
                        log.fine (nat + "RP:: Removing old stopped continuation for " + this);
                        it.remove();
                    }
                }
            }
            
        }       
    }
    
    void stopAllContinuations() {
        // TODO: stop a NAT without having to sleep.
        boolean delay = false;
        // States are changed under the lock. The delay runs after the lock is released, so other
        // threads can use the map during the sleep.
        synchronized(continuations) {
            if (!continuations.isEmpty()) {
                for (NATContinuation nat : continuations.values()) {
                    if (!nat.isStopped()) {
                        nat.setState((byte) 1);
                        delay  = true;
                    }
                }
            }
        }
        // The 500 ms sleep happens only when at least one continuation was still running.
        if (delay) {
            ThreadUtils.delay(500L);  // HACK
        }
    }

    /**
     * Fetch the continuation by the supplied NAT id.
     * 
     * @param natId ID of the NAT session to fetch
     * @return the continuation otherwise null if not found
     */
    NATContinuation getContinuation(long natId) {
        synchronized (continuations) {
            return continuations.get(natId);
        }
    }

    NATContinuation startActiveContinuation(RemotePeer rendezvous) throws InvalidConnectStateException {
        // The active side generates a fresh NAT id. The passive side reuses the id received in the
        // INVITE.
        long natId = NATContinuation.generateNatId();
        return startContinuation(natId, (byte) 0, rendezvous, null);
    }

    NATContinuation startPassiveContinuation(long natId, RemotePeer rendezvous, PeerLocation remotePublicLocation)
            throws InvalidConnectStateException {

        // Note this might be an active => passive transition.
        
        return startContinuation(natId, (byte) 1, rendezvous, remotePublicLocation);
    }

    /**
     * Finishes the NAT session. Once no active continuations remain, marks the remote peer CONNECTED if its session
     * is still open, otherwise DISCONNECTED.
     * 
     * @param natId ID of the NAT session to finish
     */
    void finishContinuation(long natId) {

        NATContinuation c;

        // The lock covers only the lookup. Peer state changes below run without holding it.
        synchronized (continuations) {
            c = continuations.get(natId);
        }

        // An unknown NAT id changes nothing.
        if (c != null) {
            if (!remote.isConnected()) {
                // We close a connection only if all the active continuations are done
                if (!haveActiveContinuations()) {
                    Session s = remote.getSession();
                    if (s != null && !s.isClosed()) {
                        // The session is still open, so treat the peer as connected.
                        try {
                            log.info(c + "RP:: TRAVERSAL; Not connected but session is open; CONNECTED " + this);
                            remote.setState(RemotePeer.State.CONNECTED);
                        }
                        catch (InvalidConnectStateException e) {
                            String msg = c + "Invalid connect state while marking NAT as CONNECTED! " + e;
                            log.log(Level.WARNING, msg, new DebugException(msg, e));
                        }
                    }
                    else {
                        // traversal did not work, and the remote peer ran out of options - disconnect
                        try {
                            log.warning(c + "RP:: TRAVERSAL FAILURE for " + this);
                            // On failure, connectionFailed and setReconnectable(true) still run
                            // even if the DISCONNECTED transition is refused.
                            remote.setState(RemotePeer.State.DISCONNECTED);
                        }
                        catch (InvalidConnectStateException e) {
                            String msg = c + "RP:: Invalid connect state while marking failed NAT as disconnected! " + e;
                            log.log(Level.WARNING, msg, new DebugException(msg, e));
                        }
                        // mimic RemotePeer connection failure behavior
                        remote.connectionFailed();
                        // allow reconnecting
                        remote.setReconnectable(true);
                    }
                }
                else {
                    log.info(c + "RP:: NAT failed but there are other active continuations...skipping disconnect for " + this);
                }
            }
            else {
                log.fine(c + "RP:: TRAVERSAL SUCCESS for " + this);
            }
        }

    }

    int size() {
        return continuations.size();
    }

}
