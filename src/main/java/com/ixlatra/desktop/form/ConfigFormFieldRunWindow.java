/*
 * Edits a RunWindow config item through three controls in Part order: a Combo whose first entry
 * means always run, then start and end DateTime widgets. Reading formats each widget's hours and
 * minutes through BackupConfig.getTimeFormat. Writing selects the combo entry and parses each
 * "H:MM" string back into its widget, falling back to the current time when the text cannot be
 * parsed. The getters index getControls() by Part ordinal, so the constructor arguments must keep
 * this order.
 */
package com.ixlatra.desktop.form;

import com.ixlatra.common.config.RunWindow;
import com.renrilin.backup.BackupConfig;
import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;

public class ConfigFormFieldRunWindow extends ConfigFormField<Control, RunWindow> {

    private static final Logger log = Logger.getLogger(ConfigFormFieldRunWindow.class.getName());

    /**
     * Ordinals double as indexes into getControls(): 0, 1 and 2.
     */
    public static enum Part {
        ALWAYS_RUN, START_TIME, END_TIME
    };

    public ConfigFormFieldRunWindow(final ConfigItem<RunWindow> model, final Combo alwaysRun, final DateTime startTime,
            final DateTime endTime) {
        super(model, alwaysRun, startTime, endTime);
    }

    /**
     * Builds a RunWindow from the current values of the controls.
     */
    @Override
    protected RunWindow getValueFromControl() {
        // Only combo index 0 means always run; any other index, including -1 for no selection,
        // means false.
        final boolean always = (getAlwaysRun().getSelectionIndex() == 0);
        int hours = getStartTime().getHours();
        int minutes = getStartTime().getMinutes();
        final String stime = BackupConfig.getTimeFormat(hours, minutes);
        hours = getEndTime().getHours();
        minutes = getEndTime().getMinutes();
        final String etime = BackupConfig.getTimeFormat(hours, minutes);
        return new RunWindow(always, stime, etime);
    }

    @Override
    protected void setValueInControl(final RunWindow window) {
        // Selects entry 1 for a window that is not always-run, so the combo needs at least two
        // entries.
        getAlwaysRun().select(window.isAlwaysRun() ? 0 : 1);
        String value = window.getStartTimeOfDay();
        setTimeControl(getStartTime(), value);
        value = window.getEndTimeOfDay();
        setTimeControl(getEndTime(), value);
    }

    private void setTimeControl(final DateTime dateTime, final String timeText) {
        // Expects timeText in "HH:MM" format, 24 hour clock, leading zeros on HH may be skipped
        try {
            if (!LangUtils.hasValue(timeText)) {
                // Every failure is thrown into the catch below, so blank text sets the widget to
                // the current time.
                throw new RuntimeException();
            }
            final int colonIndex = timeText.indexOf(":");
            // Rejects a colon at the start (":30") or at the end ("12:"), and also text with no
            // colon at all; for example, "9:05" has its colon at index 1 and passes.
            if (colonIndex <= 0 || colonIndex >= timeText.length() - 1) {
                // don't have both HH paramater and MM parameter (e.g., "01:11" instead of "01")
                throw new RuntimeException();
            }
            // For example, "9:05" splits into "9" and "05", giving hours 9 and minutes 5. Extra
            // parts such as ":00" are ignored, and non-numeric parts throw NumberFormatException
            // into the catch.
            final String[] values = timeText.split(":");
            final int hours = Integer.parseInt(values[0]);
            final int minutes = Integer.parseInt(values[1]);
            dateTime.setHours(hours);
            dateTime.setMinutes(minutes);
        } catch (final Throwable e) {
            // If parsing fails, set the DateTime to now
            log.log(Level.WARNING, "Unable to set run window DateTime control, bad format. " + timeText, e);
            SWTUtil.setDateTime(dateTime, Calendar.getInstance());
        }
    }

    public Combo getAlwaysRun() {
        return (Combo) getControls()[Part.ALWAYS_RUN.ordinal()];
    }

    public DateTime getStartTime() {
        return (DateTime) getControls()[Part.START_TIME.ordinal()];
    }

    public DateTime getEndTime() {
        return (DateTime) getControls()[Part.END_TIME.ordinal()];
    }

    @Override
    public boolean isEmpty() {
        // Never empty, because getValueFromControl always builds a RunWindow from the three
        // controls.
        return false;
    }

}
