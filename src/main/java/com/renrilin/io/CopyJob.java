/*
 * Tracks a batch of file copies as a list of CopyTask source/destination pairs, each with its own
 * options and error, plus one job-wide error, progress counters and lifecycle flags. Callers add
 * tasks and call start(). They report progress through incrementCompletedNumBytes and
 * incrementCompletedNumFiles, then finish with stop or cancel. isRunning, the byte rate and the
 * remaining-time estimate are all derived from those flags and counters. A job-level error takes
 * precedence over task errors. Equality, hashing and ordering depend only on the id. The start
 * time and rate counter are transient, so a deserialized job reads as not running.
 */
package com.renrilin.io;

import com.renrilin.queue.IJob;
import com.renrilin.utils.Counter;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class CopyJob implements Serializable, IJob {

	private static final long  serialVersionUID  = -3423220605335054289L;
	/**
	 * Both constants are passed to every Counter this class builds, at field initialisation and in
	 * getRateCounter, so the two stay identical.
	 */
	private static final long	 RATE_INTERVAL       = 5000;
	private static final int   NUM_FOR_AVERAGE   = 30;

	// Unique identifier.
	private final long id;

	public enum Option { 
		MOVE,
		CONFLICT_OVERWRITE,
		CONFLICT_RENAME_ORIGINAL,
		CONFLICT_IGNORE,
		VERIFY,
		CONFLICT_ERROR,
		
		/**
		 * Use the destination field as the name of a file to write.
		 * Otherwise, destination is a directory and the CopyJob will
		 * rebuild its path from the source..
		 */
		DESTINATION_FILE,
		}

	public enum Error {
		NONE,
		FILE_NOT_FOUND,
		DESTINATION_NOT_FOUND,
		DESTINATION_NOT_DIRECTORY,
		DESTINATION_UNAVAILABLE,
		NO_FREE_SPACE,
		FILE_ALREADY_EXISTS,
		VERIFY_FAILED,
		DRIVE_PATH_ALREADY_USED,
		SYSTEM,
		}

	// Tasks that must be run to execute this copy job.
	private final List<CopyTask>               tasks            = new ArrayList<CopyTask>();

	/**
	 * Kept apart from tasks, so isError and getFirstError never look at these entries; reset and
	 * clearMoveRevertTasks empty it.
	 */
	private final List<CopyTask>               moveRevertTasks  = new ArrayList<CopyTask>();

	// Any error associated with the entire copy job.
	private Error                              error;

	// Text describing this copy job.
	private String                             name;

  /**
   * Zero means not started; being transient, it is also zero after deserialization, which makes
   * isRunning false.
   */
  private transient long startedInMillis = 0;

  private boolean done = false;
  private boolean canceled = false;
  
  /**
   * Zero means not paused; setPaused(true) stores the current time here.
   */
  private long pausedInMillis = 0;

  private long totalNumBytes;
  private int totalNumFiles;
  
	private long completedNumBytes;
	private int completedNumFiles;

	private double rateInBytesPerSec = 0.0D;
	/**
	 * Transient, so it is null after deserialization; always reach it through getRateCounter.
	 */
	private transient Counter rateCounter = new Counter(RATE_INTERVAL, NUM_FOR_AVERAGE);

	public CopyJob() {
		id = UniqueId.generateId();
	}
	
	public CopyJob(long id) {
		this.id = id;
	}

	public CopyJob(String source, String destination, Option... options) {
		this();
		add(source, destination, options);
	}

	public CopyJob(CopyTask task) {
		this();
		add(task);
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	private Counter getRateCounter() {
	  // Field initialisers do not run on deserialization, so the counter is rebuilt lazily here
	  // with the same settings.
	  if ( rateCounter == null) {
  		rateCounter = new Counter(RATE_INTERVAL, NUM_FOR_AVERAGE);
  	}
    return rateCounter;
  }

	public void addMoveRevertTask(CopyTask task) {
		moveRevertTasks.add(task);
	}

	public void removeMoveRevertTask(CopyTask task) {
		moveRevertTasks.remove(task);
	}

	public List<CopyTask> getMoveRevertTasks() {
		// Returns a copy, so changes to the returned list do not reach the job.
		return new ArrayList<CopyTask>(moveRevertTasks);
	}

	public void clearMoveRevertTasks() {
		moveRevertTasks.clear();
	}

	public boolean isError() {
		// The job-level error is checked first, then each task in order; the first hit ends the
		// scan.
		if (error != null) {
			return true;
		}

		for (CopyTask task : tasks) {
			if (task.isError()) {
				return true;
			}
		}
		return false;
	}

	public void setError(Error error) {
		this.error = error;
	}

	/**
	 * First look through direct errors. Then look through the errors in the tasks. If all is well, return Error.NONE.
	 * 
	 * @return First found Error
	 */
	public Error getFirstError() {
		// The job error wins; otherwise the first erroring task in add order is used, e.g. tasks
		// [ok, VERIFY_FAILED, FILE_NOT_FOUND] give VERIFY_FAILED.
		if (error != null) {
			return error;
		}

		for (CopyTask task : tasks) {
			if (task.isError()) {
				return task.getError();
			}
		}
		return Error.NONE;
	}

	public void add(String source, String destination, Option... options) {
		CopyTask task = new CopyTask(source, destination, options);
		add(task);
	}

	public void add(CopyTask task) {
		tasks.add(task);
	}

	public List<CopyTask> getTasks() {
		// Unlike getMoveRevertTasks, this is the live list, so callers that modify it change the
		// job.
		return tasks;
	}

	public CopyTask getFirstTask() {
		// Returns null rather than throwing when no task has been added.
		if (LangUtils.hasElements(tasks)) {
			return tasks.get(0);
		}
		return null;
	}

	/**
	 * Only counters and revert tasks are cleared; tasks, error, flags and the rate counter stay.
	 * The rate counter is reset on the next incrementCompletedNumBytes because completedNumBytes
	 * is then zero.
	 */
	public void reset() {
	  totalNumBytes = 0;
	  totalNumFiles = 0;
	  
		completedNumBytes = 0;
		completedNumFiles = 0;

		moveRevertTasks.clear();
	}

	
	public long getPausedInMillis() {
	  return pausedInMillis;
	}
	
	
	public void setPausedInMillis(long pausedInMillis) {
	  this.pausedInMillis = pausedInMillis;
	}
	
	/**
	 * Returns estimated remaining time, not elapsed time, and yields 0 when there is no total, the
	 * job is not running, or no rate is known yet.
	 */
	public long getDurationInMillis() {

    if (getTotalNumBytes() == 0) {
      return 0;
    }
    
    // if its not running then its paused or sleeping.
    if (!isRunning()) {
      return 0;
    }
    
    // use the most recent speed based on the last numInterval seconds worth of data sent as a predictor
	  // of the overall speed.
    double rate = getRateInBytesPerSec();
    if (rate <= 0) {
      return 0;
    }
    long todoBytes = getTotalNumBytes() - getCompletedNumBytes();
    // The quotient is truncated to whole seconds, e.g. 6,000,000 bytes left at 1,600,000 bytes/s
    // gives 3.75, hence 3 and 3000 ms.
    long seconds = (long)(todoBytes/rate);
    
    
    long millis = (seconds)*1000;

    return millis;
  }
	
	public long getId() {
		return id;
	}

  /**
   * not a simpe counter but rather an average of several counts over a period of time.
   * 
   * @return the rate in byte per second.
   */
  public double getRateInBytesPerSec() {
    // Reports 0 until the job runs and has moved at least one byte; otherwise returns the value
    // cached by the last incrementCompletedNumBytes.
    if (!isRunning() || completedNumBytes < 1) {
      return 0;
    }
    return rateInBytesPerSec;
  }
	
	public long getTotalNumBytes() {
		return totalNumBytes;
	}

  public void setTotalNumBytes( long totalNumBytes) {
    this.totalNumBytes = totalNumBytes;
  }
  
  public int getTotalNumFiles() {
    return totalNumFiles;
  }
 
  public void setTotalNumFiles( int totalNumFiles) {
    this.totalNumFiles = totalNumFiles;
  }


	public long getCompletedNumBytes() {
		return completedNumBytes;
	}

	public void incrementCompletedNumBytes(long bytes) {
	  // The first bytes after construction or reset restart the counter, so samples from an
	  // earlier run do not skew the average.
	  if (completedNumBytes == 0) {
	    // reset the counter is about to start.
	    getRateCounter().reset();
	  }
		completedNumBytes += bytes;
		getRateCounter().add(bytes);
		// Cached so getRateInBytesPerSec does not query the counter.
		rateInBytesPerSec = getRateCounter().getRate();
	}

	public int getCompletedNumFiles() {
		return completedNumFiles;
	}
	
	public void incrementCompletedNumFiles(long files) {
		completedNumFiles += files;
	}

	
	public boolean isDone() {
		// A canceled job also counts as done.
		return done || canceled;
	}

	
	public boolean isCanceled() {
		return canceled;
	}

	public boolean isPaused() {
	  // Independent of the start time; done or canceled overrides a stored pause time.
	  return !done && !canceled && pausedInMillis > 0;
	}
	
	public boolean isRunning() {
    // Pausing does not clear the start time, so a paused job still reports running.
    return getStartedInMillis()>0  &&  !done && !canceled;
  }
	
	public void setPaused(boolean paused) {
	  if ( paused) {
	    pausedInMillis = Time.getNowInMillis();
	  } else {
      pausedInMillis = 0;
	  }
	}

	
	public void start() {
	  // prevent errors; the only way to start a paused copy job is to unpause it.
	  assert !isPaused() : "Should not be able to start a paused CopyJob.";
	  
	  setStartedInMillis( Time.getNowInMillis());
		done = false;
		canceled = false;
	}
	
	public void stop(boolean doneit) {
	  // Clearing the start time ends isRunning; doneit decides whether isDone then reports true.
	  setStartedInMillis( 0);
	  done = doneit;
	  canceled = false;
	}
	

	public void cancel() {
		// stop(true) runs first because it resets canceled to false, so the flag must be set
		// afterwards; both done and canceled end up true.
		stop( true);
		canceled = true;
	}

	public int compareTo(CopyJob o) {
		long thisVal = id;
		long anotherVal = o.id;
		// Uses comparisons rather than subtraction, so ids far apart cannot overflow the int
		// result; the order is ascending by id.
		return (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
	}

	@Override
	public int hashCode() {
		// Folds the high and low 32 bits of the id together, the same mix Long.hashCode uses.
		return (int) (id ^ (id>>>32));
	}

		@Override
	public boolean equals(Object obj) {
	  
		if (obj instanceof CopyJob) {
			CopyJob other = (CopyJob) obj;
		return id == other.id;
	  }
		else if (obj instanceof Long) {
	  	// A job also matches a Long holding its id.
	  	return id == (Long)obj;
	  }
	  return false;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
		buffer.append("copyJobId=").append(id);

		if ( isRunning()) {
		  buffer.append(", RUNNING"); 
		}
		
		if (done) {
			buffer.append(", DONE"); 
		}
		if (canceled) {
			buffer.append(", CANCELED"); 
		}
		if (isPaused()) {
		  buffer.append(", PAUSED"); 
		}
		
		// Printed only while running with a positive rate, because the estimate is 0 otherwise.
		if (getDurationInMillis() > 0) {
			buffer.append(", dur=").append(Time.getLoggingElapsedTimeShortString(getDurationInMillis()));
		}

		if (totalNumBytes > 0) {
		  
		  // Partial progress prints completed of total, e.g. "3 (…) of 10 (…)"; once the byte
		  // counts match, only the totals are shown.
		  if (totalNumBytes != completedNumBytes) {
		    
  			String fmt = "{0} ({1}) of {2} ({3})";
  			Object[] args = { completedNumFiles, Formatter.getFileSizeString(Long.valueOf(completedNumBytes)), totalNumFiles, 
  			                  Formatter.getFileSizeString( Long.valueOf(totalNumBytes) ) };
  			buffer.append(MessageFormat.format(", " +fmt, args));
  			
    	} else {
          
  			String fmt = "{0} ({1})";
  			Object[] args = {totalNumFiles, Formatter.getFileSizeString( Long.valueOf(totalNumBytes) ) };
  			buffer.append(MessageFormat.format(", " +fmt, args));
        }
      
		}

		if (!tasks.isEmpty()) {
			buffer.append(", [ ");
			boolean first = true;
			for (CopyTask task : tasks) {
				if (!first) {
					buffer.append(", ");
				}
				buffer.append(task.toString());
				first = false;
			}
			buffer.append(" ]");
		}
 
		buffer.append(" ]");
		return buffer.toString();
	}


  public void setStartedInMillis( long startedInMillis) {
    this.startedInMillis = startedInMillis;
  }


  public long getStartedInMillis() {
    return startedInMillis;
  }
  
  
	public static class CopyTask implements Serializable {
	  
		private static final long 				serialVersionUID  = -3353128262928430744L;

		private final String              source;
		private final String              destination;

		// Text describing this task.
		private String                    name;

		/**
		 * An EnumSet, so repeated options in the constructor collapse to one entry.
		 */
		private final Set<Option> options           = EnumSet.noneOf(Option.class);
		/**
		 * Starts as NONE; isError treats both null and NONE as no error.
		 */
		private Error                     error             = Error.NONE;

		public CopyTask(String source, String destination, Option... options) {
			this.source = source;
			this.destination = destination;
			for (Option o : options) {
				this.options.add(o);
			}
		}

		public String getSource() {
			return source;
		}

		public String getDestination() {
			return destination;
		}

		public boolean isOption(Option o) {
			return options.contains(o);
		}

		public boolean isError() {
			return error != null && !error.equals(Error.NONE);
		}

		public Error getError() {
			return error;
		}

		public void setError(Error error) {
			this.error = error;
		}

		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append(source).append(" to ").append(destination);

			// A name is appended after the destination with a slash only when LangUtils.hasValue
			// accepts it.
			if (LangUtils.hasValue(name)) {
				buffer.append("/").append(name);
			}

			if (isError()) {
				buffer.append(" ERROR=").append(error.toString());
			}
			return buffer.toString();
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

	}

}
