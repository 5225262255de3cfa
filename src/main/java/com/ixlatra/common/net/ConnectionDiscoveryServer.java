/*
 * Runs the receiving side of connection discovery: it checks that a remote peer can be reached at
 * the external port that peer advertised. start() must run first to create the MessageProvider,
 * and startUp() registers this agent on a peer session for advertise messages. Each advertise
 * message opens an outbound session to the sender's address at the advertised port, with a Client
 * as listener. When that session is ready, the Client sends a validate message. A later success
 * message is turned into a ConnectionDiscoverySuccessEvent published through the owning Peer.
 */
package com.ixlatra.common.net;

import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.net.Inet4Address;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.message.PeerMessageUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Advertise messages are received from remote peers. We connect back to the advertised external port and send a
 * validate message. Success messages are published as events. Failures are logged.
 * 
 */
public class ConnectionDiscoveryServer implements IPeerAgent {
    private static final Logger log = Logger.getLogger(ConnectionDiscoveryServer.class.getName());

    /**
     * Peer that success events are published through; it is also the event's source.
     */
    private final Peer owner;
    /**
     * Passed into the MessageProvider options by start(), so it only takes effect on the outbound
     * validate sessions.
     */
    private final boolean securityEnabled;
    /**
     * Proxy that wraps this object; startUp() registers it with each session as the receiver for
     * advertise messages.
     */
    private final MessageReceiverProxy proxy;

    /**
     * Created by start(); it stays null until then, so an advertise message that arrives earlier
     * fails on openRemoteSession and is only logged.
     */
    private MessageProvider mp;

    public ConnectionDiscoveryServer(final Peer owner, final boolean securityEnabled) {
        this.owner = owner;
        this.securityEnabled = securityEnabled;
        this.proxy = new MessageReceiverProxy(this);
    }

    public void start() {
        final MessageProviderOptions options = new MessageProviderOptions();
        options.name = ConnectionDiscoveryServer.class.getSimpleName();
        // Two worker threads serve all outbound validate sessions opened by this server.
        options.numWorkers = 2;
        options.securityEnabled = securityEnabled;
        mp = new MessageProvider(options);
        mp.start();
    }

    public void stop() {
        // The null check lets stop() be called when start() never ran.
        if (mp != null) {
            mp.stop();
        }
    }

    @Override
    public void startUp(final Session session) throws AgentStartUpException {
        try {
            session.setMessageReceiver(proxy, ConnectionDiscoveryAdvertiseMessage.class);
        } catch (final Throwable e) {
            // Any failure while registering, including Errors, is wrapped so the agent framework
            // sees a start-up failure and not a raw Throwable.
            throw new AgentStartUpException(msg("startUp Exception! " + e), e);
        }
    }

    @Override
    public void tearDown(final Session session) {
    }

    //  ######################################
    //  MessageReceiverProxy Callbacks

    public void receiveMessage(final ConnectionDiscoveryAdvertiseMessage message) {
        try {
            // Messages whose sending peer cannot be resolved are dropped without logging.
            final RemotePeer remotePeer = PeerMessageUtil.getRemotePeer(message);
            if (remotePeer != null) {
                // The address to test is taken from the session the advertise arrived on, not from
                // the message, so only the port comes from the sender.
                final String remoteAddress = message.getSession().getRemoteLocation().getAddress();

                if (log.isLoggable(Level.FINER)) {
                    log.finer(msg("Advertised external connection - remoteAddress=" + remoteAddress + ", remotePeer="
                            + remotePeer));
                }

                final long testId = message.getTestId();
                final int externalPort = message.getExternalPort();
                final ConnectionDiscoveryType type = message.getType();

                // The Client carries the test id, the remote peer's guid and the type forward, so
                // the validate message can echo them back once the outbound session is ready.
                final Client client = new Client(testId, remotePeer.getGuid(), type);
                mp.openRemoteSession(client, new Location(remoteAddress, externalPort));
            }
        } catch (final Exception e) {
            // Failures are only logged; the advertiser gets no reply.
            log.warning(msg("Exception running validate! " + e + ", " + message + ", " + message.getSession()));
        }
    }

    public void receiveMessage(final ConnectionDiscoverySuccessMessage message) {
        try {
            final RemotePeer remotePeer = PeerMessageUtil.getRemotePeer(message);
            if (remotePeer != null) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer(msg("SUCCESS! - message=" + message + ", remotePeer=" + remotePeer));
                }

                final int externalPort = message.getExternalPort();
                final ConnectionDiscoveryType type = message.getType();
                final String remoteAddress = message.getSession().getRemoteLocation().getAddress();
                // The event combines the remote peer, the address this message came from, and the
                // port and type carried in the message.
                owner.publish(new ConnectionDiscoverySuccessEvent(owner, remotePeer, remoteAddress, externalPort, type));
            }
        } catch (final Exception e) {
            log.warning(msg("Exception running validate! " + e + ", " + message + ", " + message.getSession()));
        }
    }

    /**
     * Session listener for one outbound validate connection. It is an inner class so it can use
     * the outer logger and msg prefix.
     */
    public class Client implements ISessionListener {

        private final long testId;
        /**
         * Holds the guid of the peer that sent the advertise, not this server's own id.
         */
        private final long peerId;
        private final ConnectionDiscoveryType type;

        public Client(final long testId, final long peerId, final ConnectionDiscoveryType type) {
            this.testId = testId;
            this.peerId = peerId;
            this.type = type;
        }

        @Override
        public void sessionCreated(final Session s) {
            if (log.isLoggable(Level.FINER)) {
                log.finer(msg("sessionCreated. " + s));
            }
        }

        @Override
        public void sessionReady(final Session s) {
            try {
                final String remoteAddress = s.getRemoteLocation().getAddress();
                final byte[] addr = Inet4Address.getAddress(remoteAddress);
                // The address placed in the message is the one this side actually connected to,
                // converted to its 4-byte IPv4 form.
                final ConnectionDiscoveryValidateMessage msg = new ConnectionDiscoveryValidateMessage(testId, peerId,
                        type, addr);

                if (log.isLoggable(Level.FINER)) {
                    log.finer(msg("sessionReady. Sending msg=" + msg + ", " + s));
                }

                s.sendMessage(msg);

            } catch (final MessagingClosed e) {
                // A closed messaging layer is logged without a stack trace; any other failure is
                // logged with one.
                log.warning(msg("MessagingClosed while sending msg to peerId=" + peerId + ", " + s));
            } catch (final Exception e) {
                log.log(Level.WARNING, msg("Exception while sending msg to peerId=" + peerId + ", " + s + ", " + e), e);
            }
        }

        @Override
        public void sessionEnded(final Session s) {
            if (log.isLoggable(Level.FINER)) {
                log.finer(msg("sessionEnded. " + s));
            }
        }
    }

    //  ######################################
    //  Helper methods

    private String msg(final String m) {
        // Prefixes every log line from this server and its Clients so they can be told apart in
        // shared logs.
        return "CDS:: " + m;
    }

}
