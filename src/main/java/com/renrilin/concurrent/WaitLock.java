package com.renrilin.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class WaitLock {

    private final ReentrantLock waitLock = new ReentrantLock();
    private final Condition waitCondition = waitLock.newCondition();

    /**
     * Acquire the wait lock, interruptibly. Pair every call with {@link #unlock()}.
     *
     * @throws InterruptedException
     */
    public void lock() throws InterruptedException {
        waitLock.lockInterruptibly();
    }

    /**
     * Caller must hold the lock from lock(), or Condition.await throws
     * IllegalMonitorStateException. Returns false if the time elapsed before a signal.
     */
    public boolean await(long time, TimeUnit unit) throws InterruptedException {
        return waitCondition.await(time, unit);
    }

    /**
     * Release the wait lock.
     */
    public void unlock() {
        waitLock.unlock();
    }

    /**
     * Lock and signal all waiters.
     */
    public static void signalAll(WaitLock lock) {
        // A null lock is a no-op. If interrupted while acquiring, it returns without signalling
        // anyone.
        if (lock != null) {
            try {
                lock.lock();
            } catch (InterruptedException e) {
                // ignore
                return;
            }
            try {
                lock.waitCondition.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

}
