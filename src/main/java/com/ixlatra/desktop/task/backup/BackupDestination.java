/*
 * Builds one destination row from a computer model and that computer's target backup stats,
 * observes both, and unregisters when disposed. Every model update re-derives the icon, the status
 * line, the progress bar and, while open, the detail grid. Each refresh returns whether any text
 * or image changed, so stats updates redo the layout only then. Save errors passed to
 * receiveMessage take over the status line until a later message without errors clears them. The
 * expand button toggles the detail; with rememberExpanded its open state is read and written per
 * computer guid in the desktop properties.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPFormLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.service.CPText;
import com.ixlatra.service.text.OutOfSpaceReason;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Time;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * One backup destination: its icon and name (when includeName), the progress of the backup to
 * it, a status line and a detail grid that the user can open. With rememberExpanded the open
 * state of the detail is kept in the desktop properties.
 */
public class BackupDestination extends AppComposite implements IModelObserver {

    /**
     * Used both as the name's layout width and as the width the display name is trimmed to, so the
     * name fits its column.
     */
    private static final int NAME_WIDTH = 137;

    private final AppModel appModel;
    private final ComputerModel computer;
    private final BackupStatsModel backupStats;
    private final boolean channelPartner;
    private final boolean rememberExpanded;
    private final AppComposite parentPanel;

    private final CPFormBuilder form;
    private final Label icon;
    private final Link name;
    private final ProgressBar progress;
    private final Label statusLine;
    private final ImageButton expandButton;
    private final CPGridFormBuilder detailForm;
    private final Label detailTodoValue;
    private final Label detailCompletedValue;

    private boolean showingDetail;
    /**
     * Null until the first stats update, so the progress skin is always set once, even when not
     * backing up.
     */
    private Boolean backingUp;
    private String iconName;
    /**
     * The last save errors joined by spaces, or null when there were none; when set it outranks
     * every other status.
     */
    private String errorText;

