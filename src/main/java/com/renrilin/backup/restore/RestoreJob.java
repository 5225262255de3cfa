package com.renrilin.backup.restore;

import com.renrilin.backup.BackupId;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A job that manages the restoration of files from a single backup set.
 */
public class RestoreJob implements Serializable, Comparable<RestoreJob>
{
	/**
	 * Changing this value makes previously serialized jobs fail to deserialize.
	 */
	static final long serialVersionUID = -8783659350017400004L;

	/** The error delay. */
	private static final long ERROR_DELAY = 60 * 60 * 1000;

	private final long restoreId;

	private final int userId;

	private final long sourceId;

	private final long targetId;

	/**
	 * Also serves as the lock for allTopLevelPaths and duplicateTopLevelNames. Every access to the
	 * list goes through synchronized (groups).
	 */
	private final LinkedList<RestoreGroup> groups = new LinkedList<RestoreGroup>();

	/** The restore path. */
	private String restorePath;

	/** Whether to overwrite existing files. */
	private boolean overwrite = true;

	/** Whether to validate the restore to check for consistency. */
	private boolean validate = true;

	/** Whether to include all previous versions of the files. */
	private boolean allVersions;

	private FileId lastRestoreFileId;

	/** The OS user id to grant ownership of the file being restored. */
	private long osUid = -1;

	/** The OS group id to grant ownership of the file being restored. */
	private long osGid = -1;

	/** Whether to include deleted data. */
	private boolean includeDeleted;

	/** If paused, when this job should resume. */
	private long resumeTime;

	/** Whether this job has completed. */
	private boolean completed;

	/** Timestamp when the job completed */
	private Long completedTimeInMillis;

	/**
	 * Kept apart from completed. isAvailable checks only completed and paused, not this flag.
	 */
	private boolean canceled;

	/** Whether this is a local restore job. */
	private boolean localRestore;

	/** The number of problems encountered by this job. */
	private int problemCount;

	/** The password for the user's private data (null == not set). */
	private String dataPassword;

	/** A snapshot of the paths to be restored. */
	private transient ArrayList<Path> allTopLevelPaths;

	/**
	 * Null means not computed yet. It is transient, so it is recomputed after deserialization.
	 */
	private transient Boolean duplicateTopLevelNames;

	private long sessionTimestamp;

	/**
	 * Serialized with the job. The ciphers built from it are transient and rebuilt on first use
	 * after deserialization.
	 */
	private byte[] privateKey;

	/**
	 * Built once from the key held at the first getCipher448 call. A later setPrivateKey does not
	 * replace it.
	 */
	private transient Blowfish448 cipher448;

	/**
	 * Built once from the key held at the first getCipher128 call, like cipher448.
	 */
	private transient Blowfish128 cipher128;

	/** The number of files to restore. */
	private int numFilesToRestore;

	/** The number of bytes to restore. */
	private long numBytesToRestore;

	/** The number of files restored so far. */
	private int numFilesRestored;

	/** The number of bytes restored so far. */
	private long numBytesRestored;

	/**
	 * Construct a RestoreJob object.
	 * @param restoreId
	 * @param userId
	 * @param sourceId
	 * @param targetId
	 */
	protected RestoreJob(long restoreId, int userId, long sourceId, long targetId)
	{
		this.userId = userId;
		this.restoreId = restoreId;
		this.sourceId = sourceId;
		this.targetId = targetId;
	}

	/**
	 * Construct a RestoreJob object for a unique job id.
	 * 
	 * @param userId
	 * @param backupId
	 */
	public RestoreJob(int userId, BackupId backupId)
	{
		// The source guid of the backup id becomes sourceId and the target guid becomes targetId.
		this(userId, backupId.getSourceGuid(), backupId.getTargetGuid());
	}

	/**
	 * Construct a RestoreJob object.  This generates a unique restore set id.
	 * @param userId
	 * @param sourceId
	 * @param targetId
	 */
	public RestoreJob(int userId, long sourceId, long targetId)
	{
		// A freshly generated id. Equality, hashing and ordering all depend on this id alone.
		this(UniqueId.generateId(), userId, sourceId, targetId);
	}

	/**
	 * Get the userId of the computer this restore is intended for.
	 */
	public int getUserId()
	{
		return userId;
	}

	/**
	 * Get the unique id of the agent that initiated the backup session.
	 */
	public long getSourceId()
	{
		return sourceId;
	}

	/**
	 * Get the unique id of the backup archive location or in the case of a local restore, the unique id of the agent.
	 */
	public long getTargetId()
	{
		return targetId;
	}

	/**
	 * Get the backup id associated with this restore.
	 */
	public BackupId getBackupId()
	{
		return new BackupId(sourceId, targetId);
	}

