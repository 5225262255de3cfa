/*
 * Copies or moves files and directory trees as queued jobs, staging each task's output in a
 * per-job directory inside its destination and moving results into place only when every task has
 * been copied. processJob drives each job: reset, delete leftover staging, size the job with a
 * free-space check, validate tasks, copy each into staging, then commit. Any failure or stop
 * triggers revert, which renames direct moves back to their sources, and staging is deleted on
 * every outcome. The job's progress counters and its move-revert list are shared between these
 * steps, and the queue is saved after each direct move so start can undo moves left over from an
 * earlier run. Files are copied in blocks with FileChannel.transferTo, checking for pause, cancel
 * and interrupt between blocks.
 */
package com.renrilin.io;

import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CopyJob.CopyTask;
import com.renrilin.queue.JobQueue;
import com.renrilin.queue.JobQueue.JobUpdateEvent;
import com.renrilin.queue.JobWorker;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Throttler.ThrottlerInstance;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Processes CopyJob entries taken from a JobQueue; each job is handled by processJob, and jobs can
 * also be submitted synchronously through copy(CopyJob).
 */
public class FileCopier extends JobWorker<CopyJob> {

    private static final long serialVersionUID = -8148933884445684037L;
    public static final Logger log = Logger.getLogger(FileCopier.class.getName());

    /**
     * Joined with "_" and the job id in getTempDestinationFile to name the staging directory
     * created inside each task's destination; cleanup deletes these directories.
     */
    public static final String TEMP_DIR_PREFIX = ".c42" + FileCopier.class.getSimpleName();

    /**
     * Default number of bytes handed to each transferTo call: 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    public static final long DEFAULT_BLOCK_SIZE = 10 * 1024L * 1024L;
    /**
     * Floor enforced by setBlockSize; smaller requested values are raised to 1024 bytes.
     */
    private static final long MIN_BLOCK_SIZE = 1024L;

    /**
     * Chunk size used by copy, which also uses it to derive the 20 % threshold below which it
     * sleeps between chunks.
     */
    private long blockSize = DEFAULT_BLOCK_SIZE;
    /**
     * Optional; while null, throttle() does nothing.
     */
    protected ThrottlerInstance throttlerInstance;

    /**
     * Accumulator passed through the recursive calculateFile; bytes sums the lengths of leaf
     * entries and files counts them.
     */
    public static class FileCounter {
        public long bytes = 0;
        public int files = 0;
    }

    /**
     * Thrown by checkCanceled and checkStopped when the job is canceled or paused; processJob
     * treats it as a signal to revert and possibly retry, not as an error.
     */
    public static class StoppedException extends Exception {
        private static final long serialVersionUID = -5857323637582345991L;
    }

    /**
     * Thrown by calculate when isFreeSpace rejects the bytes counted so far; the task has already
     * been marked NO_FREE_SPACE.
     */
    public static class OutOfSpaceException extends Exception {
        private static final long serialVersionUID = -864180667144496199L;
    }

    /**
     * Registers under the simple class name with the queue that supplies and stores its jobs.
     */
    public FileCopier(JobQueue<CopyJob> queue) {
        super(FileCopier.class.getSimpleName(), queue);
    }

    /**
     * Start worker and revert any unfinished move tasks.
     */
    @Override
    public void start() {
        // Defaults to a daemon thread.
        start(true);
    }

    /**
     * Start worker and revert any unfinished move tasks.
     */
    @Override
    public void start(boolean daemon) {
        // Queued jobs may still hold entries from direct moves made before the last stop; each is
        // renamed back to its source and the list cleared before processing begins, so every job
        // restarts from the original files.
        List<CopyJob> jobs = queue.list();

        for (CopyJob job : jobs) {
            revert(job);
            job.clearMoveRevertTasks();
        }

        super.start(daemon, 1);
    }

    @Override
    public void stop() {
        // The queue is saved after the worker stops, keeping the move-revert lists that start
        // later undoes.
        super.stop();
        queue.save();
    }

    public void setThrottlerInstance(ThrottlerInstance throttler) {
        throttlerInstance = throttler;
    }

    /**
     * Called before each job, each task, each entry visited by calculateFile and each transferred
     * block, so one throttler paces all of them.
     */
    public void throttle() {
        if ( throttlerInstance != null ) {
            throttlerInstance.throttle();
        }
    }

    public long getBlockSize() {
        return blockSize;
    }

    /**
     * Example: setBlockSize(512) logs a warning and stores 1024, while setBlockSize(4096) is
     * stored as given. No upper bound is applied.
     */
    public void setBlockSize(long blockSize) {
        if ( blockSize < MIN_BLOCK_SIZE ) {
            log.warning("Using the minimum block size of 1 KB! blockSize=" + blockSize);
            blockSize = MIN_BLOCK_SIZE;
        }
        this.blockSize = blockSize;
    }

    /**
     * Appends at the bottom of the queue and discards whether the job was added.
     */
    public void add(CopyJob job) {
        add(job, false);
    }

