/*
 * Runs a background worker that looks for a port on which the owner peer can be reached from
 * outside, and reports it to a server peer supplied by the provider. Each pass of testMapping
 * tries, in order, the previously found port, the plain listen port, then a UPnP and a NAT-PMP
 * mapping when the provider allows port mapping. Each candidate is advertised to the server, and
 * the worker waits up to five seconds for a validate message, which receiveMessage turns into
 * success through testMonitor. If no candidate is confirmed, the pass falls back to NAT traversal.
 * A status event is published at each step and once more at the end. Passes repeat every six
 * hours, or five seconds after a wakeup; stop halts the worker, frees a waiting test and removes
 * the router mapping.
 */
package com.ixlatra.common.net;

import com.renrilin.exception.DebugException;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.net.Inet4Address;
import com.renrilin.net.NatPMP;
import com.renrilin.net.Network;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.net.PortMapping;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.event.PeerEvent;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.UniqueTimestamp;

import java.net.InetAddress;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Test connectivity for peers behind firewall.
 */
public final class ConnectionDiscoveryClient implements IPeerAgent, NetworkInterfaceWatcher.INetworkInterfaceHandler {

    private static final Logger log = Logger.getLogger(ConnectionDiscoveryClient.class.getName());

    /**
     * Each protocol tries external ports built with variance 0, then 1.
     */
    private static final int NUM_MAPPING_ATTEMPTS = 2;
    private static final long INTERVAL = 6 * 60 * 60 * 1000; // 6 hrs
    /**
     * Used both as the longest wait for a validate reply and as the delay before the next pass
     * after a wakeup.
     */
    private static final long ADVERTISE_DELAY = 5 * 1000; // 5 seconds
    /**
     * 25200 seconds, one hour longer than INTERVAL.
     */
    private static final int MAPPING_LIFETIME_IN_SECONDS = 7 * 60 * 60; // 7 hrs

    private final IConnectionTestProvider provider;
    private final Worker worker;
    private final Peer owner;
    /**
     * The last four decimal digits of the owner's guid, or the whole guid when it is shorter,
     * added to the listen port in generateExternalPort.
     */
    private final int lastFour;
    private final MessageReceiverProxy proxy;

    // worker vars
    private boolean started;

    // reused test vars
    private final UniqueTimestamp ut = new UniqueTimestamp();
    private int listenPort;
    /**
     * listenPort and routerIp persist across passes; init compares the new values with these to
     * decide whether earlier results still apply.
     */
    private String routerIp;

    // test vars
    private long testId;
    /**
     * Cleared before each advertise, and set by receiveMessage or by the NAT traversal fallback.
     */
    private boolean success;
    private ConnectionDiscoveryStatus status;
    private String externalAddress;
    /**
     * -1 means no port is known, 0 is stored after the NAT traversal fallback, and a positive
     * value is a tested port.
     */
    private int externalPort = -1;
    private ConnectionDiscoveryType type = ConnectionDiscoveryType.Unknown;
    private UPnP uPnP;
    private NatPMP natPMP;

    /**
     * A zero-length array used only as the lock and wait/notify object shared by
     * advertiseExternalPort, receiveMessage and stop.
     */
    private final Object[] testMonitor = new Object[0];

    public ConnectionDiscoveryClient(Peer owner, IConnectionTestProvider serverPeerProvider) {
        this.owner = owner;
        this.provider = serverPeerProvider;

        String guid = String.valueOf(this.owner.getGuid());
        int len = guid.length();
        // For example, a guid of 123456789 gives 6789, and a guid of 42 gives 42.
        this.lastFour = Integer.valueOf(len > 3 ? guid.substring(len - 4) : guid);

        proxy = new MessageReceiverProxy(this);

        worker = new Worker();
        // Listen for any interface changes
        NetworkInterfaceWatcher.getInstance().addHandler(this);
    }

