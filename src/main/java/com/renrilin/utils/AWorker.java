package com.renrilin.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A worker object that will <tt>doWork</tt> in a separate thread.
 * 
 */
public abstract class AWorker implements Runnable {

	private static final Logger log = Logger.getLogger(AWorker.class.getName());

	/**
	 * The worker thread name will be "W" + t.hashCode() + "_" + threadName.
	 */
	private String threadName;
	private boolean stopped = true;
	private WorkerThread t;

	public AWorker(String threadName) {
		this.threadName = threadName;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public boolean isRunning() {
		// Inside a worker thread this reports that thread's own flag, which stays false after a
		// restart even though a newer thread is running.
		WorkerThread wt = getCurrentWorkerThread();// can be null
		if (wt != null)
			return wt.running;
		//
		// currentThread is not the thread owned by this instance...
		return t != null ? t.running : false;
	}

	/**
	 * 
	 * @return the current WorkerThread if the current thread is one; otherwise, null.
	 */
	private WorkerThread getCurrentWorkerThread() {
		if (Thread.currentThread() instanceof WorkerThread) {
			WorkerThread wt = (WorkerThread)Thread.currentThread();
			if (wt.owner.equals(this))
				return wt;
		}
		return null;
	}

	public boolean isStopped() {
		return stopped;
	}

	protected abstract void doWork() throws Throwable;

	/**
	 * Override to add delay between doWork calls.
	 * @throws InterruptedException 
	 * 
	 */
	protected void delay() throws InterruptedException {
	}

	/**
	 * 
	 * @param t
	 * @return true to continue working; false to stop the work loop
	 */
	protected abstract boolean handleException(Throwable t);

	/**
	 * Override to place code to be executed at the start of the worker's thread.
	 */
	protected void initialize() throws Exception {
	}

	/**
	 * Override to place code to be executed at the end of the worker's thread.
	 */
	protected void finish() throws Exception {
	}

	/**
	 * THIS METHOD EXECUTES IN THE WORKER THREAD...CLIENTS SHOULD NEVER CALL THIS METHOD. FINAL TO PREVENT OVERRIDES.
	 */
	@SuppressWarnings("cast")
	public final void run() {
		// Does nothing unless called on the thread that this worker's latest start() created. A
		// direct call, or a thread left over from an earlier start(), returns at once.
		WorkerThread wt = getCurrentWorkerThread();
		//
		// run() can only be called from the current thread created by this instance!
		if (wt == null || !wt.equals(t))
			return;
		stopped = false;
		try {
			initialize();
		}
		catch (Throwable ex) {
			// The result is ignored here, so a failed initialize still enters the work loop.
			handleException(ex);
		}
		// The flag is checked once per pass, so after stop() the current doWork and delay still
		// complete before finish() runs.
		while (wt.running) {
			try {
				doWork();
			}
			catch (Throwable t) {
				//
				// break the loop if handleException returns false, else continue
				if (!handleException(t))
					break;
			}
			try {
				delay(); // reduce cpu usage
			}
			catch (InterruptedException ex) {
				// An interrupt only cuts the delay short; the loop goes on while running is true.
				Thread.interrupted(); // clear the interrupted status
			}
		}
		try {
			finish();
		}
		catch (Throwable ex) {
			handleException(ex);
		}
		// start() may have replaced t while this loop was finishing. Only the newest thread sets
		// stopped, so an old thread ending late cannot mark a restarted worker as stopped.
		if (wt.equals(t)) {
			stopped = true;
			if (log.isLoggable(Level.FINER))
				log.finer("AWorker stopped " + this);
		}
	}

	public void start() {
		start(false);
	}

	public void start(boolean daemon) {
		start(daemon, Thread.NORM_PRIORITY);
	}

	public void start(boolean daemon, int threadPriority) {
		// The previous thread is only told to stop, not joined, so its last doWork and finish can
		// overlap the new thread's initialize.
		stop();
		t = new WorkerThread(this);
		// E.g. hashCode 12345 and threadName "Test" give "W12345_Test".
		t.setName("W" + t.hashCode() + "_" + threadName);
		t.setDaemon(daemon);
		t.setPriority(threadPriority);
		t.start();
	}

	public void stop() {
		if (t != null) {
			t.running = false;
			wakeup();
		}
	}

	public void wakeup() {
		synchronized (this) {
			// Wakes doWork or delay code waiting on this instance, such as TestWorker's wait, so
			// stop() takes effect without waiting out the timeout.
			notifyAll();
		}
	}

	protected void interrupt() {
		if (t != null)
			t.interrupt();
	}

	protected boolean isInterrupted() {
		if (t != null)
			return t.isInterrupted();
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
		buffer.append("threadName = ").append(threadName);
		buffer.append(", stopped = ").append(stopped);
		if (t != null) {
			buffer.append(", running = ").append(t.running);
			buffer.append(", thread.isDaemon = ").append(t.isDaemon());
			buffer.append(", thread.isAlive = ").append(t.isAlive());
			buffer.append(", thread = ").append(t);
		}
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Thread that keeps the running flag used by isRunning and a reference to the worker it runs for.
	 */
	@SuppressWarnings("cast")
	private class WorkerThread extends Thread {
		private volatile boolean running;
		private final AWorker owner;

		public WorkerThread(AWorker owner) {
			super(owner);
			this.owner = owner;
		}

		@Override
		public synchronized void start() {
			// Set before the thread starts so run() never sees false on its first check.
			this.running = true;
			super.start();
		}
	}

	private static void delay(long ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	public static void main(String[] args) {
		TestWorker worker = new TestWorker("Test");
		worker.start();
		delay(3000);
		worker.start();
		delay(2000);
		worker.stop();
		worker.start();
		worker.stop();
		worker.start();
		delay(4000);
		worker.stop();
		System.out.println("worker=" + worker);
	}

	private static class TestWorker extends AWorker {

		public TestWorker(String threadName) {
			super(threadName);
		}

		@Override
		protected void doWork() throws Exception {
			System.out.println("DO WORK");
			synchronized (this) {
				wait(1000);
			}
		}

		@Override
		protected boolean handleException(Throwable t) {
			return true;
		}

	}

}