    /**
     * @param job
     * @param top Add to top of queue.
     * @return True if the job added (not canceled).
     */
    public boolean add(CopyJob job, boolean top) {
        // Before queuing, the job's counters are reset, any leftover staging directories are
        // removed, and totals are computed with the free-space and cancel checks on.
        boolean added = false;
        try {
            /*
             * Reset and recalculate job
             */
            job.reset();
            cleanup(job);
            // A job already in error is not sized.
            if ( !job.isError() ) {
                calculate(job, true);
            }
        }
        catch (StoppedException e) {

        }
        catch (OutOfSpaceException e) {

        }
        catch (Throwable e) {
            // Any other failure is only logged; the finally block still queues the job unless it
            // is canceled.
            log.log(Level.WARNING, e.toString(), e);
        }
        finally {
            // Runs on every outcome. During sizing only checkCanceled can raise StoppedException,
            // so a caught stop means a canceled job, which is never queued. A job whose isError()
            // is true after sizing, for example after OutOfSpaceException, is queued and then
            // passed straight to queue.finish(job, true).
            if ( !job.isCanceled() ) {
                if ( top ) {
                    queue.addTop(job);
                    added = true;
                }
                else {
                    queue.add(job);
                    added = true;
                }
                if ( job.isError() ) {
                    queue.finish(job, true);
                }
            }
            else {
                log.info("CANCELED " + job);
            }
        }
        // True exactly when the job was not canceled.
        return added;
    }

    /**
     * Synchronous entry point: starts the worker, enqueues the job, blocks until the queue reports
     * completion, and returns the same job object so the caller can read its errors and counters.
     * An interrupt only logs a warning, so the job can come back unfinished.
     */
    public CopyJob copy(CopyJob job) {
        start(true, 1);

        queue.add(job);
        try {
            queue.waitUntilCompleted();
        }
        catch (InterruptedException e) {
            log.warning("Interrupted while waiting for file copy operation. " + job.toString());
        }

        return job;
    }

    /**
     * The staging directory lives inside the destination directory itself, so commit's renameTo
     * calls stay within that directory; the job id keeps the staging of different jobs apart.
     */
    private File getTempDestinationFile(CopyTask task, CopyJob job) {
        return new File(task.getDestination(), TEMP_DIR_PREFIX + "_" + job.getId());
    }

    /*
     * JOB PROCESSING METHODS
     */

    @Override
    protected boolean processJob(CopyJob job) throws Throwable {
        // Returns true when the job is done, whether it succeeded, failed or was canceled, and
        // false when it was paused and must stay queued. InterruptedException is rethrown to the
        // worker.
        throttle();
        log.info("Copying " + job);
        Stopwatch sw = new Stopwatch();

        try {
            // Totals are recomputed from the current file system state; an OutOfSpaceException
            // here skips copying entirely.
            job.reset();
            cleanup(job);
            calculate(job, true);

            List<CopyTask> tasks = job.getTasks();

            // With several tasks, every task is validated before any copying, so a bad later task
            // fails the job before earlier tasks write to staging; a single task is validated only
            // in the loop below.
            if ( tasks.size() > 1 ) {
                for (CopyTask task : tasks) {
                    if ( log.isLoggable(Level.FINE) )
                        log.fine("  Validating " + task + "; copyJobId=" + job.getId());
                    validate(task, job);
                }
            }

            for (CopyTask task : tasks) {
                throttle();

                if ( log.isLoggable(Level.FINE) )
                    log.fine("  Copying " + task + "; copyJobId=" + job.getId());
                // Validated again right before copying; this step also creates the destination and
                // staging directories if they are missing.
                validate(task, job);

                File srcFile = new File(task.getSource());
                File dstDir = new File(task.getDestination()); // Destination cannot be linked
                File dstTempDir = getTempDestinationFile(task, job);

                // Copies into the staging directory, passing the real destination so conflicts
                // there can be detected.
                copy(srcFile, dstTempDir, dstDir, task, job);

            }

            if ( log.isLoggable(Level.FINER) )
                log.finer("    Copy done!   " + job);

            // Files reach their final location only here, after every task has been copied into
            // staging.
            commit(job);
        }
        catch (StoppedException e) {
            // Paused or canceled: direct moves are undone first so the sources are back in place.
            // For a pause (no error, not canceled), counters are reset and resized without checks,
            // and returning false keeps the job queued; a canceled job falls through and returns
            // true.
            revert(job);
        
            // if it hasn't errored and hasn't been canceled
            if ( !job.isError() && !job.isCanceled() ) {
                // Retry this job, leave the job in the job queue
                job.reset();
                calculate(job, false);
                return false;
            }
        }
        catch (OutOfSpaceException e) {
            // Out of space: the error is already set on the task, so the job is only reverted and
            // reported as done.
            revert(job);
        }
        catch (InterruptedException e) {
            // Worker interrupted mid-copy: moves are undone and totals recomputed for a job that
            // is neither in error nor canceled, then the exception is rethrown so the worker sees
            // the interrupt.
            revert(job);
        
            if ( !job.isError() && !job.isCanceled() ) {
                // Retry this job, leave the job in the job queue
                job.reset();
                calculate(job, false);
            }
            throw e;
        }
        catch (Throwable e) {
            // Any other failure reverts moves; if the job is not already in error, the first task
            // is tagged SYSTEM so the job reports one. A job with no tasks gets no error.
            revert(job);
        
            if ( !job.isError() && !job.getTasks().isEmpty() ) {
                CopyTask task = job.getTasks().get(0);
                task.setError(CopyJob.Error.SYSTEM);

                log.log(Level.WARNING, e.toString(), e);
            }
        }
        finally {
            try {
                // Staging directories are removed on every outcome, including success, where
                // commit has already moved their contents out.
                cleanup(job);
            }
            catch (Throwable e) {
                log.log(Level.WARNING, e.toString(), e);
            }

            if ( log.isLoggable(Level.FINE) )
                log.fine("  Copy job done in " + Time.getLoggingElapsedTimeShortString(sw.getElapsed()) + "! "
                    + job);
        }

        // True tells the worker this job is finished.
        return true;
    }