	/**
	 * Return whether this job is available for execution.
	 * @param b If given, then a description of any state that would prevent this job from running will be appended to
	 * this parameter.
	 * @return true if this job could be started immediately.
	 */
	public boolean isAvailable(StringBuilder b)
	{
		boolean available = true;
		String reason = null;

		// Completed is tested before paused, so a job that is both reports only "completed".
		if (isCompleted())
		{
			reason = "completed";
			available = false;
		}
		else if (isPaused())
		{
			reason = "paused";
			available = false;
		}

		// The skip line is written only when the job is unavailable and a builder was given. The
		// number pattern "#" prints ids without grouping separators, e.g. "SKIP (paused) -
		// job=1234567, target=89".
		if (!available && b != null)
		{
			b.append(MessageFormat.format("    SKIP ({0}) - job={1,number,#}, target={2,number,#}\n", reason,
				getRestoreId(), getTargetId()));
		}

		return available;
	}

	public boolean isCanceled()
	{
		return canceled;
	}

	public void setCanceled(boolean canceled)
	{
		this.canceled = canceled;
	}

	public boolean isLocalRestore()
	{
		return localRestore;
	}

	public void setLocalRestore(boolean localRestore)
	{
		this.localRestore = localRestore;
	}

	/**
	 * Add a group of paths to be restored as of the given time.
	 * @param pathSet
	 */
	public void addRestoreGroup(PathSet pathSet, long timestamp)
	{
		synchronized (groups)
		{
			groups.add(new RestoreGroup(pathSet, timestamp));
		}
	}

	protected void addAllRestoreGroups(List<RestoreGroup> lGroups)
	{
		synchronized (groups)
		{
			groups.addAll(lGroups);
		}
	}

	protected List<RestoreGroup> getRestoreGroups()
	{
		List<RestoreGroup> list;
		synchronized (groups)
		{
			// Copied under the lock so callers can iterate without holding it or seeing later
			// additions.
			list = new ArrayList<RestoreGroup>(groups);
		}
		return list;
	}

	public Collection<Path> getAllTopLevelPaths()
	{
		synchronized (groups)
		{
			// Built once from the groups present at the first call. The cached list itself is
			// returned, not a copy.
			if (allTopLevelPaths == null)
			{
				allTopLevelPaths = new ArrayList<Path>();

				for (RestoreGroup group : groups)
				{
					allTopLevelPaths.addAll(group.getPathSet().getTopLevelPaths());
				}
			}

			return allTopLevelPaths;
		}
	}

	public boolean hasDuplicateTopLevelPaths()
	{
		synchronized (groups)
		{
			// Names are compared, not full paths. For example, /a/x and /b/x give one name for two
			// paths, which counts as a duplicate.
			if (duplicateTopLevelNames == null)
			{
				Collection<Path> paths = getAllTopLevelPaths();
				// hashset with same size as the paths collection if clean
				Set<String> s = new HashSet<String>(paths.size());
				for (Path p : paths)
				{
					s.add(p.getName());
				}

				duplicateTopLevelNames = (s.size() != paths.size());
			}
			return duplicateTopLevelNames.booleanValue();
		}
	}

	/**
	 * Get the client path being restored to.
	 */
	public String getRestorePath()
	{
		return restorePath;
	}

	/**
	 * Set the client file path to restore to.
	 */
	public void setRestorePath(String restorePath)
	{
		this.restorePath = restorePath;
	}

	/**
	 * Overwrite existing files.
	 */
	public boolean isOverwrite()
	{
		return overwrite;
	}

	/**
	 * Overwrite existing files.
	 */
	public void setOverwrite(boolean overwrite)
	{
		this.overwrite = overwrite;
	}

	/**
	 * If true, validate the file checksum and signature.
	 */
	public boolean isValidate()
	{
		return validate;
	}

	/**
	 * If true, validate the file checksum and signature.
	 */
	public void setValidate(boolean validate)
	{
		this.validate = validate;
	}

	/**
	 * Include all file versions.
	 */
	public boolean isAllVersions()
	{
		return allVersions;
	}

	/**
	 * Include all file versions.
	 */
	public void setAllVersions(boolean allVersions)
	{
		this.allVersions = allVersions;
	}

	/**
	 * Get the last successfully restored file.
	 */
	public FileId getLastRestoreFileId()
	{
		return lastRestoreFileId;
	}

	/**
	 * Set the last successfully restored file.
	 */
	public void setLastRestoreFileId(FileId lastRestoreFileId)
	{
		this.lastRestoreFileId = lastRestoreFileId;
	}

	/**
	 * Returns the numFilesToRestore.
	 * @return int
	 */
	public int getNumFilesToRestore()
	{
		return numFilesToRestore;
	}

	/**
	 * Sets the numFilesToRestore.
	 * @param numFilesToRestore The numFilesToRestore to set
	 */
	public void setNumFilesToRestore(int numFilesToRestore)
	{
		this.numFilesToRestore = numFilesToRestore;
	}

