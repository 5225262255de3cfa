package com.renrilin.utils;

import com.renrilin.exception.DebugException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/*-----------------------------------------------------------------------------------------------
 * BlockingQueue.java
 *
 * Implementation of a synchronized Queue that counts the number of items in the Queue. Also
 * goes into a wait state and will wake when an item comes into the Queue.
 *---------------------------------------------------------------------------------------------*/
public class BlockingQueue {

	protected static final Logger log = Logger.getLogger(BlockingQueue.class.getName());

	/**
	 * The items currently in the queue.
	 */
	protected final LinkedList items;

	/**
	 * Items waiting to be added but the queue is full.
	 */
	protected final LinkedList waiting;

	/**
	 * Set to true when this BlockingQueue is closed.
	 */
	protected boolean closed;

	/**
	 * @see #setMaxSize(int)
	 */
	protected int queueSize;

	/**
	 * @see #setMaxSize(int)
	 */
	protected int maxSize;

	/** The lock object to use when synchronizing. */
	protected final Monitor monitor;

	public BlockingQueue() {
		this(Integer.MAX_VALUE);
	}


	public BlockingQueue(int outputQueueSize) {
		this.monitor = new Monitor();
		this.items = new LinkedList();
		this.waiting = new LinkedList();
		// setMaxSize does not repeat this check.
		if (outputQueueSize < 1) {
			throw new RuntimeException("Queue size must be at least 1!");
		}
		this.maxSize = outputQueueSize;
		this.queueSize = 0;
	}


	/**
	 * Set the maximum queue size. NOTE: the list is not altered if the current queue size exceeds the new queue size.
	 * However, enqueue() checks for a full queue so items may linger in the waiting queue.
	 * 
	 * @param queueSize The maximum number of items allowed in the queue before blocking occurs when attempting to add
	 *            additional items.
	 */
	public void setMaxSize(int queueSize) {
		// Lowering the limit below queueSize removes nothing; adds just fail until the count
		// drops.
		this.maxSize = queueSize;
	}


	protected void decrementQueueSize(Object queued) {
		this.queueSize--;
	}


	protected void incrementQueueSize(Object newItem) {
		this.queueSize++;
	}


	protected boolean hasRoom(Object newItem) {
		return this.queueSize < this.maxSize;
	}


	/**
	 * Adds an object to the queue.
	 */
	public void enqueue(Object newItem) throws ClosedException {
		enqueue(newItem, 0);
	}

	/**
	 * Adds an object to the queue.
	 */
	public void enqueue(Object newItem, long waitTime) throws ClosedException {
		synchronized (this.monitor) {
			checkClosed();
			// New items go straight in only when nobody is already waiting, so a blocked producer
			// keeps its place ahead of later ones.
			if (this.waiting.isEmpty() && addToList(newItem)) {
				//
				// wake one thread waiting to dequeue
				this.monitor.notify();
			}
			else {
				WaitingItem wi = new WaitingItem(newItem);
				this.waiting.add(wi);
				// A negative waitTime returns at once but leaves the item in the waiting list for
				// a later dequeue to add. 0 waits until it is added. A positive time waits at most
				// that long and may also return with the item still waiting.
				if (waitTime >= 0) {
					boolean finer = log.isLoggable(Level.FINER);
					if (finer)
						finer("enqueue...waiting: waitTime=" + waitTime + ", newItem=" + newItem.hashCode() + ":" + newItem);
					long startTime = System.currentTimeMillis();
					do {
						try {
							this.monitor.wait(waitTime);
						}
						catch (InterruptedException ex) {
							Thread.interrupted(); // clear the interrupted status
						}
						// close() clears the waiting list, so a producer woken by it throws here
						// and its item is dropped.
						checkClosed();
						//
						// check to see either we are in the list yet or we waited long enough...
					} while (!wi.added && !waitedLongEnough(waitTime, startTime));
					if (finer)
						finer("Waiting item has been added or we waited long enough...returning: waited(ms)="
								+ (System.currentTimeMillis() - startTime) + ", newItem=" + newItem.hashCode() + ":" + newItem);
				}
			}
		}
	}

	/**
	 * 
	 * @return true if the specified item exists in the queue...always false if queueSize is 0
	 */
	public final boolean contains(Object o) {
		synchronized (this.monitor) {
			return this.items.contains(o);
		}
	}

	private void checkClosed() throws ClosedException {
		if (this.closed) {
			throw new ClosedException(this);
		}
	}


	/**
	 * @param newItem
	 * @return true if newItem was added to the items list
	 */
	protected boolean addToList(Object newItem) {
		boolean added = false;
		if (hasRoom(newItem)) {
			incrementQueueSize(newItem);
			this.items.add(newItem);
			added = true;
		}
		return added;
	}


	public Object dequeue() throws ClosedException {
		return dequeue(0);
	}

	/**
	 * Removes an object from the queue. If the queue is empty this method waits up to waitTime milliseconds for an
	 * object (0 waits indefinitely, -1 does not wait).
	 * 
	 * @param waitTime The maximum amount of time to wait for an item in milliseconds. It is possible that a later
	 *            interrupt may cause premature exit but this is not necessarily an error condition.
	 * @return An enqueued object, or null if none arrived in time
	 * @throws ClosedException if this queue has been closed
	 */
	public Object dequeue(long waitTime) throws ClosedException {
		return dequeue(waitTime, false);
	}


	public Collection dequeueAll() throws ClosedException {
		return dequeueAll(0);
	}

