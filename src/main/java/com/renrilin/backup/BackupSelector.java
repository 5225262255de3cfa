/*
 * Background worker that picks at most one backup target to send to, and also starts manifest
 * validation and restore jobs. Each doWork pass runs select() and then waits, normally five
 * minutes, less when a pass recorded a sooner wake-up, or not at all when wakeup() was called
 * meanwhile. select() stops everything when backup is not started, gives running restores priority
 * over backup, and otherwise starts or stops the target chosen by getRecommendedBackupTarget. The
 * selected target, requested target id and wake-up interval carry state from one pass to the next.
 * The wakeup flag and code are set under this object's monitor, the same monitor doWork waits on.
 */
package com.renrilin.backup;

import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.utils.AWorker;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

class BackupSelector extends AWorker {

    private static final Logger log = Logger.getLogger(BackupSelector.class.getName());

	/**
	 * 1000 * 60 * 5 = 300,000 ms, five minutes, the longest wait between passes.
	 */
	private static final long DEFAULT_DELAY = 1000 * 60 * 5;
	private static final long MIN_TODO_TIME = 10 * 60 * 1000;

	private final BackupManager bm;    
    
    /**
     * Target currently backing up. stopSelectedBackup sets it to null, and isTargetSelected drops
     * it when it disconnects or is closing.
     */
    private BackupTarget selected;
    /**
     * Id of a target asked for explicitly. It is cleared once a recommendation is accepted, or
     * when that target has nothing to do.
     */
    private Long requestedTarget;
    private boolean wakeup;
    private WakeupCode wakeupCode;    
    /**
     * 0 means no early wake-up. Otherwise it is the smallest delay asked for during the current
     * pass, and it is reset after the wait.
     */
    private long nextBackupWakeupInterval = 0;
    
    public BackupSelector(BackupManager bm) {
    	super("BckpSel");
		this.bm = bm;
	}
        
    public Long getRequestedTarget() {
		return requestedTarget;
	}

	public void setRequestedTarget(Long requestedTarget) {
		this.requestedTarget = requestedTarget;
	}

	/**
	 * Example: if isOkToRecommend found a target due again in 40 s, the interval is 40,000 and the
	 * wait is 40 s. If no interval was set, nothing is selected and a path update is running, the
	 * wait is 30 s; otherwise it is 300,000 ms.
	 */
	protected void doWork() throws Exception {
		
		select();
		
		boolean updateInProgress = bm.getBackupPathsManager().isUpdateInProgress();
		
		synchronized (this) {
			// The flag is tested under the same monitor wakeup() uses, so a wakeup arriving after
			// select() finished skips the wait instead of being lost.
			if (!wakeup) {				
				long delay = DEFAULT_DELAY;
				
				if (nextBackupWakeupInterval > 0 && nextBackupWakeupInterval < delay)
					delay = nextBackupWakeupInterval;
				else if (selected == null && updateInProgress)
					delay = 30 * 1000;
				
				delay(delay);
			}
			// Cleared after a skipped wait and also after a timed one, so one wakeup affects only
			// one pass.
			wakeup = false;
		}
		// Cleared after the wait so the next pass starts with no early wake-up request.
		nextBackupWakeupInterval = 0;
	}

	/**
	 * wait releases the monitor while it waits, letting wakeup() get in. An interrupt only ends
	 * the wait early, and the method then returns normally.
	 */
	private void delay(long ms) {
		synchronized (this) {
			try {
				wait(ms);
			}
			catch (InterruptedException e) {
				Thread.interrupted();
			}
		}
	}

	public void wakeup() {
		wakeup(WakeupCode.SelectorStopped);
	}

	/**
	 * The flag and code are set before super.wakeup() and under the monitor, so doWork sees them
	 * once it regains the monitor.
	 */
	public void wakeup(WakeupCode wakeupCode) {
		synchronized (this) {
			wakeup = true;
			this.wakeupCode = wakeupCode;
			if (finer())
				log.finer(msg("wakeup() " + wakeupCode));
			super.wakeup();
		}
	}

