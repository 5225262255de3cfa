/*
 * Gives callers one entry point to a local peer: the constructor builds and starts a PeerGroup,
 * then creates a PeerLocator, a Reflector and an agent list and registers the built-in agents.
 * Location, guid and connector come from the group; messages go to a remote peer the group knows,
 * else through the SuperPeer when one is set. Listeners and events pass through a QueuePublisher
 * named after the group. close() shuts down the publisher, the reflector and the group in that
 * order.
 */
package com.renrilin.peer;

import com.renrilin.event.IListener;
import com.renrilin.event.QueuePublisher;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.peer.event.PeerEvent;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.utils.LangUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.logging.Logger;

/**
 * A peer, it basically provides a set of public interfaces to lock away the complexity of the peer group stuff.
 * <p/>
 * A peer is basically a point of abstraction for you to do all communications through. Agents should be added and
 * removed from here
 */
public class Peer implements MessageConstants {
    /**
     * Used by the two-argument constructor as both the publisher name and the group name.
     */
    private static final String DEFAULT_PEER_GROUP = "DefaultGroup";
    private static final Logger log = Logger.getLogger(Peer.class.getName());
    private final QueuePublisher publisher;
    private final PeerGroup peerGroup;
    private SuperPeer superPeer;
    private final PeerLocator locator;
    private final PeerAgentList agentList;
    private final Reflector reflector;
    private PeerLocation identityLocation;

    Peer(PeerLocation defaultLocation, IMessageProvider defaultProvider) {
        this(DEFAULT_PEER_GROUP, defaultLocation, defaultProvider);
    }

    Peer(String name, PeerLocation defaultLocation, IMessageProvider defaultProvider) {
        publisher = new QueuePublisher(name);
        peerGroup = new PeerGroup(name, this, defaultLocation, defaultProvider);
        peerGroup.start();

        locator = new PeerLocator(this, 2000);
        reflector = new Reflector("Peer-Reflector");
        agentList = new PeerAgentList();

        // Must follow the creation of agentList, because initAgents adds agents to it.
        initAgents();
    }

    /**
     * PeerAgentList keys agents by class name, so AgentExistsException comes only from two agents
     * of one class; these three are distinct classes, so the catch only logs.
     */
    protected void initAgents() {
        try {
            addAgent(new IdentifierAgent(this));
            addAgent(new LocatorAgent(this));
            addAgent(new NATAgent(this));
        }
        catch (AgentExistsException e) {
            log.warning("Duplicate agent found in Peer constructor - impossible!");
        }
    }

    SuperPeer getSuperPeer() {
        return superPeer;
    }

    void close() {
        publisher.close();
        reflector.stop();

        peerGroup.stop();
    }

    PeerLocator getPeerLocator() {
        return locator;
    }

    /**
     * Not cached: the connector is read from the peer group on each call.
     */
    PeerConnector getConnector() {
        return getPeerGroup().getConnector();
    }

    void tearDownAgents(Session session) {
        agentList.tearDownAgents(session);
    }

    void startUpAgents(Session session) {
        agentList.startUpAgents(session);
    }

    void setSuperPeer(SuperPeer superPeer) {
        this.superPeer = superPeer;
    }

    synchronized Reflector getReflector() {
        return reflector;
    }

    /**
     * The guid is the peer id of the group's location, so it follows that location.
     */
    public long getGuid() {
        return peerGroup.getLocation().getPeerId();
    }

    /**
     * Falls back to the group's location while no identity location has been set.
     */
    public PeerLocation getIdentityLocation() {
        return identityLocation != null ? identityLocation : getLocation();
    }

    public void setIdentityLocation(PeerLocation idenitiyLocation) {
        this.identityLocation = idenitiyLocation;
    }

    public PeerLocation find(long guid) throws PeerException {
        return locator.find(guid);
    }

