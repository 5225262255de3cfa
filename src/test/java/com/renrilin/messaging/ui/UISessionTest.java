/*
 * Starts a UIServer and a UIClient on a free loopback port, once plain and once with the
 * DHBlowfishProvider security, and sends Ping messages both ways: client to server, then a reply
 * to that client and a broadcast. Receivers record arrivals into blocking queues and latches that
 * the test waits on with 10 second timeouts. A second test points a client and a bare provider at
 * a port nobody listens on and checks how the failure is reported.
 */
package com.renrilin.messaging.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.ServiceProcess;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.messaging.security.DHBlowfishProvider;
import com.renrilin.messaging.security.ISecureMessage;

import java.net.ConnectException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The UI connection as the service (UIController extends UIServer) and its clients (ServiceClient
 * extends UIClient) make it: two message providers on loopback.
 */
class UISessionTest {

	/**
	 * A message of the UI session; its fields go over the wire through TinySerializer, encrypted
	 * when the providers are secured.
	 */
	public static class Ping extends Message implements ISessionMessage, ISecureMessage {
		/**
		 * Private, yet read by the test directly, as nested classes of one top-level class may.
		 */
		private String text;
		private long number;

		public Ping() {
		}

		Ping(String text, long number) {
			this.text = text;
			this.number = number;
		}

		public long getRemoteId() {
			return 4242L;
		}
	}

	public static class ServerSide implements IServerReceiver {
		/**
		 * Capacity 10; add throws once full, far above the few messages the test sends.
		 */
		final BlockingQueue<Ping> received = new ArrayBlockingQueue<Ping>(10);

		/**
		 * Called for Pings, the type registered with addMessageReceiver before the server starts.
		 */
		public void receiveMessage(Ping ping) {
			received.add(ping);
		}
	}

	public static class ClientSide implements IClientReceiver {
		final CountDownLatch connected = new CountDownLatch(1);
		final CountDownLatch disconnected = new CountDownLatch(1);
		/**
		 * Typed Message, since replies and broadcasts both arrive here.
		 */
		final BlockingQueue<Message> received = new ArrayBlockingQueue<Message>(10);

		public void connected() {
			connected.countDown();
		}

		public void disconnected() {
			disconnected.countDown();
		}

		public void receiveMessage(Message message) {
			received.add(message);
		}
	}

	/** Made once: making its 2048 bit DH parameters takes seconds. */
	private static DHBlowfishProvider security;

	private static MessageProvider provider(String name, boolean secure) {
		MessageProviderOptions options = new MessageProviderOptions();
		options.name = name;
		options.numWorkers = 2;
		// The options leave securityEnabled false in both cases; the secure case differs only by
		// the provider set below.
		options.securityEnabled = false;
		MessageProvider provider = new MessageProvider(options);
		if (secure) {
			// Locked on the class so that concurrent calls build the shared provider only once.
			synchronized (UISessionTest.class) {
				if (security == null) {
					security = new DHBlowfishProvider();
				}
			}
			provider.setSecurityProvider(security);
		}
		return provider;
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void clientAndServerExchangeMessagesBothWays(boolean secure) throws Exception {
		// A port free now, so the server can listen on it.
		Location location = new Location("127.0.0.1", ServiceProcess.freePort());
		ServerSide serverSide = new ServerSide();
		ClientSide clientSide = new ClientSide();
		UIServer server = new UIServer(provider("UI-server", secure), null, location);
		server.addMessageReceiver(serverSide, Ping.class);
		server.start();
		UIClient client = new UIClient("test-app", provider("UI-client", secure), clientSide, location);
		try {
			assertTrue(server.isListening());
			client.connect(Ping.class);
			// The server has taken the client's message type.
			assertTrue(clientSide.connected.await(10, TimeUnit.SECONDS));
			assertTrue(client.isConnected());
			assertTrue(server.isSession());

			client.sendMessage(new Ping("from client", 42L));
			Ping atServer = serverSide.received.poll(10, TimeUnit.SECONDS);
			assertNotNull(atServer);
			assertEquals("from client", atServer.text);
			assertEquals(42L, atServer.number);

			// The reply goes to the client the received Ping came from; the client gets it before
			// the broadcast, as the two polls below expect in that order.
			server.sendMessage(atServer, new Ping("reply", 7L));
			server.sendBroadcast(new Ping("to all", 8L));
			Ping reply = assertInstanceOf(Ping.class, clientSide.received.poll(10, TimeUnit.SECONDS));
			assertEquals("reply", reply.text);
			// A plain cast: a message of another type fails the test with a ClassCastException.
			assertEquals(8L, ((Ping) clientSide.received.poll(10, TimeUnit.SECONDS)).number);
		}
		finally {
			client.stop();
			server.stop();
		}
		// The disconnected callback arrives once both ends are stopped.
		assertTrue(clientSide.disconnected.await(10, TimeUnit.SECONDS));
		assertFalse(client.isConnected());
	}

	@Test
	void aRefusedConnectEndsTheSessionWithItsStartException() throws Exception {
		// Nothing listens on this free port, so every connect to it is refused.
		Location nobody = new Location("127.0.0.1", ServiceProcess.freePort());
		ClientSide clientSide = new ClientSide();
		UIClient client = new UIClient("test-app", provider("UI-client", false), clientSide, nobody);
		MessageProvider provider = provider("refused", false);
		provider.start();
		BlockingQueue<Session> ended = new ArrayBlockingQueue<Session>(1);
		try {
			client.connect(Ping.class);
			// connect does not throw; the refusal comes back as the disconnected callback.
			assertTrue(clientSide.disconnected.await(10, TimeUnit.SECONDS));
			assertFalse(client.isConnected());

			provider.openRemoteSession(new ISessionListener() {
				public void sessionCreated(Session session) {
				}

				public void sessionReady(Session session) {
				}

				public void sessionEnded(Session session) {
					ended.add(session);
				}
			}, nobody);
			Session session = ended.poll(10, TimeUnit.SECONDS);
			assertNotNull(session);
			assertTrue(session.isClosed());
			// The session ends closed and keeps the ConnectException that stopped it from
			// starting.
			assertInstanceOf(ConnectException.class, session.getStartException());
		}
		finally {
			client.stop();
			provider.stop();
		}
	}
}
