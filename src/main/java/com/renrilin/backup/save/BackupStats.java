/*
 * Holds the statistics for one source/target pair. The same class serves both the backup source
 * and the backup target, and the isBackupTarget flag decides which rate, log prefix and timings
 * are reported. There are lifetime totals, scan counters, remaining-work counters and per-session
 * counters. The session counters are fed incrementally through the adjust and increment methods.
 * Remaining bytes are reduced by the progress of whichever FileTodo is in flight, and that figure
 * drives the completion ratio, the estimated time remaining and the progress strings.
 * incrementSessionActualBytesSent throttles progress logging with two transient counters, and
 * clone copies the whole object through Serializer.copy.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.io.Serializer;
import com.renrilin.io.filewatcher.ScheduledFileQueue;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Time;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple class to hold backup statistics for a source/target pair, used on both the backup source and the backup
 * target.
 */
public final class BackupStats implements Serializable {
    /**
     * Fixed serialization identity; changing it makes previously serialized instances fail to
     * deserialize into this class.
     */
    static final long serialVersionUID = 1271378455945366831L;
    private static final Logger log = Logger.getLogger(BackupStats.class.getName());
    /**
     * Byte thresholds for progress logging: 1,048,576 bytes (1 MiB) when FINER is loggable,
     * otherwise 26,214,400 bytes (25 MiB).
     */
    private static final long SHORT_PROGRESS_COUNT = 1024 * 1024;
    private static final long LONG_PROGRESS_COUNT = 25 * 1024 * 1024;
    /**
     * Ten minutes in milliseconds (600,000). Once at least SHORT_PROGRESS_COUNT bytes have
     * accumulated, a log line is forced when this much time has passed since the last one.
     */
    private static final long PROGRESS_DURATION = 10 * 60 * 1000;
    /**
     * Transient, so Java serialization does not write these throttling counters; a deserialized
     * copy starts with both at zero.
     */
    private transient long progressCount;
    /**
     * Starts at 0, so the first time progressCount reaches 1 MiB the elapsed duration is huge and
     * a line is logged at once, even below 25 MiB.
     */
    private transient long lastProgressTz;

    private final long sourceId;
    private final long targetId;
    private final boolean isBackupTarget;
    /**
     * Built once in the constructor as "source>target", for example 12 and 34 give "12>34", and
     * used as the key text in both string forms.
     */
    private final String idPair;

    private int numFilesBackedUp;
    private long manifestSize;
    private long dataSize;
    /**
     * Starts at -1, while reset() sets it to 0; tod() prints either one as the raw number rather
     * than a date.
     */
    private long lastBackupTimestamp = -1;
    private long resumeTime;
    private boolean selectedForBackup;
    private boolean validating;
    private SyncProgressStats syncProgressStats;
    private boolean backingUp;
    private OutOfSpaceStats outOfSpace;
    private long outOfSpaceTimestamp;
    private BackupNotReadyCode backupNotReadyCode;
    private long remoteManifestSize;

    private ArchiveMaintenanceStats archiveMaintenanceStats;
    private ArchiveMaintenanceStats cacheMaintenanceStats;
    private CompactStats compactStats;
    private long nextBackupTimestamp;

    /*
     * Scan stats
     */
    private boolean scanning;
    private int numFilesScanned;
    private long numBytesScanned;

    /*
     * To Do stats
     */
    private int numRemainingFilesToBackup;
    private long numRemainingSourceBytes;

    /*
     * This session's stats
     */
    private long sessionSourceBytesCompleted;
    /**
     * Stamped at construction and on every set or adjust of sessionSourceBytesCompleted, so it
     * marks the last time completed bytes changed.
     */
    private long sessionLastSourceBytesCompletedTimestamp = System.currentTimeMillis();
    private long sessionActualBytesSent;
    private int sessionFilesCompleted;
    private FileTodo analyzingFileTodo;
    private FileTodo sendingFileTodo;
    private final Stopwatch sessionStopwatch = new Stopwatch();
    /**
     * Effective rate used as the divisor for the estimated time remaining, and shown as "effective
     * speed" only when positive.
     */
    private double sessionCompletedRateInBytesPerSec;

