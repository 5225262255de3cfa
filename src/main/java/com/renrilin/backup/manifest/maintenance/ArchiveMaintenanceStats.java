/*
 * Holds the progress of one maintenance run between a source and a target guid: running and
 * verifying flags, the current reduce state, one StepStats counter for a block verify pass plus
 * one for each of five steps, and optional compaction stats. getCurrentStepStats maps reduceState
 * to the matching counter, so callers read progress through it instead of picking a step
 * themselves. Because setReduceState clears verifyingBlocks, setVerifyingBlocks(true) must come
 * after the state is set for verify stats to be chosen. Each StepStats derives progress text, a
 * percent and a time estimate from a start time, a total, an offset and a running count.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Time;

import java.io.Serializable;
import java.text.DecimalFormat;

public class ArchiveMaintenanceStats implements Serializable {
  private static final long serialVersionUID = 7728116416474006117L;

  private final long sourceGuid;
  private final long targetGuid;

  private boolean cache;

  //current step data
  private boolean running;
  private boolean verifyingBlocks;
  private ReduceState reduceState;
  private boolean reduceStateChanged;
  private boolean reductionCompleted;
  private long duration;

  // step stats
  private final StepStats verify = new StepStats();
  private final StepStats step1 = new StepStats();
  private final StepStats step2 = new StepStats();
  private final StepStats step3 = new StepStats();
  private final StepStats step4 = new StepStats();
  /**
   * Stays null until setCompactStats is called; toString then prints "null" for it.
   */
  private CompactStats compactStats;
  private final StepStats step5 = new StepStats();

  // whether or not a remote update needs to be sent
  private transient boolean sendRemote;

  public ArchiveMaintenanceStats(final long src, final long dest) {
    sourceGuid = src;
    targetGuid = dest;
  }

  public long getSourceGuid() {
    return sourceGuid;
  }

  public long getTargetGuid() {
    return targetGuid;
  }

  public boolean isCache() {
    return cache;
  }

  public void setCache(final boolean cache) {
    this.cache = cache;
  }

  public boolean isRunning() {
    return running;
  }

  public void setRunning(final boolean running) {
    this.running = running;
  }

  public boolean isVerifyingBlocks() {
    return verifyingBlocks;
  }

  public void setVerifyingBlocks(final boolean verifying) {
    verifyingBlocks = verifying;
  }

  public ReduceState getReduceState() {
    return reduceState;
  }

  public void setReduceState(final ReduceState state) {
    reduceState = state;
    verifyingBlocks = false; // turn off verifying flag when reduce state changes
  }

  public boolean isReduceStateChanged() {
    return reduceStateChanged;
  }

  public void setReduceStateChanged(final boolean changed) {
    reduceStateChanged = changed;
  }

  public boolean isReductionCompleted() {
    return reductionCompleted;
  }

  public void setReductionCompleted(final boolean completed) {
    reductionCompleted = completed;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(final long duration) {
    this.duration = duration;
  }

  public StepStats verify() {
    return verify;
  }

  public StepStats step1() {
    return step1;
  }

  public StepStats step2() {
    return step2;
  }

  public StepStats step3() {
    return step3;
  }

  public StepStats step4() {
    return step4;
  }

  public StepStats step5() {
    return step5;
  }

  public CompactStats getCompactStats() {
    return compactStats;
  }

  public void setCompactStats(final CompactStats pruneStats) {
    compactStats = pruneStats;
  }

  public boolean isSendRemote() {
    return sendRemote;
  }

  public void setSendRemote(final boolean sendRemote) {
    this.sendRemote = sendRemote;
  }

  /**
   * Example: reduceState STEP_1_PRUNE_FILES with verifyingBlocks true returns verify, with it
   * false returns step1, and STEP_4_COMPACT_BLOCKS returns step4.
   */
  public StepStats getCurrentStepStats() {
    StepStats s = null;
    if (reduceState != null) {
      if (reduceState == ReduceState.STEP_1_PRUNE_FILES) {
        if (verifyingBlocks) {
          s = verify;
        } else {
          s = step1;
        }
      } else if (reduceState == ReduceState.STEP_2_PRUNE_BLOCKS) {
        s = step2;
      } else if (reduceState == ReduceState.STEP_3_COMPACT_FILES) {
        s = step3;
      } else if (reduceState == ReduceState.STEP_4_COMPACT_BLOCKS) {
        s = step4;
      } else if (reduceState == ReduceState.STEP_5_VERIFY_FILES) {
        s = step5;
      }
    }
    // A null reduceState, or one outside the five listed steps, falls back to step1, so callers
    // never get null.
    if (s == null) {
      s = step1;
    }
    return s;
  }

  /**
   * Formats whichever counter getCurrentStepStats chose, so the percent follows reduceState and
   * verifyingBlocks.
   */
  public String getCurrentStepProgressPercent() {
    final StepStats s = getCurrentStepStats();
    return s.getProgressPercent();
  }

  /**
   * Counts progress for one step; not synchronized, so concurrent updates need outside
   * coordination.
   */
  public static final class StepStats implements Serializable {
    private static final long serialVersionUID = -4161828401288453349L;

    private long startTime;
    private long total;
    /**
     * An offset of items already done before the timed run, added to numCompleted for progress but
     * left out of the rate.
     */
    private long start;
    private long numCompleted;

    public long getStartTime() {
      return startTime;
    }

    /**
     * Resets the clock and both counts but keeps total, so setTotal may be called before or after;
     * setStart must follow this call or its offset is wiped.
     */
    public void start() {
      startTime = System.currentTimeMillis();
      numCompleted = 0;
      start = 0;
    }

    public long getTotal() {
      return total;
    }

    public void setTotal(final long total) {
      this.total = total;
    }

    public long getStart() {
      return start;
    }

    public void setStart(final long start) {
      this.start = start;
    }

    /**
     * Example: start 200 and numCompleted 300 give 500.
     */
    public long getTotalNumCompleted() {
      return start + numCompleted;
    }

    public long getNumCompleted() {
      return numCompleted;
    }

    /**
     * Adds the adjustment as given with no bound against total, so a negative value lowers the
     * count.
     */
    public void adjustNumCompleted(final long adjustment) {
      numCompleted += adjustment;
    }

    public String getProgressString() {
      return getTotalNumCompleted() + "/" + total;
    }

    /**
     * Counts past the total are clamped to a ratio of 1; otherwise MathUtils.getRatio decides,
     * including a zero total. Example: 150 of 200 gives "75.0%".
     */
    public String getProgressPercent() {
      final DecimalFormat per = new DecimalFormat("0.0%");
      final long top = getTotalNumCompleted();
      final long bottom = total;
      final double ratio = (top > bottom) ? 1 : MathUtils.getRatio(top, bottom);
      return per.format(ratio);
    }

    /**
     * Remaining items count the offset as done, but the rate uses only numCompleted over the time
     * since start(). Example: total 1000, start 200, numCompleted 300 leave 500 remaining.
     */
    public double getEstimatedTimeRemainingInSeconds() {
      final long numRemaining = total - getTotalNumCompleted();
      final long duration = System.currentTimeMillis() - startTime;
      final double rateInNumPerSecond = MathUtils.getRate(numCompleted, duration);
      return MathUtils.getDuration(numRemaining, rateInNumPerSecond);
    }

    public String getEstimatedTimeRemainingString() {
      // The cast to long truncates, and any result of zero or less yields an empty string.
      final long millis = (long) (getEstimatedTimeRemainingInSeconds() * 1000.0);
      if (millis > 0) {
        return Time.getElapsedTimeString(millis);
      } else {
        return "";
      }
    }

    @Override
    public String toString() {
      final StringBuilder buffer = new StringBuilder();
      buffer.append("StepStats[");
      buffer.append("startTime = ").append(startTime);
      buffer.append(", progress = ").append(getProgressString());
      buffer.append("]");
      return buffer.toString();
    }
  }

  @Override
  public String toString() {
    final StringBuilder buffer = new StringBuilder();
    buffer.append("ArchiveMaintenanceStats[");
    buffer.append("sourceGuid = ").append(sourceGuid);
    buffer.append(", targetGuid = ").append(targetGuid);
    if (cache) {
      buffer.append(", cache = ").append(cache); //only display when true
    }
    buffer.append(", running = ").append(running);
    // Prints the verify counters only while a verify pass is active.
    if (verifyingBlocks) {
      buffer.append(", verify = ").append(verify); //only display when true
    }
    buffer.append(", reduceState = ").append(reduceState);
    buffer.append(", reduceStateChanged = ").append(reduceStateChanged);
    buffer.append(", reductionCompleted = ").append(reductionCompleted);
    buffer.append(", duration = ").append(duration);
    buffer.append(", step1 = ").append(step1);
    buffer.append(", step2 = ").append(step2);
    buffer.append(", step3 = ").append(step3);
    buffer.append(", step4 = ").append(step4);
    // startTime is set only by start(), so a step 5 that never began is left out.
    if (step5.startTime > 0) {
      buffer.append(", step5 = ").append(step5); //only display when step 5 has started
    }
    buffer.append(", compactStats = ").append(compactStats);
    buffer.append("]");
    return buffer.toString();
  }
}
