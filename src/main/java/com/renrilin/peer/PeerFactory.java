/*
 * Process-wide singleton that builds Peer and SuperPeer instances, giving each one a new
 * MessageProvider when none is supplied. It keeps every instance in a list so that stop can close
 * them all; closePeer also closes the super peer a peer returns and drops it from the list.
 */
package com.renrilin.peer;

import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.utils.UniqueId;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class PeerFactory {

    /**
     * Host and port used for the peer location when only an id is given.
     */
    public static final String DEFAULT_LOCATION_HOST = "localhost";
    public static final int DEFAULT_LOCATION_PORT = 4242;

    private static final Logger log = Logger.getLogger(PeerFactory.class.getName());

    private static final PeerFactory self = new PeerFactory();

    // all the peer instances that have been created
    private final List<Peer> peerInstances = new ArrayList<Peer>();

    // Constructor is private. Use getInstance() to get an instance.
    private PeerFactory() {
    }

    /**
     * The peer id comes from UniqueId.generateId().
     */
    public Peer create() {
        return create(UniqueId.generateId());
    }

    public Peer create(long uid) {
        return create(new PeerLocation(uid, DEFAULT_LOCATION_HOST, DEFAULT_LOCATION_PORT));
    }

    public Peer create(PeerLocation location) {
        return create(location, null);
    }

    /**
     * Each call with a null provider gets its own MessageProvider.
     */
    public Peer create(PeerLocation location, IMessageProvider provider) {
        if (provider == null) {
            provider = new MessageProvider();
        }
        Peer peer = new Peer(location, provider);
        peerInstances.add(peer);

        log.fine("PeerFactory created " + peer);

        return peer;
    }

    /** Creates a super peer using the location's peer id */
    public SuperPeer createSuperPeer(PeerLocation location) {
        // The location's peer id doubles as the super-peer id, and a new default provider is used.
        return createSuperPeer(location.getPeerId(), location, null);
    }

    public SuperPeer createSuperPeer(long superPeerId, PeerLocation location, IMessageProvider provider) {
        if (provider == null) {
            provider = new MessageProvider();
        }
        SuperPeer peer = new SuperPeer(superPeerId, location, provider);
        peerInstances.add(peer);

        log.info("SuperPeer created " + peer);
        return peer;
    }

    public synchronized void stop() {
        // iterate over a copy since closePeer removes from the list
        for (Peer peer : new ArrayList<Peer>(peerInstances)) {
            closePeer(peer);
        }
    }

    /**
     * Closes the peer first, then its super peer if one is returned, and removes both from the
     * tracking list.
     */
    public synchronized void closePeer(Peer peer) {
        peer.close();
        peerInstances.remove(peer);

        SuperPeer sp = peer.getSuperPeer();
        if (sp != null) {
            sp.close();
            peerInstances.remove(sp);
        }
    }

    /**
     * Always returns the single instance created when the class is loaded.
     */
    public static PeerFactory getInstance() {
        return self;
    }
}
