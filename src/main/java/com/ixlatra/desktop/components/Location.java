/*
 * Shows a destination folder as a file link with a browse button. While a copy job with tasks is
 * tracked, a progress panel appears and the browse button is hidden. The tracked job and the
 * chosen folder live in the job and file fields, and every display change goes through setJob. A
 * scheduled UIRequestCopyJobEvent asks the service for the job's state until it is done, and a
 * CopyJobResponseMessage for the same job id is fed back into setJob. The stop button sends a
 * cancel request and clears the job, and a job that finishes without error is removed
 * automatically.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.renrilin.io.CopyJob;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 * A component which displays a destination folder and a link to browse to alternates
 */
public class Location extends AppComposite {

    private static final Logger log = Logger.getLogger(Location.class.getName());

    /**
     * Periodically requests a copy job from the engine.
     */
    public static class UIRequestCopyJobEvent extends com.renrilin.event.Event {
        private static final long serialVersionUID = 8278071862096130790L;

        public UIRequestCopyJobEvent(AppComposite composite) {
            super(composite);
        }
    }

    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, getDisplay());

    /**
     * Folder chosen through browse or setFile; the link shows it whenever no job is displayed.
     */
    protected String file;
    /**
     * Copy job being tracked; null means none, which keeps the progress panel hidden.
     */
    protected CopyJob job;

    private final CPGridFormBuilder form;
    private final CPFormBuilder topForm;
    private final FileLink location;
    private final ImageButton locationButton;

    private final CPFormBuilder progressForm;
    private final ProgressBar progress;
    private final ImageButton pauseButton;
    private final Label statusLine;
    private final ImageButton expandButton;
    private final GridFormBuilder detailForm;
    private final Label detailTodoName;
    private final Label detailTodoValue;
    private final Label detailCompletedName;
    private final Label detailCompletedValue;

    public Location(AppComposite parent, boolean launchParent) {
        super(parent, parent.getId() + ".location", SWT.NULL);
        final Location self = this;

        /*
         * Layout
         */

        form = new CPGridFormBuilder(this);
        form.layout().compact();

        topForm = new CPFormBuilder(form.createChild());
        form.layout(topForm).fill(true, false);
        topForm.layout().compact();

        /*
         * Location Form
         */

        location = topForm.createFileLink(launchParent);
        locationButton = topForm.createImageButton(CPImage.getButtonSkin("button_browse"));
        locationButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                self.browse();
            }
        });
        // The link is aligned with the top of the browse button, offset by 5 pixels, and extends
        // up to the button.
        topForm.layout(location).leftEdge().top(new FormAttachment(locationButton, 5, SWT.TOP)).extend(locationButton);
        topForm.layout(locationButton).rightEdge();

        /*
         * Progress Form
         */

        progressForm = new CPFormBuilder(form.createChild());
        progressForm.layout().compact();
        form.layout(progressForm).fill(true, false);
        progress = progressForm.createProgress(CPImage.getProgressSkin("progress_inactive"));
        pauseButton = progressForm.createImageButton("button_stop");
        pauseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Cancels whichever job is current at the time of the click; with no job, it only
                // clears the display.
                self.sendCancelCopyJob(getJob());
            }
        });
        statusLine = progressForm.createLabel();
        statusLine.setForeground(CPColor.FADED_TEXT);
        statusLine.setFont(CPFont.SMALL);
        expandButton = progressForm.createImageButton("button_detailsLess");
        expandButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                toggleDetail();
            }
        });

        // Detail panel: a three-column grid with names in the first column and values spanning the
        // other two.
        final AppComposite c = progressForm.createChild("detail");
        detailForm = new CPGridFormBuilder(c);
        detailForm.layout().compact().spacing(5, 5).columns(3);
        detailForm.setFont(CPFont.SMALL);
        detailForm.setColor(CPColor.FADED_TEXT);
        detailTodoName = detailForm.createLabel();
        detailTodoValue = detailForm.createLabel();
        detailCompletedName = detailForm.createLabel();
        detailCompletedValue = detailForm.createLabel();

        progressForm.layout(progress).leftEdge().right(new FormAttachment(pauseButton, -5, SWT.LEFT));
        progressForm.layout(pauseButton).spacing(0, 2).rightEdge(progress);
        progressForm.layout(statusLine).spacing(0, 2).below(progress);
        progressForm.layout(expandButton).spacing(4, 0).after(statusLine);
        progressForm.layout(detailForm.getComposite()).spacing(0, 5).below(statusLine).rightEdge().bottomEdge();
        detailForm.layout(detailTodoValue).fill(true, false).span(2);
        detailForm.layout(detailCompletedValue).fill(true, false).span(2);

        // The detail panel starts collapsed.
        showDetail(false); // FIXME compact vs. spacing

        /*
         * Message
         */

        Services.getInstance().addListener(getListener(), CopyJobResponseMessage.class);
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                Services.getInstance().removeListener(self.getListener());
            }
        });

        /*
         * Event Scheduling
         */

        long pollerPeriod = DesktopProperties.getInstance().getPollerPeriod(UIRequestCopyJobEvent.class.getName());
        scheduleEvent(UIRequestCopyJobEvent.class, pollerPeriod);
        // A refresh is also scheduled every 60000 ms, which is one minute.
        scheduleRefresh(60000);

        /*
         * Initialize UI
         */

        setJob(null);
    }

    public boolean browse() {
        // The dialog starts at the current folder, or receives null when the link is empty.
        RemoteDirectoryDialog dialog = new RemoteDirectoryDialog(getShell(), getId() + ".browse", getFile());
        dialog.open();
        String selectedDirectory = dialog.getResult();
        if (selectedDirectory != null) {
            submit(selectedDirectory);
        }
        // True only when a folder was chosen; cancelling the dialog changes nothing.
        return selectedDirectory != null;
    }

    protected void submit(String destination) {
        // Stores the folder, then raises a modify event through the top form, so listeners added
        // with addFormListeners learn of the new destination.
        setFile(destination);
        Event e = new Event();
        e.widget = this;
        TypedEvent te = new TypedEvent(e);
        topForm.sendModifyEvent(te);
    }

    protected void sendRequestCopyJob() {
        if (job != null) {
            Services.getInstance().sendCopyJobRequest(job.getId());
        }
    }

    /*
     * CopyJobResponseMessage
     */
    public void handleEvent(CopyJobResponseMessage response) {
        // Responses without a job, or for a different job id, are ignored, so each component
        // follows only its own job.
        if (job != null && response.getJob() != null && response.getJob().getId() == job.getId()) {
            setJob(response.getJob());
            // FIXME also refresh anything else that might have changed by engine updates.
            layout(true, true); // propagate state change.
        }
    }

    /*
     * CopyJobCancelRequestMessage
     */
    protected void sendCancelCopyJob(CopyJob j) {
        if (j != null) {
            Services.getInstance().sendCopyJobCancelRequest(j.getId());
        }
        // The display is cleared at once, without waiting for the service to confirm the cancel.
        setJob(null);
    }

    /*
     * Internals
     */
    private void toggleDetail() {
        // Toggles based on the panel's current visibility, then lays out the parent because the
        // component's height changes.
        showDetail(!detailForm.getComposite().isVisible());
        layoutParent();
    }

    private void showDetail(boolean show) {
        // The expand button's skin is swapped to match the new state.
        progressForm.layout(detailForm.getComposite()).include(show);
        if (show) {
            expandButton.setSkin(CPImage.getButtonSkin("button_detailsMore"));
        } else {
            expandButton.setSkin(CPImage.getButtonSkin("button_detailsLess"));
        }
    }

    public void handleEvent(UIRefreshEvent event) {
        if (job != null) {
            // Re-applying the same job recomputes the ratio, status and detail text. If that job
            // is canceled, setJob clears it instead.
            setJob(job);
            layout(true, true); // propagate changes
        }
    }

    public void handleEvent(UIRequestCopyJobEvent event) {
        // Polls until the job is done. The running state is not sent (CopyJob keeps its start time
        // transient), so a job from the service never reports running here.
        if (job != null && !job.isDone()) {
            sendRequestCopyJob();
        }
    }

    public String getFile() {
        // An empty link value is reported as null, so callers only need to check for null.
        if (LangUtils.hasValue(location.getFile())) {
            return location.getFile();
        }
        return null;
    }

    public void setFile(String file) {
        this.file = file;
        // Re-applies the current job; when there is none, this moves the link to the new folder.
        setJob(job);
    }

    public CopyJob getJob() {
        return job;
    }

    protected void setJob(CopyJob job) {
        // A canceled job is not adopted when nothing is being tracked yet.
        if (this.job == null && job != null && job.isCanceled()) {
            return;
        }

        // If the same canceled job is passed in, clear it.
        if (job != null && job.isCanceled() && job.equals(this.job)) {
            this.job = null;
        } else {
            // Any other job, including null, replaces the tracked one.
            this.job = job;
        }
        // The level check avoids building the log string when FINEST is off.
        if (log.isLoggable(Level.FINEST)) {
            log.finest("" + this.job);
        }

        // The progress panel shows only for a job with at least one task.
        boolean show = this.job != null && !this.job.getTasks().isEmpty();
        // True when the panel's visibility is about to change; the layout choice at the end
        // depends on it.
        boolean firstShow = progressForm.isVisible() != show;
        form.layout(progressForm).include(show);
        // The browse button is hidden while progress is shown.
        topForm.layout(locationButton).visible(!show);

        if (show) {
            assert (this.job != null);
            assert (!this.job.isCanceled());
            // In this branch the parameter and this.job are the same object: a repeated canceled
            // job would have cleared this.job and made show false.
            List<CopyJob.CopyTask> tasks = job.getTasks();
            assert (!tasks.isEmpty());

            // FIXME load based on index, not first
            String destination = tasks.get(0).getDestination();
            // The link shows the first task's destination.
            location.setFile(destination);

            // Progress Form
            double ratio = getRatio();
            // getRatio divides completed bytes by total bytes; for example, 2 MiB done of 10 MiB
            // gives 0.2.
            progress.setCompleteRatio(ratio);
            if (job.isRunning()) {
                progress.setSkin(CPImage.getProgressSkin("progress_active"));
            } else {
                progress.setSkin(CPImage.getProgressSkin("progress_inactive"));
            }

            // Status / Pause Form
            refreshStatus();

            // Detail form
            // todo
            int files = job.getTotalNumFiles() - job.getCompletedNumFiles();
            // Remaining work is the total minus the completed amount: with 10 files and 2 done, 8
            // files remain, and 10 MiB minus 2 MiB leaves 8 MiB.
            String filesString = CPText.getPlural("file", files).toLowerCase();
            long size = job.getTotalNumBytes() - job.getCompletedNumBytes();
            String sizeString = Formatter.getFileSizeString(size);
            String label = detailForm.getString("todo");
            double rate = job.getRateInBytesPerSec();
            detailTodoName.setText(label);
            // The rate is shown only while the job runs and CPRule accepts the rate value.
            if (job.isRunning() && CPRule.isRateValid(rate)) {
                String rateString = CPFormatter.getFileSizeStringAsBits(rate);
                String value = detailForm.getString("backupSize.active", filesString, sizeString, rateString);
                detailTodoValue.setText(value);
            } else {
                String value = detailForm.getString("backupSize", filesString, sizeString);
                detailTodoValue.setText(value);
            }
            // completed
            files = job.getCompletedNumFiles();
            // The completed figures come straight from the job's counters.
            filesString = CPText.getPlural("file", files).toLowerCase();
            size = job.getCompletedNumBytes();
            sizeString = Formatter.getFileSizeString(size);
            label = detailForm.getString("completed");
            String value = detailForm.getString("backupSize", filesString, sizeString);
            detailCompletedName.setText(label);
            detailCompletedValue.setText(value);

            // sendCancelCopyJob sends the cancel request and calls setJob(null) recursively, which
            // clears the panel.
            if (job.isDone() && false == job.isError()) {
                // auto remove the job
                sendCancelCopyJob(job);
                // That inner setJob(null) ran before file changed. So for a source manifest job,
                // the destination is stored and setJob(null) runs a second time, which puts the
                // generated file into the link.
                if (job instanceof SourceManifestCopyJob) {
                    SourceManifestCopyJob sjob = (SourceManifestCopyJob) job;
                    String dest = sjob.getDestination();

                    // If we are creating a source manifest, set the source file
                    // location to the generated file
                    this.file = dest;
                    setJob(null);
                }
            }

        } else if (this.job == null && 0 != LangUtils.compare(location.getFile(), this.file, true)) {
            location.setFile(this.file);
        }

        // When the panel appears or disappears, layoutParent runs; otherwise the parent relays out
        // its children to fit the new text.
        if (firstShow) {
            layoutParent();
        } else {
            getParent().layout(true, true);
        }
    }

    private long getDuration() {
        if (job == null) {
            return 0;
        }
        double rate = job.getRateInBytesPerSec();
        // Without a valid rate the duration is 0, which refreshStatus shows as inactive.
        if (!CPRule.isRateValid(rate)) {
            return 0;
        }
        return job.getDurationInMillis();
    }

    private double getRatio() {
        if (job == null) {
            return 0.0;
        }
        // A total of zero returns 0.0 instead of dividing, which for 0/0 would give NaN.
        if (job.getTotalNumBytes() == 0) { // FIXME how can we wait tasks to even out so this never happens?
            return 0.0;
        }
        double ratio = (double) job.getCompletedNumBytes() / (double) job.getTotalNumBytes();
        return ratio;
    }

    private void refreshStatus() {
        String sts = "";
        // Only a finished job with an error turns the text red; the message key is built from the
        // name of the first error.
        if (job.isDone() && job.isError()) {
            statusLine.setForeground(CPColor.SEVERE_RED);
            String msg = progressForm.getString("CopyJob.Error." + job.getFirstError().name());
            sts = progressForm.getString("status.error", msg); // FIXME need error strings
        } else {
            statusLine.setForeground(CPColor.FADED_TEXT);
            long duration = getDuration();
            // A positive duration is shown as time remaining.
            if (duration > 0) {
                String durationString = CPText.getElapsedTimeString(getDuration());
                sts = progressForm.getString("status.remaining", durationString);
            } else {
                sts = progressForm.getString("status.inactive");
            }
        }
        statusLine.setText(sts);
    }

    /**
     * Applies the enabled state to the browse button.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // FIXME We need to disable the progress bar - data readouts.
        locationButton.setEnabled(enabled);
    }

    /**
     * Listeners added here receive the modify event raised by submit.
     */
    public void addFormListeners(FormEvent.Listener... listeners) {
        topForm.addListeners(listeners);
    }

    /**
     * Demo that builds a job with 2 of 10 files and 2 MiB of 10 MiB done and hands it to a
     * Location.
     */
    public static void main(String[] args) {
        String key = "BackupDestinationPanel.UserDestinationForm";
        AppComposite app = AppComposite.createApp(key);

        CopyJob job = new CopyJob();
        job.setTotalNumBytes(10 * 1024 * 1024l);
        job.setTotalNumFiles(10);
        job.incrementCompletedNumBytes(2 * 1024 * 1024l);
        job.incrementCompletedNumFiles(2);

        Location loc = new Location(app, false);
        loc.setJob(job);

        CPGridFormBuilder form = new CPGridFormBuilder(app);
        form.layout(loc).fill(true, false);

        app.getShell().setSize(400, 300);
        app.run();
    }

}
