/*
 * Handles the invite, callback and swap messages that coordinate NAT traversal between two peers
 * through a rendezvous peer. Each handler first compares the target peer id with ours: messages
 * for another peer are forwarded unchanged through the owner. Messages for us drive the
 * NATContinuation that the remote peer's NATConnector holds under the message's NAT id. An invite
 * starts a passive continuation or advances an existing one, a callback advances a passive one,
 * and a swap turns a passive one active. The handlers keep no state of their own; role and state
 * changes are written straight into the continuation.
 */
package com.renrilin.peer;

import com.renrilin.exception.DebugException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.NATCallbackMessage;
import com.renrilin.peer.message.NATInviteMessage;
import com.renrilin.peer.message.NATMessage;
import com.renrilin.peer.message.NATSwapMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles the following messages: INVITE, CALLBACK, SWAP
 */
public final class NATAgent implements IPeerAgent {

    private static final Logger log = Logger.getLogger(NATAgent.class.getName());

    /**
     * Registered with each session by startUp and aimed at this agent by the constructor.
     */
    private final MessageReceiverProxy proxy = new MessageReceiverProxy();

    /** Local peer that owns this agent */
    private final Peer owner;

    NATAgent(Peer owner) {
        this.owner = owner;
        proxy.setTarget(this);
    }

    public void startUp(Session session) throws AgentStartUpException {
        try {
            // Registration under NATMessage sends every NAT message for the session to the proxy.
            // Any failure is wrapped as AgentStartUpException.
            session.setMessageReceiver(proxy, NATMessage.class);
        }
        catch (Throwable e) {
            throw new AgentStartUpException("NATAgent unable receive Peer messages!", e);
        }
    }

    public void tearDown(Session session) {

    }

