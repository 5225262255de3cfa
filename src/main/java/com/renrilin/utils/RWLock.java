/*
 * Gives threads shared read locks and exclusive write locks, and counts repeat acquisitions by the
 * same thread. Held locks live in readLocked and writeLocked, keyed by Lock objects that compare
 * by owning thread, and every change to those maps happens under lockMonitor. A request that
 * cannot be granted goes into waitingQueue, and its thread waits on its own Lock until wakeup, run
 * after each unlock, marks it granted. Unlocks look up the current thread, so each lock call must
 * be released by the same thread.
 */
package com.renrilin.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Performs read locks and write locks and queues them up...
 * </p>
 */
public class RWLock {

    /**
     * One thread's claim: its holder, its type, a reentrant count starting at 1, and the granted
     * flag that wakeup sets for queued requests.
     */
    public class Lock {

        //internal variables
        private Thread holder = null;

        private int    count  = 0;

        private static final int READ_LOCK = 0;

        private static final int WRITE_LOCK = 1;

        private int locktype = READ_LOCK;

        private boolean granted = false;

        public Lock() {
            holder = Thread.currentThread();
            count++;
        }

        public Lock(int type) {
            this();
            this.locktype = type;
        }

        public int getCount() {
            return count;
        }

        public void incrCount() {
            count++;
        }

        public int decrCount() {
            count--;
            return count;
        }

        /**
         * Hashing and equality use only the holder thread, so a fresh Lock built by the same
         * thread finds that thread's stored entry in the maps.
         */
        public int hashCode() {
            return holder.hashCode();
        }

        public boolean equals(Object o) {
            try {
                if (!((Lock) o).holder.equals(holder)) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        public boolean isWriteLock() {
            return locktype > READ_LOCK;
        }

        public boolean isReadLock() {
            return locktype <= READ_LOCK;
        }
    }

    private final Map readLocked         = new HashMap();

    private final Map writeLocked        = new HashMap();

    private final BlockingQueue waitingQueue = new BlockingQueue();

    private final Object[] lockMonitor      = new Object[0];

    private static Logger logger = Logger.getLogger(RWLock.class.getName());

    /**
     * A repeat read by the same thread raises the count on the stored Lock; otherwise the new Lock
     * is stored with count 1.
     */
    private void doReadLock(Lock monitor) {
        logger.log(Level.FINER, "Read lock on " + monitor);
        if (readLocked.containsKey(monitor)) {
            monitor = (Lock) readLocked.get(monitor);
            monitor.incrCount();
        }
        readLocked.put(monitor, monitor);
    }

    private void doWriteLock(Lock monitor) {
        logger.log(Level.FINER, "Write lock on " + monitor);
        if (writeLocked.containsKey(monitor)) {
            monitor = (Lock) writeLocked.get(monitor);
            monitor.incrCount();
        }
        writeLocked.put(monitor, monitor);
    }

    public void readLock() {
        Lock monitor = new Lock(Lock.READ_LOCK);
        synchronized (lockMonitor) {
            synchronized (monitor) {
                // Only a held write lock blocks a reader; queued writers do not, so a new reader
                // can go ahead of them.
                if (writeLocked.size() == 0) {
                    doReadLock(monitor);
                    return;
                } else {
                    waitingQueue.enqueue(monitor);
                }
            }
        }
        // Waiting happens outside lockMonitor so unlocks can proceed, and checking granted under
        // the Lock's own monitor means a grant made before wait() is not missed.
        boolean interrupted = false;
        synchronized (monitor) {
            while (!monitor.granted) {
                try {
                    monitor.wait();
                } catch (InterruptedException ie) {
                    // An interrupt does not abandon the request, since wakeup may still grant it;
                    // the interrupt flag is restored once the lock is held.
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public void writeLock() {
        Lock monitor = new Lock(Lock.WRITE_LOCK);
        synchronized (lockMonitor) {
            synchronized (monitor) {
                // Any held lock, including one held by this same thread, sends the writer to the
                // queue.
                if (writeLocked.size() != 0 || readLocked.size() != 0) {
                    waitingQueue.enqueue(monitor);
                } else {
                    doWriteLock(monitor);
                    return;
                }
            }
        }
        boolean interrupted = false;
        synchronized (monitor) {
            while (!monitor.granted) {
                try {
                    monitor.wait();
                } catch (InterruptedException ie) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public void readUnlock() {
        synchronized (lockMonitor) {
            // A probe Lock for the current thread finds its entry; a thread holding no read lock
            // changes nothing.
            Lock monitor = new Lock(Lock.READ_LOCK);
            if (readLocked.containsKey(monitor)) {
                monitor = (Lock) readLocked.get(monitor);
                if (monitor.decrCount() == 0) {
                    readLocked.remove(monitor);
                    logger.log(Level.FINER, "Read unlock on " + monitor);
                } else {
                    readLocked.put(monitor, monitor);
                    logger.log(Level.FINER, "Read unlock(" + monitor.getCount() + " left) on " + monitor);
                }
            }
        }
        // Runs after lockMonitor is released; wakeup takes that monitor itself.
        wakeup();
    }

    public void writeUnlock() {
        synchronized (lockMonitor) {
            Lock monitor = new Lock(Lock.WRITE_LOCK);
            if (writeLocked.containsKey(monitor)) {
                monitor = (Lock) writeLocked.get(monitor);
                if (monitor.decrCount() == 0) {
                    writeLocked.remove(monitor);
                    logger.log(Level.FINER, "Write unlock on " + monitor);
                } else {
                    writeLocked.put(monitor, monitor);
                    logger.log(Level.FINER, "Write unlock(" + monitor.getCount() + " left) on " + monitor);
                }
            }
        }
        wakeup();
    }

    /**
     * Grants queued requests in order while no writer holds the lock. Readers at the front are
     * granted one after another, and a writer at the front is granted only when no readers hold;
     * the scan stops at a writer either way. Example: queue [R1, R2, W1, R3] with nothing held
     * grants R1 and R2, then finds W1 blocked by them and leaves W1 and R3 waiting.
     */
    protected void wakeup() {
        synchronized (lockMonitor) {
            if (writeLocked.size() > 0) {
                return;
            }
            while (waitingQueue.size() > 0) {
                Lock l = (Lock) waitingQueue.front();
                if (l.isWriteLock()) {
                    if (readLocked.size() == 0) {
                        l = (Lock) waitingQueue.dequeue();
                        synchronized (l) {
                            doWriteLock(l);
                            l.granted = true;
                            l.notifyAll();
                        }
                    }
                    return;
                } else {
                    l = (Lock) waitingQueue.dequeue();
                    synchronized (l) {
                        doReadLock(l);
                        l.granted = true;
                        l.notifyAll();
                    }
                }
            }
        }
    }
}
