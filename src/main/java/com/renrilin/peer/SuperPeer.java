/*
 * Runs a super peer in its own "SuperPeerGroup" that acts for one joined Peer. Outgoing calls wrap
 * an inner message in a relay, proxy, broadcast or locate envelope stamped with this peer's guid,
 * and broadcast it to the whole super peer group. On each receiving super peer, SuperPeerAgent
 * acts on that peer's joined Peer, so joinPeer must run before any envelope arrives.
 */
package com.renrilin.peer;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.peer.event.BroadcastMessageEvent;
import com.renrilin.peer.event.ProxyMessageEvent;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.KeepAliveMessage;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.peer.message.PeerBroadcastMessage;
import com.renrilin.peer.message.PeerFoundMessage;
import com.renrilin.peer.message.PeerLocateMessage;
import com.renrilin.peer.message.PeerProxyMessage;
import com.renrilin.peer.message.PeerRelayMessage;
import com.renrilin.peer.message.SuperPeerMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A SuperPeer relays, proxies and broadcasts messages on behalf of a joined Peer.
 */
public class SuperPeer extends Peer
{
    private final static Logger log = Logger.getLogger(SuperPeer.class.getName());

    private final long superPeerId;
    private Peer         target;
    private boolean      agentsInitialized = false;

    SuperPeer(long superPeerId, PeerLocation location, IMessageProvider provider)
    {
        super("SuperPeerGroup", location, provider);
        this.superPeerId = superPeerId;
        this.getPeerGroup().setReconnectPeers(false);
    }

    public long getSuperPeerId()
    {
        return superPeerId;
    }

    public Peer getJoinedPeer()
    {
        return target;
    }

    @Override
    protected void initAgents()
    {
        try
        {
            addAgent(new IdentifierAgent(this));
            addAgent(new LocatorAgent(this));
            addAgent(new SuperPeerAgent());
            // Set only after all three adds, since addAgent rejects every call once this is true;
            // if an AgentExistsException is thrown, the flag stays false.
            agentsInitialized = true;
        }
        catch (AgentExistsException e)
        {
            log.warning("Duplicate agent found in Peer constructor - impossible!");
        }
    }

    /**
     * Until this runs, target is null, and every agent handler reads it.
     */
    public void joinPeer(Peer targetPeer)
    {
        this.target = targetPeer;
        targetPeer.setSuperPeer(this);
    }

    @Override
    public void addAgent(IPeerAgent agent) throws AgentExistsException
    {
        // After initAgents the agent list is fixed, and later adds fail with an unchecked
        // exception instead of AgentExistsException.
        if (agentsInitialized)
        {
            throw new RuntimeException("SuperPeer agent list is not allowed to be modified");
        }
        super.addAgent(agent);
    }

    /**
     * uid is the guid of the final recipient; the receiving super peer whose joined peer's group
     * holds it connected forwards the inner message to it.
     */
    public void relayMessage(long uid, IMessage message) throws PeerException
    {
        PeerRelayMessage prm = new PeerRelayMessage(uid, getGuid(), message);
        getPeerGroup().broadcastMessage(prm);
    }

    /**
     * Receivers do no lookup: each one publishes a ProxyMessageEvent to its joined peer.
     */
    public void proxyMessage(long uid, IMessage message) throws PeerException
    {
        PeerProxyMessage ppm = new PeerProxyMessage(uid, getGuid(), message);
        getPeerGroup().broadcastMessage(ppm);
    }

    /**
     * Receivers publish the inner message to their joined peer as a BroadcastMessageEvent.
     */
    public void broadcastMessage(IMessage message) throws PeerException
    {
        PeerBroadcastMessage ppm = new PeerBroadcastMessage(getGuid(), message);
        getPeerGroup().broadcastMessage(ppm);
    }