    private double receiveRateInBytesPerSec;
    private double sendRateInBytesPerSec;
    /**
     * -1 marks a value that has not been set; adjustEstimatedFreeSpace ignores adjustments until a
     * real value is stored.
     */
    private long estimatedFreeSpace = -1;
    private long minimumFreeSpace = -1;

    /*
     * Source bytes received that are not yet counted in numRemainingSourceBytes; used when no file todo is in
     * progress. Reset whenever numRemainingSourceBytes is set.
     */
    private long numSourceBytesReceived;

    /*
     * Scheduled file stats - information about the todo list.
     */
    private int numScheduledFiles;
    private long numScheduledBytes;

    /*
     * Next scheduled time reported by the scheduled file queue.
     */
    private long nextScheduledTime;

    /*
     * Timings
     */
    private final Duration readDuration = new Duration();
    private final Duration deltaDuration = new Duration();
    private final Duration compressDuration = new Duration();
    private final Duration encryptDuration = new Duration();
    private final Duration receiveDuration = new Duration();

    /**
     * Create a new instance that is associated with the specified source and target id's, and whether it is kept on
     * the backup target or not.
     *
     * @param sourceId the warehouse source id associated with the stats.
     * @param targetId the warehouse target id associated with the stats.
     * @param isBackupTarget true if these stats belong to the backup target.
     */
    public BackupStats(long sourceId, long targetId, boolean isBackupTarget) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.isBackupTarget = isBackupTarget;
        // The pair string is fixed here because both ids are final.
        this.idPair = sourceId + ">" + targetId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public String getIdPair() {
        return idPair;
    }

    public boolean isBackupTarget() {
        return isBackupTarget;
    }

    public void reset() {
        numFilesBackedUp = 0;

        manifestSize = 0;
        dataSize = 0;
        receiveRateInBytesPerSec = 0.0;
        sendRateInBytesPerSec = 0.0;
        lastBackupTimestamp = 0;

        // Reset todo stats
        resetFileTodoStats();

        // Reset run stats
        resetBackupRunStats();
    }

    /**
     * Leaves numSourceBytesReceived and nextScheduledTime as they are; only
     * setNumRemainingSourceBytes clears numSourceBytesReceived.
     */
    public void resetFileTodoStats() {
        numRemainingFilesToBackup = 0;
        numRemainingSourceBytes = 0;
        numScheduledFiles = 0;
        numScheduledBytes = 0;
    }

    public void resetBackupRunStats() {
        sessionSourceBytesCompleted = 0;
        sessionLastSourceBytesCompletedTimestamp = System.currentTimeMillis();
        sessionActualBytesSent = 0;
        progressCount = 0;
        analyzingFileTodo = null;
        sendingFileTodo = null;
        sessionFilesCompleted = 0;
        sessionStopwatch.reset();
        sessionCompletedRateInBytesPerSec = 0.0;
        readDuration.reset();
        deltaDuration.reset();
        compressDuration.reset();
        encryptDuration.reset();
        receiveDuration.reset();
    }

    public int getNumFilesBackedUp() {
        return numFilesBackedUp;
    }

    public void setNumFilesBackedUp(int numBackupFiles) {
        this.numFilesBackedUp = numBackupFiles;
    }

    /**
     * Clamped at zero, for example 3 plus -5 gives 0 rather than -2.
     */
    public void adjustNumFilesBackedUp(int adjustment) {
        this.numFilesBackedUp += adjustment;

        if (numFilesBackedUp < 0) {
            numFilesBackedUp = 0;
        }
    }

    public int getNumRemainingFilesToBackup() {
        return numRemainingFilesToBackup;
    }

