package com.renrilin.queue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class model is a blocking, prioritized, background work queue.  It is a priority queue, so even though the Work
 * items will be taken in the order in which they are posted(enqueued), higher priority Work items will be placed ahead
 * of the lower priority Work items.
 */
public class BackgroundWorkQueue {
	private static final Logger log = Logger.getLogger(BackgroundWorkQueue.class.getName());

	private final String name;
	/**
	 * Unbounded queue; 25 is only the initial capacity. The comparator puts higher getPriority()
	 * first, then the earlier enqueue timestamp.
	 */
	private final PriorityBlockingQueue<ABackgroundWork> queue = new PriorityBlockingQueue<ABackgroundWork>(25, new BackgroundWorkComparator());
	private final List<BackgroundWorker> workers = Collections.synchronizedList(new ArrayList<BackgroundWorker>());
	private boolean closed;
	/**
	 * Zero-length array used only as a monitor for timestamp generation.
	 */
	private Object[] enqeueTimestampMonitor = new Object[0];
	private long lastEnqueueTimestamp;

	/**
	 * This method creates a new background work queue the services associated with its Work items.
	 * @param name The name of the background work queue.
	 * @param numWorkers The number of worker(thread) that will be processing the Work items of the queue.
	 */
	public BackgroundWorkQueue(final String name, final int numWorkers) {
		// Prefix for log lines only. Thread names use the bare name without "::".
		this.name = "BWQ-" + name + "::";
		for (int i = 0; i < numWorkers; i++) {
			final BackgroundWorker worker = new BackgroundWorker(this.queue);
			this.workers.add(worker);
			// Threads are named "BWQ-<name>-<i>". A worker appends "_<work id>" to its thread name
			// while running an item.
			final Thread thread = new Thread(worker, "BWQ-"+name + "-" + i);
			thread.start();
		}
	}

	/**
	 * This method stops all workers from processing any more Work items in the background work queue.  This will not
	 * clear the work queue. It will gracefully shutdown the workers as they become idle.  This queue is not meant to be
	 * used again.
	 */
	public void close() {
		// Set before the stop items are queued, so a worker woken by StopWork sees the flag on its
		// next loop check and exits.
		this.closed = true;
		final int numWorkers = this.workers.size();
		for (int i = 0; i < numWorkers; i++) {
			// One StopWork per worker. Its Integer.MAX_VALUE priority puts it ahead of all pending
			// work. Items still queued stay there and are not run.
			this.enqueue(new StopWork());
		}
		this.workers.clear();
	}

	/**
	 * This method clears the work queue removing Work items from the queue that have not been processed yet.
	 */
	public ABackgroundWork[] clear() {
		// Returns the removed items so the caller can decide what to do with them.
		final List<ABackgroundWork> drained = new ArrayList<ABackgroundWork>();
		this.queue.drainTo(drained);
		final ABackgroundWork[] copy = drained.toArray(new ABackgroundWork[drained.size()]);
		return copy;
	}

	/**
	 * This method adds Work items to queue.
	 * @param work The work item to add to the queue. Workers will service the queue in a prioritized way.
	 */
	public void enqueue(final ABackgroundWork work) {
		// The timestamp must be set before offer, because the comparator reads it while placing
		// the item.
		final long next = getNextEnqueueTimestamp();
		work.setEnqueueTimestamp(next);
		this.queue.offer(work);
		log.info(this.name + " after enqueue - size=" + this.queue.size() + ", " + tos(work));
	}

	// Returns a strictly increasing timestamp so that equal-priority work keeps its enqueue order
	private long getNextEnqueueTimestamp() {
		synchronized(this.enqeueTimestampMonitor) {
			final long ts = System.currentTimeMillis();
			// Example: two enqueues within millisecond 1000 get 1000 and 1001. If the clock goes
			// back, values keep counting up from the last one.
			if (ts > this.lastEnqueueTimestamp) {
				this.lastEnqueueTimestamp = ts;
				return this.lastEnqueueTimestamp;
			}
			this.lastEnqueueTimestamp = this.lastEnqueueTimestamp+1;
			return this.lastEnqueueTimestamp;
		}
	}

