/*
 * Mutable value that holds the always-run switch and the two times of day as text. equals and
 * hashCode cover all three fields, so windows with the same settings compare equal. The times are
 * stored as given and are not checked against the HH:mm form.
 */
package com.ixlatra.common.config;

import java.io.Serializable;

/**
 * When backup may run: always, or daily between two times of day given as "HH:mm" (24 hour
 * clock). The end may be earlier than the start, then the window spans midnight.
 */
public class RunWindow implements Serializable {

    private static final long serialVersionUID = -1530214696206442633L;

    private boolean alwaysRun;
    private String startTimeOfDay;
    private String endTimeOfDay;

    /**
     * Always run, with an empty window from midnight to midnight.
     */
    public RunWindow() {
        this(true, "00:00", "00:00");
    }

    /**
     * Null times are accepted; equals and hashCode handle them.
     */
    public RunWindow(boolean alwaysRun, String startTimeOfDay, String endTimeOfDay) {
        this.alwaysRun = alwaysRun;
        this.startTimeOfDay = startTimeOfDay;
        this.endTimeOfDay = endTimeOfDay;
    }

    public boolean isAlwaysRun() {
        return alwaysRun;
    }

    public void setAlwaysRun(boolean alwaysRun) {
        this.alwaysRun = alwaysRun;
    }

    public String getStartTimeOfDay() {
        return startTimeOfDay;
    }

    public void setStartTimeOfDay(String startTimeOfDay) {
        this.startTimeOfDay = startTimeOfDay;
    }

    public String getEndTimeOfDay() {
        return endTimeOfDay;
    }

    public void setEndTimeOfDay(String endTimeOfDay) {
        this.endTimeOfDay = endTimeOfDay;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RunWindow)) {
            return false;
        }
        final RunWindow w = (RunWindow) o;
        return w.alwaysRun == alwaysRun && same(w.startTimeOfDay, startTimeOfDay) && same(w.endTimeOfDay, endTimeOfDay);
    }

    private static boolean same(String a, String b) {
        // Two nulls match; a null and a value do not.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Weights the fields by 1, 31 and 961 (31 squared) and wraps on int overflow; the default
        // window hashes to 1 + 992 * "00:00".hashCode().
        return (alwaysRun ? 1 : 0) + 31 * (startTimeOfDay == null ? 0 : startTimeOfDay.hashCode()) + 961
                * (endTimeOfDay == null ? 0 : endTimeOfDay.hashCode());
    }

    @Override
    public String toString() {
        return "RunWindow[alwaysRun=" + alwaysRun + ", start=" + startTimeOfDay + ", end=" + endTimeOfDay + "]";
    }
}
