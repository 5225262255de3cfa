/*
 * Displays one restore job in an SWT composite and keeps it in step with three observed models:
 * the job, its target computer and the backup stats. Each change calls the matching
 * handleModelUpdate, which refreshes the icon, name, progress, button skins, status line and
 * detail grid. The play/pause and stop buttons never act on the job themselves; they send a
 * ControlRestoreEvent carrying the job id and an action to listeners added through addListener.
 * The constructor builds and lays out the widgets, collapses the detail area, syncs once from each
 * model and then registers as an observer. Hovering a button sets overridingStatusText, which
 * replaces the computed status line until the mouse leaves.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.actions.LaunchFileBrowserAction;
import com.ixlatra.desktop.actions.ShowHistoryAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPFormLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.RestoreJobModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupNotReadyRules;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.CustomText;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * Shows a single restore job: computer icon, name, file list, progress, play/pause and stop buttons, a status line
 * and a collapsible detail area.
 */
public class RestoreJobComponent extends AppComposite implements IModelObserver {
    /**
     * Passed to showDetail at the end of the constructor, so with false the detail area starts
     * collapsed.
     */
    private static final boolean SHOWALL = false;

    private final RestoreJobModel job;
    private final BackupStatsModel backupStats;
    /**
     * Holds the restore path; when it is empty, the status line gets no link listener and the
     * completed status text has its anchor tags removed.
     */
    private final String cmd;

    /**
     * Caches the last image name so refreshIcon calls setImage only when the chosen image changes.
     */
    private String iconName;
    /**
     * Restoring flag for which the progress and button skins were last applied; it is null until
     * the first job update.
     */
    private Boolean wasRestoring = null;
    /**
     * Problem count seen at the previous job update; a rise from zero to a positive count opens
     * the detail area automatically.
     */
    private int problemCount = 0;

    private final CPFormBuilder form;
    private final Label icon;
    private final Label name;
    private final Label files;
    private final ProgressBar progress;
    private final ImageButton controlButton;
    private final Link statusLine;
    private final ImageButton expandButton;
    private final GridFormBuilder detailForm;
    private final Label detailTodoName;
    private final Label detailTodoValue;
    private final Label detailCompletedValue;
    private final CustomText detailDestinationValue;
    private final Label detailRestoreFileName;
    private final CustomText detailRestoreFile;
    private final Label detailErrorName;
    private final Link detailErrorValue;

    /**
     * Hover hint text; while it has a value, refreshStatusLineText shows it in place of the
     * computed status and keeps the expand button hidden.
     */
    private String overridingStatusText;

    /**
     * Graphics context on this composite, used only to measure text widths in getTrimmedName; the
     * dispose listener below releases it together with the widget.
     */
    private final GC gc = new GC(this);