    /**
     * A negative count passed in is stored as 0.
     */
    public void setNumRemainingFilesToBackup(int numRemainingFilesToBackup) {
        this.numRemainingFilesToBackup = numRemainingFilesToBackup;

        if (this.numRemainingFilesToBackup < 0) {
            this.numRemainingFilesToBackup = 0;
        }
    }

    public void adjustNumRemainingFilesToBackup(int adjustment) {
        this.numRemainingFilesToBackup += adjustment;

        if (numRemainingFilesToBackup < 0) {
            numRemainingFilesToBackup = 0;
        }
    }

    public long getNumRemainingSourceBytes() {
        return numRemainingSourceBytes;
    }

    /**
     * A freshly set remaining total already covers any bytes received so far, so the received
     * counter is cleared before that total is clamped at zero.
     */
    public void setNumRemainingSourceBytes(long numRemainingSourceBytes) {
        this.numRemainingSourceBytes = numRemainingSourceBytes;
        this.numSourceBytesReceived = 0;

        if (this.numRemainingSourceBytes < 0) {
            this.numRemainingSourceBytes = 0;
        }
    }

    /**
     * Unlike the setter, this keeps numSourceBytesReceived, so bytes already received stay
     * subtracted from the new total.
     */
    public void adjustNumRemainingSourceBytes(long adjustment) {
        this.numRemainingSourceBytes += adjustment;

        if (numRemainingSourceBytes < 0) {
            numRemainingSourceBytes = 0;
        }
    }

    public void adjustNumSourceBytesReceived(long adjustment) {
        this.numSourceBytesReceived += adjustment;
    }

    /**
     * Copies the file count, byte count and next scheduled time from one queue snapshot through
     * the plain setters.
     */
    public void updateScheduleFileStats(ScheduledFileQueue.ScheduledFileStats scheduledFileStats) {
        setNumScheduledFiles(scheduledFileStats.getNumFiles());
        setNumScheduledBytes(scheduledFileStats.getNumBytes());
        setNextScheduledTime(scheduledFileStats.getNextScheduledTime());
    }

    public int getNumScheduledFiles() {
        return numScheduledFiles;
    }

    public void setNumScheduledFiles(int numScheduledFiles) {
        this.numScheduledFiles = numScheduledFiles;
    }

    public long getNumScheduledBytes() {
        return numScheduledBytes;
    }

    public void setNumScheduledBytes(long numScheduledBytes) {
        this.numScheduledBytes = numScheduledBytes;
    }

    public long getNextScheduledTime() {
        return nextScheduledTime;
    }

    public void setNextScheduledTime(long nextScheduledTime) {
        this.nextScheduledTime = nextScheduledTime;
    }

    public final Duration getReadDuration() {
        return readDuration;
    }

    public final Duration getDeltaDuration() {
        return deltaDuration;
    }

    public final Duration getCompressDuration() {
        return compressDuration;
    }

    public final Duration getEncryptDuration() {
        return encryptDuration;
    }

    public Duration getReceiveDuration() {
        return receiveDuration;
    }

    public long getManifestSize() {
        return manifestSize;
    }

    public void setManifestSize(long backupSize) {
        this.manifestSize = backupSize;
    }

    /**
     * Not clamped, unlike the file counters, so a large negative adjustment can leave the size
     * below zero.
     */
    public void adjustManifestSize(long adjustment) {
        this.manifestSize += adjustment;
    }

    public long getDataSize() {
        return dataSize;
    }

