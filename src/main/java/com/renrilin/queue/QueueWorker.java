package com.renrilin.queue;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A basic abstract class to implement a QueueWorker thread.
 * 
 * The worker thread calls the {@link Queue#removeFirst()} method to obtain the
 * next object in the queue.  This queue worker will then process that object and repeat
 * until the queue reports that it is closed.
 * 
 * This QueueWorker synchronizes on the queue while taking the next item.
 *
 */
public abstract class QueueWorker<T> extends Thread {
    private static final Logger log = Logger.getLogger(QueueWorker.class.getName());

    private final Queue<T> queue;
    private T item;

    public QueueWorker(final String threadName, final Queue<T> q) {
        super(threadName);
        this.queue = q;
    }

    public T getItem() {
        return this.item;
    }

    @Override
    public void run() {
        // The closed flag is checked only between items, so a running handle() always completes.
        while (!this.queue.isClosed()) {
            try {
                T obj = null;
                synchronized(this.queue) {    // This synchronization should not be needed, but its here just in case
                                        // queue is not thread safe. This wait uses a lock, NOT condition vars.
                    obj = this.queue.removeFirst();
                    // Set inside the block so getItem shows the item being handled. If handle
                    // throws, the failed item stays visible until the next take.
                    this.item = obj;
                }
                // A null from removeFirst is skipped and the loop checks isClosed again.
                if (obj != null) {
                    handle(obj);
                    this.item = null;
                }
            } catch (final Throwable e) {
                // Errors are ignored and logged.  We do not want a single object exception to shut down
                // this queue thread.
                log.log(Level.WARNING, "Exception handling item in QueueWorker! " + e + ", " + this, e);
            }
        }
    }

    protected abstract void handle(final T t);
}