	/** Recommend a backup target */
	private void select() {

		if (finer())
			log.finer(msg("select()...entering - " + bm));

		// stop all targets if not started
		if (!bm.isStarted()) {
			// Stops the selected target and then every known target with DISABLED, and selects
			// nothing.
			log.info(msg("select(): Backup is no longer started, stopping all targets - " + bm));
			stopSelectedBackup(BackupStopCode.DISABLED);
			Collection<BackupTarget> targets = bm.getBackupTargets();
			for (BackupTarget target : targets) {
				target.stop(BackupStopCode.DISABLED);
			}
			return;
		}

		// Kick off any validation
		startValidation();

		// Check to see if any of the restore jobs are available
		boolean restoring = startRestoreJobs();
		// While any restore runs for a target selected for restore, backup stops and no target is
		// recommended on this pass.
		if (restoring) {
			// stop the selected backup while restoring
			if (isTargetSelected()) {				
				stopSelectedBackup(BackupStopCode.RESTORING);				
			}
			return;
		}

		// if we are disabled, stop backup (if necessary) and return
		BackupNotReadyCode disabledCode = bm.getBackupDisabledCode();
		// This branch does not return. Selection below still runs, and a backup is started only if
		// isBackupEnabled() reports true.
		if (disabledCode != null) {
			if (disabledCode == BackupNotReadyCode.BUSY) {
				stopSelectedBackup(BackupStopCode.BUSY);
			} else {
				stopSelectedBackup(BackupStopCode.DISABLED);
			}			
		}

		// we won't have a target if no private key 
		BackupTarget recommended;
		if (bm.hasPrivateKey())
			recommended = getRecommendedBackupTarget();
		else {
			log.fine(msg("select(): Backup is missing the private key, stopping outbound backup - " + bm));
			recommended = null;
		}

		if (recommended != null) {

			// True when nothing is selected yet or the recommendation is a different target. Only
			// then is the old target stopped with USING_ANOTHER.
			boolean changingSelected = (!isTargetSelected() || !selected.equals(recommended));
			if (isTargetSelected()) {
				if (changingSelected) {
					// We need to stop the previously selected target
					if (finer())
						log.finer(msg("Stopping backup target and using another."));
					stopSelectedBackup(BackupStopCode.USING_ANOTHER);
				}
			}
			
			// if changed, inform user
			selected = recommended;
			if (changingSelected && selected.getStats().getNumRemainingFilesToBackup() > 0) {
				log.info(msg("select() SELECTED - " + selected.getTargetId()));				
			}
			// A request is cleared once any recommendation is accepted, even if a different target
			// was chosen.
			setRequestedTarget(null);
			
			// if backup is still enabled, update backup ready
			if (bm.isStarted()) {				
				bm.setCurrentBackupEntitySiteLocal(selected.isSiteLocal(), "Outbound backup for " + selected);
				if (bm.isBackupEnabled()) {			
					// A target can be recommended with no remaining files while a path update is
					// running. Here it is stopped with NORMAL instead of being started.
					if (selected.getStats().getNumRemainingFilesToBackup() > 0)
						selected.startBackup();
					else {
						if (finer())
							log.finer(msg("select() Stopping selected (nothing todo) - " + selected.getTargetId()));
						stopSelectedBackup(BackupStopCode.NORMAL);
					}
				}
			}

		} else {
			if (finer())
				log.finer(msg("select() NOTHING SELECTED."));
			stopSelectedBackup(BackupStopCode.NORMAL);
		}

		if (finer())
			log.finer(msg("select()...exiting"));

	}

	/**
	 * Skips validation entirely without a private key. Otherwise it stops each target that needs
	 * validation and is in use, connected, authorized and backup-ready, then validates its
	 * manifest.
	 */
	private void startValidation() {

		if (bm.hasPrivateKey()) {
			Collection<BackupTarget> targets = bm.getBackupTargets();
			for (BackupTarget target : targets) {
				if (!target.isValidationNeeded()
						 || !target.isUsingForBackup()
						 || !target.isConnected()
						 || !target.isAuthorized()
						 || !target.isBackupReady()) {
					continue;
				}
	
				// start validation
				target.stop(BackupStopCode.VALIDATION_NEEDED);
				target.validateManifest();
			}
		} else if (finer()){
			log.finer(msg("startValidation(): Backup is missing the private key, skipping validation. " + bm));
		}
	}


