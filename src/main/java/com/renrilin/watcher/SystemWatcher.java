/*
 * Runs registered checks over and over on one background worker thread, and guards all shared
 * static state with the monitor object. Adding a check wraps it in an Entry stamped with the
 * current time and starts the worker if it is not running. Each worker pass calls runCheck and
 * then waits checkDelay ms. runCheck picks the due entries while holding the lock and performs
 * them after releasing it, so slow checks do not hold the lock. A check that returns true is
 * rescheduled from its finish time; one that returns false or throws is dropped on the next pass.
 */
package com.renrilin.watcher;

import com.renrilin.logging.SystemOut;
import com.renrilin.utils.AWorker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Periodically performs the registered system checks. Internally it checks
 * to see if the worker is started before stopping it.
 * 
 */
public class SystemWatcher {

	private static final Logger log = Logger.getLogger(SystemWatcher.class.getName());

	private static Monitor monitor = new Monitor();
	private static List<Entry> checks = new ArrayList<Entry>();
	private static Worker worker = new Worker();
	private static long checkDelay = 60000;
	private static boolean started;

	public static void start() {
		synchronized(monitor) {
			if (!started) {
				started = true;
				worker.start();
			}
		}
	}

	/**
	 * Stop the watcher.
	 */
	public static void stop() {
		synchronized(monitor) {
			if (started) {
				started = false;
				worker.stop();
				// A fresh Worker replaces the stopped one so that a later start() has an unstarted
				// instance to run.
				worker = new Worker();
			} else
				log.warning("Attempting to stop and SystemWatcher NOT started!");
		}
		SystemOut.info(SystemWatcher.class, "stop", "SystemWatcher stopped.");
	}

	/**
	 * Set the frequency in ms that checks will be performed.
	 * 
	 * @param checkDelay The new frequency.
	 */
	public static void setCheckDelay(long checkDelay) {
		SystemWatcher.checkDelay = checkDelay;
		worker.wakeup();
	}

	/**
	 * Registers a system check instance.
	 * 
	 * @param systemCheck The system check.
	 */
	public static void addSystemCheck(ISystemCheck systemCheck) {
		synchronized(monitor) {
			// The Entry constructor stamps the current time, so a check's first run waits its own
			// delay.
			checks.add(new Entry(systemCheck));
			if (!started)
				start();
		}
	}

	public static void removeSystemCheck(ISystemCheck systemCheck) {
		if (systemCheck == null)
			return;
		synchronized(monitor) {
			for (Iterator<Entry> iterator = checks.iterator(); iterator.hasNext();) {
				Entry entry = iterator.next();
				// Only the first matching entry is removed, so a check registered twice stays
				// registered once.
				if (entry.check.equals(systemCheck)) {
					iterator.remove();
					break;
				}
			}
		}
	}

	private static void runCheck() {
		Collection<Entry> toCheck = new ArrayList<Entry>();
		synchronized(monitor) {
			long now = System.currentTimeMillis();
			for (Iterator<Entry> iter = checks.iterator(); iter.hasNext();) {
				Entry entry = iter.next();
				try {
					if (entry.isScheduled()) {
						long delay = entry.check.getDelay();
						// Example: an entry stamped at 1000 with a delay of 30000 becomes due when
						// now reaches 31000.
						if (now - entry.scheduledTz >= delay) {
							// Unscheduling before the run marks the entry as in flight. If
							// performCheck returns false or throws, the entry stays unscheduled
							// and the else branch removes it on the next pass.
							entry.unSchedule();
							toCheck.add(entry);
						}
					} else {
						iter.remove();
					}
				} catch (Throwable e) {
					log.log(Level.SEVERE, "Unexpected Throwable getting system check delay! " + e + ", entry=" + entry, e);
				}
			}
		}
		for (Entry entry : toCheck) {
			try {
				long start = System.currentTimeMillis();
				// Rescheduling stamps the end time, so the next delay counts from when this run
				// finished.
				if (entry.check.performCheck())
					entry.schedule();
				long duration = System.currentTimeMillis() - start;
				if (duration > 5000)
					log.fine("System check took > 5s. duration(ms)=" + duration + ", check=" + entry.check);
			} catch (Throwable e) {
				log.log(Level.SEVERE, "Unexpected Throwable performing system check! " + e + ", check=" + entry.check, e);
			}
		}
	}

	public static void log() {
		synchronized(monitor) {
			log.config("SystemWatcher.checkDelay=" + checkDelay);
			log.config("SystemWatcher.checks(" + checks.size() + ")=" + checks);
		}
	}

	private static class Worker extends AWorker {

		public Worker() {
			super("SystemWatcher");
		}

		protected void doWork() throws Exception {
			runCheck();
		}

		protected void delay() throws InterruptedException {
			super.delay();
			synchronized(this) {
				// Waits on the worker itself for at most checkDelay ms, using the value read when
				// the wait begins.
				wait(checkDelay);
			}
		}

		protected boolean handleException(Throwable e) {
			log.log(Level.WARNING, "Exception in system watcher worker " + e, e);
			return true;
		}

		public void start() {
			super.start(true);
		}
	}

	private static class Entry {

		private final ISystemCheck check;
		private boolean scheduled;
		private long scheduledTz;

		public Entry(ISystemCheck check) {
			this.check = check;
			schedule();
		}

		public boolean isScheduled() {
			return scheduled;
		}

		public void schedule() {
			scheduled = true;
			scheduledTz = System.currentTimeMillis();
		}

		public void unSchedule() {
			scheduled = false;
		}

		public String toString() {
			return "Entry [scheduledTz=" + scheduledTz + ", scheduled=" + scheduled + ", check=" + check + "]";
		}
	}

	private static class Monitor {
	}
}
