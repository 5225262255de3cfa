/*
 * Extends Publisher with a single daemon thread that takes events off an unbounded queue and
 * passes each to the inherited send. As a result, send returns at once and listeners run one event
 * at a time on that thread. close sets a flag, empties the queue and interrupts the thread to end
 * its loop.
 */
package com.renrilin.event;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Publisher whose send hands events to its listeners on a thread of its own, in the order they
 * were sent. sendSynch delivers on the caller's thread.
 */
public class QueuePublisher extends Publisher {

	private static final Logger log = Logger.getLogger(QueuePublisher.class.getName());

	private final LinkedBlockingQueue<IEvent> queue = new LinkedBlockingQueue<IEvent>();

	private final Thread thread;

	private volatile boolean closed = false;

	public QueuePublisher(String name) {
		thread = new Thread(new Runnable() {
			public void run() {
				dispatch();
			}
		}, name);
		// Daemon thread, so a publisher that is never closed does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Queues the event for delivery. Events sent after close are dropped.
	 */
	@Override
	public void send(IEvent event) {
		if (event == null)
			return;
		if (closed) {
			log.fine("Publisher closed, event dropped: " + event);
			return;
		}
		queue.add(event);
	}

	/**
	 * Delivers the event to the listeners before returning.
	 */
	public void sendSynch(IEvent event) {
		super.send(event);
	}

	/**
	 * Stops the dispatch thread; events still queued are dropped.
	 */
	public void close() {
		closed = true;
		queue.clear();
		thread.interrupt();
	}

	private void dispatch() {
		while (!closed) {
			try {
				IEvent event = queue.take();
				// super.send delivers directly; calling send here would only put the event back on
				// the queue.
				super.send(event);
			} catch (InterruptedException e) {
				// closed
			} catch (Throwable e) {
				// Any other failure is logged and the loop continues, so one failing listener does
				// not stop delivery of later events.
				log.log(Level.SEVERE, "Unexpected error dispatching event, " + e, e);
			}
		}
	}
}