	/**
	 * Starts the restore job of each target whose job and target both report available, with the
	 * target checked in restore mode. Reasons for each decision pile up in b and are logged only
	 * at FINER.
	 */
	private boolean startRestoreJobs() {

		if (finer())
			log.entering("BackupSelector", "startRestoreJobs", new Object[0]);

		StringBuilder b = new StringBuilder();
		boolean restoreJobExists = false;
		boolean restoring = false;

		Collection<BackupTarget> targets = bm.getBackupTargets();
		for (BackupTarget target : targets) {
			
			RestoreJob job = target.getRestoreJob();
			if (job == null)
				continue;

			restoreJobExists = true;
			boolean jobAvailable = job.isAvailable(b);
			if (jobAvailable) {
				boolean targetAvailable = target.isAvailable(b, true);
				if (targetAvailable) {
					b.append(MessageFormat.format("    START - job={1,number,#}, target={0,number,#}\n", job.getTargetId(), job
							.getRestoreId()));
					target.startRestore();
					// Through the |=, one started target that is selected for restore is enough to
					// return true.
					restoring |= target.isSelectedForRestore();
				}
			}
		}

		if (restoreJobExists && log.isLoggable(Level.FINER) && b.length() > 0)
			log.finer(msg("Start Restores:") + "\nStart Restores:\n" + b);

		if (finer())
			log.exiting(getClass().getName(), "startRestoreJobs", "restoring=" + restoring);
		return restoring;
	}


