/*
 * Finds a peer by id by sending a FindPeerMessage to each connected peer of the owner's PeerGroup
 * in turn and waiting on a per-id lock from PeerLocker. The update methods, called with
 * PeerFoundMessage or PeerNotFoundMessage replies, hand a location or null to that lock through
 * notifyLock. The waiting search then reads it through getResult. Queries are sequential, so a
 * search over n peers can take up to n times the timeout.
 */
package com.renrilin.peer;

import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.FindPeerMessage;
import com.renrilin.peer.message.PeerFoundMessage;
import com.renrilin.peer.message.PeerNotFoundMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class PeerLocator
{

    private static final Logger log = Logger.getLogger(PeerLocator.class.getName());

    /**
     * The constructor replaces this default; a timeout of 0 makes each Object.wait call wait until
     * notified.
     */
    private long timeout = 2000;
    private final Peer owner;
    private final PeerLocker locker = new PeerLocker();

    PeerLocator(Peer owner, long timeout) {
        this.owner = owner;
        this.timeout = timeout;
    }

    /**
     * Search for the rendezvous peers. These are peers which are connected with us and are able to locate the given
     * peer.
     * 
     * @return the connected peers that located the given peer
     */
    RemotePeer[] findRendezvousPeers(long peerIdToFind) {
        return findRendezvousPeers(peerIdToFind, false);
    }

    /**
     * Unlike find(), keeps going after a hit and returns every connected peer whose query left a
     * result on the lock. It skips the target itself and, when reflectorPeerOnly is set, peers
     * without a reflector location. Example: 4 eligible peers and a 2000 ms timeout can block the
     * caller for up to 8 s.
     */
    RemotePeer[] findRendezvousPeers(long peerIdToFind, boolean reflectorPeerOnly) {
        PeerGroup list = owner.getPeerGroup();
        List<RemotePeer> peers = list.getConnectedPeers();
        ArrayList<RemotePeer> connectedPeers = new ArrayList<RemotePeer>();

        locker.removeLock(peerIdToFind);
        PeerLocker.Lock lock = locker.getLock(peerIdToFind);
        for (RemotePeer remote : peers) {
            // Make sure we don't check for ourself - that's just a waste of time
            if (remote.getGuid() == peerIdToFind) {
                if (log.isLoggable(Level.FINEST))
                    log.finest("FIND RENDEZVOUS: Skipping remote peer that IS who we are trying to find - peerIdToFind="
                        + peerIdToFind + ", remote=" + remote);
                continue;
            }

            // Check if you want to just go through reflectors
            if (reflectorPeerOnly && remote.getReflectorLocation() == null) {
                if (log.isLoggable(Level.FINEST))
                    log.finest("FIND RENDEZVOUS: Skipping remote peer that does not offer Reflector - peerIdToFind="
                        + peerIdToFind + ", remote=" + remote);
                continue;
            }

            // Exceptions from the send or the wait are logged, and the result is still checked
            // before moving on to the next peer.
            synchronized (lock) {
                try {
                    remote.sendMessage(new FindPeerMessage(peerIdToFind));
                    lock.wait(timeout);
                }
                catch (InterruptedException e) {
                    Thread.interrupted();
                }
                catch (PeerUnavailableException e) {
                    log.warning("PeerUnavailableException in findRendezvousPeers() - remote=" + remote);
                }
                catch (Throwable e) {
                    log.log(Level.WARNING, "Unhandled", e);
                }

                PeerLocation result = (PeerLocation) lock.getResult();
                if (result != null) {
                    connectedPeers.add(remote);
                }
            }
        }

        return connectedPeers.toArray(new RemotePeer[connectedPeers.size()]);
    }

    /**
     * Returns the local entry's location when the id is a present, non-passive peer. Otherwise it
     * queries connected peers in turn and returns the first location handed to the lock, or null
     * if none is found.
     */
    PeerLocation find(long peerIdToFind) {
        PeerGroup list = owner.getPeerGroup();

        // If the peer is in the peer group list then use it.
        if (list.contains(peerIdToFind)) {
            // getPeer() applies the same passive check as contains().
            return list.getPeer(peerIdToFind).getLocation();
        }

        List<RemotePeer> peers = list.getConnectedPeers();
        locker.removeLock(peerIdToFind);
        PeerLocker.Lock lock = locker.getLock(peerIdToFind);
        for (RemotePeer remote : peers) {
            synchronized (lock) {
                try {
                    remote.sendMessage(new FindPeerMessage(peerIdToFind));
                    lock.wait(timeout);
                }
                catch (InterruptedException e) {
                    Thread.interrupted();
                }
                catch (PeerUnavailableException e) {
                    log.warning("PeerUnavailableException in find() - remote=" + remote);
                }
                catch (Throwable e) {
                    log.log(Level.WARNING, "Unhandled", e);
                }

                PeerLocation result = (PeerLocation) lock.getResult();
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Called with a found reply; passes the reported location to the lock for that peer id.
     */
    void update(PeerFoundMessage message) {
        long peerId = message.getLocation().getPeerId();
        locker.notifyLock(peerId, message.getLocation());

    }

    /**
     * A not-found reply hands null to the lock for that peer id.
     */
    void update(PeerNotFoundMessage message) {
        long peerId = message.getPeerId();
        locker.notifyLock(peerId, null);
    }

}
