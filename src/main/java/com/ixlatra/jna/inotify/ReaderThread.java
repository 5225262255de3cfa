package com.ixlatra.jna.inotify;

import java.util.concurrent.BlockingQueue;
import java.util.logging.Logger;

/**
 * Repeatedly drains inotify events from the manager into the shared queue until kill is called.
 */
public class ReaderThread extends Thread {

    private final static Logger log = Logger.getLogger(ReaderThread.class.getName());
    private final BlockingQueue<JNAInotifyEvent> queue;
    private final InotifyManager manager;
    private boolean running = true;

    public ReaderThread(BlockingQueue<JNAInotifyEvent> queue, InotifyManager manager) {
        super();
        this.queue = queue;
        this.manager = manager;
    }

    @Override
    public void run() {
        while (running) {
            manager.drainEventsToQueue(queue);
        }
    }

    /**
     * Clears the flag and wakes a read blocked in drainEventsToQueue, so the thread exits and the
     * inotify fd it reads is released when closed.
     */
    public void kill() {
        log.info("Invoking kill on reader thread");
        running = false;
        manager.wakeup();
    }

    public boolean isRunning() {
        return running;
    }
}
