/*
 * Lends out Poolable objects from a stack of idle ones, copying the constructor's prototype when
 * more are needed. The methods grow, checkin, checkout and retire synchronize on the pool.
 * checkout waits on that same monitor, and grow and checkin notify it. Idle plus checked-out items
 * are counted against maxSize, and retire removes a borrowed item from that count so a replacement
 * can be grown.
 */
package com.renrilin.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Pool {

    public interface Poolable {
        
        /**
         * grow casts the returned copy to Poolable and skips it if it is null or if this method
         * throws.
         */
        public Object getCopy() throws Exception;

    }

    public class TimeoutException extends RuntimeException {
        private static final long serialVersionUID = 6538203984417738198L;

        public TimeoutException() {
            super("Pool timed out waiting for available items");
        }
    }

    private static final Logger log = Logger.getLogger(Pool.class.getName());

    private final Stack<Poolable> pool = new Stack<Poolable>();

    private final Poolable item;

    private final int maxSize;

    /**
     * Items handed out by checkout and not yet checked in or retired.
     */
    private int checkedOut = 0;

    public Pool(Poolable item) {
        this(item, 1);
    }

    public Pool(Poolable item, int initSize) {
        this(item, initSize, Integer.MAX_VALUE);
    }

    /**
     * The prototype itself becomes the first idle item, then grow adds up to initSize copies
     * within maxSize. For Pool(item, 1, 1), grow sees a total of 1, and 1 + 1 exceeds 1, so it
     * adds none.
     */
    public Pool(Poolable item, int initSize, int maxSize) {
        if (initSize < 1) {
            throw new RuntimeException("Initial size must be AT LEAST 1!");
        }
        if (initSize > maxSize) {
            throw new RuntimeException("Initial size LARGER than maximum size!");
        }
        this.item = item;
        this.maxSize = maxSize;
        pool.push(item);
        grow(initSize);
    }

    public void grow(int number) {
        synchronized (this) {
            int total = pool.size() + checkedOut;
            // Trims the request so that idle plus checked-out items never pass maxSize.
            if ((total + number) > maxSize) {
                number = maxSize - total;
            }
            if (log.isLoggable(Level.FINER)) {
                log.finer("grow(): number=" + number + ", total=" + total + ", maxSize=" + maxSize + ", checkedOut="
                          + checkedOut);
            }
            for (int i = 0; i < number; i++) {
                Poolable copy = null;
                try {
                    copy = (Poolable) item.getCopy();
                } catch (Exception e) {
                    // A failed copy is skipped, not retried, so fewer than number items may be
                    // added.
                    log.log(Level.WARNING, "Pool: Exception making a copy...ignoring" + e, e);
                    continue;
                }
                if (copy != null) {
                    pool.push(copy);
                    notify();
                }
            }
        }
    }

    public void checkin(Poolable returnedItem) {
        synchronized (this) {
            // With nothing checked out, the returned item is logged and dropped instead of pushed.
            if (!(checkedOut == 0)) {
                checkedOut--;
                pool.push(returnedItem);
            } else {
                log.severe("Checkin with pool size 0!! - returnedItem=" + returnedItem);
            }
            if (log.isLoggable(Level.FINER)) {
                log.finer("checkin(): checkedOut=" + checkedOut);
            }
            notify();
        }
    }

    public Object checkout() {
        // A period of 0 makes wait() block until notified, so this overload never times out.
        return checkout(0);
    }

    public Object checkout(long waitPeriod) {
        synchronized (this) {
            if (pool.isEmpty()) {
                // Below capacity, one copy is grown instead of waiting.
                if ((pool.size() + checkedOut) < maxSize) {
                    grow(1);
                } else {
                    while (pool.isEmpty()) {
                        try {
                            log.warning("\n\n\n ******* checkout(): empty...waiting!");
                            wait(waitPeriod);
                            // With a positive period, a stack that is still empty after waking
                            // counts as a timeout; with 0 the loop keeps waiting.
                            if (!(waitPeriod > 0 && pool.isEmpty())) {
                                continue;
                            }
                            throw new TimeoutException();
                        } catch (InterruptedException ie) {
                            // Interrupts are cleared and ignored, so the wait goes on.
                            Thread.interrupted(); //clear interrupt status and continue
                        }
                    }
                }
            }
            if (log.isLoggable(Level.FINER)) {
                log.finer("checkout(): total=" + (pool.size() + checkedOut) + ", pool size=" + pool.size() + ", maxSize="
                          + maxSize + ", checkedOut=" + checkedOut);
            }
            Object popped = pool.pop();
            checkedOut++;
            return popped;
        }
    }

    /**
     * Frees one slot under maxSize for grow without returning an item to the stack.
     */
    public void retire() {
        synchronized (this) {
            if (!(checkedOut == 0)) {
                checkedOut--;
            } else {
                log.severe("Retire with pool size 0!!");
            }
        }
    }

    /**
     * Lists idle items only and does not lock the pool.
     */
    public Enumeration<Poolable> getAllPooled() {
        return pool.elements();
    }

    private static class TestThread implements Runnable {

        private final String  name;

        private final Pool pool;

        public TestThread(String name, Pool pool) {
            this.name = name;
            this.pool = pool;
        }

        public void run() {
            try {
                TestItem item = (TestItem) pool.checkout(5000);
                System.out.println("Thread[" + name + "]: got an item from the pool - item=" + item);
                System.out.println("Thread[" + name + "]: Hit enter to check item in...");
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                in.readLine();
                System.out.println("Thread[" + name + "]: Checking item into pool");
                pool.checkin(item);
            } catch (TimeoutException e) {
                System.out.println("Thread[" + name + "]: Timeout waiting for an item!!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static class TestItem implements Poolable {

        public String data;

        public Object getCopy() {
            TestItem copy = new TestItem();
            copy.data = data;
            return copy;
        }

        public String toString() {
            return "" + hashCode();
        }
    }

    /**
     * The pool is capped at one item, so the first thread gets it and the other two wait up to
     * 5000 ms each, timing out unless it is checked in first.
     */
    public static void main(String[] args) {
        TestItem item = new TestItem();
        item.data = "data";
        Pool pool = new Pool(item, 1, 1);
        new Thread(new TestThread("test1", pool)).start();
        new Thread(new TestThread("test2", pool)).start();
        new Thread(new TestThread("test3", pool)).start();
    }

}