    /*
     * COPY METHODS
     */
    private void calculate(CopyJob job, boolean verify) throws StoppedException, OutOfSpaceException {
        // Totals accumulate across tasks, so the free-space check for a task covers its bytes plus
        // those of all earlier tasks. Example: tasks of 3 MB and 5 MB ask isFreeSpace for 3 MB and
        // then 8 MB, each time against that task's own destination.
        if ( log.isLoggable(Level.FINER) )
            log.finer("  Calculating job size; copyJobId=" + job.getId());
        Stopwatch sw = new Stopwatch();

        List<CopyTask> tasks = job.getTasks();
        FileCounter counter = new FileCounter();

        for (CopyTask task : tasks) {
            File sourceFile = new File(task.getSource());
            calculateFile(sourceFile, counter, job, verify);

            // With verify false, as on the retry paths, neither free space nor cancellation is
            // checked, so sizing always runs to completion.
            if ( verify ) {
                boolean freespace = isFreeSpace(new File(task.getDestination()), counter.bytes);
                if ( !freespace ) {
                    task.setError(CopyJob.Error.NO_FREE_SPACE);
                    log.warning("Unable to copy, not enough free space. destination=" + task.getDestination());
                    throw new OutOfSpaceException();
                }
                checkCanceled(job);
            }
        }

        // Totals are stored only after every task has been sized without an exception.
        job.setTotalNumBytes(counter.bytes);
        job.setTotalNumFiles(counter.files);

        if ( log.isLoggable(Level.FINE) )
            log.fine("  Calculated job size in " + Time.getLoggingElapsedTimeShortString(sw.getElapsed()) + "; "
                + job);

        // Listeners are notified of the new totals.
        queue.send(new JobUpdateEvent(job));
    }

    /**
     * Directories recurse into their children and add nothing themselves. Anything listFiles
     * cannot list, such as a plain file or a missing path, counts as one file of file.length()
     * bytes, which is 0 for a missing path. Example: a directory holding files of 100 and 200
     * bytes plus an empty subdirectory adds 300 bytes and 2 files.
     */
    private void calculateFile(File file, FileCounter counter, CopyJob job, boolean verify) throws StoppedException {
        throttle();

        File[] children = file.listFiles();

        if ( children != null ) {
            for (File child : children) {
                calculateFile(child, counter, job, verify);

                // Cancellation is checked after each child, so a cancel stops a deep walk early.
                if ( verify ) {
                    checkCanceled(job);
                }
            }
        }
        else {
            counter.bytes += file.length();
            counter.files++;
        }
    }

    /**
     * Override this method with a custom way to check free space.
     *
     * @param destinationFile
     * @param size
     * @return True if the copy size can fit the format for the given destinationFile.
     */
    protected boolean isFreeSpace(File destinationFile, long size) {
        // The default approves every size and logs a warning on each call; calculate calls it once
        // per task with the running byte total, so subclasses supply the real check here.
        log.warning("Unable to verify free space for copy, FileCopier.checkFreeSpace() should be overriden.");

        return true;
    }

