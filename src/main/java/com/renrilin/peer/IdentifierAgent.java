/*
 * Runs the identifier handshake that turns a session into a connected remote peer. Requests in
 * either the current or the legacy format are reduced to identify(). It rejects sessions with no
 * location, sessions from ourselves, and mismatched targets when we are not a super peer. It then
 * settles any race with a session already held for the same peer, registers the peer and answers
 * with our identity and reflector location. On the side that sent the request, the response
 * handler either closes a session flagged duplicate or finishes the join. Both paths end in
 * connected(), which marks the peer CONNECTED, drops it from the connector's pending set and
 * publishes a JoinEvent.
 */
package com.renrilin.peer;

import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.message.IIdentifierMessage;
import com.renrilin.peer.message.IdentifierMessage;
import com.renrilin.peer.message.IdentifierMessage2;
import com.renrilin.peer.message.IdentifierResponseMessage;
import com.renrilin.peer.message.IdentifierResponseMessage2;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.peer.message.legacy.LocationM12;
import com.renrilin.peer.message.legacy.PeerLocationM12;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Receives IdentifierMessages and sends IdentifierResponseMessages.
 * <p/>
 * Once an Identifier handshake completes the connecting remote peer.
 */
public final class IdentifierAgent implements IPeerAgent, MessageConstants {

    private static final Logger log = Logger.getLogger(IdentifierAgent.class.getName());

    /**
     * startUp registers this one proxy with every session, and the constructor points it at this
     * agent.
     */
    private final MessageReceiverProxy proxy = new MessageReceiverProxy();

    /** Local peer that owns this agent */
    private final Peer owner;

    public IdentifierAgent(Peer owner) {
        this.owner = owner;
        proxy.setTarget(this);
    }

    public void startUp(Session session) throws AgentStartUpException {
        try {
            // Registration is keyed on the identifier message interface. Any failure, including an
            // Error, is rethrown as the checked AgentStartUpException.
            session.setMessageReceiver(proxy, IIdentifierMessage.class);
        }
        catch (Throwable e) {
            throw new AgentStartUpException("IdentifierAgent unable receive Peer messages!", e);
        }
    }

    public void tearDown(Session session) {

    }

    public void receiveMessage(IdentifierMessage2 message) {

        if (log.isLoggable(Level.FINER)) {
            log.finer("IdentifierAgent: received " + message);
        }

        Session session = message.getSession();

        PeerLocation location = message.getLocation();
        Location reflectorAddress = message.getReflectorAddress();
        PeerLocation targetLocation = message.getTargetLocation();

        IdentifierResponseMessage2 response = identify(session, location, reflectorAddress, targetLocation);
        // A null response means identify has already closed the session, so nothing is sent. Send
        // failures are only logged, and any peer registration identify made stays in place.
        if (response != null) {
            try {
                session.sendMessage(response);
            }
            catch (MessagingClosed e) {
                log.warning(
                        "IdentifierAgent: MessagingClosed while sending IdentifierResponseMessage to " + location);
            }
            catch (Exception e) {
                log.log(
                        Level.WARNING,
                        "IdentifierAgent: unable to send IdentifierResponseMessage to " + location,
                        e);
            }
        }
    }

    /**
     * Converts the legacy M12 location types to current ones, runs the same identify logic, then
     * rebuilds the reply as a legacy IdentifierResponseMessage.
     */
    @Deprecated
    public void receiveMessage(IdentifierMessage message) {

        if (log.isLoggable(Level.FINER)) {
            log.finer("IdentifierAgent: received " + message);
        }

        Session session = message.getSession();

        PeerLocationM12 locationM12 = message.getLocation();
        LocationM12 reflectorAddressM12 = message.getReflectorAddress();
        PeerLocationM12 targetLocationM12 = message.getTargetLocation();

        PeerLocation location = null;
        Location reflectorAddress = null;
        PeerLocation targetLocation = null;

        // Each field is converted only when present. A missing location stays null and makes
        // identify close the session, while a missing reflector address or target skips the checks
        // that use it.
        if (locationM12 != null) {
            location = new PeerLocation(locationM12.getPeerId(), locationM12);
        }
        if (reflectorAddressM12 != null) {
            reflectorAddress = new Location(reflectorAddressM12);
        }
        if (targetLocationM12 != null) {
            targetLocation = new PeerLocation(targetLocationM12.getPeerId(), targetLocationM12);
        }

        IdentifierResponseMessage2 response = identify(session, location, reflectorAddress, targetLocation);

        if (response != null) {

            // Here owner is a local holding the response's identity location, shadowing the field.
            // The duplicate flag is copied so a legacy initiator still sees the rejection.
            PeerLocation owner = response.getLocation();
            locationM12 = new PeerLocationM12(owner.getPeerId(), owner);
            reflectorAddress = response.getReflectorAddress();
            reflectorAddressM12 = reflectorAddress != null ? new LocationM12(reflectorAddress) : null;
            IdentifierResponseMessage responseM12 = new IdentifierResponseMessage(locationM12, reflectorAddressM12);
            responseM12.setDuplicate(response.isDuplicate());

            try {
                session.sendMessage(responseM12);
            }
            catch (MessagingClosed e) {
                log.warning(
                        "IdentifierAgent: MessagingClosed while sending IdentifierResponseM12Message to " + location);
            }
            catch (Exception e) {
                log.log(
                        Level.WARNING,
                        "IdentifierAgent: unable to send IdentifierResponseM12Message to " + location,
                        e);
            }
        }
    }