    public void setDataSize(long dataSize) {
        this.dataSize = dataSize;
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
     * Divides the remaining bytes (optionally reduced by in-flight progress) by the session
     * completion rate through MathUtils.getDuration. toProgressString treats the result as seconds
     * by multiplying it by 1000.
     */
    public double getEstimatedTimeRemaining(boolean includeTodo) {
        long numSourceBytes = includeTodo ? getNumRemainingSourceBytesAdjustedWithTodo() : getNumRemainingSourceBytes();
        return MathUtils.getDuration(numSourceBytes, sessionCompletedRateInBytesPerSec);
    }

    public long getLastBackupTimestamp() {
        return lastBackupTimestamp;
    }

    public void setLastBackupTimestamp(long lastBackupTimestamp) {
        this.lastBackupTimestamp = lastBackupTimestamp;
    }

    public boolean isOutOfSpace() {
        return (outOfSpace != null);
    }

    public OutOfSpaceStats getOutOfSpace() {
        return outOfSpace;
    }

    public void setOutOfSpace(OutOfSpaceStats outOfSpace) {
        this.outOfSpace = outOfSpace;
        // Records when the out-of-space condition was set; clearing it with null also zeroes the
        // timestamp, which tod() then prints as 0.
        this.outOfSpaceTimestamp = (outOfSpace != null) ? System.currentTimeMillis() : 0;
    }

    public long getOutOfSpaceTimestamp() {
        return outOfSpaceTimestamp;
    }

    public BackupNotReadyCode getBackupNotReadyCode() {
        return backupNotReadyCode;
    }

    public void setBackupNotReadyCode(BackupNotReadyCode backupNotReadyCode) {
        this.backupNotReadyCode = backupNotReadyCode;
    }

    /**
     * Ready exactly when no not-ready code is stored.
     */
    public boolean isBackupReady() {
        return (backupNotReadyCode == null);
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public int getNumFilesScanned() {
        return numFilesScanned;
    }

    public void setNumFilesScanned(int numFilesScanned) {
        this.numFilesScanned = numFilesScanned;
    }

    public long getNumBytesScanned() {
        return numBytesScanned;
    }

    public void setNumBytesScanned(long numBytesScanned) {
        this.numBytesScanned = numBytesScanned;
    }

    public long getRemoteManifestSize() {
        return remoteManifestSize;
    }

    public void setRemoteManifestSize(long remoteManifestSize) {
        this.remoteManifestSize = remoteManifestSize;
    }

    public void incrementRemoteManifestSize(long increment) {
        remoteManifestSize += increment;
    }

    public boolean isSelectedForBackup() {
        return selectedForBackup;
    }

    public void setSelectedForBackup(boolean selectedForBackup) {
        this.selectedForBackup = selectedForBackup;
    }

    public boolean isValidating() {
        return validating;
    }

    public void setValidating(boolean validating) {
        this.validating = validating;
        // Ending validation discards the sync progress, so toString cannot show stale progress.
        if (!validating) {
            setSyncProgressStats(null);
        }
    }

    public SyncProgressStats getSyncProgressStats() {
        return syncProgressStats;
    }

    public void setSyncProgressStats(SyncProgressStats syncProgressStats) {
        this.syncProgressStats = syncProgressStats;
    }

    public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
        return archiveMaintenanceStats;
    }

    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats maintenanceState) {
        this.archiveMaintenanceStats = maintenanceState;
    }

    public ArchiveMaintenanceStats getCacheMaintenanceStats() {
        return cacheMaintenanceStats;
    }

    public void setCacheMaintenanceStats(ArchiveMaintenanceStats cacheMaintenanceStats) {
        this.cacheMaintenanceStats = cacheMaintenanceStats;
    }

    public CompactStats getCompactStats() {
        return compactStats;
    }

    public void setCompactStats(CompactStats compactStats) {
        this.compactStats = compactStats;
    }

    public long getNextBackupTimestamp() {
        return nextBackupTimestamp;
    }

    public void setNextBackupTimestamp(long nextBackupTimestamp) {
        this.nextBackupTimestamp = nextBackupTimestamp;
    }

    public boolean isBackingUp() {
        return backingUp;
    }

    public void setBackingUp(boolean backingUp) {
        this.backingUp = backingUp;
    }

    public long getSessionSourceBytesCompleted() {
        return sessionSourceBytesCompleted;
    }

    public void setSessionSourceBytesCompleted(long sessionSourceBytesCompleted) {
        this.sessionSourceBytesCompleted = sessionSourceBytesCompleted;
        // Each change of completed bytes refreshes the timestamp, even if the value passed in is
        // unchanged.
        this.sessionLastSourceBytesCompletedTimestamp = System.currentTimeMillis();
    }

