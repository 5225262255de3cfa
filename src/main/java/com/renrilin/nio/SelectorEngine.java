package com.renrilin.nio;

import com.renrilin.logging.SystemOut;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SelectorEngine listens for NIO readiness events and hands the selected keys
 * to the associated listener for processing.
 */
public class SelectorEngine implements Runnable, ISelectorEngine {
    private static final Logger log = Logger.getLogger(SelectorEngine.class.getName());
    /**
     * Zero-length array used only as a lock object.
     */
    private final Object[] INTERESTOP_MONITOR = new Object[0];

    private static long NO_ACTIVITY_DELAY = 250;
    private static int MAX_EMPTY_KEYS = 75;

    private SelectorListener consumer;
    private final Selector selector;
    private boolean shouldRun = false;
    private Thread myThread;
    private final String threadName;

    public SelectorEngine(SelectorListener listener, String threadName) {
        try {
            consumer = listener;
            this.threadName = threadName;
            selector = Selector.open();
            return;
        } catch (IOException e) {
            throw new RuntimeException("Unexpected IO Exception constructing selector engine - e=" + e, e);
        }
    }

    // Interface to start this bad animal up....
    public void start() {
        if (!shouldRun) {
            shouldRun = true;
            myThread = new Thread(this, "Sel-" + this.threadName);
            myThread.start();
        } else
            log.warning("SelectorEngine already running");
    }

    public void stop() {
        String msg = "Selector shutting down...";
        log.info("Selector shutting down...");
        SystemOut.info(SelectorEngine.class, "stop", msg);
        // The loop ends after its current pass once it sees the flag cleared; wakeup makes a
        // blocked select return so it does. The selector itself is not closed here.
        shouldRun = false;
        selector.wakeup();
    }

    public boolean isRunning() {
        return shouldRun;
    }

    public void run() {
        int emptyKeyCount = 0;
        while (shouldRun) {
            try {
                // Blocks until a key is ready or wakeup is called.
                selector.select();

                // Wait for any registration or interest op change in progress
                // on INTERESTOP_MONITOR to finish before reading the selected
                // keys.
                synchronized (INTERESTOP_MONITOR) {
                }
                Set keys = selector.selectedKeys();

                // The set is cleared once processKeys returns, so the consumer must finish with
                // the keys before then.
                if (keys != null && !keys.isEmpty()) {
                    // submit the keys to the consumer for processing
                    consumer.processKeys(keys);
                    // clear the selected keys out of the selected set so
                    // they won't show up on the next iteration again
                    keys.clear();
                } else {
                    // encountered a period of time where there weren't
                    // any keys---sleep it off
                    if (emptyKeyCount++ > MAX_EMPTY_KEYS) {
                        if (log.isLoggable(Level.FINEST)) {
                            log.finest("Selector resting - empty key count exceeded " + MAX_EMPTY_KEYS);
                        }
                        try {
                            synchronized (this) {
                                this.wait(NO_ACTIVITY_DELAY);
                                emptyKeyCount = 0;
                            }
                        } catch (InterruptedException e) {
                            log.info("Sleeping Selector Interrupted!");
                        }
                    }
                }
            } catch (NullPointerException e) {
                if (SystemProperties.isDevEnv()) {
                    log.log(Level.WARNING, "Selector NullPointer", e);
                }
            } catch (ClosedSelectorException e) {
                log.info("Selector closed exception - stopping!");
                stop();
            } catch (CancelledKeyException e) {
                log.finest("Key cancelled - skipping");
            } catch (Exception e) {
                try {
                    // "Operation not permitted" errors are treated as benign
                    String msg = e.getMessage();
                    if (msg != null && msg.indexOf("Operation not permitted") > -1) {
                        log.fine("EPOLL: Operation not permitted Exception " + e);
                    } else {
                        log.log(Level.SEVERE, "Selector Exception - e=" + e, e);
                    }
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            }
        }
        String msg = "SelectorEngine stopped.";
        log.fine(msg);
        SystemOut.info(SelectorEngine.class, "run", msg);
    }

    /**
     * register blocks while select is in progress, so the selector is woken first; holding
     * INTERESTOP_MONITOR stops the loop at its empty synchronized block, so it cannot re-enter
     * select until registration ends.
     */
    public ISelectionKeyProxy registerChannel(SelectableChannel channel, int op, Object attachment) throws IOException {
        // We have to synchronize on INTERESTOP_MONITOR as well because we don't
        // want socket registration colliding with interest op
        // modifications
        ISelectionKeyProxy proxy = null;
        synchronized (INTERESTOP_MONITOR) {
            // Wake up the selector in case it is blocked on a select call
            selector.wakeup();
            SelectionKey key = channel.register(selector, op, attachment);
            proxy = new SelectionKeyProxy(this, key);
        }

        return proxy;
    }

    public boolean addInterestOp(SelectionKey key, int op) {
        return changeInterestOps(key, op, true);
    }

    public boolean removeInterestOp(SelectionKey key, int op) {
        return changeInterestOps(key, op, false);
    }

    private boolean changeInterestOps(SelectionKey key, int op, boolean add) {
        // A null or invalid key returns false without taking the lock.
        if (key == null || !key.isValid()) {
            return false;
        }

        synchronized (INTERESTOP_MONITOR) {
            try {
                // Wake up the selector in case it is blocked on a select call
                selector.wakeup();
                int ops = key.interestOps();
                if (add) {
                    ops |= op;
                } else {
                    // op ^ Integer.MAX_VALUE flips the low 31 bits, so the AND clears only op's
                    // bits: ops 5 (READ|WRITE) minus OP_WRITE 4 leaves 1.
                    ops = ops & (op ^ Integer.MAX_VALUE);
                }
                key.interestOps(ops);
            } catch (CancelledKeyException e) {
                // The key may have been cancelled since the validity check
                // above.
                log.finest("SelectorEngine - attempt to change ops on cancelled key");
                return false;
            } catch (NullPointerException e) {
                log.finest("NPE changing interest ops...ignoring - key=" + key);
                return false;
            }
        }
        // Also true when the op was already set or already absent.
        return true;
    }
}