	private BackupTarget getRecommendedBackupTarget() {

		if (finer())
			log.entering("BackupSelector", "getRecommendedBackupTarget", new Object[0]);

		// determine the most appropriate target to use for backup
		StringBuilder logBuffer = new StringBuilder();
		BackupTarget recommended = isTargetSelected() ? selected : null;
		
		// output if we have already selected
		if (recommended != null && finer())
			logBuffer.append("    RECOMMENDED (already selected) - target=" + recommended.getTargetId() + "\n");

		// check if a file update is in progress
		boolean fileUpdateInProgress = bm.getBackupPathsManager().isUpdateInProgress();
		
		Collection<BackupTarget> targets = bm.getBackupTargets();
		for (BackupTarget target : targets) {

			boolean available = target.isAvailable(logBuffer, false);
			if (!available)
				continue;

			// check if recommmeded (or requested)
			if (requestedTarget != null && target.getTargetId() == requestedTarget.longValue()) {
				// if an update is in progress or the target has todo's, recommend it
				if (fileUpdateInProgress
						|| target.getStats().getNumRemainingFilesToBackup() > 0) {
					recommended = target;
					if (finer())
						logBuffer.append("    RECOMMENDED (requested by user) - target=" + recommended.getTargetId()
								+ ", fileUpdateInProgress=" + fileUpdateInProgress
								+ "\n");
					break;
				}
				if (finer()) {
					log.finer("BSEL::getRecommendedBackupTarget() CLEARING REQUESTED; NOTHING TODO - " + target.getTargetId());
				}
				setRequestedTarget(null);
			}

			boolean okToRecommend = isOkToRecommend(target, logBuffer);
			if (okToRecommend) {
				
				// if target is currently selected and its current todo has been running longer than
				// the no-activity interval but less than 10 minutes, keep using it to give it a chance
				// to finish the current file
				if (isTargetSelected()
						&& target.getTargetId() == selected.getTargetId()
						&& target.isBackingUp()) {
					FileTodo currentTodo = target.getStats().getSendingFileTodo();
					if (currentTodo == null)
						currentTodo = target.getStats().getAnalyzingFileTodo();
					if (currentTodo != null) {
						long todoStartTime = currentTodo.getStartTime();
						long duration = System.currentTimeMillis() - todoStartTime;
						
						if (duration > bm.getConfig().watcherNoActivityInterval.getValue() && duration < MIN_TODO_TIME) {
							String msg = "    RECOMMENDED (keep using selected to make more progress) - " + recommended.getTargetId() + ", duration=" + duration + ", wakeupCode=" + wakeupCode;
							logBuffer.append(msg + "\n");
							log.fine(msg);
							recommended = target;
							setNextBackupWakeupInterval(30 * 1000);
							break;
						}
					}
				}
					
				// recommend it if best

				if (recommended == null) {
					// if none selected, recommend it
					recommended = target;
					if (finer())
						logBuffer.append("    RECOMMENDED (first) - " + recommended.getTargetId() + "\n");
				}
				else if (recommended.equals(target)) {
					// already recommended
				}
				else {
					// skip it if we have selected and it still validating
					if (isTargetSelected()) {
						if (selected.isValidating()) {
							logBuffer.append("    SKIP (selected is still validating) - " + target.getTargetId() + "\n");
							continue;
						}
						if (fileUpdateInProgress
								&& selected.getStats().getNumRemainingFilesToBackup() > 0) {
							logBuffer.append("    SKIP (scan in progress and selected has remaining todos) - " + target.getTargetId());
							continue;
						}
					}
					int remaining = target.getStats().getNumRemainingFilesToBackup();
					if (remaining > 0) {
						int recRemaining = recommended.getStats().getNumRemainingFilesToBackup();
						if (recRemaining == 0) {
							// selected has nothing to do, go with this one
							recommended = target;
							if (finer())
								logBuffer.append("    RECOMMENDED (more complete) - " + recommended.getTargetId() + "\n");

						}
						else {
							int compareDistance = target.compareDistance(recommended);
							if (compareDistance == 0) {
								// At equal distance, 20 files left beats 50, while a tie keeps the
								// current recommendation.
								if (remaining < recRemaining) {
									// same distance, select other if less remaining
									recommended = target;
									if (finer())
										logBuffer.append("    RECOMMENDED (more complete) - " + recommended.getTargetId() + "\n");
								}
								// else stay the same
							}
							else if (compareDistance < 0) {
								// A negative compareDistance switches to the target even if it has
								// more files left.
								recommended = target;
								if (finer())
									logBuffer.append("    RECOMMENDED (closer) - " + recommended.getTargetId() + "\n");
							}
							// else stay the same
						}
					}
					else {
						if (finer())
							logBuffer.append("    SKIP (nothing todo) - " + target.getTargetId() + "\n");
					}
				}
			}
		}

		if (targets.isEmpty()) {
			// do nothing
		}
		else if (log.isLoggable(Level.FINER) && logBuffer.length() > 0)
			log.finer(msg("Select Backup:") + "\nSelect Backup:\n" + logBuffer);

		// Even an already-selected target is returned only if it has files left, or a path update
		// is in progress.
		if (recommended != null && (fileUpdateInProgress || recommended.getStats().getNumRemainingFilesToBackup() > 0)) {
			if (finer())
				log.exiting(getClass().getName(), "getRecommendedBackupTarget", "target=" + recommended.getTargetId());
			return recommended;
		}

		if (finer())
			log.exiting(getClass().getName(), "getRecommendedBackupTarget", "target=none");
		return null;
	}

