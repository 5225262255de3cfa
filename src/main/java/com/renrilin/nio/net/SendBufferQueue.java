/*
 * Bounded outgoing queue of DataBufferList items for one connection. Producer threads call
 * enqueue, which blocks while the item's bytes would push the total past maxSize. The sending side
 * calls getNext repeatedly, serving priority items before ordinary ones. All state is guarded by
 * one private lock object: enqueue waits on it, and getNext and close wake the waiters. Each
 * successful add registers write interest on the connection's context, and draining the queue
 * removes it. After close, blocked and later enqueue or getNext calls throw ClosedException.
 */
package com.renrilin.nio.net;

import com.renrilin.nio.DataBufferList;

import java.io.IOException;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SendBufferQueue {
    private static final Logger log = Logger.getLogger(SendBufferQueue.class.getName());

    // ============================================================================================= DEFINES

    public static final class ClosedException extends IOException {
        private static final long serialVersionUID = 1711111891558207824L;
        public ClosedException(SendBufferQueue bq) {
            super("BlockingQueue has been closed. " + bq);
        }
    }

    // ============================================================================================= FIELDS

    private final IConnection connection;
    private final LinkedList<DataBufferList> items = new LinkedList<DataBufferList>();
    private final LinkedList<DataBufferList> priorityItems = new LinkedList<DataBufferList>();

    /**
     * The item last returned by getNext. It stays at the head of its own list, and counted in
     * queueSize and numItems, until the following getNext call removes it.
     */
    private DataBufferList current;

    private boolean closed;
    /**
     * Sum of getOriginalTotalBytes over every queued item, including current; isCapacityAvailable
     * compares it against maxSize.
     */
    private int queueSize;
    private int maxSize;
    private int numItems;
    /**
     * Number of enqueue calls blocked in the wait loop; waitingPriorityCount counts the priority
     * items among them.
     */
    private int waitingCount;
    private int waitingPriorityCount;

    private final Monitor monitor = new Monitor();
    private final class Monitor{}

    // ============================================================================================= CONSTRUCTOR

    public SendBufferQueue(IConnection connection, int maxSize) {
        if (maxSize < 1) {
            throw new RuntimeException("Queue size must be at least 1!");
        }
        this.connection = connection;
        this.maxSize = maxSize;
    }

    // ============================================================================================= PUBLIC

    public final void setMaxSize(int maxSize) {
        // Blocked enqueue calls see the new limit only when next woken by getNext or by another
        // enqueue, since no notify is issued here.
        synchronized (monitor) {
            this.maxSize = maxSize;
        }
    }

    public final void enqueue(DataBufferList newItem) throws ClosedException {
        synchronized(monitor) {
            checkClosed();

            // The immediate path is taken only when nobody is waiting, so a new item cannot take
            // room that a blocked item is waiting for.
            if (waitingCount == 0) {
                if (addToList(newItem)) {
                    return;
                }
            }

            // Item needs to wait...
            final boolean finer = log.isLoggable(Level.FINER);

            waitingCount++;
            boolean priority = newItem.isPriority();
            if (priority) {
                waitingPriorityCount++;
            }

            if (finer) {
                finer("enqueue...waiting: cnt=" + waitingCount + ", pcnt=" + waitingPriorityCount + ", newItem=" + newItem.hashCode() + ":" + newItem);
            }
            long startTime = System.currentTimeMillis();
            // Keeps waiting while an ordinary item sees priority waiters, or while the item does
            // not fit. Example: one priority and one ordinary item are waiting and getNext frees
            // room; the ordinary one loops again without trying to add, and the priority one is
            // added.
            do {
                try {
                    monitor.wait();
                } catch (InterruptedException e) {
                    // An interrupt does not end the call; the flag is cleared and the loop waits
                    // again, so only a successful add or close ends it.
                    Thread.interrupted(); // clear interrupt so we can wait again
                }

                // After close every woken waiter throws here; close has already reset the waiting
                // counters.
                checkClosed(); // will throw exception
                
            } while(!(priority||waitingPriorityCount==0)||!addToList(newItem));

            if (finer) {
                finer("Waiting item has been added...returning: waited(ms)=" + (System.currentTimeMillis()-startTime)+", cnt=" + waitingCount + ", pcnt=" + waitingPriorityCount + ", newItem=" + newItem.hashCode() + ":" + newItem);
            }

            // adding from a waiting state...
            if (priority) {
                waitingPriorityCount--;
            }
            waitingCount--;
            
            // The remaining room may also fit another waiter, so all are woken to recheck.
            if (waitingCount > 0) {
                monitor.notifyAll(); // wake up the other waiting entries...
            }
        }
    }

    private final void checkClosed() throws ClosedException {
        if (closed) {
            throw new ClosedException(this);
        }
    }

    private final boolean addToList(DataBufferList newItem) {
        boolean added = false;
        if (isCapacityAvailable(newItem)) {
            int numBytes = newItem.getOriginalTotalBytes();
            if (newItem.isPriority()) {
                priorityItems.add(newItem);
            } else {
                items.add(newItem);
            }
            queueSize += numBytes;
            numItems++;
            added = true;
            // Write interest is requested on every successful add, whether or not it is already
            // set.
            connection.getContext().addWriteInterest(); // tell selector to watch
        }
        return added;
    }

    public final boolean isFull(DataBufferList newItem) {
        synchronized(monitor) {
            // Reports full whenever another enqueue is already waiting, even if room exists,
            // matching enqueue's rule that waiters are served before new items.
            if (waitingCount == 0 && isCapacityAvailable(newItem)) { // there is room...
                return false;
            } else {
                return true;
            }
        }
    }
    
    private final boolean isCapacityAvailable(DataBufferList item) {
        final int numBytes = item.getOriginalTotalBytes();
        // Example: maxSize 1000, queueSize 900 and a 200-byte item give 1100, so it is refused; an
        // empty queue accepts even a 5000-byte item.
        return (numItems == 0 || ((queueSize + numBytes) <= maxSize)); // always allow at least one entry (even if it is greater than max)
    }

    /** Removes the previously returned entry (if any) and returns the next entry to send, or null if the queue is empty. */
    public final DataBufferList getNext() throws ClosedException {
        synchronized(monitor) {
            checkClosed();

            final boolean finer = log.isLoggable(Level.FINER);

            if (current != null) { // at the first valid entry...

                if (finer) log.finer("getNext(): Removing current. " + this);

                // current is removed from its own list rather than from the currently preferred
                // one, because a priority item may have arrived after an ordinary current was
                // chosen.
                if (current.isPriority()) {
                    priorityItems.removeFirst();
                } else {
                    items.removeFirst();
                }
                queueSize -= current.getOriginalTotalBytes();
                numItems--;
            }
            
            // Removing current freed room, so blocked enqueue calls are woken to retry.
            if (waitingCount > 0) {
                monitor.notifyAll(); // only notify if someone is actually waiting...
            }

            // set the new current/next entry to return...
            if (numItems == 0) {
                assert queueSize == 0;
                // With nothing left to send, the selector stops watching for writability until
                // addToList adds interest again.
                connection.getContext().removeWriteInterest(); // tell selector we have no more elements...
                current = null;
            } else if (priorityItems.size() > 0) {
                current = priorityItems.getFirst();
            } else {
                current = items.getFirst();
            }

            if (finer) log.finer("getNext(): Returning current. " + this);

            return current;
        }
    }

    public final void close() {
        synchronized(monitor) {
            // Queued items are dropped and the counters reset; notifyAll lets every blocked
            // enqueue reach checkClosed and throw.
            closed = true;
            waitingCount = 0;
            waitingPriorityCount = 0;
            items.clear();
            priorityItems.clear();
            numItems = 0;
            current = null;
            monitor.notifyAll();
        }
    }

    // ============================================================================================= PRIVATE

    private final void finer(String msg) {
        // Every message carries the full queue state from toString.
        log.finer(msg + ": " + this);
    }

    // ============================================================================================= OBJECT OVERRIDES

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("SendBufferQueue[");
        buffer.append("current=").append(current);
        buffer.append(", closed=").append(closed);
        buffer.append(", queueSize=").append(queueSize);
        buffer.append(", maxSize=").append(maxSize);
        buffer.append(", numItems=").append(numItems);
        buffer.append(", waitingCount=").append(waitingCount);
        buffer.append(", waitingPriorityCount=").append(waitingPriorityCount);
        buffer.append(", items.size()=").append(items.size());
        buffer.append(", priorityItems.size()=").append(priorityItems.size());
        buffer.append("]");
        return buffer.toString();
    }

}
