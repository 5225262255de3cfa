/*
 * Collects the ConnectedEvent, ConnectFailedEvent and DisconnectedEvent that Services raises into
 * a queue and reads them in order, waiting up to 15 seconds for each. One test connects to a free
 * port with nothing listening. The other connects to a bare UIServer and stops it under the
 * client. It then connects a new client to a second server on that port and stops the client
 * itself.
 */
package com.ixlatra.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixlatra.desktop.events.service.ConnectFailedEvent;
import com.ixlatra.desktop.events.service.ConnectedEvent;
import com.ixlatra.desktop.events.service.DisconnectedEvent;
import com.ixlatra.service.ServiceProcess;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.ui.IServerReceiver;
import com.renrilin.messaging.ui.UIServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The connect events the desktop's screens rest on: a connection that never came up is a
 * ConnectFailedEvent (the splash retries), one that came up and dropped is a DisconnectedEvent
 * (the main window ends the program), and the drop that stop() causes is no event at all.
 */
class ServicesTest {

    /**
     * A thread-safe queue, as events may be raised off the test thread.
     */
    private final BlockingQueue<IEvent> events = new LinkedBlockingQueue<IEvent>();

    private Services services(int port) {
        final Services services = new Services(Location.LOCALHOST, port);
        services.addListener(events::add, ConnectedEvent.class, ConnectFailedEvent.class, DisconnectedEvent.class);
        return services;
    }

    private Class<?> next() throws InterruptedException {
        final IEvent event = events.poll(15, TimeUnit.SECONDS);
        // null on timeout, so the assertion reports the missing event instead of waiting forever.
        return event == null ? null : event.getClass();
    }

    @Test
    void noServiceIsAFailedConnectNotADisconnect() throws Exception {
        final Services services = services(ServiceProcess.freePort());
        services.connect();
        assertEquals(ConnectFailedEvent.class, next());
        // A quiet second shows that no DisconnectedEvent follows the failed connect.
        assertNull(events.poll(1, TimeUnit.SECONDS));
        services.stop();
    }

    @Test
    void aDroppedConnectionIsADisconnectAndStopIsSilent() throws Exception {
        final int port = ServiceProcess.freePort();
        // An empty receiver: the server takes connections and does nothing with them.
        final UIServer server = new UIServer(null, new IServerReceiver() {
        }, new Location(Location.LOCALHOST, port));
        server.start();
        try {
            final Services services = services(port);
            services.connect();
            assertEquals(ConnectedEvent.class, next());
            server.stop();
            assertEquals(DisconnectedEvent.class, next());
            // The first client is stopped after its disconnect, before a second server takes the
            // port.
            services.stop();

            final UIServer again = new UIServer(null, new IServerReceiver() {
            }, new Location(Location.LOCALHOST, port));
            again.start();
            try {
                final Services stopped = services(port);
                stopped.connect();
                assertEquals(ConnectedEvent.class, next());
                stopped.stop();
                // Two seconds with no event: the client's own stop raises no DisconnectedEvent.
                assertNull(events.poll(2, TimeUnit.SECONDS));
            } finally {
                again.stop();
            }
        } finally {
            server.stop();
        }
    }
}
