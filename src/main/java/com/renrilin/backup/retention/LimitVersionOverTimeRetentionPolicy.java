/*
 * initCalculater fixes the instant that now() feeds to getVersionsToRemove,
 * shouldRemovedDeletedFile and getBeginningOfPrevYear, so one maintenance run judges every file
 * against the same time. getVersionsToRemove puts each non-deleted version into a bucket made of
 * its age period and a fixed-length time slot, and marks every version except the newest in each
 * bucket. shouldRemovedDeletedFile decides separately whether a file whose last version is a
 * deletion goes entirely. The interval settings only set the slot lengths; equals and hashCode
 * compare all settings except lastModified.
 */
package com.renrilin.backup.retention;

import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps fewer versions the older they get: at most one version per interval, where the interval
 * (in minutes) depends on the age of the version as of the execute date - the last week, the last
 * ninety days, the last year, and the years before. The newest version is always kept. Deleted
 * files are kept forever when keepDeleted is on, else for keepDeletedInterval minutes (forever
 * when 0 or less).
 */
public class LimitVersionOverTimeRetentionPolicy extends RetentionPolicy {

    private static final long serialVersionUID = -6001294771089620208L;

    private static final long MINUTE = 60L * 1000L;
    /**
     * Fixed 24-hour days; the period boundaries below are counted in these, not in calendar days.
     */
    private static final long DAY = 24L * 60L * MINUTE;

    private int backupFrequency = 15;
    private boolean keepDeleted = true;
    /**
     * Minutes: 7 * 24 * 60 = 10080, one week of 1440-minute days.
     */
    private int keepDeletedInterval = 7 * 24 * 60;
    /**
     * The defaults give slots of 15 minutes, one day, one week and thirty days, from the newest
     * period to the oldest.
     */
    private int lastWeekInterval = 15;
    private int lastNinetyDaysInterval = 24 * 60;
    private int lastYearInterval = 7 * 24 * 60;
    private int prevYearInterval = 30 * 24 * 60;
    /**
     * Ignored by equals and hashCode, so a changed timestamp alone does not make two policies
     * differ.
     */
    private long lastModified;

    /**
     * Transient, so a deserialized policy has 0 here and uses the current time until
     * initCalculater is called.
     */
    private transient long executeTime;

    public LimitVersionOverTimeRetentionPolicy() {
    }

    /**
     * Sets the date the periods are measured back from; without it the current time is used.
     */
    public void initCalculater(Date executeDate) {
        // A null date stores 0, which makes now() fall back to the clock.
        this.executeTime = executeDate != null ? executeDate.getTime() : 0L;
    }

    private long now() {
        return executeTime > 0 ? executeTime : System.currentTimeMillis();
    }

    /**
     * @return the start of the "previous years" period: one year before the execute date
     */
    public long getBeginningOfPrevYear() {
        // Exactly 365 fixed days before now(), the same boundary the loop below uses between
        // periods 2 and 3.
        return now() - 365L * DAY;
    }

    @Override
    public Collection<VersionData> getVersionsToRemove(FileHistory fileHistory) {
        List<VersionData> toRemove = new ArrayList<VersionData>();
        List<VersionData> all = fileHistory.getAllVersionDatas();
        // With zero or one version there is nothing to thin out, and the lone version is the
        // newest one.
        if (all.size() <= 1) {
            return toRemove;
        }
        VersionData last = fileHistory.getLastVersionData();
        long now = now();
        // newest version per (period, interval slot); older ones in the same slot are removed. A deletion takes
        // no slot: the version before it stays, and deleted files go by shouldRemovedDeletedFile
        Map<String, VersionData> kept = new HashMap<String, VersionData>();
        // The list order does not matter, because each bucket compares timestamps to decide which
        // version survives.
        for (VersionData vd : all) {
            if (vd.isDeleted()) {
                continue;
            }
            long ts = vd.getTimestamp();
            long age = now - ts;
            int period;
            int interval;
            // The boundaries are inclusive: a version exactly 7 days old still falls in period 0.
            // A timestamp later than now gives a negative age and also lands in period 0.
            if (age <= 7L * DAY) {
                period = 0;
                interval = lastWeekInterval;
            }
            else if (age <= 90L * DAY) {
                period = 1;
                interval = lastNinetyDaysInterval;
            }
            else if (age <= 365L * DAY) {
                period = 2;
                interval = lastYearInterval;
            }
            else {
                period = 3;
                interval = prevYearInterval;
            }
            // A zero or negative interval becomes 1 minute, so the division below never divides by
            // zero.
            long slotLen = Math.max(1, interval) * MINUTE;
            // Slots are aligned to multiples of slotLen since the epoch, not to now. With
            // 15-minute slots (900000 ms), versions at 10:02 and 10:14 share a slot and the 10:02
            // one is removed, while 10:16 starts a new slot. The period prefix keeps the same slot
            // number in different periods apart.
            String key = period + ":" + (ts / slotLen);
            VersionData other = kept.get(key);
            if (other == null) {
                kept.put(key, vd);
            }
            else if (other.getTimestamp() < ts) {
                kept.put(key, vd);
                toRemove.add(other);
            }
            else {
                // This also covers equal timestamps: the version that comes later in the list is
                // removed.
                toRemove.add(vd);
            }
        }
        if (last != null) {
            // The last version is kept even if it lost its bucket. A deleted last version never
            // entered the list, so this changes nothing for it.
            toRemove.remove(last);
        }
        return toRemove;
    }