    public void adjustSessionSourceBytesCompleted(long adjustment) {
        this.sessionSourceBytesCompleted += adjustment;
        this.sessionLastSourceBytesCompletedTimestamp = System.currentTimeMillis();
    }

    public double getCurrentCompressionRatio() {
        // Computed from actual bytes sent against source bytes completed in this session, through
        // Byte.getCompressionRatio.
        return com.renrilin.io.Byte.getCompressionRatio(this.sessionActualBytesSent, this.sessionSourceBytesCompleted);
    }

    public long getSessionLastSourceBytesCompletedTimestamp() {
        return sessionLastSourceBytesCompletedTimestamp;
    }

    public long getSessionActualBytesSent() {
        return sessionActualBytesSent;
    }

    /**
     * Progress logging works on the bytes accumulated since the last log line. Below 1 MiB nothing
     * is checked. At or above it, a line is logged if the accumulated bytes reach the display
     * threshold or more than ten minutes have passed. Example without FINER: after the first line,
     * sending 2 MiB in ten seconds logs nothing; 25 MiB, or 1 MiB after more than ten minutes,
     * logs and resets both counters. A stalled transfer never logs, because the time check needs 1
     * MiB first.
     */
    public void incrementSessionActualBytesSent(long increment) {
        this.sessionActualBytesSent += increment;

        /*
         * Log progress every megabyte at FINER, otherwise every 25 megabytes or after 10 minutes.
         */
        this.progressCount += increment;
        if (this.progressCount >= SHORT_PROGRESS_COUNT) {
            // With FINER enabled, every accumulated MiB is logged; otherwise 25 MiB is needed
            // unless the time limit has passed.
            long displayCount = log.isLoggable(Level.FINER) ? SHORT_PROGRESS_COUNT : LONG_PROGRESS_COUNT;
            long duration = System.currentTimeMillis() - this.lastProgressTz;
            if ((this.progressCount >= displayCount) || (duration > PROGRESS_DURATION)) {
                // The prefix tells target lines ("BT:: ") from source lines ("BS:: ").
                log.info((this.isBackupTarget ? "BT:: " : "BS:: ") + toProgressString());
                this.progressCount = 0;
                this.lastProgressTz = System.currentTimeMillis();
            }
        }
    }

    /**
     * Completion ratio using getNumRemainingSourceBytesAdjustedWithTodo() for the remaining bytes.
     */
    public double getCompletionRatio() {
        return getCompletionRatio(true);
    }

    /**
     * top is the scanned bytes already done. Example: 1000 scanned and 250 remaining give 750/1000
     * = 0.75. When the adjusted remaining figure is negative, top exceeds bottom and the ratio is
     * capped at 1 instead of exceeding it.
     */
    public double getCompletionRatio(boolean includeTodo) {
        long rem = includeTodo ? getNumRemainingSourceBytesAdjustedWithTodo() : getNumRemainingSourceBytes();
        long top = numBytesScanned - rem;
        long bottom = numBytesScanned;
        return (top > bottom) ? 1 : MathUtils.getRatio(top, bottom);
    }

    public long getNumRemainingSourceBytesAdjustedWithTodo() {
        long todoCompletedBytes = 0;

        FileTodo todo = getSendingFileTodo();
        if (todo != null && !todo.isDoneSending()) {
            todoCompletedBytes = todo.getNumSourceBytesCompleted();
        } else {
            todo = getAnalyzingFileTodo();
            if (todo != null && !todo.isDoneAnalyzing()) {
                todoCompletedBytes = todo.getNumSourceBytesAnalyzed();
            } else if (numSourceBytesReceived > 0) {
                todoCompletedBytes = numSourceBytesReceived;
            }
        }

        return numRemainingSourceBytes - todoCompletedBytes;
    }

    /**
     * Two decimal places, for example a ratio of 0.75 gives "75.00%".
     */
    public String getPercentCompleteText(boolean includeTodo) {
        return new DecimalFormat("0.00%").format(getCompletionRatio(includeTodo));
    }

