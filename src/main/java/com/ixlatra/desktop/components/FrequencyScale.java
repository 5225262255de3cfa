/*
 * Slider with a text label for choosing, in minutes, how often a new version is kept. Slider
 * positions run from 1 to maxIntervals and map backwards onto BackupConfig.VERSION_INTERVALS, so
 * the right-hand end reads slot 0. getFrequency and setFrequency convert between minutes and
 * position, and setMaximumFrequency limits how far right the slider can go. Every change rewrites
 * the label, but only user moves that change the position publish a FormEvent.ModifyEvent to
 * listeners added by addFormListener.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.service.CPText;
import com.renrilin.backup.BackupConfig;
import com.renrilin.event.Publisher;
import com.renrilin.i18n.Text;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;

public class FrequencyScale extends AppComposite {

    private CPGridFormBuilder form;
    private final Publisher publisher = new Publisher();

    /**
     * Number of slider positions; VERSION_INTERVALS needs at least this many entries because
     * position 1 reads slot maxIntervals - 1.
     */
    private final int maxIntervals;
    /**
     * When true, a slider sitting at its maximum follows the maximum when setMaximumFrequency
     * moves it.
     */
    private final boolean stickyMaximum;
    private Scale scale;
    private Label desc;

    //index of the scale when the change handler last fired
    //used to avoid sending ModifyEvents when nothing has actually changed
    //initial value here prevents us from sending a ModifyEvent until the slider has actually been moved
    private int selectedIndex = -1;

    public FrequencyScale(AppComposite parent, String id, int maxIntervals, boolean stickyMaximum) {
        super(parent, id, SWT.NONE);
        final FrequencyScale self = this;

        this.maxIntervals = maxIntervals;
        this.stickyMaximum = stickyMaximum;

        this.form = new CPGridFormBuilder(this);
        form.layout().columns(2).margin(0, 0);

        this.scale = new Scale(this, SWT.HORIZONTAL);
        scale.setIncrement(1);
        scale.setMinimum(1);
        scale.setMaximum(this.maxIntervals);
        scale.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // True on the first event and whenever the position differs from the last one
                // seen, so repeated events at the same position neither rewrite the label nor
                // publish.
                boolean changed = self.selectedIndex == -1 || self.selectedIndex != scale.getSelection();
                self.selectedIndex = scale.getSelection();

                if (changed) {
                    String txt = self.getNewVersionsDesc();
                    self.desc.setText(txt);
                    // send event
                    self.publisher.send(new FormEvent.ModifyEvent(self));
                }
            }
        });
        form.layout(scale).size(200, -1);

        desc = form.createLabel();
        form.layout(desc).size(100, -1);

        // A programmatic setSelection sends no selection event in SWT, so the label is filled by
        // hand here, as it is in setFrequency and setMaximumFrequency.
        scale.setSelection(this.maxIntervals);
        String txt = getNewVersionsDesc();
        desc.setText(txt);

        this.layout(true, true);

    }

    public void addFormListener(FormEvent.Listener l) {
        publisher.addListener(l.getListener(), FormEvent.class);
    }

    public int getFrequency() {
        int i = scale.getSelection();
        // Position i reads slot maxIntervals - i: with 21 intervals, position 21 reads slot 0 and
        // position 1 reads slot 20.
        int minutes = BackupConfig.VERSION_INTERVALS[this.maxIntervals - i];
        return minutes;
    }

    /**
     * f is first normalised by BackupConfig.getValidInterval. The first slot at or above it then
     * picks the position, capped at the current maximum; with 21 intervals, slot 3 gives position
     * 18.
     */
    public void setFrequency(int f) {
        try {
            int validFrequency = BackupConfig.getValidInterval(f, true);
            for (int i = 0; i < BackupConfig.VERSION_INTERVALS.length; i++) {
                int interval = BackupConfig.VERSION_INTERVALS[i];
                if (interval >= validFrequency) {
                    int newIndex = this.maxIntervals - i;
                    if (newIndex > scale.getMaximum()) {
                        newIndex = scale.getMaximum();
                    }
                    scale.setSelection(newIndex);
                    return;
                }
            }
        } finally {
            // Runs on every exit, so the label is refreshed whether a slot matched, none did, or
            // getValidInterval threw.
            String txt = getNewVersionsDesc();
            desc.setText(txt);
        }
    }

    /**
     * True when the slider sits at its current maximum, which may be below maxIntervals after
     * setMaximumFrequency.
     */
    public boolean isUnlimited() {
        int index = scale.getSelection();
        int max = scale.getMaximum();
        boolean unlimited = index == max;
        return unlimited;
    }

    /**
     * The first slot at or above f becomes the new right-hand limit. The selection is pulled down
     * to it if it lies beyond the limit, or, with stickyMaximum, if it was at the old limit; if no
     * slot reaches f, nothing changes.
     */
    public void setMaximumFrequency(int f) {
        boolean unlimited = isUnlimited();

        for (int i = 0; i < BackupConfig.VERSION_INTERVALS.length; i++) {
            int interval = BackupConfig.VERSION_INTERVALS[i];
            if (interval < f) {
                continue;
            }
            int newMaxIndex = this.maxIntervals - i;
            scale.setMaximum(newMaxIndex);
            if ((unlimited && this.stickyMaximum) || scale.getSelection() > newMaxIndex) {
                scale.setSelection(newMaxIndex);
            }
            String txt = getNewVersionsDesc();
            desc.setText(txt);
            break;
        }
    }

    /**
     * An exact unit gives the singular text, and a value below the next unit is counted in the
     * current one, e.g. 2880 minutes gives 2880 / 1440 = 2 days. Between a 30-day month and 26
     * weeks the count is shown in days.
     */
    private String getNewVersionsDesc() {
        // Unit sizes in minutes: 24 * 60 = 1440, 7 * 1440 = 10080, 30 * 1440 = 43200, 365 * 1440 =
        // 525600.
        int HOUR = 60;
        int DAY = 1440;
        int WEEK = 10080;
        int MONTH = 43200;
        int YEAR = 525600;

        int v = getFrequency();
        if (v == 1) {
            String period = form.getString("time.minute");
            return form.getString("time.every.single", period);
        } else if (v < 60) {
            // Reached for 2 to 59 minutes, and also for zero or negative values.
            String period = form.getString("time.minutes");
            return form.getString("time.every.plural", v, period);
        } else if (v == 60) {
            String period = form.getString("time.hour");
            return form.getString("time.every.single", period);
        } else if (v < DAY) {
            String period = form.getString("time.hours");
            float value = v / HOUR;
            return form.getString("time.every.plural", value, period);
        } else if (v == DAY) {
            String period = form.getString("time.day");
            return form.getString("time.every.single", period);
        } else if (v < WEEK) {
            String period = form.getString("time.days");
            float value = v / DAY;
            return form.getString("time.every.plural", value, period);
        } else if (v == WEEK) {
            String period = form.getString("time.week");
            return form.getString("time.every.single", period);
        } else if (v < MONTH) {
            String period = form.getString("time.weeks");
            float value = v / WEEK;
            return form.getString("time.every.plural", value, period);
        } else if (v == MONTH) {
            String period = form.getString("time.month");
            return form.getString("time.every.single", period);
        } else if (v < (WEEK * 26)) {
            String period = form.getString("time.days");
            float value = v / DAY;
            return form.getString("time.every.plural", value, period);
        } else if (v < YEAR) {
            String period = form.getString("time.months");
            float value = v / MONTH;
            return form.getString("time.every.plural", value, period);
        } else if (v == YEAR) {
            String period = form.getString("time.year");
            return form.getString("time.every.single", period);
        } else if (v > YEAR) {
            String period = form.getString("time.years");
            float value = v / YEAR;
            return form.getString("time.every.plural", value, period);
        }
        assert false;
        return "";
    }

    /**
     * Demo window with 21 slider positions and no sticky maximum.
     */
    public static void main(String[] args) {
        Text.setInstance(CPText.getTextInstance());

        AppComposite app = AppComposite.createApp();

        new FrequencyScale(app, "Settings.Backup.Versioning", 21, false);
        app.getShell().setSize(400, 300);
        app.run();
    }
}