	/**
	 * Returns the numBytesToRestore.
	 * @return long
	 */
	public long getNumBytesToRestore()
	{
		return numBytesToRestore;
	}

	/**
	 * Returns the numFilesRestored.
	 * @return int
	 */
	public int getNumFilesRestored()
	{
		return numFilesRestored;
	}

	/**
	 * Sets the numFilesRestored.
	 * @param numFilesRestored The numFilesRestored to set
	 */
	public void setNumFilesRestored(int numFilesRestored)
	{
		this.numFilesRestored = numFilesRestored;
	}

	/**
	 * Returns the numBytesRestored.
	 * @return long
	 */
	public long getNumBytesRestored()
	{
		return numBytesRestored;
	}

	/**
	 * Sets the numBytesRestored.
	 * @param numBytesRestored The numBytesRestored to set
	 */
	public void setNumBytesRestored(long numBytesRestored)
	{
		this.numBytesRestored = numBytesRestored;
	}

	/**
	 * Sets the numBytesToRestore.
	 * @param numBytesToRestore The numBytesToRestore to set
	 */
	public void setNumBytesToRestore(long numBytesToRestore)
	{
		this.numBytesToRestore = numBytesToRestore;
	}

	/**
	 * Get the unique job id.
	 */
	public long getRestoreId()
	{
		return restoreId;
	}

	/**
	 * Get the OS user id to grant ownership of restored files.
	 */
	public long getOsUid()
	{
		return osUid;
	}

	/**
	 * Set the OS user id to grant ownership of restored files.
	 */
	public void setOsUid(long osUid)
	{
		this.osUid = osUid;
	}

	/**
	 * Get the OS group id to grant ownership of restored files.
	 */
	public long getOsGid()
	{
		return osGid;
	}

	/**
	 * Set the OS group id to grant ownership of restored files.
	 */
	public void setOsGid(long osGid)
	{
		this.osGid = osGid;
	}

	public boolean isIncludeDeleted()
	{
		return includeDeleted;
	}

	public void setIncludeDeleted(boolean includeDeleted)
	{
		this.includeDeleted = includeDeleted;
	}

	/**
	 * Get the time at which this job, if currently paused, should resume.
	 */
	public long getResumeTime()
	{
		return resumeTime;
	}

	/**
	 * Set the time at which this job, if currently paused, should resume. Set to zero if there is no resume delay.
	 */
	public void setResumeTime(long resumeTime)
	{
		this.resumeTime = resumeTime;
	}

	/**
	 * Wait for a longer period of time before resuming the job after an error.
	 */
	public void setErrorDelay()
	{
		// ERROR_DELAY is 60 * 60 * 1000 = 3,600,000 ms, so the job stays paused for one hour.
		setResumeTime(System.currentTimeMillis() + ERROR_DELAY);
	}

	/**
	 * Return whether this job is currently paused and scheduled to resume at a given time.
	 */
	public boolean isPaused()
	{
		return getRemainingResumeInMillis() > 0;
	}

	/**
	 * Returns the number of milliseconds until this job resumes, if it's currently paused.
	 */
	public long getRemainingResumeInMillis()
	{
		// A resumeTime of zero or any past time yields 0, so the job is not paused. The result is
		// never negative.
		long remaining = resumeTime - Time.getNowInMillis();
		return remaining > 0 ? remaining : 0;
	}

	/**
	 * Return whether this job has been completed and will not be executed again.
	 */
	public boolean isCompleted()
	{
		return completed;
	}

	/**
	 * Returns the timestamp when the job was completed. Will be null for never completed jobs.
	 */
	public Long getCompletedTimeInMillis()
	{
		return completedTimeInMillis;
	}

	/**
	 * Mark the result of the job.
	 */
	public void setCompleted(boolean completed, int problems)
	{
		// problemCount changes only on completion. Clearing completed keeps the old count but
		// nulls the completion time.
		this.completed = completed;
		if (completed)
		{
			this.completedTimeInMillis = Time.getNowInMillis();
			this.problemCount = problems;
		}
		else
		{
			this.completedTimeInMillis = null;
		}
	}

	/**
	 * Returns the problem count.
	 * @return problemCount
	 */
	public int getProblemCount()
	{
		return this.problemCount;
	}

	/**
	 * Get the password for the user's private data.
	 */
	public String getDataPassword()
	{
		return dataPassword;
	}

	public void setDataPassword(String dataPassword)
	{
		this.dataPassword = dataPassword;
	}

	/** Get the timestamp of the target backup session. */
	public long getSessionTimestamp()
	{
		return sessionTimestamp;
	}

	public void setSessionTimestamp(long sessionTimestamp)
	{
		this.sessionTimestamp = sessionTimestamp;
	}