    /**
     * Routing: a remote peer the group knows gets the message directly, otherwise the SuperPeer
     * relays it; with neither, nothing is sent and no exception is thrown.
     */
    public void sendMessage(long destGuid, IMessage message) throws PeerException {
        RemotePeer dest = getPeerGroup().getPeer(destGuid);
        if (dest != null) {
            dest.sendMessage(message);
        }
        else if (superPeer != null) {
            superPeer.relayMessage(destGuid, message);
        }
    }

    /**
     * Does nothing when no SuperPeer is set.
     */
    public void sendProxyMessage(long destinationPeerId, IMessage message) throws PeerException {
        if (superPeer != null) {
            superPeer.proxyMessage(destinationPeerId, message);
        }
    }

    /**
     * Does nothing when no SuperPeer is set.
     */
    public void sendBroadcastMessage(IMessage message) throws PeerException {
        if (superPeer != null) {
            superPeer.broadcastMessage(message);
        }
    }

    public PeerLocation getLocation() {
        return getPeerGroup().getLocation();
    }

    public void addAgent(IPeerAgent agent) throws AgentExistsException {
        agentList.addAgent(agent);
    }

    public void removeAgent(IPeerAgent agent) {
        agentList.removeAgent(agent);
    }

    public void listen() throws PeerException {
        peerGroup.listen();
    }

    public void listen(PeerLocation location) throws PeerException {
        peerGroup.listen(location);
    }

    public boolean cancelListen() {
        return peerGroup.cancelListen();
    }

    public void startReflector(InetSocketAddress bindAddress) {
        startReflector(bindAddress, null);
    }

    /**
     * Both arguments are optional: the external location is set before the reflector starts
     * listening, and a null bindAddress skips listening. An IOException is only logged, so the
     * caller cannot tell that start-up failed.
     */
    public void startReflector(InetSocketAddress bindAddress, Location publicLocation) {
        try {

            if (publicLocation != null) {
                reflector.setExternalLocation(publicLocation);
                log.info(this + " Set reflector externalLocation to " + publicLocation);
            }

            if (bindAddress != null) {
                reflector.listen(bindAddress);
                log.info(this + " Started reflector services on " + bindAddress);
            }
        }
        catch (IOException e) {
            log.warning("Unable to start reflector service! " + e);
        }
    }

    /**
     * Returns the same listener so callers can keep it for removeListener, as NATContinuation.run
     * does.
     */
    public IListener addListener(IListener listener, Class<?> eventClassType) {
        publisher.addListener(listener, eventClassType);
        return listener;
    }

    public void removeListener(IListener listener) {
        publisher.removeListener(listener);
    }

    public void publish(PeerEvent event) {
        publisher.send(event);
    }

    public PeerGroup getPeerGroup() {
        return peerGroup;
    }

    public RemotePeer[] findRendezvousPeers(RemotePeer remotePeer) {
        return locator.findRendezvousPeers(remotePeer.getGuid());
    }

    public RemotePeer[] findReflectorRendezvousPeers(RemotePeer remotePeer) {
        // Same locator lookup as findRendezvousPeers, with the locator's boolean argument set to
        // true.
        return locator.findRendezvousPeers(remotePeer.getGuid(), true);
    }

    @Override
    public String toString() {
        // Format: short class name, @ and hash code, the group location, then the identity
        // location when one is set.
        StringBuffer buf = new StringBuffer();
        buf.append(LangUtils.getClassShortName(getClass()));
        buf.append("@").append(hashCode());
        buf.append(peerGroup.getLocation());
        if (identityLocation != null) {
            buf.append(", identityLocation").append(identityLocation);
        }
        return buf.toString();
    }

    public void log() {
        log.config("Peer.location=" + peerGroup.getLocation());
        getPeerGroup().log();
    }

    /** Returns null if not owned by a SuperPeer */
    public PeerGroup getSuperPeerGroup() {
        // Only a peer with a SuperPeer has a super-peer group.
        if (superPeer != null) {
            return superPeer.getPeerGroup();
        }
        return null;
    }
}
