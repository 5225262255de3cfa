/*
 * Holds the progress counters and state of one restore between a source id and a target id. init
 * loads totals and already-restored counts from a RestoreJob; restoreBackupData adds each chunk's
 * source length to both the current-file and overall byte counts, and fileRestoreDone corrects the
 * overall total to the size expected for the finished file. Byte increases also build up in a
 * transient counter that logs toProgressString at INFO once enough bytes pass. restoring() and
 * stopped(job) switch the state flags. Problem results are kept per output path in a transient
 * map, with their count in a serialized field; getCopy copies through Serializer and carries the
 * map across.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.save.BackupData;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Serializer;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RestoreStats implements Serializable, Comparable<RestoreStats> {

	private static final long serialVersionUID = -7801267457048573562L;

	private static final Logger log = Logger.getLogger(RestoreStats.class.getName());

	/**
	 * Byte thresholds for progress logging: 1 MB when FINER is enabled, 25 MB otherwise.
	 */
	private static final long SHORT_PROGRESS_COUNT = (1024 * 1024); // 1MB
	private static final long LONG_PROGRESS_COUNT = SHORT_PROGRESS_COUNT * 25; // 25 MB - default progress displayed

	private final long sourceId;
	private final long targetId;
	private final Stopwatch stopwatch = new Stopwatch(); // for all items to restore
	private int numFilesToRestore;
	private long numBytesToRestore;
	private int numFilesRestored;
	private long numBytesRestored;
	private double receiveRateInBytesPerSec;
	private double sendRateInBytesPerSec;
	/**
	 * The key is the output path of the result.
	 */
	private transient Map<String, RestoreResult> problemResults = new LinkedHashMap<String, RestoreResult>();
	/**
	 * Tracked separately from problemResults.size() because problemResults is transient.
	 */
	private int problemCount;

	private boolean selectedForRestore;
	private boolean restoring;
	private boolean stopped;
	// completed is true if the restore JOB was completed, not whether this file was restored
	private boolean completed;
	/**
	 * Null until stopped with a completed job; restoring() clears it again.
	 */
	private Long completedTimeInMillis;
	private long restoreId = 0;
	private final boolean isBackupTarget;
	/**
	 * Bytes added since the last progress log line; zeroed by init and after each line.
	 */
	private transient long progressCount;

	/**
	 * Per-file progress, set by setCurrentFile and moved by restoreBackupData and fileRestoreDone.
	 */
	private File currentFile;
	private long currentNumBytesToRestore;
	private long currentNumBytesRestored;

	public RestoreStats(long sourceId, long targetId, boolean isBackupTargetHost) {
		this.sourceId = sourceId;
		this.targetId = targetId;
		this.isBackupTarget = isBackupTargetHost;
	}

	/**
	 * restoring() runs first to clear the stop and completion flags. The byte count is assigned
	 * from the job, but the file count is added to the current value, for example 0 plus the job's
	 * 40 gives 40.
	 */
	public void init(RestoreJob job) {
		setRestoreId(job.getRestoreId());
		restoring();
		setNumFilesToRestore(job.getNumFilesToRestore());
		setNumBytesToRestore(job.getNumBytesToRestore());
		this.numBytesRestored = job.getNumBytesRestored();
		incrementNumFilesRestored(job.getNumFilesRestored());
		this.progressCount = 0;
	}

	public long getSourceId() {
		return sourceId;
	}

	public long getTargetId() {
		return targetId;
	}

	public boolean isBackupTarget() {
		return isBackupTarget;
	}

	public Stopwatch getStopwatch() {
		return stopwatch;
	}

	public int getNumFilesToRestore() {
		return numFilesToRestore;
	}

	public void setNumFilesToRestore(int numFilesToRestore) {
		this.numFilesToRestore = numFilesToRestore;
	}

	public long getNumBytesToRestore() {
		return numBytesToRestore;
	}

	public void setNumBytesToRestore(long numBytesToRestore) {
		this.numBytesToRestore = numBytesToRestore;
	}

	public int getNumFilesRestored() {
		return numFilesRestored;
	}

	/**
	 * Each chunk's source length moves both the current-file and overall counts by the same
	 * amount.
	 */
	public void restoreBackupData(BackupData backupData) {
		long numSourceBytes = backupData.getSourceLength();
		adjustCurrentNumBytesRestored(numSourceBytes);
		adjustNumBytesRestored(numSourceBytes);
	}

	/**
	 * Directories count toward bytes but not toward the file count.
	 */
	public void fileRestoreDone(SecureFileVersion fileVersion) {
		// increment the number of files restored (directories are ignored)
		if (!fileVersion.isDirectory()) {
			incrementNumFilesRestored(1);
		}
		// Adjust the number of bytes restored to reflect the number of bytes
		// originally queued to restore for the current file.
		long bytesTodo = getCurrentNumBytesToRestore();
		if (bytesTodo > 0) {
			long bytesCompleted = getCurrentNumBytesRestored();
			// Example: 1000 bytes expected and 900 received gives +100; 1100 received gives -100.
			// With nothing expected (0) no correction is made.
			long adjustment = bytesTodo - bytesCompleted; // this can be negative OR positive
			if (adjustment != 0) {
				adjustCurrentNumBytesRestored(adjustment);
				adjustNumBytesRestored(adjustment);
			}
		}

	}

	/**
	 * The increment is a long, but the sum is narrowed to int.
	 */
	private void incrementNumFilesRestored(long increment) {
		numFilesRestored = (int) (numFilesRestored + increment);
	}

	public long getNumBytesRestored() {
		return numBytesRestored;
	}

	/**
	 * Negative adjustments lower the total but never reduce progressCount. Example without FINER:
	 * 1 MB passes the first test, but nothing logs until 25 MB has built up, after which the
	 * counter starts again at 0.
	 */
	private void adjustNumBytesRestored(long adjustment) {
		numBytesRestored += adjustment;
		if (adjustment > 0) {
			progressCount += adjustment;
			if (progressCount >= SHORT_PROGRESS_COUNT) {
				// DEBUG has to be 1MB; INFO is every 25MB of transfer
				long displayCount = (log.isLoggable(Level.FINER) ? SHORT_PROGRESS_COUNT : LONG_PROGRESS_COUNT);
				if (progressCount >= displayCount) {
					log.info((isBackupTarget ? "BT:: RESTORE: " : "BS:: RESTORE: ") + toProgressString());
					progressCount = 0;
				}
			}
		}
	}

	/**
	 * @return the ratio of bytes restored to bytes to restore
	 */
	public double getCompletionRatio() {
		// Prefer 0.0 to NaN
		double ratio = MathUtils.getRatio(numBytesRestored, numBytesToRestore);
		// Clamped to 0..1, so 120 restored of 100 reports 1.0, not 1.2.
		if (ratio < 0) ratio = 0.0;
		else if (ratio > 1.0) ratio = 1.0;
		return ratio;
	}

	public String getPercentCompleteText() {
		return new DecimalFormat("0.00%").format(getCompletionRatio());
	}

	public double getReceiveRateInBytesPerSec() {
		return receiveRateInBytesPerSec;
	}

	public void setReceiveRateInBytesPerSec(double receiveRate) {
		this.receiveRateInBytesPerSec = receiveRate;
	}

	public double getSendRateInBytesPerSec() {
		return sendRateInBytesPerSec;
	}

	public void setSendRateInBytesPerSec(double sendRate) {
		this.sendRateInBytesPerSec = sendRate;
	}

	/**
	 * Bytes left at the current receive rate; toProgressString multiplies the result by 1000
	 * before formatting it as elapsed time.
	 */
	public double getEstimatedTimeRemainingToReceive() {
		long remaining = numBytesToRestore - numBytesRestored;
		return MathUtils.getDuration(remaining, receiveRateInBytesPerSec);
	}

	public Collection<RestoreResult> getProblemResults() {
		return problemResults.values();
	}

	/**
	 * Keyed by output path: a second result for the same path replaces the stored one, is not
	 * counted again and returns false.
	 */
	public boolean addProblemResult(RestoreResult result) {
		boolean added = false;
		if (problemResults.put(result.getOutputPath(), result) == null) {
			problemCount++;
			added = true;
		}
		return added;
	}

	public int getProblemCount() {
		return problemCount;
	}

	public File getCurrentFile() {
		return currentFile;
	}

	/**
	 * Starting a new file zeroes its received count, which fileRestoreDone later compares against
	 * the expected size.
	 */
	public void setCurrentFile(File currentFile, long currentNumBytesToRestore) {
		this.currentFile = currentFile;
		this.currentNumBytesToRestore = currentNumBytesToRestore;
		this.currentNumBytesRestored = 0;
	}

	public long getCurrentNumBytesToRestore() {
		return currentNumBytesToRestore;
	}

	public long getCurrentNumBytesRestored() {
		return currentNumBytesRestored;
	}

	private void adjustCurrentNumBytesRestored(long adjustment) {
		this.currentNumBytesRestored += adjustment;
	}

	/**
	 * @return the ratio of bytes restored to bytes to restore for the current file
	 */
	public double getCurrentFileCompletionRatio() {
		// Unlike getCompletionRatio, this ratio is not clamped.
		return MathUtils.getRatio(currentNumBytesRestored, currentNumBytesToRestore);
	}

	public String getCurrentFilePercentCompleteText() {
		return new DecimalFormat("0.00%").format(getCurrentFileCompletionRatio());
	}

	public boolean isSelectedForRestore() {
		return selectedForRestore;
	}

	public void setSelectedForRestore(boolean selectedForRestore) {
		this.selectedForRestore = selectedForRestore;
	}

	public long getRestoreId() {
		return restoreId;
	}

	public void setRestoreId(long id) {
		this.restoreId = id;
	}

	public void restoring() {
		this.restoring = true;
		this.stopped = false;
		this.completed = false;
		this.completedTimeInMillis = null;
	}

	/**
	 * The completion time is updated only when the job completed; otherwise it keeps its value,
	 * null after restoring().
	 */
	public void stopped(RestoreJob job) {
		if (job.isCompleted()) this.completedTimeInMillis = job.getCompletedTimeInMillis();
		this.completed = job.isCompleted();
		this.stopped = true;
		this.restoring = false;
	}

	public boolean isRestoring() {
		return restoring;
	}

	public boolean isStopped() {
		return stopped;
	}

	public boolean isCompleted() {
		return completed;
	}

	public Long getCompletedTimeInMillis() {
		return completedTimeInMillis;
	}

	/**
	 * problemResults is transient, so it does not survive the serialized copy and is rebuilt from
	 * this object's entries. The map is new, but its RestoreResult values are the same objects.
	 */
	public RestoreStats getCopy() {
		try {
			RestoreStats copy = (RestoreStats) Serializer.copy(this);
			copy.problemResults = new LinkedHashMap<String, RestoreResult>(this.problemResults);
			return copy;
		} catch (Exception e) {
			throw new DebugRuntimeException("Exception copying stats " + this + ", " + e, e);
		}
	}

	/**
	 * Default sort is by target, then source
	 */
	public int compareTo(RestoreStats rs) {
		// Orders by target id, then source id: target 1/source 9 sorts before target 2/source 1.
		if (rs.targetId != this.targetId) return (this.targetId < rs.targetId ? -1 : 1);
		return (this.sourceId < rs.sourceId ? -1 : (this.sourceId == rs.sourceId ? 0 : 1));
	}

	@Override
	public String toString() {
		DecimalFormat per = new DecimalFormat("0.00%");
		DecimalFormat rate = new DecimalFormat("0.000");
		StringBuilder buffer = new StringBuilder();
		buffer.append("RestoreStats[").append((isBackupTarget ? "BT " : "BS "));
		buffer.append("sourceId = ").append(sourceId);
		buffer.append(", targetId = ").append(targetId);
		buffer.append(", restoreId = ").append(restoreId);
		buffer.append(", selectedForRestore = ").append(selectedForRestore);
		buffer.append(", restoring = ").append(restoring);
		buffer.append(", completed = ").append(completed);
		buffer.append(", completedTimeInMillis = ").append(completedTimeInMillis);
		buffer.append(", stopwatch = ").append(stopwatch);
		buffer.append(", numFilesToRestore = ").append(numFilesToRestore);
		buffer.append(", numBytesToRestore = ").append(numBytesToRestore);
		buffer.append(", numFilesRestored = ").append(numFilesRestored);
		buffer.append(", numBytesRestored = ").append(numBytesRestored);
		buffer.append(", %complete = ").append(per.format(getCompletionRatio()));
		buffer.append(", receiveRateInBytesPerSec(B/s) = ").append(rate.format(receiveRateInBytesPerSec));
		buffer.append(", sendRateInBytesPerSec(B/s) = ").append(rate.format(sendRateInBytesPerSec));
		buffer.append(", estimatedTimeRemaining = ").append(rate.format(getEstimatedTimeRemainingToReceive()));
		buffer.append(", currentNumBytesToRestore = ").append(currentNumBytesToRestore);
		buffer.append(", currentNumBytesRestored = ").append(currentNumBytesRestored);
		buffer.append(", %completeCurrentFile = ").append(per.format(getCurrentFileCompletionRatio()));
		buffer.append(", problemCount = ").append(problemCount);
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Current-file percentage and time remaining are shown only on the target side. The rate uses
	 * the receive rate on the target and the send rate otherwise, divided by 1024 to give KB per
	 * second.
	 */
	public String toProgressString() {
		DecimalFormat per = new DecimalFormat("0.0%");
		DecimalFormat rate = new DecimalFormat("0.0");
		StringBuilder b = new StringBuilder();
		b.append(sourceId + ">" + targetId);
		b.append(", elapsed = ").append(stopwatch);
		b.append(", #files todo = ").append(numFilesToRestore);
		b.append(", #files restored = ").append(numFilesRestored);
		b.append(", #bytes todo = ").append(com.renrilin.io.Byte.formatSmartly(numBytesToRestore));
		b.append(", #bytes restored = ").append(com.renrilin.io.Byte.formatSmartly(numBytesRestored));
		b.append(", %complete = ").append(per.format(getCompletionRatio()));
		// if restoring from the backup target to the backup source, display current file info
		if (isBackupTarget) {
			b.append(", %complete current file = ").append(per.format(getCurrentFileCompletionRatio()));
			b.append(", est rem = ").append(
				Time.getLoggingElapsedTimeShortString(Math.round((1000 * getEstimatedTimeRemainingToReceive()))));
		}
		b.append(", rate = ").append(rate.format((isBackupTarget ? receiveRateInBytesPerSec : sendRateInBytesPerSec) / 1024.0))
			.append(" KBps");
		b.append(", problemCount = ").append(problemCount);
		return b.toString();
	}
}