	/**
	 * Returns whether the private key has been set.
	 */
	public boolean hasPrivateKey()
	{
		return privateKey != null;
	}

	public byte[] getPrivateKey()
	{
		return privateKey;
	}

	/**
	 * Sets the encryption key for reading the backup data.
	 * @param privateKey
	 */
	public void setPrivateKey(byte[] privateKey)
	{
		this.privateKey = privateKey;
	}

	public Blowfish448 getCipher448()
	{
		if (cipher448 == null)
		{
			this.cipher448 = new Blowfish448(this.privateKey);
		}
		return cipher448;
	}

	/**
	 * Lazily creates a 128-bit Blowfish cipher from the private key.
	 */
	public Blowfish128 getCipher128()
	{
		if (cipher128 == null)
		{
			cipher128 = new Blowfish128(privateKey);
		}
		return cipher128;
	}

	@Override
	public int compareTo(RestoreJob o)
	{
		// Compared directly rather than by subtracting, because the difference of two longs can
		// overflow or lose sign when cast to int.
		long thisVal = this.restoreId;
		long anotherVal = o.restoreId;
		return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
	}

	/**
	 * Hash only on job id.
	 */
	@Override
	public int hashCode()
	{
		// Same formula as Long.hashCode(restoreId). This keeps hashCode consistent with equals,
		// which also accepts a Long.
		return (int) (restoreId ^ (restoreId >>> 32));
	}

	/**
	 * Compare only on job id.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Two jobs with the same restoreId are equal whatever their other fields hold.
		if (obj instanceof RestoreJob)
		{
			final RestoreJob other = (RestoreJob) obj;
			return this.restoreId == other.restoreId;
		}
		else if (obj instanceof Long)
		{
			// A Long holding the same id also counts as equal to this job.
			return this.restoreId == ((Long) obj).longValue();
		}

		return false;
	}

	/**
	 * A set of paths to restore as of a given timestamp.
	 */
	public class RestoreGroup implements Serializable
	{
		/**
		 * RestoreGroup is an inner class, so each instance holds and serializes a reference to its
		 * enclosing RestoreJob.
		 */
		static final long serialVersionUID = 3026851673905437012L;

		private final PathSet pathSet;

		private final long timestamp;

		/**
		 * Constructs RestoreGroup.
		 */
		public RestoreGroup(PathSet pathSet, long timestamp)
		{
			this.pathSet = pathSet;
			this.timestamp = timestamp;
		}

		public PathSet getPathSet()
		{
			return pathSet;
		}

		/**
		 * The timestamp is the ideal time to return data for, and so the files returned should be associated with this
		 * time.
		 */
		public long getTimestamp()
		{
			return timestamp;
		}

		@Override
		public String toString()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("RestoreGroup[");

			buffer.append("pathSet = ").append(pathSet);
			buffer.append(", timestamp = ").append(timestamp);

			buffer.append("]");
			return buffer.toString();
		}
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		// hashCode here comes from restoreId, not from object identity.
		b.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
		toString(b);
		b.append(", groups=").append(groups);
		b.append("]");
		return b.toString();
	}

	/**
	 * Defaults osGid to -1 for streams that do not contain it.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Field initializers do not run during deserialization. Without this line, a stream
		// lacking osGid would leave it at 0 instead of -1.
		osGid = -1;
		in.defaultReadObject();
	}

	/**
	 * Protected so subclasses can append their own fields to the same line.
	 */
	protected void toString(StringBuilder b)
	{
		b.append(restoreId);
		b.append(", " + sourceId + ":" + targetId);
		b.append(", userId=").append(userId);
		b.append(", restorePath=").append(restorePath);
		b.append(", problemCount=").append(problemCount);
		b.append(", overwrite=").append(overwrite);
		b.append(", validate=").append(validate);
		b.append(", allVersions=").append(allVersions);
		b.append(", lastRestoreFileId=").append(lastRestoreFileId);
		b.append(", osUid=").append(osUid);
		b.append(", osGid = ").append(osGid);
		b.append(", includeDeleted=").append(includeDeleted);
		b.append(", resumeTime=").append(resumeTime);
		b.append(", completed=").append(completed);
		b.append(", canceled=").append(canceled);
		b.append(", localRestore=").append(localRestore);
		// Only whether a password is set is printed, never the password itself.
		b.append(", dataPassword=").append(LangUtils.hasValue(dataPassword));
		b.append(", numFilesToRestore=").append(numFilesToRestore);
		b.append(", numBytesToRestore=").append(numBytesToRestore);
		b.append(", numFilesRestored=").append(numFilesRestored);
		b.append(", numBytesRestored=").append(numBytesRestored);
		b.append(", sessionTimestamp=").append(sessionTimestamp);
	}

}
