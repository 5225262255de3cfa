package com.renrilin.queue;

/**
 * A job run from a JobQueue.
 */
public interface IJob {

	long getId();

	boolean isDone();

	boolean isCanceled();

	boolean isPaused();

	void setPaused(boolean paused);

	boolean isRunning();

	/**
	 * Marks the job as running.
	 */
	void start();

	/**
	 * Marks the job as no longer running.
	 * 
	 * @param done true when the job has completed.
	 */
	void stop(boolean done);

	void cancel();
}