    public void start() {
        synchronized (worker) {
            // A running worker is only woken for an early pass; otherwise started is set and the
            // worker is launched. Locking on worker also serialises this with Worker.wakeup and
            // doWork's wait.
            if (started && worker.isRunning()) {
                worker.wakeup();
            } else {
                started = true;
                worker.start();
            }
        }
    }

    public void stop() {
        synchronized (worker) {
            // Clearing started makes the rest of testMapping skip its steps, and the notifyAll
            // frees a worker blocked in advertiseExternalPort instead of letting it wait the full
            // delay.
            started = false;
            worker.stop();
        }
        synchronized (testMonitor) {
            testMonitor.notifyAll();
        }
        // clearMapping reads externalPort and type, so it must run before resetResults sets them
        // to -1 and Unknown.
        clearMapping();
        resetResults();
        this.status = null;
    }

	public ConnectionDiscoveryStatus getStatus() {
		return status;
	}

	public int getValidExternalPort() {
		// Returns -1 unless the last test succeeded; after the NAT traversal fallback it returns
		// 0.
		return success ? externalPort : -1;
	}

	private void clearMapping() {
		// Only a positive port of the matching type triggers a delete; both protocol objects are
		// dropped in every case, so the next mapping attempt creates fresh ones.
		if (externalPort > 0) {
			if (type == ConnectionDiscoveryType.UPnP && uPnP != null) {
				log.info(msg("Clearing UPnP mapping."));
				uPnP.deletePortMapping(externalPort);
			} else if (type == ConnectionDiscoveryType.NatPMP && natPMP != null) {
				log.info(msg("Clearing NatPMP mapping."));
				natPMP.deletePortMapping(listenPort);
			}
		}
		uPnP = null;
		natPMP = null;
	}

    // MessageReceiverProxy methods

    @Override
    public void startUp(Session session) throws AgentStartUpException {
        try {
            // Registers the proxy wrapping this agent as the receiver for validate messages; any
            // failure is rethrown as AgentStartUpException.
            session.setMessageReceiver(proxy,
                    ConnectionDiscoveryValidateMessage.class);
        } catch (Throwable e) {
            throw new AgentStartUpException(msg("startUp Exception!"), e);
        }
    }

    @Override
    public void tearDown(Session session) {
    }

    public void receiveMessage(ConnectionDiscoveryValidateMessage message) {
        try {
            long testId = message.getTestId();
            long peerId = message.getPeerId();
            // Drops replies meant for another peer or for an earlier test, such as one that
            // arrives after advertiseExternalPort has produced a new testId.
            if (peerId != owner.getGuid() || testId != this.testId) {
                log.warning(msg("INVALID connection validate msg! peerId=" + peerId + ", testId=" + testId));
                return;
            }
            String externalAddress = Inet4Address.getAddressString(message.getAddress());
            if (log.isLoggable(Level.FINE)) {
                log.fine(msg("Received validate. testId=" + testId + ", peerId=" + peerId
                        + ", externalAddress=" + externalAddress));
            }

            // Setting these under the monitor lets the notify wake the worker waiting in
            // advertiseExternalPort, which holds the same monitor until it starts waiting.
            synchronized (testMonitor) {
                this.externalAddress = externalAddress;
                this.success = true;
                testMonitor.notifyAll();
            }
        } finally {
            // The session is closed whether the message was accepted or rejected.
            Session session = message.getSession();
            if (session != null) {
                session.close();
            }
        }
    }

    private void init() {
        int existingListenPort = this.listenPort;
        // Falls back to 0 when the owner has no location, which testMapping treats as an invalid
        // port.
        this.listenPort = 0;

        PeerLocation location = owner.getLocation();
        if (location != null) {
            this.listenPort = location.getPort();
        }
        boolean listenPortsMatch = (existingListenPort == this.listenPort);

        String existingRouterIp = this.routerIp;
        this.routerIp = Network.getRouterIP();
        boolean routerIpsMatch = LangUtils.equals(existingRouterIp, this.routerIp);

        // When the listen port or router address has changed, the old mapping and port no longer
        // apply; clearing them also makes testMapping skip the existing-port step.
        if (!listenPortsMatch || !routerIpsMatch) {
            clearMapping();
            resetResults();
        }
    }

