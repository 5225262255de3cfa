/*
 * Holds a RunWindow, with its always-run flag and its start and end times of day, inside a
 * ConfigItem. Each setter changes the held RunWindow in place and also sets the overwritten flag,
 * because changing fields of the contained object does not go through setValue.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;

public class RunWindowConfigItem extends ConfigItem<RunWindow> {

    private static final long serialVersionUID = 6086798557998578843L;

    /**
     * The value is created by RunWindow's no-argument constructor, so the defaults are whatever
     * that constructor sets.
     */
    public RunWindowConfigItem() {
        super(new RunWindow());
    }

    public RunWindowConfigItem(boolean alwaysRun, String startTimeOfDay, String endTimeOfDay) {
        super(new RunWindow(alwaysRun, startTimeOfDay, endTimeOfDay));
    }

    public String getEndTimeOfDay() {
        return super.getValue().getEndTimeOfDay();
    }

    public String getStartTimeOfDay() {
        return super.getValue().getStartTimeOfDay();
    }

    public boolean isAlwaysRun() {
        return super.getValue().isAlwaysRun();
    }

    public void setAlwaysRun(boolean alwaysRun) {
        // The flag is set before the field is changed. Changing the RunWindow directly through
        // getValue() would skip the flag.
        super.setOverwritten(true);
        super.getValue().setAlwaysRun(alwaysRun);
    }

    public void setEndTimeOfDay(String endTimeOfDay) {
        super.setOverwritten(true);
        super.getValue().setEndTimeOfDay(endTimeOfDay);
    }

    public void setStartTimeOfDay(String startTimeOfDay) {
        super.setOverwritten(true);
        super.getValue().setStartTimeOfDay(startTimeOfDay);
    }

}