    /**
     * Checks run in a fixed order, and the first failure sets the task's error code and throws:
     * unreadable source, destination that cannot be created, destination not a directory,
     * destination not writable, staging directory not created, then a name conflict at the final
     * location. This method may create the destination and staging directories as a side effect.
     */
    private void validate(CopyTask task, CopyJob job) throws Exception {
        File srcFile = new File(task.getSource());
        File dstDir = new File(task.getDestination()); // Destination cannot be linked
        File dstTempDir = getTempDestinationFile(task, job);

        if ( !srcFile.exists() || !srcFile.canRead() ) { // Make sure the source file
            // exists, and can be read
            task.setError(CopyJob.Error.FILE_NOT_FOUND);
            throw new FileNotFoundException("Unable to copy, could not find source at " + task.getSource());
        }

        // FileUtility.mkdirs is tried first; DESTINATION_NOT_FOUND is set only if the directory
        // still does not exist afterwards.
        if ( !dstDir.exists() ) { // Make sure the destination exists
            FileUtility.mkdirs(dstDir); // Create the destination directory if it is missing
            if ( !dstDir.exists() ) {
                task.setError(CopyJob.Error.DESTINATION_NOT_FOUND);
                throw new Exception("Unable to copy, destination unavailable. " + task.getDestination());
            }

            if ( log.isLoggable(Level.FINER) )
                log.finer("    Created destination dir at " + dstDir + "; copyJobId=" + job.getId());
        }

        if ( !FileUtility.isDirectory(dstDir) ) { // Make sure the destination is a
            // directory
            task.setError(CopyJob.Error.DESTINATION_NOT_DIRECTORY);
            throw new Exception("Unable to copy, destination must be a directory. " + task.getDestination());
        }

        if ( !dstDir.canWrite() ) { // Make sure the destination is available
            task.setError(CopyJob.Error.DESTINATION_UNAVAILABLE);
            throw new Exception("Unable to copy, could not write to destination. " + task.getDestination());
        }

        // Failing to create the staging directory throws without setting a task error, so
        // processJob's generic handler tags the first task SYSTEM unless the job is already in
        // error.
        if ( !dstTempDir.exists() ) { // Create a temporary directory for this copy
            FileUtility.mkdir(dstTempDir);
            if ( !dstTempDir.exists() ) {
                throw new Exception("Unable to copy, failed to create temp copy dir. " + dstTempDir);
            }

            if ( log.isLoggable(Level.FINER) )
                log.finer("    Create temporary destination dir at " + dstTempDir + "; copyJobId=" + job.getId());
        }

        if ( dstDir != null ) {
            // The task's name, when set, renames the copy; otherwise the source's own name is
            // used. copy, commit and revert apply the same rule, so they all agree on the path.
            String dstFileName = (LangUtils.hasValue(task.getName())) ? task.getName() : srcFile.getName();
            File realDstFile = new File(dstDir.getPath() + "/" + dstFileName);

            // Rename, ignore and overwrite conflicts are allowed through, and only overwrite
            // requires the existing entry to be writable. Without a conflict option the task fails
            // with FILE_ALREADY_EXISTS.
            if ( realDstFile.exists() ) {
                if ( task.isOption(CopyJob.Option.CONFLICT_RENAME_ORIGINAL) ) {
                    // OK! Rename
                } else if ( task.isOption(CopyJob.Option.CONFLICT_IGNORE) ) {
                    // OK! Ignore
                } else if ( task.isOption(CopyJob.Option.CONFLICT_OVERWRITE) ) {
                    if ( !realDstFile.canWrite() ) {
                        task.setError(CopyJob.Error.FILE_ALREADY_EXISTS);
                        throw new DebugException(
                            "Unable to copy, failed to overwrite for conflict. "
                                + realDstFile.getAbsolutePath(), new Object[]{task,
                                "conflict=" + realDstFile});
                    }
                    // OK! Overwrite
                } else {
                    task.setError(CopyJob.Error.FILE_ALREADY_EXISTS);
                    throw new DebugException("Unable to copy, file already exists. "
                        + realDstFile.getAbsolutePath(), new Object[]{task,
                        "conflict=" + realDstFile});
                }
            }
        }
    }

