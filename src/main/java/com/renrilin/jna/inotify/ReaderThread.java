/*
 * Polls the InotifyManager for readable inotify events and drains them into the queue that handler
 * threads consume, pausing 50 ms between rounds. The constructor creates a pipe whose read end is
 * polled next to the inotify descriptor, so kill can wake a poll that has no timeout. The pipe is
 * closed when the loop ends, and pipeLock with pipeClosed lets kill write only while it is still
 * open.
 */
package com.renrilin.jna.inotify;

import com.renrilin.jna.LinuxPlatform;
import com.renrilin.jna.PlatformException;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Memory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class ReaderThread extends Thread {

    private static final Logger log = LoggerFactory.getLogger(ReaderThread.class);
    private final LinuxPlatform platform;
    private final BlockingQueue<JNAInotifyEvent> queue;
    private final InotifyManager manager;
    /**
     * Index 0 is the read end given to poll; index 1 is the end kill writes to.
     */
    private final int[] notificationPipeFds;
    private static final AtomicInteger threadId = new AtomicInteger(1);
    private volatile boolean running = true;
    private final Object pipeLock = new Object();
    private boolean pipeClosed = false;


    public ReaderThread(BlockingQueue<JNAInotifyEvent> queue, InotifyManager manager) throws PlatformException {
        super("inot-read-" + threadId.getAndIncrement());
        this.platform = PlatformFactory.getLinuxPlatform();
        this.queue = queue;
        this.manager = manager;
        this.notificationPipeFds = platform.pipe();
    }


    @Override
    public void run() {

        log.info("Reader thread started");

        while (running) {

            log.trace("Polling for inotify events");

            // Blocks until the inotify descriptor or the pipe is readable; returns true only when
            // the inotify descriptor is.
            boolean foundEvents = manager.pollForEvents(notificationPipeFds[0]);

            if (foundEvents) {
                log.trace("Polling found events. Handling.");
                manager.drainEventsToQueue(queue);

            } else {
                log.trace("No events found.");
            }

            // forcing throttling here
            ThreadUtils.delay(50);
        }

        log.info("Reader thread stopped");

        // Closing under the same lock kill uses keeps a late kill from writing to a closed
        // descriptor.
        synchronized (pipeLock) {
            pipeClosed = true;
            platform.close(notificationPipeFds[0]);
            platform.close(notificationPipeFds[1]);
        }
    }


    public void kill() {
        log.info("Killing reader thread");

        // Cleared before the wake-up write, so the loop exits once poll returns.
        running = false;

        // wake up the reader blocked in poll()

        Memory data = new Memory(1);

        synchronized (pipeLock) {
            if (pipeClosed) {
                return;
            }
            // One byte makes the read end readable, which ends the blocked poll.
            int notified = platform.write(notificationPipeFds[1], data, 1);
            if (notified != 1) {
                log.warn("Failed to notify reader thread that it should stop!");
            }
        }
    }
}