    /**
     * A super peer whose joined group has peerToFindId connected answers this peer with a
     * PeerFoundMessage relayed to requestingPeerId; the others send nothing, so silence means not
     * found.
     */
    public void locatePeer(long peerToFindId, long requestingPeerId) throws PeerException
    {
        PeerLocateMessage m = new PeerLocateMessage(peerToFindId, getGuid(), requestingPeerId);
        getPeerGroup().broadcastMessage(m);
    }

    public class SuperPeerAgent implements IPeerAgent, MessageConstants
    {
        public void startUp(Session session) throws AgentStartUpException
        {
            try
            {
                // One proxy serves both registrations; any failure, checked or not, is rethrown as
                // AgentStartUpException.
                MessageReceiverProxy proxy = new MessageReceiverProxy(this);
                session.setMessageReceiver(proxy, SuperPeerMessage.class);
                session.setMessageReceiver(proxy, KeepAliveMessage.class);
            }
            catch (Throwable e)
            {
                throw new AgentStartUpException(getClass() + " unable receive Peer messages!", e);
            }
        }

        public void tearDown(Session session)
        {
            log.fine(getClass() + " tearDown()");
        }

        public void receiveMessage(PeerRelayMessage msg)
        {
            // The lookup uses the joined peer's group, not the super peer group; a missing or
            // disconnected recipient, or a failed send, is only logged and the message is dropped.
            long uid = msg.getTargetId();
            RemotePeer peer = target.getPeerGroup().getPeer(uid);
            if (peer != null && peer.isConnected())
            {
                try
                {
                    peer.sendMessage(msg.getMessage());
                    log.fine("SUPER PEER [" + target.getGuid() + "] RELAYING FOR [" + msg.getSourceId() + "] TO [" + peer.getGuid() + "] "
                            + msg.getMessage());
                }
                catch (PeerException e)
                {
                    log.log(Level.WARNING, "Unable to send message " + msg, e);
                }
            }
            else
            {
                log.fine("No valid peer recipient found for msg " + msg + ", peer=" + peer);
            }
        }

        public void receiveMessage(PeerProxyMessage msg)
        {
            log.fine("PROXY message " + msg.getMessage());
            target.publish(new ProxyMessageEvent(SuperPeer.this, msg));
        }

        public void receiveMessage(PeerBroadcastMessage msg)
        {
            log.fine("BROADCAST message " + msg.getMessage());
            target.publish(new BroadcastMessageEvent(SuperPeer.this, msg));
        }

        public void receiveMessage(PeerLocateMessage msg)
        {
            long toFindId = msg.getToFindId();
            long requestingId = msg.getRequestingId();
            long sourceSuperPeerId = msg.getSourceId();
            log.fine("LOCATE toFindId=" + toFindId + ", requestingId=" + requestingId + ", sourceSuperPeerId=" + sourceSuperPeerId);
            // Example: locatePeer(7, 3) on super peer A reaches B, whose group holds peer 7
            // connected; B sends A a PeerRelayMessage with target 3 carrying 7's location, and A's
            // agent forwards it to peer 3.
            RemotePeer peer = target.getPeerGroup().getPeer(toFindId);
            if (peer != null && peer.isConnected())
            {
                RemotePeer remoteSuperPeer = msg.getRemotePeer();
                PeerFoundMessage foundMsg = new PeerFoundMessage(peer.getLocation());
                try
                {
                    remoteSuperPeer.sendMessage(new PeerRelayMessage(requestingId, SuperPeer.this.getGuid(), foundMsg));
                }
                catch (PeerException e)
                {
                    log.log(Level.WARNING, "Unable to relay peer found message " + msg, e);
                }
            }
        }

        public void receiveMessage(KeepAliveMessage msg)
        {
            // The level check skips building the log text for frequent keep-alives; nothing else
            // is done with the message.
            if (log.isLoggable(Level.FINEST))
            {
                log.finest("KeepAliveMessage from " + msg.getRemoteGuid());
            }
        }
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(", superPeerId = ").append(superPeerId);
        buffer.append("]");
        return buffer.toString();
    }
}