	private class BackgroundWorker implements Runnable {
		private PriorityBlockingQueue<ABackgroundWork> myQueue;
		private ABackgroundWork work;
		public BackgroundWorker(final PriorityBlockingQueue<ABackgroundWork> queue2) {
			this.myQueue = queue2;
		}

		@Override
		public void run() {
			final Thread thread = Thread.currentThread();
			final String threadName = thread.getName();
			while (!BackgroundWorkQueue.this.closed) {
				try {
					this.work = this.myQueue.take(); // will block if no Work is available
					if (this.work != null) {
						// Invalid work is dropped without running and still counts as dequeued.
						final boolean valid = this.work.isValid();
						if (valid) {
							final long start = System.currentTimeMillis();
							try {
								// While the item runs, the work id shows in the thread name. The
								// finally block restores the name even if performWork throws.
								thread.setName(threadName+"_"+this.work.getId());
								this.work.performWork();
							} finally {
								thread.setName(threadName);
							}
							final long duration = (System.currentTimeMillis() - start);
							log.info(BackgroundWorkQueue.this.name + " Completed work - duration(ms)=" + duration + ", "+this);
						} else {
							log.info(BackgroundWorkQueue.this.name + " Skipping invalid work. " + this);
						}
						log.info(BackgroundWorkQueue.this.name + " after dequeue - size=" + this.myQueue.size() + ", "+this);
					}
				} catch (final Throwable e) {
					// Catching Throwable keeps one failing item, or an interrupt during take, from
					// ending the worker thread.
					log.log(Level.WARNING, BackgroundWorkQueue.this.name + " Unexpected exception in BackgroundWorkQueue " + e + ", " + this, e);
				} finally {
					// Cleared so toString stops reporting an item that has finished.
					this.work = null;
				}
			}
			log.log(Level.FINE, BackgroundWorkQueue.this.name + " BackgroundWorker finished.." + this);
		}

		@Override
		public String toString() {
			// Uses the calling thread's name, not necessarily this worker's.
			return Thread.currentThread().getName() + "; " + tos(this.work);
		}
	}

	private static String tos(final ABackgroundWork work) {
		return work != null? "work("+work.getPriority()+")=" + work:null;
	}

	private static class BackgroundWorkComparator implements Comparator<ABackgroundWork> {
		@Override
		@SuppressWarnings("boxing")
		public int compare(final ABackgroundWork o1, final ABackgroundWork o2) {
			final int p1 = o1.getPriority();
			final int p2 = o2.getPriority();
			// Higher priority sorts first, e.g. p1=5, p2=3 gives -1.
			int compare = p1 > p2 ? -1 : (p1 == p2 ? 0 : 1);
			if (compare == 0) {
				final long t1 = o1.getEnqueueTimestamp();
				final long t2 = o2.getEnqueueTimestamp();
				// Ties go to the earlier enqueue. Timestamps strictly increase within one queue,
				// so this returns 0 only for the same item.
				compare = t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
			}
			return compare;
		}
	}

	/**
	 * Sentinel whose only effect is to wake one blocked worker so it re-checks the closed flag.
	 */
	private static class StopWork extends ABackgroundWork {
		@Override
		public int getPriority() {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isValid() {
			return true;
		}

		@Override
		public void performWork() {
			// do nothing
		}

		@Override
		public String getId() {
			return "StopWork";
		}
	}

	public void log() {
		// Snapshot of the queue; the array order is not the priority order.
		final Object[] objects = this.queue.toArray();
		log.config("================ " + this.name + " - #items=" + objects.length + " ================");
		for (final Object object : objects) {
			log.config("BWQ item: "+object);
		}
	}
}