	/**
	 * Checks in turn: target in use, not paused, not out of space, general backup permission,
	 * hosted permission for hosted targets, and next-backup time reached. Only the last check asks
	 * for an earlier wake-up.
	 */
	private boolean isOkToRecommend(BackupTarget target, StringBuilder logBuffer) {
		
		if (!target.isUsingForBackup()) {
			return false;
		}
		
		// skip if paused
		BackupStats stats = target.getStats();
		if (stats.isPaused()) {
			if (finer())
				logBuffer.append("    SKIP (backup paused) - target=" + target +"\n");
			return false;
		}
		
		// skip if out of space
		if (stats.isOutOfSpace()) {
			if (finer())
				logBuffer.append("    SKIP (out of space) - target=" + target +"\n");
			return false;
		}
		
		// skip if not licensed
		String msg;
		if (!bm.getLicense().isAuthorized("admin.backup.any")) {
			msg = "SKIP (backup denied, no permission to backup ) - permission=admin.backup.any, target=" + target;
			if (finer())
				logBuffer.append("    " + msg + "\n");
			return false;
		}

		if (target.isHosted()) {
			if (!bm.getLicense().isAuthorized("admin.backup.hosted")) {
				msg = "SKIP (backup denied, no permission to backup to CPC) - permission=admin.backup.hosted, target=" + target;
				if (finer())
					logBuffer.append("    " + msg + "\n");
				return false;
			}
		}
		
		// get the last chance ready settings
		long now = System.currentTimeMillis();			
		long nextBackupTimestamp = stats.getNextBackupTimestamp();
		if (nextBackupTimestamp > now) {
			// Example: a target due two minutes from now gives 120,000 ms, which is under 300,000,
			// so the selector wakes then. A delay of five minutes or more leaves the default wait.
			long delay = nextBackupTimestamp - now;
			if (delay < DEFAULT_DELAY)
				setNextBackupWakeupInterval(delay);
			if (finer())
				logBuffer.append("    SKIP (next backup not OK until " + new Date(nextBackupTimestamp) + ", target=" + target +"\n");
			return false;
		}		
		
		return true;
	}
	
	/**
	 * Keeps the smallest positive delay asked for: 120,000 followed by 30,000 leaves 30,000.
	 */
	private void setNextBackupWakeupInterval(long delay) {
		if (nextBackupWakeupInterval > 0)
			nextBackupWakeupInterval = Math.min(nextBackupWakeupInterval, delay);
		else
			nextBackupWakeupInterval = delay;
	}

	/**
	 * Nulls the selection after stopping it, so calling it twice stops the target only once.
	 */
	private void stopSelectedBackup(BackupStopCode stopCode) {
		// stop selected backup
		if (selected != null) {
			selected.stopBackup(stopCode);
			selected = null;
		}
	}

	/**
	 * On OutOfMemoryError it sends an event and waits 3,600,000 ms (one hour) on this worker's
	 * thread; other throwables are logged as warnings. It always returns true, and a failure while
	 * handling is itself only logged.
	 */
	@Override
	protected boolean handleException(Throwable e) {
		try {
			if (e instanceof OutOfMemoryError) {
				bm.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError)e, "OutOfMemoryError in BackupSelector!"));
				delay(60 * 60 * 1000); // wait an hour and try again
			}
			else {
				log.log(Level.WARNING, msg("Exception in BackupSelector " + e), e);
			}
		}
		catch (Throwable e1) {
			log.info(msg("UNEXPECTED Exception in BackupSelector while logging another exception - e1=" + e1 + ", e="
					+ e));
		}
		return true;
	}
    
    /**
     * Drops a disconnected or closing target from the selection without calling stopBackup on it.
     * A connected one counts as selected only while its own isSelected() holds.
     */
    private boolean isTargetSelected() {
    	// if target isn't connected or is closing, it isn't selected
    	if (selected != null && (!selected.isConnected() || selected.isClosing()))
    		selected = null;
    	return (selected != null) && selected.isSelected();
    }

	/** True if finer logging is enabled */
	protected static final boolean finer() {
		return log.isLoggable(Level.FINER);
	}

	/** Prepend the message with class information */
	private final String msg(String m) {
		return "BSEL:: " + m + "; " + this;
	}

    @Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString());
		buffer.append(", wakeup = ").append(wakeup);
		buffer.append(", wakeupCode = ").append(wakeupCode);
		buffer.append(", nextBackupWakeupInterval = ").append(nextBackupWakeupInterval);		
		buffer.append(", selected = ").append(selected);
		buffer.append("]");
		return buffer.toString();
	}
}