    public RestoreJobComponent(AppComposite parent, RestoreJobModel job,
            BackupStatsModel backupStats) {
        super(parent, parent.getId(), SWT.NONE);

        form = new CPFormBuilder(this);
        form.layout().compact().margin(0, 2, 0, 0);
        form.setFormLayoutDataBuilder(new CPFormLayoutDataBuilder().spacing(5, 0));

        this.job = job;
        this.backupStats = backupStats;
        final String restorePath = job.getRestorePath();
        this.cmd = restorePath;

        // A GC holds a native resource, so it is disposed when this composite is disposed.
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                gc.dispose();
            }
        });

        icon = form.createLabel();

        name = form.createLabel("", 0);

        files = form.createLabel();
        files.setFont(CPFont.SMALL);
        files.setForeground(CPColor.FADED_TEXT);
        String fileList = job.getFileListString();
        // The file list is cut to 137 pixels, the same width as the name column, and the full list
        // becomes the tooltip only when trimming shortened it.
        String trimmedFileList = SWTUtil.trim(this, fileList,
                137, SWTUtil.TextTrim.RIGHT);
        files.setText(trimmedFileList);
        if (!fileList.equals(trimmedFileList)) {
            files.setToolTipText(fileList);
        } else {
            files.setToolTipText(null);
        }

        progress = form.createProgress();

        // Starts with the play skin; handleModelUpdate(RestoreJobModel) switches between play and
        // pause as the restoring flag changes.
        controlButton = form.createImageButton("button_play");
        controlButton.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent e) {
                // The hint follows the current state, "status.pause" while restoring and
                // "status.start" otherwise, matching what a click would send.
                String actionString = job.isRestoring() ? "pause" : "start";
                overridingStatusText = form.getString("status." + actionString);
                statusLine.setText(overridingStatusText);
                expandButton.setVisible(false);
                // Both flags are true so nested children are laid out again after the status text
                // changes length.
                form.getComposite().layout(true, true);
            }

            @Override
            public void mouseExit(MouseEvent e) {
                // The override is cleared before the refresh so refreshStatusLineText computes the
                // normal text and shows the expand button again.
                overridingStatusText = null;
                refreshStatusLineText();
                form.getComposite().layout(true, true);
            }
        });
        controlButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Uses the same isRestoring check as the hover hint: a restoring job gets STOP,
                // any other job gets START.
                ControlRestoreMessage.Action action = job.isRestoring()
                        ? ControlRestoreMessage.Action.STOP
                        : ControlRestoreMessage.Action.START;
                Event.ControlRestoreEvent event = new Event.ControlRestoreEvent(RestoreJobComponent.this,
                        getRestoreId(), action);
                sendEvent(event);
            }
        });
        // The stop button always sends REMOVE, whatever the job's state, and it has no enabled
        // check of its own.
        ImageButton removeButton = form.createImageButton("button_stop");
        removeButton.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent e) {
                overridingStatusText = form.getString("status.stop");
                statusLine.setText(overridingStatusText);
                expandButton.setVisible(false);
                form.getComposite().layout(true, true);
            }

            @Override
            public void mouseExit(MouseEvent e) {
                overridingStatusText = null;
                refreshStatusLineText();
                form.getComposite().layout(true, true);
            }
        });
        removeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Event.ControlRestoreEvent event = new Event.ControlRestoreEvent(RestoreJobComponent.this,
                        getRestoreId(), ControlRestoreMessage.Action.REMOVE);
                sendEvent(event);
            }
        });

        // status line with details button

        AppComposite status = form.createChild();
        // RestoreJobStatusLayout positions the wrapping status link and the expand button inside
        // this child composite.
        status.setLayout(new RestoreJobStatusLayout());
        statusLine = new Link(status, SWT.WRAP);
        statusLine.setForeground(CPColor.FADED_TEXT);
        statusLine.setFont(CPFont.SMALL);
        // Only with a restore path does clicking a link in the status text open a file browser at
        // that path; the anchors come from the completed status strings.
        if (LangUtils.hasValue(this.cmd)) {
            statusLine.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    ActionManager.run(new LaunchFileBrowserAction(cmd));
                }
            });
        }

        // Starts with the same "less" skin that showDetail(false) applies, so the initial collapse
        // leaves it unchanged.
        expandButton = new ImageButton(status, CPImage.getButtonSkin("button_detailsLess"));
        expandButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                toggleDetail();
            }
        });

        // detail area
        AppComposite c = form.createChild("detail");
        detailForm = new CPGridFormBuilder(c);
        // Two columns: the left holds a row name, the right its value.
        detailForm.layout().compact().spacing(5, 5).columns(2);
        detailForm.setFont(CPFont.SMALL);
        detailForm.setColor(CPColor.FADED_TEXT);

        // Created without text because refreshDetail sets this label's text; the receiving and
        // error name labels below work the same way.
        detailTodoName = detailForm.createLabel();
        detailTodoValue = detailForm.createLabel();

        detailForm.createLabel("completed");
        detailCompletedValue = detailForm.createLabel();

        detailForm.createLabel("destination");
        detailDestinationValue = detailForm.createCustomText();
        detailDestinationValue.setTrim(SWTUtil.TextTrim.MIDDLE);
        // Shows the formatted restore path or, when none is set, the localized "original location"
        // text, the same fallback the completed status line uses.
        if (LangUtils.hasValue(this.job.getRestorePath())) {
            String path = CPFormatter.getPath(this.job.getRestorePath());
            detailDestinationValue.setText(path);
        } else {
            String originalLocation = CPText.getString(RestorePanel.class.getSimpleName()
                    + ".locationSelection.original"); //$NON-NLS-1$
            detailDestinationValue.setText(originalLocation);
        }
        detailDestinationValue.setFont(CPFont.SMALL);
        detailDestinationValue.setForeground(CPColor.FADED_TEXT);

        detailRestoreFileName = detailForm.createLabel();
        detailRestoreFile = detailForm.createCustomText();
        detailRestoreFile.setTrim(SWTUtil.TextTrim.MIDDLE);

        detailErrorName = detailForm.createLabel();
        detailErrorValue = detailForm.createLink();
        detailErrorValue.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new ShowHistoryAction());
            }
        });
        detailErrorName.setForeground(CPColor.ERROR_TEXT);
        detailErrorValue.setForeground(CPColor.ERROR_TEXT);

        // Value cells fill the row width so the middle-trimmed texts and the error link use all
        // the space the second column has.
        detailForm.layout(detailDestinationValue).fill(true, false);
        detailForm.layout(detailRestoreFile).fill(true, false);
        detailForm.layout(detailErrorValue).fill(true, false);

        // layout the form
        // the name is shifted down on Mac only
        int nameTopAdjustment = !SystemProperties.isOs(Os.Macintosh) ? 0 : 6;
        // The 137-pixel name width is the budget getTrimmedName and the file list trimming measure
        // against.
        form.layout(name).after(icon).top(
                new FormAttachment(icon, nameTopAdjustment, SWT.CENTER)).size(137, -1);
        // The progress bar stretches from the name to 5 pixels left of the control button, and the
        // two buttons are chained from the right edge.
        form.layout(progress).after(name).right(new FormAttachment(controlButton, -5, SWT.LEFT));
        form.layout(removeButton).spacing(2, 0).rightEdge(progress);
        form.layout(controlButton).spacing(2, 0).right(
                new FormAttachment(removeButton, -5, SWT.LEFT)).top(
                new FormAttachment(removeButton, 0, SWT.CENTER));
        form.layout(status).spacing(0, 2).below(progress).rightEdge();
        form.layout(files).spacing(0, 2).below(name);
        // The detail composite sits below the status line and is tied to the bottom edge, so
        // excluding it from the layout collapses the component's height.
        form.layout(detailForm.getComposite()).spacing(0, 5).below(status).rightEdge().bottomEdge();

        // Top alignment keeps a name level with the first line of a value that wraps onto several
        // lines.
        new CPGridLayoutDataBuilder(detailTodoName).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(detailTodoValue).fill(true, false);
        new CPGridLayoutDataBuilder(detailRestoreFileName).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(detailRestoreFile).fill(true, false);

        showDetail(RestoreJobComponent.SHOWALL);

        // init sync
        handleModelUpdate(this.job.getTarget());
        handleModelUpdate(this.job);
        handleModelUpdate(this.backupStats);
        // register for updates
        this.job.addObserver(this);
        this.backupStats.addObserver(this);
        this.job.getTarget().addObserver(this);
    }

    /**
     * The detail composite's current visibility decides the new state; layoutParent lets the
     * enclosing list resize to the new height.
     */
    private void toggleDetail() {
        showDetail(!detailForm.getComposite().isVisible());
        expandButton.redraw();
        form.getComposite().layoutParent();
    }

    /**
     * include adds or removes the detail composite from the form layout; showing forces
     * refreshDetail because refreshDetail otherwise skips work while the area is hidden.
     */
    private void showDetail(boolean show) {
        form.layout(detailForm.getComposite()).include(show);

        if (show) {
            expandButton.setSkin(CPImage.getButtonSkin("button_detailsMore"));
            refreshDetail(true);
        } else {
            expandButton.setSkin(CPImage.getButtonSkin("button_detailsLess"));
        }
    }

    /**
     * Counts the literal string "null", in any case, as having no value, in addition to what
     * LangUtils.hasValue rejects.
     */
    private boolean hasValue(String s) {
        return LangUtils.hasValue(s) && !"null".equalsIgnoreCase(s);
    }

    /**
     * Completion takes priority over connection state, so a completed job keeps the complete icon
     * even when its target is disconnected.
     */
    private void refreshIcon() {
        String lIconName = null;
        if (job.isCompleted()) {
            lIconName = "computer_dot_green_complete";
        } else if (job.getTarget().isConnected()) {
            lIconName = "computer_dot_green";
        } else {
            lIconName = "computer_dot_gray";
        }
        if (!lIconName.equals(iconName)) {
            icon.setImage(CPImage.getImage(lIconName));
            iconName = lIconName;
        }
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        refreshIcon();
        controlButton.setEnabled(isAvailable());
        String fullName = getFullName();
        String nameTrimmed = getTrimmedName();
        if (!nameTrimmed.equals(name.getText())) {
            name.setText(nameTrimmed);
            if (!fullName.equals(nameTrimmed)) {
                name.setToolTipText(fullName);
            } else {
                name.setToolTipText(null);
            }
        }
    }

    /**
     * A self source uses "name.thisComputer" with the target name only; otherwise "name" takes the
     * target and then the source name.
     */
    private String getFullName() {
        String targetFullName = job.getTarget().getDisplayName();

        if (job.getSource().isSelf()) {
            return getString("name.thisComputer", targetFullName);
        }

        String sourceFullName = job.getSource().getDisplayName();
        return getString("name", targetFullName, sourceFullName);
    }

    private String getTrimmedName() {
        String targetFullName = job.getTarget().getDisplayName();

        String labelName = "name";
        if (job.getSource().isSelf()) {
            labelName = "name.thisComputer";
        }

        // measure the label text without its placeholders
        String from = getString(labelName).replaceAll("\\{\\d\\}", "");
        int fromWidthInPixels = gc.textExtent(from).x;

        String sourceTrimmed = null;
        String targetTrimmed;
        if (job.getSource().isSelf()) {
            // With a self source the target name alone gets all the remaining width.
            int nameWidthInPixels = 137 - fromWidthInPixels;
            targetTrimmed = SWTUtil.trim(this,
                    targetFullName, nameWidthInPixels, SWTUtil.TextTrim.RIGHT);
        } else {
            String sourceFullName = job.getSource().getDisplayName();

            // Two names share the remaining width, and a short name gives its unused part to the
            // limit. Example: 100 pixels left gives 50 each; a target of 20 pixels raises the
            // limit to 50 + 30 = 80, so a 90-pixel source is cut to 80.
            int nameWidthInPixels = (137 - fromWidthInPixels) / 2;
            int targetNameWidth = gc.textExtent(targetFullName).x;
            int sourceNameWidth = gc.textExtent(sourceFullName).x;
            int smallestName = Math.min(targetNameWidth, sourceNameWidth);
            if (smallestName < nameWidthInPixels) {
                nameWidthInPixels += (nameWidthInPixels - smallestName);
            }
            targetTrimmed = SWTUtil.trim(this,
                    targetFullName, nameWidthInPixels, SWTUtil.TextTrim.RIGHT);
            sourceTrimmed = SWTUtil.trim(this,
                    sourceFullName, nameWidthInPixels, SWTUtil.TextTrim.RIGHT);
        }
        // In the self case sourceTrimmed stays null, and the template used there takes only the
        // target name.
        return getString(labelName, targetTrimmed, sourceTrimmed);
    }

    @Override
    public void handleModelUpdate(BackupStatsModel model) {
        controlButton.setEnabled(isAvailable());
        refreshStatusLineText();
        layout(true, true);
    }

    @Override
    public void handleModelUpdate(RestoreJobModel model) {
        refreshIcon();

        double ratio = job.getCompletionRatio();
        double currentRatio = progress.getCompleteRatio();
        // The progress bar is updated only when the ratio has actually changed.
        if (ratio != currentRatio) {
            progress.setCompleteRatio(ratio);
        }

        // Skins are swapped only when the restoring flag differs from the one they were last
        // applied for.
        if (!LangUtils.equals(wasRestoring, job.isRestoring())) {
            String progressSking = "progress_inactive";
            String buttonSkin = "button_play";
            if (job.isRestoring()) {
                progressSking = "progress_active";
                buttonSkin = "button_pause";
            }

            progress.setSkin(CPImage.getProgressSkin(progressSking));
            controlButton.setSkin(CPImage.getButtonSkin(buttonSkin));
            controlButton.setEnabled(isAvailable());

            wasRestoring = job.isRestoring();
        }
        refreshStatusLineText();
        // A move from zero problems to some problems expands the detail area; any other update
        // refreshes it, and that refresh does nothing while the area is hidden.
        if (problemCount == 0 && model.getProblemCount() > 0) {
            showDetail(true);
        } else {
            refreshDetail(false);
        }
        problemCount = model.getProblemCount();

        // layoutParent is used because status wrapping and the rows shown in the detail area can
        // change this component's height.
        form.getComposite().layoutParent();
    }

    /**
     * A restoring job keeps the control button enabled whatever the other conditions; otherwise
     * completion, a disconnected target, backup not ready or validation in progress each disable
     * it.
     */
    private boolean isAvailable() {
        if (job.isRestoring()) {
            return true;
        }
        if (job.isCompleted()) {
            return false;
        }
        if (!job.getTarget().isConnected()) {
            return false;
        }
        if (!backupStats.isBackupReady()) {
            return false;
        }
        if (backupStats.isValidating()) {
            return false;
        }
        return true;
    }

    /**
     * Priority order: hover override, then completed, then destination not ready, then selected,
     * then stopped or pending, then running.
     */
    private void refreshStatusLineText() {
        RestoreStats stats = job.getStats();

        String statusLineText = "";
        // The override returns early, so the expand button stays hidden and the text colour is not
        // reset.
        if (LangUtils.hasValue(overridingStatusText)) {
            statusLine.setText(overridingStatusText);
            expandButton.setVisible(false);
            return;
        }

        expandButton.setVisible(true);
        statusLine.setForeground(CPColor.FADED_TEXT);
        if (job.isCompleted()) {
            Long completedTime = job.getCompletedTimeInMillis();
            String dateTime = completedTime != null ? CPFormatter.formatDateTime(new Date(
                    completedTime)) : null;
            boolean exists = LangUtils.hasValue(job.getRestorePath());
            String restorePath = exists ? FileUtils.getAbbreviatedPath(job.getRestorePath())
                    : CPText.getString(RestorePanel.class.getSimpleName()
                            + ".locationSelection.original"); //$NON-NLS-1$
            // "status.completeAt" is used when a completion time is known, so the date can be
            // filled in; otherwise "status.complete".
            String txtName = completedTime != null ? "status.completeAt" : "status.complete";
            statusLineText = form.getString(txtName, restorePath, dateTime);
            // Without a restore path the anchor tags are removed, so the completed text shows as
            // plain words rather than a link.
            if (!LangUtils.hasValue(this.cmd)) {
                statusLineText = statusLineText.replaceAll("<a>", "");
                statusLineText = statusLineText.replaceAll("</a>", "");
            }
        } else {
            BackupNotReadyCode nrc;
            // A not-ready destination takes priority over pending and running text; its reason
            // string is looked up by the code's name.
            if ((nrc = getNotReadyCodeForRestoreDestination()) != null) {
                String why = form.getString("status."
                        + BackupNotReadyCode.class.getSimpleName() + "." + nrc.toString());
                statusLineText = form.getString("status.notReady", why);
            } else if (job.isSelectedForRestore()) {
                statusLineText = form.getString("status.pending");
            } else if (!job.isRestoring()) {
                if (job.isStopped()) {
                    statusLineText = form.getString("status.stopped");
                } else {
                    statusLineText = form.getString("status.pending");
                }
            } else {
                // A remaining-time estimate is shown only when the receive rate is valid; seconds
                // are multiplied by 1000 and truncated, so 90.5 seconds becomes 90500
                // milliseconds.
                if (CPRule.isRateValid(stats.getReceiveRateInBytesPerSec())) {
                    long remainingMillis = (long) (stats.getEstimatedTimeRemainingToReceive() * 1000);
                    String remaining = CPText.getElapsedTimeString(remainingMillis);
                    statusLineText = form.getString("status.remaining", remaining);
                } else {
                    statusLineText = form.getString("status.running");
                }
            }
        }
        statusLine.setText(statusLineText);
    }

    /**
     * Returns a BackupNotReadyCode if the destination cannot be used for a restore at this time, null otherwise.
     */
    private BackupNotReadyCode getNotReadyCodeForRestoreDestination() {
        // Returns the stats' not-ready code unless the rules accept it for restore, which depends
        // on whether the target is a restore server; no code gives null.
        BackupNotReadyCode notReadyCode = backupStats.getBackupNotReadyCode();
        if (notReadyCode != null) {
            final boolean ok = BackupNotReadyRules.isOkForRestore(notReadyCode, job.getTarget()
                    .isRestoreServer());
            if (ok) {
                return null;
            }
        }
        return notReadyCode;
    }

    private void refreshDetail(boolean force) {
        RestoreStats stats = job.getStats();
        // Without force, a hidden detail area is not refreshed; showDetail(true) passes force so
        // the area is filled before it appears.
        if (!force && detailForm.getComposite().isVisible() == false) {
            // don't bother the stats if the detail is hidden
            return;
        }

        boolean restoring = job.isRestoring();

        // The to-do row is shown only for unfinished jobs.
        detailForm.layout(detailTodoName).include(!job.isCompleted());
        detailForm.layout(detailTodoValue).include(!job.isCompleted());

        // todo
        {
            String detailTodoNameString = detailForm.getString("todo");

            // Counts are clamped at zero, so restored totals that exceed the planned ones show 0;
            // for example, 10 files to restore with 12 restored gives 0.
            long todoFiles = Math.max(0, job.getNumFilesToRestore() - job.getNumFilesRestored());
            String todoFilesString = CPText.getPlural("file", todoFiles).toLowerCase();
            long todoSize = Math.max(0, job.getNumBytesToRestore() - job.getNumBytesRestored());
            String todoSizeString = Formatter.getFileSizeString(todoSize);

            String detailTodoValueString = detailForm.getString("backupSize", todoFilesString,
                    todoSizeString);

            detailTodoName.setText(detailTodoNameString);
            detailTodoValue.setText(detailTodoValueString);
        }

        // completed
        {
            long completedFiles = job.getNumFilesRestored();
            String completedFilesString = CPText.getPlural("file", completedFiles).toLowerCase();
            long completedSize = job.getNumBytesRestored();
            String completedSizeString = Formatter.getFileSizeString(completedSize);

            String detailCompletedValueString;

            // The transfer rate, formatted as bits, is added only while restoring with a valid
            // receive rate.
            if (restoring && CPRule.isRateValid(stats.getReceiveRateInBytesPerSec())) {
                String rate = CPFormatter.getFileSizeStringAsBits(stats.getReceiveRateInBytesPerSec());
                detailCompletedValueString = detailForm.getString("backupSize.active",
                        completedFilesString, completedSizeString, rate);
            } else {
                detailCompletedValueString = detailForm.getString("backupSize", completedFilesString,
                        completedSizeString);
            }

            detailCompletedValue.setText(detailCompletedValueString);
        }

        // The receiving row appears only while restoring; its text is set only then and stays
        // stale while hidden.
        detailForm.layout(detailRestoreFileName).include(restoring);
        detailForm.layout(detailRestoreFile).include(restoring);
        if (restoring) {
            String detailRestoreFileNameString = detailForm.getString("receiving");
            String detailRestoreFileValueString = "";
            // The current file's path gets a percentage suffix only when its completion ratio is
            // above zero; with no current file the value is empty.
            if (stats.getCurrentFile() != null) {
                detailRestoreFileValueString = CPFormatter.getPath(stats.getCurrentFile());
                if (stats.getCurrentFileCompletionRatio() > 0.0d) {
                    detailRestoreFileValueString += " ("
                            + CPFormatter.getPercent(stats.getCurrentFileCompletionRatio()) + ")";
                }
            }
            detailRestoreFileName.setText(detailRestoreFileNameString);
            detailRestoreFile.setText(detailRestoreFileValueString);
        }

        int errorFiles = job.getProblemCount();

        // The error rows appear only when the problem count is positive, and the error link opens
        // the history view.
        boolean showErrors = errorFiles > 0;
        detailForm.layout(detailErrorName).include(showErrors);
        detailForm.layout(detailErrorValue).include(showErrors);
        if (showErrors) {
            String detailErrorNameString = detailForm.getString("errors");

            String errorFilesString = CPText.getPlural("file", errorFiles).toLowerCase();
            String detailErrorValueString = detailForm.getString("errors.value", errorFilesString);

            detailErrorName.setText(detailErrorNameString);
            detailErrorValue.setText(detailErrorValueString);
        }
        layout(true, true);
    }

    public long getRestoreId() {
        return job.getId();
    }

    /**
     * Registers the listener for ControlRestoreEvent only, the one event type this component
     * sends.
     */
    public void addListener(IListener l) {
        addListener(l, Event.ControlRestoreEvent.class);
    }

    /**
     * Groups the event type this component emits with a listener interface for it.
     */
    public interface Event {
        public interface Listener {
            public void handleEvent(ControlRestoreEvent e);
        }

        /**
         * Carries the id of the restore job and the requested action; the sending component is the
         * event source.
         */
        public static class ControlRestoreEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -3930136336996700127L;
            private final ControlRestoreMessage.Action action;
            private final long restoreId;

            public ControlRestoreEvent(Object source, long restoreId,
                    ControlRestoreMessage.Action action) {
                super(source);
                this.restoreId = restoreId;
                this.action = action;
            }

            public long getRestoreId() {
                return restoreId;
            }

            public ControlRestoreMessage.Action getAction() {
                return action;
            }
        }
    }
}
