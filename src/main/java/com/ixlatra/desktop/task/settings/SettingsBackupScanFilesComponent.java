/*
 * Edits a backup scan schedule as a count plus a unit of days, hours or minutes, with a
 * time-of-day picker that is shown only for days. Callers load it with set, which turns a
 * millisecond interval and an HH:mm-style time into control values, and read it back with
 * getInterval and getTime. It observes the license model: whether realtime backup is authorized
 * decides whether the unit combo is laid out and which time label text is used. The observer is
 * removed on dispose.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.service.CPText;
import com.renrilin.backup.BackupConfig;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SettingsBackupScanFilesComponent extends AppComposite implements IModelObserver {
    /**
     * Ordinals are compared with combo selection indexes, so the order here must match the order
     * of the scanFileSystem.intervals entries.
     */
    private enum Intervals {
        DAYS, HOURS, MINUTES
    }

    private final CPGridFormBuilder form;
    private final Text intervalText;
    private final Combo intervalCombo;
    private final Label timeLabel;
    private final DateTime time;

    public SettingsBackupScanFilesComponent(AppComposite parent) {
        super(parent, parent.getId(), SWT.NONE);
        final SettingsBackupScanFilesComponent self = this;

        form = new CPGridFormBuilder(this);
        // The four columns hold the count, the unit combo, the time label and the time picker in
        // one row.
        form.layout().compact().spacing(CPLayout.SPACING_TEXT).columns(4);

        intervalText = form.createTextInput();
        form.layout(intervalText).size(35, -1);
        new TextFilter(intervalText).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        intervalCombo = form.createCombo("scanFileSystem.intervals");
        intervalCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                self.handleChangeType();
            }
        });
        timeLabel = form.createLabel("scanFileSystem.time");
        time = form.createDateTime(SWT.TIME | SWT.SHORT | SWT.BORDER);

        LicenseModel.getInstance().addObserver(this);
        addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent event) {
                LicenseModel.getInstance().removeObserver(self);
            }
        });

        // Applies the current license state at construction rather than waiting for a model
        // update.
        handleModelUpdate(LicenseModel.getInstance());
    }

    /**
     * Shows the time label and picker only when days is selected. set calls this after choosing a
     * unit so the visibility matches.
     */
    protected void handleChangeType() {
        boolean days = intervalCombo.getSelectionIndex() == Intervals.DAYS.ordinal();
        timeLabel.setVisible(days);
        time.setVisible(days);
    }

    public void set(long interval, String scanTime) {

        // 86400000 24hours in milliseconds
        if (interval >= 86400000) {
            // Picks the largest unit that fits at least once and truncates the remainder. So
            // 5400000 ms (90 minutes) shows as 1 hour, and anything under a minute shows as 0
            // minutes.
            long days = interval / 86400000;
            intervalText.setText(new Long(days).toString());
            intervalCombo.select(Intervals.DAYS.ordinal());
        } else if (interval >= 3600000) {
            long hours = interval / 3600000;
            intervalText.setText(new Long(hours).toString());
            intervalCombo.select(Intervals.HOURS.ordinal());
        } else {
            long minutes = interval / 60000;
            intervalText.setText(new Long(minutes).toString());
            intervalCombo.select(Intervals.MINUTES.ordinal());
        }

        handleChangeType();

        // Reads two-digit hours and minutes at positions 0-1 and 3-4, so "06:30" gives 6 and 30. A
        // shorter or empty value sets the picker to the current time. Non-digits in those
        // positions make parseInt throw NumberFormatException.
        if (LangUtils.hasValue(scanTime) && scanTime.length() >= 5) {
            int hours = Integer.parseInt(scanTime.substring(0, 2));
            int minutes = Integer.parseInt(scanTime.substring(3, 5));
            time.setHours(hours);
            time.setMinutes(minutes);
        } else {
            SWTUtil.setDateTime(time, Calendar.getInstance());
        }
    }

    public long getInterval() {
        long interval = 0;
        int inc = SWTUtil.getInt(intervalText);
        // Any selection other than minutes or hours, including no selection, counts as days. The
        // long literals keep the product in long, so 3 hours gives 10800000.
        if (intervalCombo.getSelectionIndex() == Intervals.MINUTES.ordinal()) {
            // 60000 milliseconds in a minute
            interval = inc * 60000L;
        } else if (intervalCombo.getSelectionIndex() == Intervals.HOURS.ordinal()) {
            // 3600000 milliseconds in an hour
            interval = inc * 3600000L;
        } else {
            // 86400000 24hours in milliseconds
            interval = inc * 86400000L;
        }
        return interval;
    }

    public String getTime() {
        int hours = time.getHours();
        int minutes = time.getMinutes();
        String lTime = BackupConfig.getTimeFormat(hours, minutes);
        return lTime;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The child controls are disabled directly, on top of the composite itself.
        intervalText.setEnabled(enabled);
        intervalCombo.setEnabled(enabled);
        time.setEnabled(enabled);
    }

    /**
     * Standalone preview that shows the component loaded with a 2-hour interval and a 06:30 scan
     * time.
     */
    public static void main(String[] args) {
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());
        AppComposite app = AppComposite.createApp("Settings.Backup");
        SettingsBackupScanFilesComponent scan = new SettingsBackupScanFilesComponent(app);
        scan.set(7200000, "06:30");

        System.out.println(5);
        app.getShell().setSize(400, 300);
        app.run();
    }

    /**
     * @return the time
     */
    public DateTime getDateTimeControl() {
        return time;
    }

    @Override
    public void handleModelUpdate(LicenseModel model) {

        boolean realtimeAvailable = model.isAuthorized("admin.backup.realtime");

        // Without realtime authorization the unit combo is left out of the layout, and the time
        // label text switches between the timeAt and time keys.
        form.layout(intervalCombo).include(realtimeAvailable);
        String lblName = realtimeAvailable ? "scanFileSystem.timeAt" : "scanFileSystem.time";
        String txt = form.getString(lblName);
        timeLabel.setText(txt);

        // The parent is laid out again because including or excluding the combo changes this
        // component's size.
        this.getParent().layout(true, true);

    }

    public void addFormListener(FormEvent.Listener l) {
        // Forwards form event listeners to the builder, so edits in these controls reach the
        // listener.
        form.addListeners(l);

    }

}