    /**
     * Called once per task with the real destination directory, then recursively for each
     * directory child with realDstDir null, so conflict handling, the same-location check and the
     * task name apply only at the top level. Counters grow per block and per file, and the finally
     * block sends an update when the completed file count changed.
     */
    private void copy(File srcFile, File tempDstDir, File realDstDir, CopyTask task, CopyJob job) throws Throwable {
        // Children, where realDstDir is null, always keep their own names.
        String dstFileName = (realDstDir != null && LangUtils.hasValue(task.getName())) ? task.getName() : srcFile.getName();
        File dstFile = new File(tempDstDir.getPath() + "/" + dstFileName);
        // Snapshot the finally block compares against to decide whether listeners need an update.
        int originalNumFiles = job.getCompletedNumFiles();

        if ( log.isLoggable(Level.FINER) )
            log.finer("    Copy " + srcFile + " into " + tempDstDir + "; copyJobId=" + job.getId());

        // The source already sits in the destination directory, so nothing is copied and the
        // source is just counted as completed; commit also skips deleting it for MOVE tasks. This
        // return comes before the try, so the finally block does not send a second update.
        if ( srcFile.getParentFile().equals(realDstDir) ) {
            FileCounter counter = new FileCounter();
            File sourceFile = new File(task.getSource());
            calculateFile(sourceFile, counter, job, true);
            job.incrementCompletedNumBytes(counter.bytes);
            job.incrementCompletedNumFiles(counter.files);
            queue.send(new JobUpdateEvent(job));
            return;
        }

        try {
            MD5Value srcMD5 = null;
            // With VERIFY, the checksum is taken before copying and compared later with the staged
            // copy.
            if ( task.isOption(CopyJob.Option.VERIFY) ) {
                srcMD5 = FileUtility.generateFileChecksum(srcFile); // generate before
                // copy
            }

            checkStopped(job);

            // Conflict handling for the top-level entry. If the existing entry is a regular file
            // with the same MD5 as the source, the source is counted as completed and nothing is
            // staged, whatever the conflict option; a checksum is computed for this even without
            // VERIFY.
            if ( realDstDir != null ) {
                File realDstFile = new File(realDstDir.getPath() + "/" + dstFileName);
                if ( realDstFile.exists() ) {
                    if ( !realDstFile.isDirectory() ) {
                        if ( srcMD5 == null ) {
                            srcMD5 = FileUtility.generateFileChecksum(srcFile);
                            checkStopped(job);
                        }
                        if ( srcMD5 != null ) {
                            MD5Value dstMD5 = FileUtility.generateFileChecksum(realDstFile);
                            checkStopped(job);

                            if ( srcMD5.equals(dstMD5) ) {
                                FileCounter counter = new FileCounter();
                                calculateFile(srcFile, counter, job, true);
                                job.incrementCompletedNumBytes(counter.bytes);
                                job.incrementCompletedNumFiles(counter.files);
                                return;
                            }
                        }
                    }

                    if ( log.isLoggable(Level.FINER) )
                        log.finer("      CONFLICT with " + realDstFile);

                    // Rename is only tested here: the original is renamed to the next free name
                    // and straight back, which shows the rename commit will do can succeed before
                    // anything is staged.
                    if ( task.isOption(CopyJob.Option.CONFLICT_RENAME_ORIGINAL) ) {
                        if ( log.isLoggable(Level.FINER) )
                            log.finer("        Renaming original in destination");
                        File renameFile = getNextName(realDstFile);
                        if ( renameFile == null ) {
                            throw new DebugException(
                                "Unable to copy, failed to rename original for conflict. Could not find rename file.",
                                new Object[]{task, "conflict=" + realDstFile});
                        }

                        if ( log.isLoggable(Level.FINER) )
                            log.finer("        Testing rename from " + realDstFile + " to "
                                + renameFile);
                        boolean renamed = realDstFile.renameTo(renameFile); // Rename the original
                        if ( !renamed ) {
                            throw new DebugException(
                                "Unable to copy, failed to rename original for conflict. "
                                    + "Could not rename to new file.", new Object[]{task,
                                    "conflict=" + realDstFile,
                                    "Testing rename from " + realDstFile + " to " + renameFile});
                        }

                        if ( log.isLoggable(Level.FINER) )
                            log.finer("        Renaming back to " + realDstFile + " from " + renameFile);
                        renamed = renameFile.renameTo(realDstFile); // Complete the rename test by renaming back
                        if ( !renamed ) {
                            throw new DebugException(
                                "Unable to copy, failed to rename original for conflict. "
                                    + "Failed to rename back.", new Object[]{task,
                                    "conflict=" + realDstFile,
                                    "Testing rename, rename back to " + realDstFile + " from "
                                        + renameFile});
                        }

                        if ( log.isLoggable(Level.FINER) )
                            log.finer("        Successfully tested rename from " + realDstFile + " to "
                                + renameFile);

                    } else if ( task.isOption(CopyJob.Option.CONFLICT_OVERWRITE) ) {
                        if ( log.isLoggable(Level.FINER) )
                            log.finer("        Overwrite original in destination");

                        // Overwrite proceeds only if the existing entry is writable; the actual
                        // removal happens in commit.
                        if ( !realDstFile.canWrite() ) {
                            task.setError(CopyJob.Error.FILE_ALREADY_EXISTS);
                            throw new DebugException(
                                "Unable to copy, failed to overwrite for conflict. "
                                    + realDstFile.getAbsolutePath(), new Object[]{task,
                                    "conflict=" + realDstFile});
                        }
                    } else if ( task.isOption(CopyJob.Option.CONFLICT_IGNORE) ) {
                        // Ignore: the source is counted as done and nothing is staged, so commit
                        // finds nothing to move for this task.
                        if ( log.isLoggable(Level.FINER) )
                            log.finer("        Leave original in destination, do not copy/more");
                        FileCounter counter = new FileCounter();
                        calculateFile(srcFile, counter, job, true);
                        job.incrementCompletedNumBytes(counter.bytes);
                        job.incrementCompletedNumFiles(counter.files);
                        return;
                    } else {
                        task.setError(CopyJob.Error.FILE_ALREADY_EXISTS);
                        throw new DebugException("Unable to copy, file already exists. "
                            + realDstFile.getAbsolutePath(), new Object[]{task,
                            "conflict=" + realDstFile});
                    }
                }
            }

            checkStopped(job);

            // MOVE first tries a plain rename into staging; on Windows this happens only when both
            // canonical paths start with the same drive letter. If the rename fails or is not
            // tried, the code falls back to copying, and commit deletes the source afterwards.
            if ( task.isOption(CopyJob.Option.MOVE) ) {
                boolean moved = false;

                if ( SystemProperties.isOs(Os.Windows) ) {
                    // Can only rename within the same drive
                    char srcDrive = srcFile.getCanonicalPath().charAt(0);
                    char dstDrive = dstFile.getCanonicalPath().charAt(0);

                    if ( srcDrive == dstDrive ) {
                        moved = srcFile.renameTo(dstFile);
                    }
                } else {
                    moved = srcFile.renameTo(dstFile);
                }

                // A successful rename is recorded and the queue saved at once, so revert,
                // including the one start runs over the saved queue, can rename it back.
                if ( moved ) {
                    job.addMoveRevertTask(task);
                    queue.save();

                    if ( log.isLoggable(Level.FINEST) )
                        log.finest("      Direct move; copyJobId=" + job.getId());

                    FileCounter counter = new FileCounter();
                    // Counted from the new location, since the source path no longer exists.
                    calculateFile(dstFile, counter, job, true);
                    job.incrementCompletedNumBytes(counter.bytes);
                    job.incrementCompletedNumFiles(counter.files);
                    return;
                }
            }

            // Directories are recreated in staging and filled recursively; the directory itself is
            // not counted as a file.
            if ( FileUtility.isDirectory(srcFile) ) {
                boolean created = FileUtility.mkdir(dstFile);

                if ( !created ) { // Unable to create the destination directory
                    throw new DebugException("Unable to copy, failed to create destination directory. "
                        + dstFile.getAbsolutePath());
                }

                if ( log.isLoggable(Level.FINEST) )
                    log.finest("      Create directory " + dstFile + "; copyJobId=" + job.getId());

                // listFiles returns null when the directory cannot be read, which leaves its
                // staged copy empty.
                File[] children = srcFile.listFiles();
                if ( children != null ) {
                    for (File child : children) {
                        copy(child, dstFile, null, task, job);
                    }
                }
            } else {
                // Example with the default block: minimumCopied is 2,097,152 bytes, so a transfer
                // shorter than that with data still remaining causes a 100 ms pause before the
                // next block.
                long minimumCopied = (long) (blockSize * 0.2);
                long fileLength = srcFile.length();

                FileInputStream is = new FileInputStream(srcFile);
                FileOutputStream os = new FileOutputStream(dstFile);

                FileChannel src = is.getChannel();
                FileChannel dst = os.getChannel();

                try {
                    // Each transferTo call copies at most blockSize bytes from position. The loop
                    // ends once position reaches the length read before copying, or when a call
                    // transfers nothing; a zero-length file runs the loop once and breaks.
                    dst.position(0);

                    long position = 0;
                    JobUpdateEvent event = new JobUpdateEvent(job); // Reused for every update of this file

                    do { // transfer, wait, check if stopped
                        throttle();

                        long read = src.transferTo(position, blockSize, dst);

                        if ( read > 0 ) {
                            position += read;
                            job.incrementCompletedNumBytes(read);

                            if ( log.isLoggable(Level.FINEST) ) {
                                double rate = job.getRateInBytesPerSec();

                                String msg = MessageFormat.format(
                                    "      {0} ({1}) of {2} ({3}) at {4}/s"
                                        + ";     copyJobId={5,number,#}",
                                    job.getCompletedNumFiles(), Formatter.getFileSizeString(job
                                        .getCompletedNumBytes()), job.getTotalNumFiles(),
                                    Formatter
                                        .getFileSizeString(job.getTotalNumBytes()), Formatter
                                        .getFileSizeString((long) rate), job.getId());
                                log.finest(msg);
                            }

                            // Listeners get one update per block, and a pause, cancel or interrupt
                            // is noticed between blocks; the exception still passes through the
                            // finally block that closes the channels.
                            queue.send(event);
                            checkStopped(job);

                            // Sleep briefly if less than 20% of the block size was copied
                            // and the file is not done yet
                            if ( position < fileLength && read < minimumCopied ) {
                                Thread.sleep(100);
                            }
                        } else {
                            break;
                        }
                    } while (position < fileLength);
                } finally {
                    // Channels and streams are closed on every path, including a stop between
                    // blocks.
                    IOUtil.close(src);
                    IOUtil.close(is);
                    IOUtil.close(dst);
                    IOUtil.close(os);
                }

                checkStopped(job);

                // The length check always runs; the MD5 comparison runs only with VERIFY and a
                // source checksum.
                if ( dstFile.length() != srcFile.length() ) {
                    task.setError(CopyJob.Error.VERIFY_FAILED);
                    throw new DebugException("Unable to copy, verify after copy failed (file size didn't match).",
                        new Object[]{task, "srcFile=" + srcFile,
                            "dstFile=" + dstFile});
                }

                if ( task.isOption(CopyJob.Option.VERIFY) && srcMD5 != null ) {
                    MD5Value dstMD5 = FileUtility.generateFileChecksum(dstFile);

                    if ( !srcMD5.equals(dstMD5) ) {
                        task.setError(CopyJob.Error.VERIFY_FAILED);
                        throw new DebugException("Unable to copy, verify after copy failed.", new Object[]{task,
                            "srcFile=" + srcFile, "dstFile=" + dstFile});
                    }
                }

                if ( log.isLoggable(Level.FINER) )
                    log.finer("      VERIFIED! " + dstFile + "; copyJobId=" + job.getId());

                // A file counts as completed only after it has passed verification.
                job.incrementCompletedNumFiles(1);
            }
        } catch (Throwable e) {
            throw e;
        } finally {
            // Sends an update only if this call or its recursion completed at least one file.
            if ( originalNumFiles != job.getCompletedNumFiles() ) {
                queue.send(new JobUpdateEvent(job));
            }
        }
    }

