/*
 * Tracks the set of all IP addresses on the machine's interfaces and tells registered handlers
 * which ones appeared or disappeared. A single instance, created and started by getInstance, runs
 * as an AWorker. initialize fills the address set. Each doWork call takes a snapshot, refills the
 * set, diffs the two and then waits ten seconds, and finish empties the set. The address set is
 * guarded by its own monitor; the handler set is guarded by the instance monitor, which the delay
 * waits also use. Handlers are called with copies, outside both locks.
 */
package com.renrilin.net;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Format42;
import com.renrilin.utils.AWorker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class periodically polls the Network interface and figures out what addresses were added or removed and calls any registered interface
 * INetworkInterfaceHandler's.
 */
public class NetworkInterfaceWatcher extends AWorker {
	private static final Logger log = Logger.getLogger(NetworkInterfaceWatcher.class.getName());

	/**
	 * Pause between checks, in milliseconds (10 s).
	 */
	private static final long DELAY = 10000;

	private final Set<INetworkInterfaceHandler> handlers = new HashSet<NetworkInterfaceWatcher.INetworkInterfaceHandler>();
	private final Set<InetAddress> addresses = new HashSet<InetAddress>();
	/**
	 * Set by initialize and cleared by finish. While it is false, getAddresses fills the set
	 * itself before copying it.
	 */
	private boolean initialized;

	private static NetworkInterfaceWatcher instance;

	/**
	 * Returns the <code>NetworkInterfaceWatcher</code> singleton instance.
	 */
	public static synchronized NetworkInterfaceWatcher getInstance() {
		// Lazily builds and starts the single instance. The class lock makes concurrent first
		// calls share one instance.
		if (instance == null) {
			instance = new NetworkInterfaceWatcher();
			instance.start(true);
		}
		return instance;
	}

	private NetworkInterfaceWatcher() {
		super("NIWatcher");
	}

	@Override
	public void start() {
		super.start();
	}

	@Override
	public void stop() {
		super.stop();
	}

	public final synchronized void addHandler(INetworkInterfaceHandler handler) {
		handlers.add(handler);
	}

	public final synchronized void removeHandler(INetworkInterfaceHandler handler) {
		handlers.remove(handler);
	}

	/** Returns copy of handlers */
	private final synchronized List<INetworkInterfaceHandler> getHandlers() {
		// The copy lets performCheck call handlers without holding the lock, so a handler may add
		// or remove handlers from inside its callback.
		return new ArrayList<INetworkInterfaceHandler>(handlers);
	}

	public Set<InetAddress> getAddresses() {
		synchronized (addresses) {
			if (!initialized)
				populateAddresses();
			// Callers get a copy, so later refills never change a set already handed out.
			return new HashSet<InetAddress>(addresses);
		}
	}

	private final void performCheck() {
		// Snapshot of the old addresses; it is trimmed below until it holds only the removed ones.
		Set<InetAddress> removed = getAddresses(); // locks addresses

		populateAddresses(); // locks addresses

		List<InetAddress> added = new ArrayList<InetAddress>();
		// Diffs under the lock: added is new minus old, removed is old minus new. For example, old
		// {A, B} and new {B, C} give added [C] and removed {A}. Equal sets give two empty
		// collections and no callback.
		synchronized (addresses) {
			for (InetAddress addr : addresses) {
				if (!removed.contains(addr))
					added.add(addr);
			}

			Iterator<InetAddress> iterator = removed.iterator();
			while (iterator.hasNext()) {
				InetAddress addr = iterator.next();
				if (addresses.contains(addr))
					iterator.remove();
			}
		}

		if (added.size() > 0 || removed.size() > 0) {
			List<INetworkInterfaceHandler> copy = getHandlers(); // locks handlers
			log.info("NIW:: Changed - added: " + added + ", removed=" + removed);
			for (INetworkInterfaceHandler handler : copy) {
				handler.changedAddresses(added, removed);
			}
		}
	}

	private void populateAddresses() {
		try {
			// The interface enumeration happens before the lock, so if it throws, the set keeps
			// its previous contents. The clear and refill happen under one lock, so readers never
			// see a half-filled set.
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			synchronized (addresses) {
				addresses.clear();
				while (interfaces.hasMoreElements()) {
					NetworkInterface itef = interfaces.nextElement();
					Enumeration<InetAddress> ie = itef.getInetAddresses();
					while (ie.hasMoreElements()) {
						InetAddress addr = ie.nextElement();
						addresses.add(addr);
					}
				}
				if (log.isLoggable(Level.FINER))
					log.finer("Done populating inet addresses: " + addresses);
			}
		} catch (SocketException e) {
			DebugException d = new DebugException("SocketException getting network interfaces! " + e, e);
			log.log(Level.WARNING, d.getMessage(), d);
		}
	}

	@Override
	protected void initialize() throws Exception {
		super.initialize();

		populateAddresses();
		initialized = true;
	}

	@Override
	protected void doWork() throws Throwable {
		performCheck();
		long delay = DELAY;
		delay(delay);
	}

	@Override
	protected void finish() throws Exception {
		super.finish();
		synchronized (addresses) {
			addresses.clear();
		}
		// Reset so the next getAddresses or initialize repopulates from scratch.
		initialized = false;
	}

	@Override
	protected boolean handleException(Throwable e) {
		Level lvl = Level.WARNING;
		// A SocketException is logged at INFO and anything else at WARNING.
		if (e instanceof SocketException)
			lvl = Level.INFO; // not an exception warrant a warn level
		DebugException d = new DebugException("NIW:: Exception in NetworkInterfaceWatcher! " + e, e);
		log.log(lvl, d.getMessage(), d);

		// An Error returns false at once. Other throwables wait five minutes (5*60*1000 = 300000
		// ms) and then return true.
		if (e instanceof Error)
			return false;

		long delay = 5 * 60 * 1000;
		delay(delay);
		return true;
	}

	/**
	 * Timed wait on this instance's monitor. An interrupt ends the wait early and leaves the
	 * thread's interrupt status cleared.
	 */
	private void delay(long ms) {
		synchronized (this) {
			try {
				wait(ms);
			} catch (InterruptedException e) {
				Thread.interrupted();
			}
		}
	}

	/**
	 * Manual demo: prints the initial addresses and logs every change. Pressing Enter triggers a
	 * stop/start cycle, and pressing it again does a final stop.
	 */
	public static void main(String[] args) {
		try {
			Format42.start(Level.FINE);

			NetworkInterfaceWatcher watcher = NetworkInterfaceWatcher.getInstance();
			Collection<InetAddress> addresses = watcher.getAddresses();
			System.out.println("Initial addresses=" + addresses);

			watcher.addHandler(new INetworkInterfaceHandler() {
				public void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed) {
					log.info("TEST: added=" + added);
					log.info("TEST: removed=" + removed);
				}
			});

			watcher.start();
			waitForInput();

			log.info("Restarting watcher!");
			watcher.stop();
			watcher.start();
			waitForInput();

			log.info("Stopping watcher");
			watcher.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void waitForInput() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		in.readLine();
	}

	/**
	 * Callback for address changes. When it is called, added and removed are never both empty.
	 */
	public interface INetworkInterfaceHandler {
		/**
		 * Used to notify handlers that these addresses have changed.
		 */
		void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed);
	}
}