    public BackupDestination(final AppComposite parent, final AppComposite panel, final AppModel appModel,
            final ComputerModel computer, final boolean channelPartner, final boolean includeName,
            final boolean rememberExpanded) {
        super(parent, BackupDestinationPortlet.ID, parent.getStyle());
        this.appModel = appModel;
        this.computer = computer;
        this.channelPartner = channelPartner;
        this.rememberExpanded = rememberExpanded;
        this.parentPanel = panel;
        // Looked up once by guid; the row observes this same stats model for its whole life.
        this.backupStats = appModel.getBackupStats().getTargetBackupStats(computer.getGuid());

        computer.addObserver(this);
        backupStats.addObserver(this);
        // Unregisters from both models so they stop calling a disposed row; the handlers also
        // check isDisposed.
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(final DisposeEvent e) {
                BackupDestination.this.computer.removeObserver(BackupDestination.this);
                backupStats.removeObserver(BackupDestination.this);
            }
        });

        form = new CPFormBuilder(this);
        // Without the name, icon and name stay null, and refreshIcon and the computer handler
        // check for that first.
        if (includeName) {
            icon = form.createLabel();
            name = form.createLink();
            name.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    ActionManager.run(new ShowDestinationsAction(getTab(), BackupDestination.this.computer.getGuid()));
                }
            });
        } else {
            icon = null;
            name = null;
        }
        progress = form.createProgress();
        statusLine = form.createLabel();
        statusLine.setForeground(CPColor.FADED_TEXT);
        statusLine.setFont(CPFont.SMALL);
        // Starts with the image showDetail uses for the closed state; the showDetail call at the
        // end of the constructor sets the final one.
        expandButton = form.createImageButton("button_detailsLess");
        expandButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Toggles first, so the value saved is the new open state.
                showDetail(!showingDetail);
                if (BackupDestination.this.rememberExpanded) {
                    BackupDestination.this.appModel.getDesktopProperties().setExpandedDestinations(
                            BackupDestination.this.computer.getGuid(), showingDetail);
                }
            }
        });

        final AppComposite c = form.createChild("detail");
        detailForm = new CPGridFormBuilder(c);
        detailForm.setFont(CPFont.SMALL);
        detailForm.setColor(CPColor.FADED_TEXT);
        detailForm.layout().compact().spacing(5, 5).columns(2);
        final Label todoName = detailForm.createLabel("todo");
        detailTodoValue = detailForm.createLabel();
        final Label completedName = detailForm.createLabel("completed");
        detailCompletedValue = detailForm.createLabel();
        new CPGridLayoutDataBuilder(todoName).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(detailTodoValue).fill(true, false).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(completedName).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(detailCompletedValue).fill(true, false).align(SWT.DEFAULT, SWT.TOP);

        form.layout().compact().margin(0, 2, 0, 0);
        form.setFormLayoutDataBuilder(new CPFormLayoutDataBuilder().spacing(5, 0));
        if (name != null) {
            // The name's top is set 16 pixels above the icon's bottom edge and its width fixed to
            // NAME_WIDTH; the progress bar fills the rest of the line to the right edge.
            form.layout(name).after(icon).top(new FormAttachment(icon, -16)).size(NAME_WIDTH, -1);
            form.layout(progress).after(name).rightEdge();
        } else {
            form.layout(progress).topEdge().leftEdge().rightEdge();
        }
        form.layout(statusLine).spacing(0, 2).below(progress);
        form.layout(expandButton).spacing(2, 0).after(statusLine);
        // The detail grid is the only part tied to the bottom edge, so including or excluding it
        // in showDetail sets the row's height.
        form.layout(detailForm.getComposite()).spacing(0, 5).below(statusLine).rightEdge().bottomEdge();

        // Both handlers run once before any model event so the row starts filled; showDetail runs
        // last and lays out with the detail in its saved state.
        handleModelUpdate(computer);
        handleModelUpdate(backupStats);
        showDetail(rememberExpanded && appModel.getDesktopProperties().isExpandedDestination(computer.getGuid()));
    }

    public ComputerModel getComputer() {
        return computer;
    }

    /**
     * The destinations tab that lists this computer.
     */
    private DestinationsPanel.Tab getTab() {
        // Checked before isOwn, so a computer that is both goes to the online tab.
        if (computer.isCpc()) {
            return DestinationsPanel.Tab.ONLINE;
        }
        return computer.isOwn() ? DestinationsPanel.Tab.COMPUTER : DestinationsPanel.Tab.FRIEND;
    }

    private void showDetail(final boolean show) {
        showingDetail = show;
        form.layout(detailForm.getComposite()).include(show);
        expandButton.setSkin(CPImage.getButtonSkin(show ? "button_detailsMore" : "button_detailsLess"));
        if (show) {
            refreshDetail();
        }
        // The parent panel is laid out again too, because opening or closing the detail changes
        // this row's height.
        layoutView(true);
    }

    private void layoutView(final boolean panel) {
        layout(true, true);
        // The parent panel is skipped when panel is false or the parent panel is disposed.
        if (panel && parentPanel != null && !parentPanel.isDisposed()) {
            parentPanel.layout(true, true);
        }
    }

    /**
     * Errors of saving this destination are shown in its status line.
     */
    public void receiveMessage(final SaveDestinationResponseMessage msg) {
        // Only responses whose context is this very row, by identity, are taken.
        if (msg.getContext() != this || isDisposed()) {
            return;
        }
        final StringBuilder b = new StringBuilder();
        for (final CPErrors.Error e : msg.getErrors()) {
            if (b.length() > 0) {
                b.append(' ');
            }
            b.append(Errors.get(e));
        }
        // A response without errors clears an earlier error text.
        errorText = b.length() > 0 ? b.toString() : null;
        refreshStatusLine();
        // Only this row is laid out again, not the parent panel.
        layoutView(false);
    }

    @Override
    public void handleModelUpdate(final ComputerModel model) {
        if (isDisposed()) {
            return;
        }
        if (name != null) {
            String displayName = computer.getDisplayName();
            // For a channel partner, a CPC destination's name is formatted through the
            // onlineDestination.proclient text.
            if (channelPartner && computer.isCpc()) {
                displayName = getString("onlineDestination.proclient", displayName);
            }
            SWTUtil.setText(name, SWTUtil.link(SWTUtil.trim(this, displayName, NAME_WIDTH, SWTUtil.TextTrim.RIGHT)));
        }
        refreshIcon();
        refreshStatusLine();
        // Computer updates always lay out the parent too, while stats updates do so only on a
        // change with the detail open.
        layoutView(true);
    }

    @Override
    public void handleModelUpdate(final BackupStatsModel model) {
        if (isDisposed()) {
            return;
        }
        boolean changed = refreshStatusLine();
        changed |= refreshIcon();
        // Compared with the cached value, so the progress skin is swapped only when backing up
        // starts or stops.
        if (backingUp == null || model.isBackingUp() != backingUp) {
            backingUp = model.isBackingUp();
            progress.setSkin(CPImage.getProgressSkin(backingUp ? "progress_active" : "progress_inactive"));
            changed = true;
        }
        // While scanning, the bar is indeterminate and its ratio is left as it was.
        changed |= progress.setIndeterminate(model.isScanning());
        if (!model.isScanning()) {
            // Completed bytes over scanned bytes, capped at 1. Example: 800 MB scanned with 200 MB
            // remaining gives 600 / 800 = 0.75.
            changed |= progress.setCompleteRatio(Math.min(MathUtils.getRatio(getCompletedSize(), model.getNumBytesScanned()), 1));
        }
        if (showingDetail) {
            changed |= refreshDetail();
        }
        if (changed) {
            layoutView(showingDetail);
        }
    }

    private long getCompletedSize() {
        return Math.max(backupStats.getNumBytesScanned() - backupStats.getNumRemainingSourceBytesAdjustedWithTodo(), 0);
    }

    private boolean isComplete() {
        final double ratio = MathUtils.getRatio(getCompletedSize(), backupStats.getNumBytesScanned());
        // The exact compare with 1.0 means any remaining byte leaves the backup incomplete.
        return !backupStats.isScanning() && !backupStats.isBackingUp() && ratio == 1.0;
    }

    private boolean refreshDetail() {
        boolean changed = false;
        final String todoFiles = CPText.getPlural("file", backupStats.getNumRemainingFilesToBackup()).toLowerCase();
        final String todoSize = CPFormatter.getFileSizeString(backupStats.getNumRemainingSourceBytesAdjustedWithTodo());
        changed |= SWTUtil.setText(detailTodoValue, detailForm.getString("backupSize", todoFiles, todoSize));
        final long files = Math.max(backupStats.getNumFilesScanned() - backupStats.getNumRemainingFilesToBackup(), 0);
        final String completedFiles = CPText.getPlural("file", files).toLowerCase();
        final String completedSize = CPFormatter.getFileSizeString(getCompletedSize());
        changed |= SWTUtil.setText(detailCompletedValue, detailForm.getString("backupSize", completedFiles, completedSize));
        return changed;
    }

    private boolean refreshIcon() {
        if (icon == null) {
            return false;
        }
        String ico;
        // The order decides the icon: offline beats complete, and complete beats out of space.
        if (!computer.isConnected()) {
            ico = "computer_dot_gray";
        } else if (isComplete()) {
            ico = "computer_dot_green_complete";
        } else if (backupStats.isOutOfSpace()) {
            ico = "computer_dot_red";
        } else {
            ico = "computer_dot_green";
        }
        // Setting the same image again is skipped and reported as no change, so an unchanged icon
        // causes no layout.
        if (LangUtils.equals(iconName, ico)) {
            return false;
        }
        iconName = ico;
        icon.setImage(CPImage.getImage(ico));
        return true;
    }

    /**
     * First match wins: a save error, backing up, out of space, then connected (complete or idle)
     * and offline, the last two with the time since the last backup.
     */
    private boolean refreshStatusLine() {
        final BackupStatsModel bs = backupStats;
        String text;
        boolean showLastBackup = false;
        // Reset every time so a colour from an earlier error or out-of-space state does not
        // linger.
        statusLine.setForeground(CPColor.FADED_TEXT);
        if (errorText != null) {
            statusLine.setForeground(CPColor.ERROR_TEXT);
            text = errorText;
        } else if (bs.isBackingUp()) {
            final double rate = bs.getCompletedRateInBytesPerSec();
            // A remaining time needs a valid rate and a finished scan; getDuration's seconds are
            // turned into milliseconds for the elapsed-time text, and otherwise the plain running
            // text is shown.
            if (CPRule.isRateValid(rate) && !bs.isScanning()) {
                final long millis = (long) (MathUtils.getDuration(bs.getNumRemainingSourceBytesAdjustedWithTodo(), rate) * 1000);
                text = getString("status.remaining", CPText.getElapsedTimeString(millis));
            } else {
                text = getString("status.running");
            }
        } else if (bs.isOutOfSpace()) {
            statusLine.setForeground(CPColor.SEVERE_RED);
            text = getString("status.outofspace", OutOfSpaceReason.getReasonText(bs.getOutOfSpace()));
        } else if (computer.isConnected()) {
            // A complete backup shows no last-backup time; an idle connected one does.
            showLastBackup = !isComplete();
            text = isComplete() ? getString("status.complete") : getString("status.idle.connected");
        } else {
            showLastBackup = true;
            text = getString("status.idle.offline");
        }
        final long last = bs.getLastBackupTimestamp();
        // A timestamp of zero or less is treated as absent and leaves the plain status.
        if (showLastBackup && last > 0) {
            text = getString("status.lastBackup", text, CPText.getElapsedTimeString(Time.getNowInMillis() - last));
        }
        // Returns whether the label text changed, which the callers use to decide whether to lay
        // out again.
        return SWTUtil.setText(statusLine, text);
    }
}
