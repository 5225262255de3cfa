/*
 * Keeps one Lock per peer id in a map guarded by the map's own monitor. A search gets its Lock
 * through getLock, and removeLock discards it. notifyLock stores an answer in that Lock and wakes
 * everyone waiting on it. The map monitor and a Lock's monitor are never held at the same time
 * here.
 */
package com.renrilin.peer;

import java.util.HashMap;
import java.util.Map;

/**
 * Locks keyed by peer id: a search waits on its lock, and the answer for that peer id is stored
 * in the lock and wakes the search.
 */
class PeerLocker {

    /**
     * Keys are boxed peer ids; every access synchronizes on the map itself.
     */
    private final Map<Long, Lock> locks = new HashMap<Long, Lock>();

    /**
     * The lock for the peer id, made when there is none.
     */
    Lock getLock(long peerId) {
        synchronized (this.locks) {
            Long key = Long.valueOf(peerId);
            Lock lock = this.locks.get(key);
            // Lookup and insert happen under one hold of the map monitor, so two calls for the
            // same id always get the same Lock.
            if (lock == null) {
                lock = new Lock();
                this.locks.put(key, lock);
            }
            return lock;
        }
    }

    void removeLock(long peerId) {
        synchronized (this.locks) {
            // Later notifications for this id find no Lock and are dropped.
            this.locks.remove(Long.valueOf(peerId));
        }
    }

    /**
     * Stores the result in the peer id's lock and wakes whoever waits on it; does nothing when no
     * one searches for the peer id.
     */
    void notifyLock(long peerId, Object result) {
        Lock lock;
        synchronized (this.locks) {
            // The map monitor is released before the Lock's monitor is taken, so a notifier never
            // blocks getLock or removeLock while it waits for a busy Lock.
            lock = this.locks.get(Long.valueOf(peerId));
        }
        if (lock != null) {
            synchronized (lock) {
                // The result is set inside the Lock's monitor before notifyAll, so a woken waiter
                // that reads getResult under the same monitor sees it.
                lock.setResult(result);
                lock.notifyAll();
            }
        }
    }

    static final class Lock {
        /**
         * Not synchronized itself; read and write it while holding this Lock's monitor.
         */
        private Object result;

        Object getResult() {
            return this.result;
        }

        void setResult(Object result) {
            this.result = result;
        }
    }
}