    /**
     * Tries progressively finer timestamps injected into the path by FileUtility.inject: date,
     * then date and minute, then down to milliseconds, then a generated unique id. It returns the
     * first candidate that does not exist, and the last candidate without checking whether it
     * exists.
     */
    private File getNextName(File file) {
        String datetime = Time.getCurrentTimeString("_yyyyMMdd");
        File rename = new File(FileUtility.inject(file.getPath(), datetime));

        if ( rename.exists() ) {
            datetime = Time.getCurrentTimeString("_yyyyMMdd_HHmm");
            rename = new File(FileUtility.inject(file.getPath(), datetime));

            if ( rename.exists() ) {
                datetime = Time.getCurrentTimeString("_yyyyMMdd_HHmmssSSS");
                rename = new File(FileUtility.inject(file.getPath(), datetime));

                if ( rename.exists() ) {
                    datetime = "_" + UniqueId.generateId();
                    rename = new File(FileUtility.inject(file.getPath(), datetime));
                }
            }
        }

        return rename;
    }

    /**
     * Undoes direct moves recorded by copy by renaming each staged entry back to its source path.
     * A failed rename is only logged, so revert never throws; the list is not cleared here.
     */
    private void revert(CopyJob job) {
        for (CopyTask task : job.getMoveRevertTasks()) {
            File srcFile = new File(task.getSource());
            File dstTempDir = getTempDestinationFile(task, job);
            String dstFileName = (LangUtils.hasValue(task.getName())) ? task.getName() : srcFile.getName();
            File dstFile = new File(dstTempDir.getPath() + "/" + dstFileName);

            boolean moved = dstFile.renameTo(srcFile);
            if ( !moved ) {
                DebugException e = new DebugException("Failed to revert move from " + dstFile + " to " + srcFile);
                log.log(Level.WARNING, e.toString(), e);
            }
        }
    }

