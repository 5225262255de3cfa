package com.renrilin.peer;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.message.FindPeerMessage;
import com.renrilin.peer.message.ILocatorMessage;
import com.renrilin.peer.message.PeerFoundMessage;
import com.renrilin.peer.message.PeerNotFoundMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Receives the following messages: FindPeerMessage, PeerFoundMessage, PeerNotFoundMessage.
 * <p/>
 * Sends PeerFoundMessage, PeerNotFoundMessage.
 */
public final class LocatorAgent implements IPeerAgent {

    private static final Logger log = Logger.getLogger(LocatorAgent.class.getName());

    private final MessageReceiverProxy proxy = new MessageReceiverProxy();

    /** Local peer that owns this agent */
    private final Peer owner;

    public LocatorAgent(Peer owner) {
        this.owner = owner;
        proxy.setTarget(this);
    }

    /**
     * The proxy is registered for all ILocatorMessage types, and any Throwable is wrapped as
     * AgentStartUpException.
     */
    public void startUp(Session session) throws AgentStartUpException {
        try {
            session.setMessageReceiver(proxy, ILocatorMessage.class);
        }
        catch (Throwable e) {
            throw new AgentStartUpException("Locator unable receive Peer messages!", e);
        }
    }

    public void tearDown(Session session) {

    }

    /**
     * Receive request messages, and send back response.
     * 
     * @param message rcvd peer-to-locate info
     */
    public void receiveMessage(FindPeerMessage message) {

        // The local peer group is checked first. A known peer is reported found only while it is
        // connected, otherwise not found. A super peer that doesn't know the peer sends no reply
        // here and instead broadcasts the search with the requester's guid. Any other peer answers
        // not found.
        long peerId = message.getPeerId();

        try {

            SuperPeer superPeer = owner.getSuperPeer();

            IMessage resultMessage = null;

            RemotePeer p = owner.getPeerGroup().getPeer(peerId);
            if (p != null) {

                if (log.isLoggable(Level.FINE)) {
                    log.fine("LocatorAgent: RemotePeer found. peerId=" + peerId + ", connected=" + p.isConnected());
                }
                if (p.isConnected()) {
                    resultMessage = new PeerFoundMessage(p.getLocation());
                }
                else {
                    resultMessage = new PeerNotFoundMessage(peerId);
                }
            }
            // we are a super peer, so broadcast the search instead of answering directly
            else if (superPeer != null) {

                if (log.isLoggable(Level.FINE)) {
                    log.fine("LocatorAgent: RemotePeer not found. Broadcast 'locate peer'. peerId=" + peerId);
                }
                superPeer.locatePeer(peerId, message.getRemoteGuid());
            }
            // if neither of the above conditions, then return 'not found'
            else {
                if (log.isLoggable(Level.FINE)) {
                    log.fine("LocatorAgent: RemotePeer not found. Return 'not found'. peerId=" + peerId);
                }
                resultMessage = new PeerNotFoundMessage(peerId);
            }

            // resultMessage stays null only on the super-peer broadcast path.
            if (resultMessage != null) {
                message.getSession().sendMessage(resultMessage);
            }

        }
        catch (Exception e) {
            // A failed lookup or send is logged and not rethrown, so the requester gets no reply.
            log.warning("Unable to send back message. request message=" + message + ", " + e);
        }
    }

    /**
     * Receive notification that a peer was found by peerId.
     * 
     * @param message rcvd PeerFoundMessage
     */
    public void receiveMessage(PeerFoundMessage message) {

        // Results are dropped when this peer has no PeerLocator.
        PeerLocator locator = owner.getPeerLocator();
        if (locator != null) {
            locator.update(message);
        }
    }

    /**
     * Receive notification that a peer was not found.
     * 
     * @param message rcvd PeerNotFoundMessage
     */
    public void receiveMessage(PeerNotFoundMessage message) {

        PeerLocator locator = owner.getPeerLocator();
        if (locator != null) {
            locator.update(message);
        }
    }

}