	/**
	 * Removes all objects from the queue. If the queue is empty this method waits up to waitTime milliseconds for an
	 * object (0 waits indefinitely, -1 does not wait).
	 * 
	 * @param waitTime The maximum amount of time to wait for an item in milliseconds. It is possible that a later
	 *            interrupt may cause premature exit but this is not necessarily an error condition.
	 * @return All enqueued objects, or null if none arrived in time
	 * @throws ClosedException if this queue has been closed
	 */
	public Collection dequeueAll(long waitTime) throws ClosedException {
		return (Collection)dequeue(waitTime, true);
	}


	/**
	 * Removes and returns either the first object enqueued or all of the objects in the queue. If nothing could be
	 * dequeued after waiting for waitTime milliseconds, then null is returned; otherwise, if dequeueAll is true, then
	 * the entire queue is returned with all entries removed and the queue item count is reset to 0.
	 * 
	 * @param waitTime
	 * @param dequeueAll
	 * @return Either a single Object that was enqueued or all enqueued objects
	 * @throws ClosedException
	 */
	protected Object dequeue(long waitTime, boolean dequeueAll) throws ClosedException {
		synchronized (this.monitor) {
			checkClosed();
			Object queued = null;
			if (hasItemToDequeue(waitTime)) {
				if (dequeueAll) {
					// A copy, so the returned collection keeps its contents when items is cleared.
					queued = new ArrayList(this.items);
					this.items.clear();
					// The count is reset directly, so decrementQueueSize overrides are not called
					// for items removed here.
					this.queueSize = 0;
				}
				else {
					queued = this.items.removeFirst();
					decrementQueueSize(queued);
				}
				//
				// check if there is anything waiting and if we can add it...
				if (this.waiting.size() > 0) {
					// Only one waiting item moves per dequeue, even after dequeueAll empties the
					// queue; the rest follow on later dequeues.
					addWaiting(); // just add the first one
					this.monitor.notifyAll(); // wake all other threads waiting on this queue
				}
			}
			return queued;
		}
	}

	/**
	 * Add the first item in the waiting list.
	 */
	@SuppressWarnings({"cast", "unused"})
	protected void addWaiting() {
		WaitingItem wo = (WaitingItem)this.waiting.getFirst();
		if (addToList(wo.newItem)) {
			if (log.isLoggable(Level.FINER))
				finer("addWaiting...added: newItem=" + wo.newItem.hashCode() + ":" + wo.newItem);
			// Lets the blocked enqueue call for this item leave its wait loop.
			wo.added = true;
			this.waiting.removeFirst();
		}
		//
		// if it couldn't be added then just return...
	}

	/**
	 * @return true if items is not empty after waiting the specified amount of time; false if waited the entire time and
	 *         could not get an item
	 */
	@SuppressWarnings({"unused", "cast"})
	private boolean hasItemToDequeue(long waitTime) {
		// The start time matters only for a positive timeout.
		long startTime = (waitTime > 0) ? System.currentTimeMillis() : 0;
		while (this.items.size() == 0) {
			if (this.waiting.size() > 0) {
				String msg = "SEVERE! items list is empty but waiting has items...unexpected situation!! - items.size="
						+ this.items.size() + ", waiting.size=" + waiting.size() + ", waiting=" + waiting;
				log.log(Level.SEVERE, msg, new DebugException(msg));
			}
			// -1 means no wait. Other negative values reach Object.wait, which throws
			// IllegalArgumentException.
			if (waitTime == -1)
				return false;
			try {
				this.monitor.wait(waitTime);
			}
			catch (InterruptedException ex) {
				Thread.interrupted(); // clear the interrupted status
			}
			checkClosed();
			// Another consumer may have taken the item first, so wait again unless the time is
			// used up.
			if (this.items.size() == 0) {
				if (waitedLongEnough(waitTime, startTime)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean waitedLongEnough(long waitTime, long startTime) {
		// A waitTime of 0 or less never counts as long enough. E.g. waitTime 500 started at 1000
		// is done once the clock reads 1500.
		return (waitTime > 0 && (System.currentTimeMillis() - startTime >= waitTime));
	}


	/**
	 * Get the first item from the queue without removing the item.
	 */
	public final Object front() {
		synchronized (this.monitor) {
			if (this.items.size() > 0) {
				return this.items.getFirst();
			}
			return null;
		}
	}


	/** Close the Queue, the call to notifyAll ensures any waiting threads are released. */
	public void close() {
		synchronized (this.monitor) {
			this.closed = true;
			// Queued and waiting items are discarded, and every later enqueue or dequeue throws
			// ClosedException.
			this.items.clear();
			this.waiting.clear();
			this.monitor.notifyAll(); // wake all other threads waiting on this queue
		}
	}


	/**
	 * Exception for if a queue has been closed that is being used as a destination for enqueuing an object.
	 */
	public static class ClosedException extends RuntimeException {

		private static final long serialVersionUID = 1711111891558207824L;

		public ClosedException(BlockingQueue bq) {
			super("BlockingQueue has been closed. " + bq);
		}
	}


	/**
	 * @return the number of items in the queue
	 */
	public final int size() {
		synchronized (this.monitor) {
			return this.items.size();
		}
	}


	/**
	 * An item that will replace an Object in the waiting queue. If this object is in the items list then this will be
	 * the actual newObject with a flag that is simpler to check.
	 */
	protected final class WaitingItem {
		public Object newItem;
		public boolean added;


		public WaitingItem(Object newItem) {
			this.newItem = newItem;
		}
	}

	private class Monitor {
		//
	}

	protected final void finer(String msg) {
		log.finer("BQ-" + hashCode() + ": " + msg);
	}
}