    @Override
    public boolean shouldRemovedDeletedFile(SecureFileVersion fileVersion) {
        // Only a deleted version can take the whole file with it.
        if (!fileVersion.getVersion().isDeleted()) {
            return false;
        }
        if (keepDeleted) {
            return false;
        }
        // With keepDeleted off, an interval of 0 or less still keeps the file.
        if (keepDeletedInterval <= 0) {
            return false;
        }
        long deletedFor = now() - fileVersion.getTimestamp();
        // The int interval is widened to long by MINUTE. With the default 10080 minutes, a file
        // deleted 8 days ago (11520 minutes) is removed, while one deleted 6 days ago is kept.
        return deletedFor > keepDeletedInterval * MINUTE;
    }

    public int getBackupFrequency() {
        return backupFrequency;
    }

    public void setBackupFrequency(int backupFrequency) {
        this.backupFrequency = backupFrequency;
    }

    public boolean isKeepDeleted() {
        return keepDeleted;
    }

    public void setKeepDeleted(Boolean keepDeleted) {
        // A null leaves the current value, so a partial settings update does not reset the flag.
        if (keepDeleted != null) this.keepDeleted = keepDeleted.booleanValue();
    }

    public int getKeepDeletedInterval() {
        return keepDeletedInterval;
    }

    public void setKeepDeletedInterval(Integer keepDeletedInterval) {
        // Null leaves the current interval as it is, like the other boxed setters below.
        if (keepDeletedInterval != null) this.keepDeletedInterval = keepDeletedInterval.intValue();
    }

    public int getLastWeekInterval() {
        return lastWeekInterval;
    }

    public void setLastWeekInterval(int lastWeekInterval) {
        this.lastWeekInterval = lastWeekInterval;
    }

    /**
     * The boxed overloads ignore null and delegate to the primitive setters, so only set values
     * replace the defaults.
     */
    public void setLastWeekInterval(Integer lastWeekInterval) {
        if (lastWeekInterval != null) setLastWeekInterval(lastWeekInterval.intValue());
    }

    public int getLastNinetyDaysInterval() {
        return lastNinetyDaysInterval;
    }

    public void setLastNinetyDaysInterval(int lastNinetyDaysInterval) {
        this.lastNinetyDaysInterval = lastNinetyDaysInterval;
    }

    public void setLastNinetyDaysInterval(Integer lastNinetyDaysInterval) {
        if (lastNinetyDaysInterval != null) setLastNinetyDaysInterval(lastNinetyDaysInterval.intValue());
    }

    public int getLastYearInterval() {
        return lastYearInterval;
    }

    public void setLastYearInterval(int lastYearInterval) {
        this.lastYearInterval = lastYearInterval;
    }

    public void setLastYearInterval(Integer lastYearInterval) {
        if (lastYearInterval != null) setLastYearInterval(lastYearInterval.intValue());
    }

    public int getPrevYearInterval() {
        return prevYearInterval;
    }

    public void setPrevYearInterval(int prevYearInterval) {
        this.prevYearInterval = prevYearInterval;
    }

    public void setPrevYearInterval(Integer prevYearInterval) {
        if (prevYearInterval != null) setPrevYearInterval(prevYearInterval.intValue());
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(Long lastModified) {
        // A null timestamp is stored as 0.
        this.lastModified = lastModified != null ? lastModified.longValue() : 0L;
    }

    /**
     * Two policies are equal when they keep the same versions; the last-modified time is ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof LimitVersionOverTimeRetentionPolicy)) return false;
        LimitVersionOverTimeRetentionPolicy o = (LimitVersionOverTimeRetentionPolicy) obj;
        return backupFrequency == o.backupFrequency && keepDeleted == o.keepDeleted
                && keepDeletedInterval == o.keepDeletedInterval && lastWeekInterval == o.lastWeekInterval
                && lastNinetyDaysInterval == o.lastNinetyDaysInterval && lastYearInterval == o.lastYearInterval
                && prevYearInterval == o.prevYearInterval;
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields equals compares, so equal policies always get equal hash codes.
        int h = backupFrequency;
        h = h * 31 + (keepDeleted ? 1 : 0);
        h = h * 31 + keepDeletedInterval;
        h = h * 31 + lastWeekInterval;
        h = h * 31 + lastNinetyDaysInterval;
        h = h * 31 + lastYearInterval;
        h = h * 31 + prevYearInterval;
        return h;
    }

    @Override
    public String toString() {
        return "LimitVersionOverTimeRetentionPolicy[backupFrequency=" + backupFrequency + ", keepDeleted=" + keepDeleted
                + ", keepDeletedInterval=" + keepDeletedInterval + ", lastWeekInterval=" + lastWeekInterval
                + ", lastNinetyDaysInterval=" + lastNinetyDaysInterval + ", lastYearInterval=" + lastYearInterval
                + ", prevYearInterval=" + prevYearInterval + ", lastModified=" + lastModified + "]";
    }
}
