package com.ixlatra.jna.fen;

import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the reader thread for a given context, it calls port_get() with an appropriate time out and
 * handles some of the error conditions on behalf of the FenHandlerThread
 */
public class FenReaderThread extends Thread {
    private static final Logger log = Logger.getLogger(FenReaderThread.class.getName());

    private final BlockingQueue<FenEvent> queue;
    private final FenContext context;
    private volatile boolean running = true;

    /**
     * Producer side. The queue is shared with FenHandlerThread.
     */
    public FenReaderThread(BlockingQueue<FenEvent> queue, FenContext context) {
        this.queue = queue;
        this.context = context;
    }

    @Override
    public void run() {
        while (running) {
            try {
                // The five-second wait bounds how long kill() takes to be noticed, since kill()
                // does not interrupt this thread. get() also renews watches itself.
                FenEvent event = context.get(5);
                if (event.isTimeout()) {
                    log.finer("Observed timeout while waiting for FEN event");
                    // On the next loop iteration we'll check if we are killed
                } else {
                    // May block if the queue is bounded and full. Interruption is logged and the
                    // loop continues.
                    queue.put(event);
                }
            } catch (FenTimeoutException fte) {
                log.finer("Timeout occurred while waiting for events");
                // On the next loop iteration we'll check if we are killed
            } catch (FenNoEntryException fnee) {
                // Failed FEN re-registration
                log.info("FEN re-registration failed while waiting for events");
            } catch (FenException fe) {
                // Errors are logged and the loop retries at once, with no delay.
                log.log(Level.WARNING, "Error occured while waiting for FEN events", fe);
            } catch (InterruptedException ie) {
                log.info("Interruption while waiting on event queue");
            }
        }
    }

    /**
     * Only clears the flag. The thread stops after the current get() returns, up to about five
     * seconds later.
     */
    public void kill() {
        log.info("Invoking kill on reader thread");
        // Not sure but...hopefully the volatile is enough of a write barrier
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
