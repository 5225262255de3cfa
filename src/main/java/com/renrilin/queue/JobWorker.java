package com.renrilin.queue;

import com.renrilin.utils.AWorker;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Takes the jobs of a JobQueue one after another in a worker thread and processes them.
 * 
 * @param <J> the job type.
 */
public abstract class JobWorker<J extends IJob> extends AWorker {

	private static final Logger log = Logger.getLogger(JobWorker.class.getName());

	protected final JobQueue<J> queue;

	public JobWorker(String threadName, JobQueue<J> queue) {
		super(threadName);
		this.queue = queue;
	}

	/**
	 * Processes the job.
	 * 
	 * @return true when the job is done; false leaves it to be run again.
	 */
	protected abstract boolean processJob(J job) throws Throwable;

	@Override
	protected void doWork() throws Throwable {
		J job = queue.getNextJob();
		boolean done = false;
		try {
			done = processJob(job);
		} finally {
			queue.finish(job, done);
		}
	}

	/**
	 * Logs the problem and goes on with the next job, unless the worker was stopped.
	 */
	@Override
	protected boolean handleException(Throwable t) {
		if (t instanceof InterruptedException) {
			return !isStopped();
		}
		log.log(Level.WARNING, "Exception in " + getThreadName() + ", " + t, t);
		return true;
	}

	/**
	 * Stops the worker, waking it if it waits for a job.
	 */
	@Override
	public void stop() {
		super.stop();
		interrupt();
	}
}
