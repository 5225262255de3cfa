/*
 * Maps eight slider positions to retention times in minutes through INTERVALS; the last position
 * means forever. selectedIndex mirrors the slider, so the listener can tell a real move from a
 * repeated selection event. setMinutes updates both without publishing. Listeners added through
 * addFormListener get ModifyEvents from the Publisher. The label text comes from getDesc, which
 * turns the minutes into a localized phrase.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.event.Publisher;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;

/**
 * Slider for how long deleted files are kept, from one day up to never removing them, with a
 * label describing the choice. Only user moves that change the position send a
 * FormEvent.ModifyEvent.
 */
public class RemoveDeletedScale extends AppComposite {

    /**
     * Minutes in one day, 24 times 60.
     */
    private static final int DAY = 1440;

    /**
     * Minutes per position; the last, 0, keeps deleted files forever.
     */
    private static final int[] INTERVALS = { DAY, 7 * DAY, 14 * DAY, 30 * DAY, 90 * DAY, 180 * DAY, 365 * DAY, 0 };

    private final Publisher publisher = new Publisher();
    private final CPGridFormBuilder form;
    private final Scale scale;
    private final Label desc;
    private int selectedIndex;

    public RemoveDeletedScale(final AppComposite parent, final String id) {
        super(parent, id, SWT.NONE);
        form = new CPGridFormBuilder(this);
        form.layout().columns(2).margin(0, 0);

        scale = new Scale(this, SWT.HORIZONTAL);
        scale.setMinimum(0);
        scale.setMaximum(INTERVALS.length - 1);
        scale.setIncrement(1);
        scale.setPageIncrement(1);
        // Starts at the last position, forever, until setMinutes is called.
        scale.setSelection(INTERVALS.length - 1);
        selectedIndex = scale.getSelection();
        scale.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Selection events that leave the position unchanged are ignored.
                if (selectedIndex != scale.getSelection()) {
                    selectedIndex = scale.getSelection();
                    desc.setText(getDesc());
                    publisher.send(new FormEvent.ModifyEvent(RemoveDeletedScale.this));
                }
            }
        });
        form.layout(scale).size(200, -1);

        desc = form.createLabel();
        form.layout(desc).size(100, -1);
        desc.setText(getDesc());
    }

    public void addFormListener(final FormEvent.Listener l) {
        publisher.addListener(l.getListener(), FormEvent.class);
    }

    /**
     * Minutes deleted files are kept; 0 for forever.
     */
    public int getMinutes() {
        // The slider's minimum and maximum keep its position within 0 to INTERVALS.length - 1, so
        // the index is always valid.
        return INTERVALS[scale.getSelection()];
    }

    /**
     * Picks the shortest choice keeping files at least that long; 0 or less is forever.
     */
    public void setMinutes(final int minutes) {
        // Default is the forever position, used for 0 or less and for values above the longest
        // finite choice.
        int index = INTERVALS.length - 1;
        if (minutes > 0) {
            for (int i = 0; i < INTERVALS.length - 1; i++) {
                // Example: 10000 minutes is more than 1 day (1440) but within 7 days (10080), so
                // position 1 is chosen; 600000 exceeds 365 days (525600) and stays on forever.
                if (INTERVALS[i] >= minutes) {
                    index = i;
                    break;
                }
            }
        }
        scale.setSelection(index);
        // Kept in step with the slider, so the next user move is compared against it and this
        // change sends no event.
        selectedIndex = index;
        desc.setText(getDesc());
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        scale.setEnabled(enabled);
    }

    private String getDesc() {
        final int v = getMinutes();
        if (v == 0) {
            return form.getString("time.never");
        }
        // Checks run year, month, week, so the largest whole unit wins: 365 days is one year, 90
        // days three months, 180 days six months, 14 days two weeks.
        final int days = v / DAY;
        if (days == 1) {
            return form.getString("time.every.single", form.getString("time.day"));
        }
        if (days % 365 == 0) {
            final int years = days / 365;
            return years == 1 ? form.getString("time.every.single", form.getString("time.year"))
                    : form.getString("time.every.plural", years, form.getString("time.years"));
        }
        if (days % 30 == 0) {
            final int months = days / 30;
            return months == 1 ? form.getString("time.every.single", form.getString("time.month"))
                    : form.getString("time.every.plural", months, form.getString("time.months"));
        }
        if (days % 7 == 0) {
            final int weeks = days / 7;
            return weeks == 1 ? form.getString("time.every.single", form.getString("time.week"))
                    : form.getString("time.every.plural", weeks, form.getString("time.weeks"));
        }
        // Any day count that matches no unit falls through to the plural days text.
        return form.getString("time.every.plural", days, form.getString("time.days"));
    }
}