    public int getSessionFilesCompleted() {
        return sessionFilesCompleted;
    }

    public void incrementSessionFilesCompleted(int increment) {
        this.sessionFilesCompleted += increment;
    }

    /**
     * Returns the total number of file todo's (completed plus remaining).
     *
     * @return the total number of file todo's (completed plus remaining).
     */
    public int getTotalNumFiles() {
        // Counts this session's completed files plus the files still remaining, not the lifetime
        // numFilesBackedUp.
        return this.numRemainingFilesToBackup + this.sessionFilesCompleted;
    }

    public FileTodo getAnalyzingFileTodo() {
        return analyzingFileTodo;
    }

    public void setAnalyzingFileTodo(FileTodo analyzingFileTodo) {
        this.analyzingFileTodo = analyzingFileTodo;
    }

    public FileTodo getSendingFileTodo() {
        return sendingFileTodo;
    }

    public void setSendingFileTodo(FileTodo currentFileTodo) {
        this.sendingFileTodo = currentFileTodo;
    }

    public Stopwatch getSessionStopwatch() {
        return sessionStopwatch;
    }

    public double getSessionCompletedRateInBytesPerSec() {
        return sessionCompletedRateInBytesPerSec;
    }

    public void setSessionCompletedRateInBytesPerSec(double completedRateInBytesPerSec) {
        this.sessionCompletedRateInBytesPerSec = completedRateInBytesPerSec;
    }

    public long getEstimatedFreeSpace() {
        return estimatedFreeSpace;
    }

    public void setEstimatedFreeSpace(long estimatedFreeSpace) {
        this.estimatedFreeSpace = estimatedFreeSpace;
    }

    public void adjustEstimatedFreeSpace(long adjustment) {
        if (estimatedFreeSpace > -1) { // -1 means uninitialized
            estimatedFreeSpace += adjustment;
        }
    }

    public long getMinimumFreeSpace() {
        return minimumFreeSpace;
    }

    public void setMinimumFreeSpace(long minimumFreeSpace) {
        this.minimumFreeSpace = minimumFreeSpace;
    }

    public long getResumeTime() {
        return resumeTime;
    }

    public void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    public boolean isPaused() {
        // Paused while the resume time lies in the future.
        return getRemainingResumeInMillis() > 0;
    }

    public long getRemainingResumeInMillis() {
        // Clamped at zero, so a resume time of 0 or one already passed reports 0 and isPaused() is
        // false.
        long remaining = resumeTime - Time.getNowInMillis();
        remaining = (remaining > 0) ? remaining : 0;
        return remaining;
    }

    /**
     * A new BackupUsageStats built from this instance on every call.
     */
    public BackupUsageStats getBackupUsageStats(boolean backupActivity) {
        return new BackupUsageStats(this, backupActivity);
    }

    /**
     * Returns a copy, completely disconnected from the original.
     *
     * @return a copy, completely disconnected from the original.
     */
    @Override
    public Object clone() {
        // Copies through Serializer.copy instead of super.clone. Any Throwable raised during the
        // copy, Errors included, is rethrown wrapped in an unchecked RuntimeException.
        try {
            Object o = Serializer.copy(this);
            return o;
        } catch (Throwable t) {
            throw new RuntimeException("Unable to clone BackupStats.", t);
        }
    }