    /** Common logic for identifying a remote peer. */
    public IdentifierResponseMessage2 identify(
            Session session, PeerLocation location, Location reflectorAddress, PeerLocation targetLocation) {

        // Callers treat the null return as "session already closed, send nothing".
        if (location == null) {
            log.warning("IdentifierAgent: NULL location, closing session - location=" + location +
                ", session=" + session + ", reflectorAddress=" + reflectorAddress + ", targetLocation=" + targetLocation);
            session.close();
            return null;
        }

        long peerId = location.getPeerId();
        if (peerId == owner.getGuid()) {
            log.info("IdentifierAgent: Cannot connect to ourself, closing session - remote location=" + location +
                ", session=" + session);
            session.close();
            return null;
        }

        boolean proxied = false;
        // The target is checked only when one is named and its peer id differs from ours. A plain
        // peer closes the session, or tags it ANONYMOUS_PEER when the optional system property is
        // false; the property defaults to true. A super peer marks the connection proxied when the
        // target differs from getSuperPeerId(). Example: getSuperPeerId() is 7 and the target is
        // 12, so proxied is true and the remote later gets targetLocation as its proxy location.
        if (targetLocation != null && owner.getGuid() != targetLocation.getPeerId()) {
            SuperPeer sp = owner.getSuperPeer();
            // If we are not a super peer we require our peerId to be known by the remote peer.
            if (sp == null) {
                boolean verifyPeerId = SystemProperties.getOptionalBoolean("c42.peer.clientMustKnowOurPeerId", true);
                if (verifyPeerId) {
                    log.info("IdentifierAgent: TARGET MISMATCH " + owner.getGuid() + " != " + targetLocation.getPeerId() +
                        ", closing session - remote location=" + location + ", targetLocation=" + targetLocation);
                    session.close();
                    return null;
                }
                else {
                    session.put("ANONYMOUS_PEER", Boolean.TRUE.toString());
                }
            }
            else if (sp.getSuperPeerId() != targetLocation.getPeerId()) {
                proxied = true;
            }
        }

        Location reflectorLocation = null;
        if (owner.getReflector() != null) {
            reflectorLocation = owner.getReflector().getExternalLocation();
        }

        IdentifierResponseMessage2 response = new IdentifierResponseMessage2(
                owner.getIdentityLocation(), reflectorLocation);

        // if this remote peer already has a session, decide whether the new session is a duplicate or replaces it
        RemotePeer existingPeer = owner.getPeerGroup().getPeer(peerId);
        // Tie-break for two peers dialling each other: while the existing peer is still
        // connecting, only the side with the lower guid marks the new session duplicate. Example:
        // we are 5 and the remote is 9. Here 5 < 9 sets duplicate, while on peer 9 the test 9 < 5
        // fails and it keeps its incoming session. A connected peer whose session id differs has
        // its old session detached and closed before the new one is registered.
        if (existingPeer != null) {
            Session existingPeerSession = existingPeer.getSession();
            if (existingPeerSession != null) {
                if (existingPeer.isConnecting() && owner.getGuid() < existingPeer.getGuid()) {
                    log.info("IdentifierAgent: CONNECTING existingPeer found, marking session as duplicate." +
                        " existingPeer=" + existingPeer + ", session=" + session);
                    response.setDuplicate(true);
                }
                else if (existingPeer.isConnected() && existingPeerSession.getSessionId() != session.getSessionId()) {
                    log.info("IdentifierAgent: previously established session, clear from peer and close." +
                        " existingPeer=" + existingPeer + ", session=" + session);
                    existingPeer.setSession(null);
                    existingPeerSession.close();
                }
            }
        }

        // A duplicate response skips registration but is still returned and sent, so the initiator
        // closes its side. Session, reflector and proxy location are attached before connected()
        // publishes the JoinEvent.
        if (!response.isDuplicate()) {
            RemotePeer remote = owner.getPeerGroup().addPeer(location, true);
            remote.setSession(session);
            remote.setReflectorLocation(reflectorAddress);
            if (proxied) {
                remote.setProxyLocation(targetLocation);
            }
            connected(remote);
        }

        return response;
    }

    /**
     * Handles the reply on the side that sent the identifier request. A duplicate flag means the
     * responder rejected this session, so it is closed and the peer's state is left alone.
     * Otherwise the reply's reflector address is stored and the join completes.
     */
    public void receiveMessage(IdentifierResponseMessage2 message) {

        if (log.isLoggable(Level.FINER)) {
            log.finer("IdentifierAgent: received " + message);
        }

        RemotePeer remote = message.getRemotePeer();
        Session session = message.getSession();

        if (message.isDuplicate()) {
            log.warning("IdentifierAgent: response, message says is duplicate, closing " + remote);
            session.close();
            return;
        }

        remote.setReflectorLocation(message.getReflectorAddress());

        connected(remote);

    }

    /**
     * If InvalidConnectStateException is thrown, the steps after the throwing call are skipped and
     * only a warning is logged.
     */
    private void connected(RemotePeer remote) {
        try {
            remote.setState(RemotePeer.State.CONNECTED);
            owner.getConnector().removePending(remote);
            log.info("IdentifierAgent: JOINED to " + remote);
            owner.publish(new JoinEvent(owner, remote));
        }
        catch (InvalidConnectStateException e) {
            log.warning("IdentifierAgent:  connected()- Invalid connect state, skipping connect " + e);
        }
    }

}