    /**
     * Works in three passes: note which tasks have an entry in staging, move every staged entry
     * into its destination while resolving conflicts by the task's option, then delete the sources
     * of MOVE tasks. Any failure is wrapped in a DebugException, and entries already moved stay
     * where they are.
     */
    private void commit(CopyJob job) throws Throwable {
        Stopwatch sw = new Stopwatch();
        if ( log.isLoggable(Level.FINER) )
            log.finer("  Committing job; copyJobId=" + job.getId());
        try {
            List<CopyTask> tasks = job.getTasks();
            // Used by the third pass: a MOVE task with CONFLICT_IGNORE whose source was never
            // staged keeps its source.
            List<CopyTask> placedTasks = new ArrayList<CopyTask>();
            for (CopyTask task : tasks) {
                File taskSrcFile = new File(task.getSource());
                String dstFileName = (LangUtils.hasValue(task.getName())) ? task.getName() : taskSrcFile.getName();
                if ( new File(getTempDestinationFile(task, job), dstFileName).exists() ) {
                    placedTasks.add(task);
                }
            }
            // Tasks with the same destination share one staging directory, so its entries are
            // moved under the options of the first such task.
            for (CopyTask task : tasks) {
                File dstDir = new File(task.getDestination());
                File dstTempDir = getTempDestinationFile(task, job);
                File[] children = dstTempDir.listFiles();

                if ( children == null || children.length < 1 )
                    continue;

                for (File child : children) {
                    File dstFile = new File(dstDir, child.getName());
                    if ( dstFile.exists() ) {
                        // Conflict exists!
                        if ( task.isOption(CopyJob.Option.CONFLICT_RENAME_ORIGINAL) ) {
                            // Unlike the rename test in copy, the original is now renamed for
                            // good, freeing the name for the staged entry.
                            File renameFile = getNextName(dstFile);
                            if ( renameFile == null ) {
                                task.setError(CopyJob.Error.SYSTEM);
                                throw new DebugException(
                                    "Unable to copy, failed to rename original for conflict. Could not find rename file.",
                                    new Object[]{task, "conflict=" + dstFile});
                            }
                            boolean renamed = dstFile.renameTo(renameFile);
                            if ( !renamed ) {
                                task.setError(CopyJob.Error.SYSTEM);
                                throw new DebugException(
                                    "Unable to copy, failed to rename original for conflict. "
                                        + "Could not rename to new file.", new Object[]{task,
                                        "conflict=" + dstFile,
                                        "Testing rename from " + dstFile + " to " + renameFile});
                            }

                            if ( log.isLoggable(Level.FINER) )
                                log.finer("    Renamed from " + dstFile + " to " + renameFile);

                        } else if ( task.isOption(CopyJob.Option.CONFLICT_OVERWRITE) ) {
                            // OK! Overwrite!!!
                            boolean deleted = FileUtility.deleteAll(dstFile);
                            // The existing entry, file or directory, is removed entirely before
                            // the staged one takes its place.
                            if ( !deleted ) {
                                task.setError(CopyJob.Error.SYSTEM);
                                throw new DebugException(
                                    "Failed to remove conflict from destination. conflictFile="
                                        + dstFile, new Object[]{"dst=" + dstFile,
                                        "tmpDst=" + child});
                            }

                            if ( log.isLoggable(Level.FINER) )
                                log.finer("    Deleted conflict " + dstFile + "; copyJobId=" + job.getId());
                        } else {
                            // Should be caught by validation. Should only get
                            // here if CONFLICT_IGNORE, and this should not be
                            // going to the destination.
                            task.setError(CopyJob.Error.SYSTEM);
                            throw new DebugException(
                                "Failed because conflict exists in destination. conflictFile="
                                    + dstFile, new Object[]{"dst=" + dstFile, "tmpDst=" + child});
                        }
                    }

                    // On success the task leaves the move-revert list, since its result is now in
                    // the destination and revert no longer renames it back.
                    boolean moved = child.renameTo(dstFile);
                    if ( !moved ) {
                        task.setError(CopyJob.Error.SYSTEM);
                        throw new DebugException("Failed to move from temp to destination. toFile=" + dstFile,
                            new Object[]{"dst=" + dstFile, "tmpDst=" + child});
                    }

                    job.removeMoveRevertTask(task);

                    if ( log.isLoggable(Level.FINER) )
                        log.finer("    Moved " + child + " to " + dstFile + "; copyJobId=" + job.getId());
                }
            }

            // Sources are deleted only after every staged entry has been moved. This pass skips
            // sources that already sit in the destination and CONFLICT_IGNORE tasks that had
            // nothing staged.
            for (CopyTask task : tasks) {
                if ( task.isOption(CopyJob.Option.MOVE) ) {
                    File srcFile = new File(task.getSource());
                    if ( srcFile.getParentFile().equals(new File(task.getDestination()))
                        || (task.isOption(CopyJob.Option.CONFLICT_IGNORE) && !placedTasks.contains(task)) )
                        continue;

                    boolean success = FileUtility.deleteAll(srcFile);
                    if ( !success ) { // Log when we can't remove sources
                        log.warning("Unable to remove source file after a move, file=" + srcFile.getAbsolutePath());
                    }
                }
            }
        } catch (Throwable e) {
            // The wrapped exception reaches processJob's generic handler, which reverts any
            // remaining moves and tags the first task SYSTEM if the job is not already in error.
            throw new DebugException("WARNING! Unable to properly commit copy job, it is half completed! "
                + e.toString(), e, new Object[]{job.toString()});
        } finally {

            if ( log.isLoggable(Level.FINE) )
                log.fine("  Commited job in " + Time.getLoggingElapsedTimeShortString(sw.getElapsed()) + "; "
                    + job);
        }
    }