    private void resetResults() {
        this.externalAddress = null;
        this.externalPort = -1;
        this.type = ConnectionDiscoveryType.Unknown;
    }

    private void testMapping() {
        try {
            init();

            // The early return still runs the finally block, so a final status is published.
            if (listenPort <= 0) {
                log.warning(msg("Invalid listen port!"));
                return;
            }

            int port = -1;
            ConnectionDiscoveryType type = ConnectionDiscoveryType.Unknown;
            success = false;

            // Test existing port
            if (!success && externalPort > 0 && started) {
                // Each step runs only if no earlier step succeeded and stop has not cleared
                // started.
                port = externalPort;
                type = this.type;
                sendStatusEvent(true, port, type);
                log.info(msg("Testing EXISTING port=" + port + ", type=" + type));
                // Blocks for up to ADVERTISE_DELAY; success can change meanwhile through
                // receiveMessage.
                advertiseExternalPort(port, type); // Throws server exceptions
            }

            // Test listen port, maybe forwarded in router
            if (!success && started) {
                port = listenPort;
                type = ConnectionDiscoveryType.Listen;
                sendStatusEvent(true, port, type);
                log.info(msg("Testing LISTEN PORT port=" + port));
                advertiseExternalPort(port, type); // Throws server exceptions
            }

            boolean portMappingEnabled = provider.isPortMappingEnabled();
            if (portMappingEnabled) {
            	// Create UPnP Mapping
            	if (!success && started) {
            		// A return of -1 means mapping failed, and the advertise is skipped.
            		port = createUPnPPortMapping();
            		if (port > 0) {
            			type = ConnectionDiscoveryType.UPnP;
            			log.info(msg("Testing UPnP PORT port=" + port));
            			advertiseExternalPort(port, type); //Throws server exceptions
            		}
            	}

            	// Create NAT-PMP Mapping
            	if (!success && started) {
            		port = createNatPMPPortMapping();
            		if (port > 0) {
            			type = ConnectionDiscoveryType.NatPMP;
            			log.info(msg("Testing NatPMP PORT port=" + port));
            			advertiseExternalPort(port, type); //Throws server exceptions
            		}
            	}
            } else {
            	log.fine(msg("Port mapping is disabled"));
            }

            if (!success && started) {
                // fall back to NAT traversal
                type = ConnectionDiscoveryType.NatTraversal;
                // The status event still carries the last port tried, before port is set to 0.
                // Success is assumed here without a reply from the server.
                sendStatusEvent(true, port, type);
                success = true;
                port = 0;
            }

            // The winning port and type are stored only after confirmation is sent; if
            // confirmExternalPort throws, the fields keep their earlier values.
            if (success) {
                log.info(msg("SUCCESS. Confirming port=" + port + ", type=" + type));
                confirmExternalPort(port, type);
                this.type = type;
                this.externalPort = port;
            }

        } catch (ServerUnavailable s) { // info
            log.info(msg("ServerUnavailable " + s));
        } catch (PeerException e) { // warning
            log.warning(msg("PeerException " + e));
        } catch (Exception e) { // warning with stack
            DebugException d = new DebugException("Exception performing connection test " + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
        } finally { //set status
            // The try block's locals are out of scope here, so this reports the stored fields: the
            // new values after success, or otherwise whatever an earlier pass or a reset left.
            sendStatusEvent(false, externalPort, type);
        }

    }

    private void sendStatusEvent(boolean running, int port, ConnectionDiscoveryType type) {
    	// The status field is always updated, but the event is published only when a server peer
    	// is known.
    	status = new ConnectionDiscoveryStatus(running, success, externalAddress, port, type);
        RemotePeer serverPeer = provider.getServerRemotePeer();
        if (serverPeer != null) {
            PeerEvent event = new ConnectionDiscoveryStatusEvent(owner, serverPeer, status);
            owner.publish(event);
        }
    }

    private int generateExternalPort(int variance) {
        // For example, listenPort 5000, lastFour 6789 and variance 1 give 11790; 60000 + 6789 + 0
        // = 66789 exceeds 65535 and becomes 65534.
        int p = listenPort + lastFour + variance;
        // Keep mapped port in standard ports range not registered or reserved
        // Standard: 0 - 1023
        // Common:  1024 - 49151
        // Private: 49152 - 65535 (minus 0xFFFF)
        if (p < 1023) {
            p = 49152 + variance;
            log.warning(msg("Tmp external port < 1023, using " + p));
        }
        if (p > 65535) {
            p = 65534 - variance; // minus 0xFFFF
            log.warning(msg("Tmp external port > 65535, using " + p));
        }
        return p;
    }

	private int createUPnPPortMapping() {
		final String routerIp = this.routerIp;
		if (LangUtils.hasValue(routerIp)) {
			try {
				// find the client address to use to connect to the router
				String localAddress = null;
				final RemotePeer serverPeer = provider.getServerRemotePeer();
				// The UPnP object gets the local address of the current connection to the server,
				// or null when there is no connected session.
				if (serverPeer != null && serverPeer.isConnected()) {
					final Session s = serverPeer.getSession();
					if (s != null) {
						final Location l = s.getLocalLocation();
						localAddress = (l != null) ? l.getAddress() : null;
					}
				}
				// create the UPnP object
				uPnP = new UPnP(localAddress);

				for (int i=0; i<NUM_MAPPING_ATTEMPTS; i++) {
					int externalPort = generateExternalPort(i);

					sendStatusEvent(true, externalPort, ConnectionDiscoveryType.UPnP);
					// The port returned is the one reported by the mapping, not the one requested.
					final PortMapping mapping = uPnP.createPortMapping(listenPort, externalPort, MAPPING_LIFETIME_IN_SECONDS);
					if (mapping != null) {
						return mapping.getExternalPort();
					}
				}
			} catch (final Exception e) {
				log.info(msg("Exception creating UPnP port mapping - " + e));
			}
		}
		return -1;
	}

	private int createNatPMPPortMapping() {
		final String routerIp = this.routerIp;
		if (LangUtils.hasValue(routerIp)) {
			try {
				// Any exception, including a failed address lookup, ends the attempts and returns
				// -1.
				final InetAddress addr = InetAddress.getByName(routerIp);
				natPMP = new NatPMP(addr);

				for (int i=0; i<NUM_MAPPING_ATTEMPTS; i++) {
					int externalPort = generateExternalPort(i);

					sendStatusEvent(true, externalPort, ConnectionDiscoveryType.NatPMP);
					final PortMapping mapping = natPMP.createPortMapping(listenPort, externalPort, MAPPING_LIFETIME_IN_SECONDS);
					if (mapping != null) {
						return mapping.getExternalPort();
					}
				}
			} catch (final Exception e) {
				log.info(msg("Exception creating NAT-PMP port mapping - " + e));
			}
		}
		return -1;
	}

	/**
	 * Advertise the port (server connection error if not connected)
	 * Wait for external IP up to 5 seconds.
	 * Throws PeerException
	 */
	private void advertiseExternalPort(int port, ConnectionDiscoveryType type)
			throws ServerUnavailable, PeerException {
		// Resetting success and taking a new testId before sending makes a late reply to an
		// earlier advertise fail the testId check in receiveMessage.
		success = false;
		testId = ut.getNextTimestamp();
		if (started) {
			// ServerUnavailable propagates to testMapping and ends the whole pass.
			RemotePeer serverPeer = getConnectedServer("Advertise port=" + port + ", type=" + type);

			synchronized (testMonitor) {
				try {
					serverPeer.sendMessage(new ConnectionDiscoveryAdvertiseMessage(testId, port, type));
					// The wait ends after ADVERTISE_DELAY, on receiveMessage's notify or on stop's
					// notifyAll; an interrupt also ends it silently, leaving success as it is.
					testMonitor.wait(ADVERTISE_DELAY);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private void confirmExternalPort(int port, ConnectionDiscoveryType type) throws ServerUnavailable, PeerException {
		if (started) {
	        RemotePeer serverPeer = getConnectedServer("Confirm port=" + port + ", type=" + type);
	        // Reuses the testId of the most recent advertise.
	        serverPeer.sendMessage(new ConnectionDiscoverySuccessMessage(testId, port, type));
		}
    }

	private RemotePeer getConnectedServer(String msg) throws ServerUnavailable {
        RemotePeer serverPeer = provider.getServerRemotePeer();
        // Thrown both when the provider has no server peer and when it has one that is not
        // connected.
        if (serverPeer == null || !serverPeer.isConnected()) {
            throw new ServerUnavailable(msg);
        }
        return serverPeer;
    }

    public void wakeup() {
        worker.wakeup();
    }

    /* (non-Javadoc)
     * @see com.renrilin.net.NetworkInterfaceWatcher.INetworkInterfaceHandler#changedAddresses(java.util.Collection, java.util.Collection)
     */
    @Override
    public void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed) {
        wakeup();
    }

    private final class Worker extends AWorker {

        private boolean wakeup;

        public Worker() {
            super("CDCWorker");
        }

        @Override
        public void start() {
            // Clearing the flag makes the first pass use the full INTERVAL wait unless a wakeup
            // arrives in the meantime.
            wakeup= false;
            super.start(true);
        }

        @Override
        public void wakeup() {
            synchronized (this) {
                // Setting the flag inside the same lock as doWork's wait means a wakeup during a
                // pass shortens the following sleep to ADVERTISE_DELAY.
                wakeup = true;
                super.wakeup();
            }
        }

        @Override
        protected void doWork() throws Throwable {
            testMapping();

            synchronized (this) {
                // For example, a network change during testMapping sets wakeup, so the next pass
                // follows after 5 seconds instead of 6 hours.
                long delay = wakeup ? ADVERTISE_DELAY : INTERVAL;
                wakeup = false;
                try {
                    wait(delay);
                } catch (InterruptedException e) {
                    Thread.interrupted();
                }
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            DebugException d = new DebugException(
                    msg("Exception in ConnToolWorker " + e), e);
            // Logs every exception from a pass with its stack trace, prefixed through msg.
            log.log(Level.WARNING, d.getMessage(), d);
            return true;
        }
    }

    private String msg(String m) {
        // Every log message ends with the full toString of this client, so it shows the current
        // test state.
        return "CDC:: " + m + ", " + this;
    }

    @Override
    public String toString() {
    	final StringBuilder buffer = new StringBuilder();
    	buffer.append("ConnectionDiscoveryClient[");
    	buffer.append("started = ").append(started);
    	buffer.append(", listenPort = ").append(listenPort);
    	buffer.append(", routerIp = ").append(routerIp);
    	buffer.append(", testId = ").append(testId);
       	buffer.append(", success = ").append(success);
    	buffer.append(", externalAddress = ").append(externalAddress);
    	buffer.append(", externalPort = ").append(externalPort);
    	buffer.append(", type = ").append(type);
    	buffer.append(", status = ").append(status);
    	buffer.append(", uPnP = ").append(uPnP);
    	buffer.append(", natPMP = ").append(natPMP);
    	buffer.append(", owner = ").append(owner);
    	buffer.append(", lastFour = ").append(lastFour);
    	buffer.append(", worker = ").append(worker);
    	buffer.append("]");
    	return buffer.toString();
    }

    /**
     * A checked exception raised by getConnectedServer; testMapping logs it at info level rather
     * than as a warning.
     */
    private static final class ServerUnavailable extends Exception {

		private static final long serialVersionUID = -8324424112734021327L;

		public ServerUnavailable(String message) {
            super(message);
        }
    }

    /**
     * Supplies testMapping with the port-mapping switch and the server peer, which may be null or
     * disconnected.
     */
    public static interface IConnectionTestProvider {

    	boolean isPortMappingEnabled();
    	RemotePeer getServerRemotePeer();

    }

}