    /*
     * Progress summary used for logging (sizes, rate, eta, etc.)
     */
    public String toProgressString() {
        // A compact one-line summary for the periodic progress log, using one decimal place for
        // percentages and rates.
        DecimalFormat per = new DecimalFormat("0.0%");
        DecimalFormat rate = new DecimalFormat("0.0");

        StringBuilder b = new StringBuilder();
        b.append(getIdPair());
        b.append(", scanned = ").append(numFilesScanned).append(" (")
                .append(com.renrilin.io.Byte.formatSmartly(numBytesScanned)).append(")");
        if (scanning) {
            b.append(" *scanning*");
        }
        b.append(", #files todo = ").append(numRemainingFilesToBackup);
        b.append(", #files completed = ").append(sessionFilesCompleted);
        // Uses the in-flight adjusted figure, so the byte count moves while a single large file is
        // being processed.
        b.append(", #bytes todo = ")
                .append(com.renrilin.io.Byte.formatSmartly(getNumRemainingSourceBytesAdjustedWithTodo()));
        b.append(", #bytes completed = ").append(com.renrilin.io.Byte.formatSmartly(sessionSourceBytesCompleted));
        b.append(", #bytes sent = ").append(com.renrilin.io.Byte.formatSmartly(sessionActualBytesSent));
        b.append(", (").append(per.format(getCurrentCompressionRatio())).append(" compression)");
        b.append(", elapsed = ").append(sessionStopwatch);
        // The estimate is in seconds and is converted to milliseconds and rounded for the
        // elapsed-time formatter.
        b.append(", est rem = ").append(
                Time.getLoggingElapsedTimeShortString(Math.round(1000 * getEstimatedTimeRemaining(true))));
        // The target reports its send rate and the source its receive rate, in KiB per second; for
        // example 51,200 B/s shows as "50.0".
        b.append(", rate = ").append(rate.format((isBackupTarget ? sendRateInBytesPerSec : receiveRateInBytesPerSec)
                / 1024.0)).append(" KBps");
        if (sessionCompletedRateInBytesPerSec > 0) {
            b.append(", effective speed = ").append(rate.format(sessionCompletedRateInBytesPerSec / 1024.0)).append(
                    " KBps");
        }
        // On the source only, the receive busy share is the time spent in receiveDuration divided
        // by the session stopwatch's elapsed time.
        if (!isBackupTarget) {
            b.append(", rcv duration = ").append(receiveDuration);
            long processingTime = receiveDuration.getTime();
            long totalTime = sessionStopwatch.getElapsed();
            b.append(" , rcv busy = ").append(per.format(MathUtils.getRatio(processingTime, totalTime))).append(")");
        }
        return b.toString();
    }

    @Override
    public String toString() {
        // A full diagnostic dump of every field, with two-decimal percentages and three-decimal
        // rates, unlike the shorter progress string.
        DecimalFormat per = new DecimalFormat("0.00%");
        DecimalFormat rate = new DecimalFormat("0.000");

        StringBuilder b = new StringBuilder();
        b.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ").append(
                (this.isBackupTarget ? "BT " : "BS "));
        b.append(getIdPair());
        b.append(", scanning = ").append(scanning);
        b.append(", numFilesScanned = ").append(numFilesScanned);
        b.append(", numBytesScanned = ").append(numBytesScanned);
        b.append(", numRemainingFilesToBackup = ").append(numRemainingFilesToBackup);
        b.append(", numRemainingSourceBytes = ").append(numRemainingSourceBytes);
        b.append(", numScheduledFiles = ").append(numScheduledFiles);
        b.append(", numScheduledBytes = ").append(numScheduledBytes);
        b.append(", nextScheduledTime = ").append(nextScheduledTime);
        b.append(", backupNotReadyCode = ").append(backupNotReadyCode);
        b.append(", outOfSpace = ").append(outOfSpace);
        // Timestamps pass through tod so that positive values print as dates and unset ones print
        // as raw numbers.
        b.append(", outOfSpaceTimestamp = ").append(tod(outOfSpaceTimestamp));
        b.append(", selectedForBackup = ").append(selectedForBackup);
        b.append(", validating = ").append(validating);
        // Sync progress is printed only while validating and only when a snapshot is present.
        if (validating && syncProgressStats != null) {
            b.append(", syncProgressStats = ").append(syncProgressStats);
        }
        b.append(", backingUp = ").append(backingUp);
        b.append(", resumeTime = ").append(resumeTime);
        b.append(", nextBackupTimestamp = ").append(tod(nextBackupTimestamp));
        b.append(", numFilesBackedUp = ").append(numFilesBackedUp);
        b.append(", manifestSize = ").append(manifestSize);
        b.append(", dataSize = ").append(dataSize);
        // Manifest size minus data size. Neither value is clamped, so this can come out negative.
        b.append(", overhead = ").append(manifestSize - dataSize);

