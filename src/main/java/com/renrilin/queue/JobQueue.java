package com.renrilin.queue;

import com.renrilin.event.Event;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.IPublisher;
import com.renrilin.event.QueuePublisher;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.LangUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides a simple job queue implementation.
 * 
 * <p/>
 * A store file must be specified in order to persist the job queue to disk.  This is 
 * recommended so that you can retrieve the queue if something goes wrong with the server.
 * 
 * <p/>
 * To add jobs to the queue use {@link #add(IJob)} or {@link #addTop(IJob)}.
 * 
 * <p/>
 * Begin processing the queue by invoking {@link #getNextJob()} on one or more Job Worker threads.
 * This method blocks until a job becomes available.
 * <p/>
 * Call {@link #finish(IJob, boolean)} when the next job is done.
 *
 * <p/>
 * Example:
 * <pre><code>
 *   class JobQueueExample implements Runnable {
 *      private final TestJobQueue jobQ;
 *      public JobQueueExample(final JobQueue q) {
 *          this.jobQ = q;
 *      }
 *      public void run() {
 *          boolean finished = false;
 *          while (!finished) {
 *              final IJob nextJob = this.jobQ.getNextJob();    //blocks until job available
 *              try {
 *                  //do some interruptable work here
 *                  final int sleepTime = 1000 + Sys.rand.nextInt(30000);
 *                  System.out.println("sleep for " + sleepTime);
 *                  Thread.sleep(sleepTime);
 *              } catch (final InterruptedException e) {
 *                  Thread.currentThread().interrupt();
 *              }
 *              this.jobQ.finish(nextJob, !finished);   //call to free job worker
 *          }
 *      }
 *  }
 * </code></pre>
 * 
 * @param <Job> A job that implements the IJob interface.
 *
 */
public class JobQueue<Job extends IJob> implements IPublisher, Serializable {
	private static final long serialVersionUID = -5318919336928737589L;

    private static final Logger log = Logger.getLogger(JobQueue.class.getName());
	/**
	 * The only serialized field. Guarded by lock. Order is insertion order, except that addTop
	 * puts jobs in front.
	 */
	private final List<Job> jobs = new ArrayList<Job>();
	private final transient QueuePublisher publisher;
	private final transient ReentrantLock lock = new ReentrantLock();
	/**
	 * Signaled when no job is ready; waitUntilCompleted waits on it.
	 */
	private final transient Condition empty = this.lock.newCondition();
	/**
	 * Signaled when a job may have become ready; getNextJob waits on it.
	 */
	private final transient Condition notEmpty = this.lock.newCondition();
	private final transient String filename;

    /**
     * Changed without the lock. Used only to offset getJobPositionInQueue.
     */
    private transient int numWorkers = 0;
    
	/**
	 * Creates an instance of JobQueue w/o job persistence.
	 */
	public JobQueue() {
		this(null);
	}
	
	/**
	 * Creates an instance of JobQueue.
	 * 
	 * @param filename A file to save the job queue to disk.  A null or empty file will bypass
	 *   persisting the job queue to disk.
	 */
	public JobQueue(final String filename) {
		this.publisher = new QueuePublisher("JobQueuePub-");
		this.filename = filename;
	}
	
	/**
	 * Shuts down the event publisher.
	 */
	public void close() {
	    this.publisher.close();
	}

	/**
	 * The filename this {@link JobQueue} loads/saves to, or null if there is no file.
	 * @return
	 */
	public String getFilename() {
		return this.filename;
	}

	/**
	 * Read the queue and return true if there is a job ID and it is ready.
	 * @return true if at least one job is ready.
	 */
	public boolean isJobReady() {
        this.lock.lock();
        try {
			for (final Job job : this.jobs) {
				// "Ready" here includes jobs that are already running. getNextJob additionally
				// skips running jobs.
				if (!job.isDone() && !job.isCanceled() && !job.isPaused()) {
					return true;
				}
			}
			return false;
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * Returns the number of jobs in the queue.
	 * @return The number of jobs in the queue.
	 */
	public int size() {
		this.lock.lock();
		try {
			return this.jobs.size();
		} finally {
			this.lock.unlock();
		}
	}
	
	/**
	 * Adds a job to the front of the queue.  That is, it will be the first job returned
	 * by {@link #getNextJob()}.
	 * @param o The job to add to the queue.
	 */
	public void addTop(final Job o) {
		this.lock.lock();
		try {
			this.jobs.add(0, o);
			// isJobReady takes the lock again, which is allowed because ReentrantLock is
			// reentrant. signalAll wakes every waiting worker, and each one re-scans the list.
			if (isJobReady()) {
				this.notEmpty.signalAll();
			}
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * Adds a job to the back of the queue.  That is, it will be the last job returned
	 * by {@link #getNextJob()}.
	 * @param job The job to add to the queue.
	 */
	public void add(final Job job) {
		this.lock.lock();
		try {
			this.jobs.add(job);
			if (isJobReady()) {
				this.notEmpty.signalAll();
			}
		} finally {
			this.lock.unlock();
		}
	}
	
	/**
	 * Retrieves a job from the queue.
	 * @param id An ID associated with a job already in the queue.
	 * @return The identified job or null if no job exists.
	 */
	public Job getJob(final long id) {
		this.lock.lock();
		try {
			for (final Job job : this.jobs) {
				if (job.getId() == id) {
					return job;
				}
			}
			return null;
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * Identifies the position in the queue of a job not yet running.  Thus jobs currently
	 * running have no position and thus will return 0.
	 * @param id The jobs ID.
	 * @return The position in the queue or 0 if the job is not found or already running.
	 */
	public int getJobPositionInQueue(final long id) {
        int position = 0 - this.numWorkers;    //initial count of Jobs
		final Job job = getJob(id);
		if (job != null && !job.isRunning() && !job.isDone()) {
			final List<Job> toDos = listTodo();
			for (final Job j : toDos) {
				position++;
				if (j.getId() == id) {
					break;
				}
			}
		}
		return position <= 0 ? 0 : position;
	}
	
    public void incrementWorkerCount() {
        this.numWorkers++;
    }

    public void decrementWorkerCount() {
        this.numWorkers--;
    }

    /**
	 * Returns all the jobs in the queue.
	 * @return all the jobs in the queue.
	 */
	public synchronized List<Job> list() {
		final List<Job> list = new ArrayList<Job>(this.jobs);
		return list;
	}
	
	/**
	 * Returns the jobs in the queue that are not done, canceled or paused.
	 * @return The jobs in the queue that are not done, canceled or paused.
	 */
	public synchronized List<Job> listTodo() {
		final List<Job> list = new ArrayList<Job>();
		this.lock.lock();
		try {
			for (final Job j : this.jobs) {
				if (!j.isDone() && !j.isCanceled() && !j.isPaused()) {
					list.add(j);
				}
			}
		} finally {
			this.lock.unlock();
		}
		return list;
	}
	
	/**
	 * Set a job paused status to avoid new job checkouts.
	 * @param jobId
	 * @return true if the job was found.
	 */
	public boolean pause(final long jobId) {
		this.lock.lock();
		try {
			final Job j = getJob(jobId);
			if (j == null) {
				return false;
			}
			// Pausing does not stop a job that is already running; it only keeps getNextJob from
			// handing it out.
			j.setPaused(true);
			if (!isJobReady()) {
				this.empty.signalAll();
			}
			return true;
		} finally {
			this.lock.unlock();
		}
	}
	
	/**
	 * Set a job paused status to allow new checkouts.
	 * @param jobId
	 * @return true if the job was found.
	 */
	public boolean resume(final long jobId) {
		this.lock.lock();
		try {
			final Job j = getJob(jobId);
			if (j == null) {
				return false;
			}
			j.setPaused(false);
			if (isJobReady()) {
				this.notEmpty.signalAll();
			}
			return true;
		} finally {
			this.lock.unlock();
		}
	}
	
	@SuppressWarnings("resource")
	public void save() {
		// A null or empty filename turns persistence off.
		if (!LangUtils.hasValue(this.filename)) {
			return;
		}
		try {
			this.lock.lock();
			// An empty queue deletes the file instead of writing an empty list, so a later load
			// finds no file.
			if (!this.jobs.isEmpty()) {
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The list is serialized into memory first. close() flushes the buffered stream
				// before toByteArray is read.
				final ObjectOutputStream serOut = new ObjectOutputStream(new BufferedOutputStream(bos));
				// Every job must be serializable. A failure is logged and the file is left as it
				// was.
				serOut.writeObject(this.jobs);
				serOut.close();
				FileUtility.writeBytes(this.filename, bos.toByteArray());
			} else {
				FileUtility.deleteAll(new File(this.filename));
			}
		} catch (final ClosedByInterruptException e) {
			// do nothing
		} catch (final Throwable e) {
			log.log(Level.WARNING, e.toString(), e);
		} finally {
			this.lock.unlock();
		}
	}
	
	@SuppressWarnings({ "unchecked", "resource" })
    public void load() {
		if (!LangUtils.hasValue(this.filename)) {
			return;
		}
		try {
			this.lock.lock();
			final byte[] bytes =  FileUtility.readBytes(this.filename);
			final ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
     	    final ObjectInputStream serIn =  new ObjectInputStream(new BufferedInputStream(bis));
     	    final List<Job> serJobs = (List<Job>)serIn.readObject();
     	    // Appends to the jobs already in memory rather than replacing them.
     	    this.jobs.addAll(serJobs);
     		serIn.close();
		} catch (final FileNotFoundException e) {
			//do nothing
		} catch (final Throwable e) {
			// Any read or deserialization failure other than a missing file deletes the saved
			// queue.
			FileUtility.deleteAll(new File(this.filename));
			log.log(Level.WARNING, "Unable to load JobQueue, an old incompatible queue was found.");
		} finally {
			this.lock.unlock();
		}
	}
	   
	/**
	 * Blocking method that returns when no job in the queue is ready.
	 * @throws InterruptedException
	 */
	public void waitUntilCompleted() throws InterruptedException {
		this.lock.lockInterruptibly();
        try {
            while (isJobReady()) this.empty.await();
        } catch (InterruptedException ie) {
            this.empty.signal(); // propagate to non-interrupted thread
            throw ie;
        } finally {
        	this.lock.unlock();
        }
        
	}
	
    /**
     * Retrieves and starts the next job in the queue, blocking until it is available. 
     * @return The next job in the queue.
     * @throws InterruptedException if the blocked thread is interrupted.
     */
    public Job getNextJob() throws InterruptedException {
        this.lock.lockInterruptibly();
        Job nextJob = null;
        try {
            while (nextJob == null) {
            	for (final Job job : this.jobs) {
            		// The first eligible job in list order wins, so jobs added with addTop are
            		// handed out first.
            		if (!job.isDone() && !job.isCanceled() && !job.isPaused() && !job.isRunning()) {
            			nextJob = job;
            			break;
            		}
            	}
                // await releases the lock while blocked. The loop re-scans after every wakeup,
                // including spurious ones.
                if (nextJob == null) this.notEmpty.await();
            }
            // start() runs before save() so the persisted state records the job as running.
            // sendSynch is called with the lock still held.
            nextJob.start();
            save();
            sendSynch(new JobStartedEvent(nextJob));
            return nextJob;
        } finally {
            this.lock.unlock();
        }
    }
    
    /**
     * Stops the given job and notifies listeners so that
     * the worker can update its status.
     * @param job The job to stop working on.
     * @param done True if job is done or the worker is shutting down.
     */
    public void finish(final Job job, final boolean done) {
    	if (job == null) return;
    	// A canceled job was already removed and saved by cancel(). Only the stop event is sent,
    	// and stop() is not called.
    	if (job.isCanceled()) {
    		send(new JobStoppedEvent(job));
    		return;
    	}
    	this.lock.lock();
        try {
            job.stop(done);
            if (job.isDone() && !isJobReady()) {
                // signal wakes only one waiter. An interrupted waiter passes the signal on in
                // waitUntilCompleted.
                this.empty.signal();
            }
            // A job left undone is ready again, so waiting workers must look for it.
            if (!job.isDone()) {
                this.notEmpty.signalAll();
            }
            save();
        } finally {
            this.lock.unlock();
        }
        // The event is sent after the lock is released.
        send(new JobStoppedEvent(job));
    }

	/**
	 * Cancels a job. If the job is currently running it is up to the job to stop itself, or
	 * if the worker calls {@link #finish(IJob, boolean)}.  
	 * @param id The job ID.
	 * @return The job identified by the ID or null if the ID was not found.
	 */
	public Job cancel(final long id) {
	    this.lock.lock();
		try {
			final Job job = getJob(id);
			if (job != null) {
				// The job is marked canceled before removal. A worker running it finds out when it
				// calls finish.
				job.cancel();
				this.jobs.remove(job);
				if (!isJobReady()) {
					this.empty.signalAll();
				}
				save();
			}
			return job;
		} finally {
		    this.lock.unlock();
		}
	}
	
	/**
	 * Removes a job from the queue.  If the job is currently being processed the job is removed
	 * but the worker will need to properly tell the queue that its done via #finish(IJob)  
	 * @param id The job ID.
	 * @return The job identified by the ID or null if the ID was not found.
	 */
	public Job remove(final long id) {
	    this.lock.lock();
		try {
			final Job job = getJob(id);
			if (job != null) {
				// Unlike cancel, the job is not marked, so a running worker carries on. Its later
				// finish still saves.
				this.jobs.remove(job);
				if (!isJobReady()) {
					this.empty.signalAll();
				}
				save();
			}
			return job;
		} finally {
		    this.lock.unlock();
		}
	}

	// Publish support
    public static class JobStartedEvent extends Event {
	    private static final long serialVersionUID = 5279400195679268242L;
	    public JobStartedEvent(final IJob job) {
	        super(job);
	    }
	    public IJob getJob() {
	        return (IJob) this.getSource();
	    }
	}

    /**
     * This is not used now.
     */
    public static class JobUpdateEvent extends Event {
	    private static final long serialVersionUID = -215316469447796677L;
	    public JobUpdateEvent(final IJob job) {
	        super(job);
	    }
	    public IJob getJob() {
	        return (IJob) this.getSource();
	    }
	}

	public static class JobStoppedEvent extends Event {
	    private static final long serialVersionUID = 4703947029459601888L;
	    public JobStoppedEvent(final IJob job) {
	        super(job);
	    }
	    public IJob getJob() {
	        return (IJob) this.getSource();
	    }
	}

	public interface Listener {
        void handleEvent(final JobStartedEvent event);
        void handleEvent(final JobUpdateEvent event);
        void handleEvent(final JobStoppedEvent event);
    }
    
    public void addListeners(final IListener ... listeners) {
        for (final IListener l : listeners) {
            // Registers each listener for all three job event types.
            this.publisher.addListener(l, new Class[] {JobStartedEvent.class, JobUpdateEvent.class, JobStoppedEvent.class});
        }
    }

	/**
	 * Adds the listener to a queue and a dispatcher will asynchronously call the listener when events occur
	 * in the publisher.  The same listener that is added more than once will only receive one event.
     * Therefore you do not have to worry about adding listeners and double sending.
     * You can even send events more than once and the single listener will get multiple events.
	 * It is the caller's responsibility to call removeListener().
	 * @param listener The listener to add
	 * @param eventClassType A Class type (interface) of the event.  Listeners will only be invoked when the event
     *        class type matches or is extended from the provided event class.
	 */
	@Override
	public void addListener(final IListener listener, @SuppressWarnings("rawtypes") final Class eventClassType) {
		this.publisher.addListener(listener, eventClassType);
	}
	
    /**
     * Adds the listener to a queue and a dispatcher will asynchronously call the listener when events occur
     * in the publisher.  The same listener that is added more than once will only receive one event.
     * Therefore you do not have to worry about adding listeners and double sending.
     * You can even send events more than once and the single listener will get multiple events.
     * It is the caller's responsibility to call removeListener().
     * @param listener The listener to add
     * @param eventClassTypes A Class type (interface) of the event.  Listeners will only be invoked when the event
     *        class type matches or is extended from the provided event class.
     */
    @Override
    public void addListener(final IListener listener, @SuppressWarnings("rawtypes") final Class ... eventClassTypes) {
        this.publisher.addListener(listener, eventClassTypes);
    }

	/**
	 * Removes all instances of the listener.
	 * @param listener The listener to remove.
	 */
    @Override
	public void removeListener(final IListener listener) {
		this.publisher.removeListener(listener);
	}
	
	/**
	 * Return the number of listeners that are registered for this publisher.
	 * @return The listener count.
	 */
	public int getNumListeners() {
		return this.publisher.getNumListeners();
	}

	public void send(final IEvent event) {
		// Dispatch is skipped entirely when no listener is registered.
		if (getNumListeners() > 0) {
			this.publisher.send(event);
		}
	}

	public void sendSynch(final IEvent event) {
		if (getNumListeners() > 0) {
			this.publisher.sendSynch(event);
		}
	}

	public void log() {
        try {
        	// Iterates without the lock; a concurrent change can throw, and the exception is
        	// caught and logged.
        	for (final Job j : this.jobs) {
        		log.config(this.getClass().getSimpleName() + "." + j.toString());
        	}
        } catch (final Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
        }
    }
}
