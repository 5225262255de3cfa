package com.renrilin.io.filewatcher;

import java.util.Collection;

/**
 * Receives batches of scheduled file actions and updates on the scheduled queue's state.
 */
public interface IScheduledFileQueueListener
{
    /**
     * Receives actions as they become available.
     * @param actions
     */
    public void handleScheduledFileActions(Collection<ScheduledFileAction> actions);

    /**
     * Provides an update of the state of the scheduled queue.
     * @param queueInfo
     */
    public void handleQueueChange(ScheduledFileQueue.ScheduledFileStats queueInfo);
}