    /**
     * Deletes each task's staging directory with its contents; the result of FileUtility.deleteAll
     * is ignored, so cleanup reports no failures.
     */
    private void cleanup(CopyJob job) {
        Stopwatch sw = new Stopwatch();
        if ( log.isLoggable(Level.FINER) )
            log.finer("  Cleanup copy job; copyJobId=" + job.getId());

        List<CopyTask> tasks = job.getTasks();
        for (CopyTask task : tasks) {
            File tmpDir = getTempDestinationFile(task, job);

            FileUtility.deleteAll(tmpDir);

            if ( log.isLoggable(Level.FINER) )
                log.finer("    Cleanup temporary destination dir at " + tmpDir + "; copyJobId=" + job.getId());
        }

        if ( log.isLoggable(Level.FINE) )
            log.fine("  Cleanup job in " + Time.getLoggingElapsedTimeShortString(sw.getElapsed()) + "; " + job);
    }

    /**
     * Order matters: cancel takes precedence over interrupt, and interrupt over pause. Cancel and
     * pause both surface as StoppedException, and processJob tells them apart with isCanceled.
     */
    private void checkStopped(CopyJob job) throws StoppedException, InterruptedException {
        checkCanceled(job);

        if ( isInterrupted() )
            throw new InterruptedException();

        if ( job.isPaused() )
            throw new StoppedException();
    }

    /**
     * Used while sizing, where only cancellation stops the walk.
     */
    private void checkCanceled(CopyJob job) throws StoppedException {
        if ( job.isCanceled() ) {
            throw new StoppedException();
        }
    }

    /**
     * Standalone timing check: renames a fixed file at the file-system root and prints whether the
     * rename succeeded, along with the elapsed time.
     */
    public static void main(String[] args) {
        Stopwatch sw = new Stopwatch();

        File source = new File("/source.zip");
        boolean success = source.renameTo(new File("/source2.zip"));

        System.out.println(new Boolean(success).toString() + " - "
            + Time.getLoggingElapsedTimeShortString(sw.getElapsed()));
    }
}
