/*
 * Dialog with an SWT calendar and a time picker, both filled from a starting time. The submit
 * handler turns the picked fields back into milliseconds and closes the dialog, and cancel
 * restores the starting value. result starts equal to initialTime, so closing any other way also
 * yields the starting time.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for a date and time. open() returns when the dialog closes; getResult gives the chosen
 * time in milliseconds, or the initial time when cancelled.
 */
public class DateTimeDialog extends CPDialog implements FormEvent.Listener {

    private final long initialTime;
    private long result;
    private DateTime date;
    private DateTime time;

    public DateTimeDialog(final Shell parent, final long initialTime) {
        super(parent);
        this.initialTime = initialTime;
        this.result = initialTime;
    }

    @Override
    public void createControls(final AppComposite app) {
        final CPGridFormBuilder form = new CPGridFormBuilder(app);
        form.layout().columns(1).margin(15, 15);
        form.addListeners(this);

        // Uses the local time zone, so the pickers show the initial time as wall-clock fields.
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(initialTime);

        date = form.createDateTime(SWT.CALENDAR);
        // Calendar months and SWT DateTime months both start at 0, so the month passes straight
        // through.
        date.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        time = form.createDateTime(SWT.TIME);
        time.setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));

        final SubmitForm submit = form.createSubmitRow("button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).fill(true, false);
        submit.addListeners(this);
        // Enabled from the start, since both pickers already hold a date and time.
        submit.setEnabled(true);
    }

    public long getResult() {
        return result;
    }

    public void handleEvent(final FormEvent.SubmitEvent event) {
        final Calendar c = Calendar.getInstance();
        // Clearing first drops the milliseconds and any other leftover fields of the current time,
        // so picking 14:05:30 gives a result ending in :30.000.
        c.clear();
        c.set(date.getYear(), date.getMonth(), date.getDay(), time.getHours(), time.getMinutes(), time.getSeconds());
        result = c.getTimeInMillis();
        close();
    }

    /**
     * Nothing is tracked while the fields change; they are read only on submit.
     */
    public void handleEvent(final FormEvent.ModifyEvent event) {
    }

    public void handleEvent(final FormEvent.CancelEvent event) {
        result = initialTime;
        close();
    }
}