        b.append(", receiveRateInBytesPerSec(B/s) = ").append(rate.format(receiveRateInBytesPerSec));
        b.append(", sendRateInBytesPerSec(B/s) = ").append(rate.format(sendRateInBytesPerSec));
        b.append(", estimatedTimeRemaining = ").append(rate.format(getEstimatedTimeRemaining(true)));
        b.append(", lastBackupTimestamp = ").append(tod(lastBackupTimestamp));
        b.append(", archiveMaintenanceStats = ").append(archiveMaintenanceStats);
        b.append(", cacheMaintenanceStats = ").append(cacheMaintenanceStats);
        b.append(", compactStats = ").append(compactStats);

        b.append(", remoteManifestSize = ").append(remoteManifestSize);

        b.append(", Session: ");
        b.append(", sessionSourceBytesCompleted = ").append(sessionSourceBytesCompleted);
        b.append(" (" + per.format(getCurrentCompressionRatio()) + ")");
        b.append(", sessionLastSourceBytesCompletedTimestamp = ").append(sessionLastSourceBytesCompletedTimestamp);
        b.append(", sessionActualBytesSent = ").append(sessionActualBytesSent);
        b.append(", sessionFilesCompleted = ").append(sessionFilesCompleted);
        b.append(", estimatedFreeSpace = ").append(estimatedFreeSpace);
        b.append(", minimumFreeSpace = ").append(minimumFreeSpace);

        b.append(", sessionStopwatch = ").append(sessionStopwatch);
        b.append(", %complete = ").append(per.format(getCompletionRatio()));
        b.append(", sessionCompletedRateInBytesPerSec(B/s) = ").append(sessionCompletedRateInBytesPerSec);

        b.append(", analyzingFileTodo = ").append(analyzingFileTodo);
        b.append(", sendingFileTodo = ").append(sendingFileTodo);

        // The target prints its read, delta, compress and encrypt timings; the source prints only
        // its receive timing.
        if (isBackupTarget) {
            b.append(", readDuration = ").append(readDuration);
            b.append(", deltaDuration = ").append(deltaDuration);
            b.append(", compressDuration = ").append(compressDuration);
            b.append(", encryptDuration = ").append(encryptDuration);
        } else {
            b.append(", receiveDuration = ").append(receiveDuration);
        }
        b.append("]");

        return b.toString();
    }

    /**
     * Positive values print as a Date; zero and negative values print as the number itself, for
     * example -1 prints as "-1".
     */
    private static String tod(long tz) {
        return "" + ((tz > 0) ? new Date(tz) : tz);
    }

    /**
     * Immutable progress snapshot stored through setSyncProgressStats. It is shown in toString
     * while validating and discarded when validation ends.
     */
    public static final class SyncProgressStats implements Serializable {
        private static final long serialVersionUID = 2741418502108530260L;
        private final boolean files;
        private final long current;
        private final long total;

        public SyncProgressStats(boolean files, long current, long total) {
            super();
            this.files = files;
            this.current = current;
            this.total = total;
        }

        public boolean isFiles() {
            return files;
        }

        public long getCurrent() {
            return current;
        }

        public long getTotal() {
            return total;
        }

        /**
         * One decimal place through MathUtils.getRatio, for example current 5 of total 20 gives
         * "25.0%".
         */
        public String getPercent() {
            DecimalFormat per = new DecimalFormat("0.0%");
            return per.format(MathUtils.getRatio(current, total));
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("SyncProgressStats[");
            b.append("files=").append(files);
            b.append(", current=").append(current);
            b.append(", total=").append(total);
            b.append(" (").append(getPercent()).append(")");
            b.append("]");
            return b.toString();
        }
    }
}