    public void receiveMessage(NATInviteMessage message) {

        // We may need to relay the message towards the target
        long targetId = message.getTargetPeerId();
        // Relay step, repeated in the callback and swap handlers. An unreachable target is treated
        // as routine and logged only at FINER, while other PeerExceptions log a warning.
        if (targetId != owner.getGuid()) {

            if (log.isLoggable(Level.FINER)) {
                log.finer("NATAgent-INVITE: Relaying from " + message.getRemoteGuid() + " to " + targetId);
            }

            try {
                owner.sendMessage(targetId, message);
            }
            catch (PeerUnavailableException e) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("NATAgent-INVITE: Peer unavailable for relay - targetId=" + targetId);
                }
            }
            catch (PeerException e) {
                log.log(Level.WARNING, "NATAgent-INVITE: Unhandled Exception", e);
            }
        }
        else {

            long natId = message.getNatId();
            PeerLocation publicLocation = message.getPublicLocation();

            if (log.isLoggable(Level.FINER)) {
                log.finer("NATAgent-INVITE: Received [" + natId + "] from " + publicLocation + ", " + message);
            }

            // addPeer creates or returns the peer for the invite's public location, so an invite
            // can introduce a peer not seen before. An already connected peer ignores the invite.
            RemotePeer remote = owner.getPeerGroup().addPeer(publicLocation, true);
            if (!remote.isConnected()) {

                NATConnector natConnector = remote.getNATConnector();

                // With no continuation for this NAT id, a passive one is started, using the peer
                // that delivered the invite as rendezvous. NATConnector returns null when it
                // refuses the add: either the NAT id is already held, or too many running
                // continuations share the same guid and original role.
                NATContinuation c = natConnector.getContinuation(natId);
                if (c == null) {
                    try {
                        // start passive
                        c = natConnector.startPassiveContinuation(natId, message.getRemotePeer(), publicLocation);
                        // if there was a problem starting we might not get a contination back
                        if (c == null) {
                            log.warning("NATAgent-INVITE: FAILED TO START PASSIVE NAT! Already running for remote="
                                + remote);
                        }
                    }
                    // an invalid state is expected if the remote peer is already connected
                    catch (InvalidConnectStateException e) {
                        // The exception comes from the state changes in
                        // NATConnector.startContinuation. A peer that connected in the meantime is
                        // expected and logs at FINE. Anything else logs a warning with a
                        // DebugException carrying the stack.
                        if (remote.isConnected()) {
                            log.fine("NATAgent-INVITE: Invalid connect state...already connected, skipping passive NAT for remote="
                                + remote);
                        }
                        else {
                            String msg = "NATAgent-INVITE: Invalid connect state, skipping traversal start " + e;
                            log.log(Level.WARNING, msg, new DebugException(msg, e));
                        }
                    }
                }
                else {
                    // The invite's public location is stored even when the continuation is stopped
                    // or the invite is then rejected.
                    c.setRemotePublicLocation(publicLocation);
                    if (c.isStopped()) {
                        log.info("NATAgent-INVITE: NATContinuatiuon already STOPPED " + c + ", remote " + remote);
                    }
                    else if (c.getState() == 3) {
                        c.setState((byte) 4);
                    }
                    // this is the case for an active => passive transition
                    else if (c.getRole() == 0 && c.getState() == 9) {
                        c.setRole((byte) 1);
                        c.setState((byte) 6);
                    }
                    else {
                        log.warning("NATAgent-INVITE: Illegal INVITE message - c=" + c + ", remote=" + remote);
                    }
                }
            }
            else {
                log.info("NATAgent-INVITE: Already connected - remote=" + remote);
            }
        }
    }

    public void receiveMessage(NATCallbackMessage message) {

        long targetId = message.getTargetPeerId();
        if (targetId != owner.getGuid()) {

            if (log.isLoggable(Level.FINER)) {
                log.finer("NATAgent-CALLBACK: Relaying from " + message.getRemoteGuid() + " to " + targetId);
            }

            try {
                owner.sendMessage(targetId, message);
            }
            catch (PeerUnavailableException e) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("NATAgent-CALLBACK: Peer unavailable for relay - targetId=" + targetId);
                }
            }
            catch (PeerException e) {
                log.log(Level.WARNING, "NATAgent-CALLBACK: Unhandled Exception", e);
            }
        }
        else {

            long natId = message.getNatId();
            PeerLocation publicLocation = message.getPublicLocation();

            if (log.isLoggable(Level.FINER)) {
                log.finer("NATAgent-CALLBACK: Received [" + natId + "] from " + publicLocation + ", " + message);
            }

            RemotePeer remote = owner.getPeerGroup().addPeer(publicLocation, true);
            // Acts only on a traversing peer that has a continuation for this NAT id. Unlike
            // swaps, the peer comes from addPeer, so an unknown sender is created rather than
            // rejected. Only a passive continuation (role 1) moves to state 8.
            if (remote.isTraversing()) {
                NATContinuation c = remote.getNATConnector().getContinuation(natId);
                if (c != null) {
                    c.setRemotePublicLocation(publicLocation);
                    if (c.isStopped()) {
                        log.info("NATAgent-CALLBACK: NATContinuatiuon already STOPPED " + c + ", remote " + remote);
                    }
                    else if (c.getRole() == 1) {
                        c.setState((byte) 8);
                    }
                    else {
                        log.info("NATAgent-CALLBACK: Illegal NATContinuatiuon " + c + ", remote " + remote);
                    }
                }
                else {
                    log.warning("NATAgent-CALLBACK: NO Continuation! - remote=" + remote);
                }

            }
            else {
                log.info("NATAgent-CALLBACK: RemotePeer is NOT traversing! - remote=" + remote);
            }
        }
    }

    public void receiveMessage(NATSwapMessage message) {

        long targetId = message.getTargetPeerId();
        if (targetId != owner.getGuid()) {

            if (log.isLoggable(Level.FINER)) {
                log.finer("NATAgent-SWAP: Relaying from " + message.getRemoteGuid() + " to " + targetId);
            }

            try {
                owner.sendMessage(targetId, message);
            }
            catch (PeerUnavailableException e) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("NATAgent-SWAP: Peer unavailable for relay - targetId=" + targetId);
                }
            }
            catch (PeerException e) {
                log.log(Level.WARNING, "NATAgent-SWAP: Unhandled Exception", e);
            }
        }
        else {

            long natId = message.getNatId();
            long sourceId = message.getSourceId();

            if (log.isLoggable(Level.FINER)) {
                log.finer("NATAgent-SWAP: Received [" + natId + "] from " + sourceId + ", " + message);
            }

            // Swaps look the peer up by source id with getPeer, which does not create one, so an
            // unknown source is only logged.
            RemotePeer remote = owner.getPeerGroup().getPeer(sourceId);
            if (remote != null) {
                if (remote.isTraversing()) {

                    NATContinuation c = remote.getNATConnector().getContinuation(natId);
                    if (c != null) {
                        if (c.isStopped()) {
                            log.info("NATAgent-SWAP: NATContinuation already STOPPED " + c + ", " + remote);
                        }
                        // passive => active transition
                        else if (c.getRole() == 1) {
                            c.setRole((byte) 0);
                            c.setState((byte) 2);
                        }
                        else {
                            log.info("NATAgent-SWAP: Illegal NATContinuation " + c + ", " + remote);
                            c.setState((byte) 1);
                        }
                    }
                    else {
                        log.warning("NATAgent-SWAP: NO Continuation! - remote=" + remote);
                    }
                }
                else {
                    log.info("NATAgent-SWAP: RemotePeer is NOT traversing! - remote=" + remote);
                }
            }
            else {
                log.info("NATAgent-SWAP: Illegal RemotePeer reference for " + sourceId + ", remote is " + remote);
            }
        }
    }
}
