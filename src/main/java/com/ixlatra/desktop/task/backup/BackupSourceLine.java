package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.config.RunWindow;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.actions.ShowBackupSourceAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPFormLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.ixlatra.service.text.ArchiveMaintenanceStatus;
import com.ixlatra.service.text.OutOfSpaceReason;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Time;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * One row per computer; each model change reaches it through the handleModelUpdate overloads.
 */
public class BackupSourceLine extends AppComposite implements IModelObserver {
    private static final Logger log = Logger.getLogger(BackupSourceLine.class.getName());

    private final ComputerModel computer;
    private final UserModel user;
    private final ConfigModel config;
    private final SystemModel system;
    private final BackupStatsModel backupStats;

    /**
     * Set by showDetail; while false, the stats update skips the detail grid.
     */
    private boolean showingDetail;
    /**
     * Null until the first stats update, so that first update always sets the progress skin.
     */
    private Boolean backingUp;
    /**
     * Last image name set on the icon; compared so the image is replaced only when the chosen name
     * changes.
     */
    private String iconName;

    /**
     * May be null; when present, layoutView(true) relays it out as well.
     */
    private final AppComposite parentPanel;
    private final CPFormBuilder form;
    private final Label icon;
    private final Link name;
    private final ProgressBar progress;
    private final Label statusLine;
    private final ImageButton expandButton;
    private final CPGridFormBuilder detailForm;
    private final Label detailTodoName;
    private final Label detailTodoValue;
    private final Label detailCompletedName;
    private final Label detailCompletedValue;
    private final Label detailUsedName;
    private final Label detailUsedValue;

    /**
     * With includeName false, icon and name stay null. refreshName and refreshIcon then return
     * early, and layoutControls pins the progress bar to the top, left and right edges instead of
     * placing it after the name.
     */
    public BackupSourceLine(AppComposite parent, AppComposite panel, final ComputerModel computer, final boolean includeName) {
        super(parent, BackupSourcesPortlet.ID, parent.getStyle());
        // Lets the anonymous listeners below reach this row's members by an explicit reference.
        final BackupSourceLine self = this;

        final AppModel app = AppModel.getInstance();

        this.computer = computer;
        this.computer.addObserver(this);

        this.user = SocialNetworkModel.getInstance().getMyUser();
        this.user.addObserver(this);

        this.system = app.getSystem();
        this.system.addObserver(this);

        this.config = app.getConfigModel();
        this.config.addObserver(this);

        // Stats are per source, looked up by this computer's GUID.
        this.backupStats = app.getBackupStats().getSourceBackupStats(this.computer.getGuid());
        this.backupStats.addObserver(this);

        this.parentPanel = panel;
        this.form = new CPFormBuilder(this);
        if (includeName) {
            this.icon = this.form.createLabel();
            // Double-clicking the icon reruns layoutControls, which also collapses the detail grid
            // through showDetail(false).
            this.icon.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseDoubleClick(MouseEvent e) {
                    self.layoutControls();
                }

            });
            this.name = this.form.createLink();
            this.name.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                    ActionManager.run(new ShowBackupSourceAction(computer.getGuid()));
                }
            });
        } else {
            this.icon = null;
            this.name = null;
        }
        this.progress = this.form.createProgress();
        this.statusLine = this.form.createLabel();
        this.statusLine.setForeground(CPColor.FADED_TEXT);
        this.statusLine.setFont(CPFont.SMALL);
        // Starts with the "less" skin, which matches the collapsed state that layoutControls sets.
        this.expandButton = this.form.createImageButton("button_detailsLess");
        this.expandButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                toggleDetail();
            }
        });
        final AppComposite c = this.form.createChild("detail");
        this.detailForm = new CPGridFormBuilder(c);
        this.detailForm.setFont(CPFont.SMALL);
        this.detailForm.setColor(CPColor.FADED_TEXT);
        this.detailTodoName = this.detailForm.createLabel("todo");
        this.detailTodoValue = this.detailForm.createLabel();
        this.detailCompletedName = this.detailForm.createLabel("completed");
        this.detailCompletedValue = this.detailForm.createLabel();
        this.detailUsedName = this.detailForm.createLabel("used");
        this.detailUsedValue = this.detailForm.createLabel();

        // Mirrors the five addObserver calls above, so each model drops this row once the widget
        // is disposed.
        addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                self.backupStats.removeObserver(self);
                self.computer.removeObserver(self);
                self.user.removeObserver(self);
                self.system.removeObserver(self);
                self.config.removeObserver(self);
            }
        });

        // refresh runs while showingDetail is still false, so the stats update fills only the
        // icon, status line and progress bar.
        refresh();
        // Ends in showDetail(false). Because showingDetail was false, that call sends the stats
        // update through a second time.
        layoutControls();

    }

    /**
     * Rebuilds the layout data of every control and can run more than once, as the icon
     * double-click shows. Each run resets the row to collapsed.
     */
    @Override
    public void layoutControls() {
        // Main form children
        this.form.layout().compact().margin(0, 2, 0, 0);
        this.form.setFormLayoutDataBuilder(new CPFormLayoutDataBuilder().spacing(5, 0));
        this.detailForm.layout().compact().spacing(5, 5).columns(2);
        if (this.name != null) {
            // The name sits right of the icon, with its top attached to the icon at -16. Its width
            // of 137 matches the pixel width refreshName trims the text to.
            this.form.layout(this.name).after(this.icon).top(new FormAttachment(this.icon, -16)).size(137, -1);
            this.form.layout(this.progress).after(this.name).rightEdge();
        } else {
            this.form.layout(this.progress).topEdge().leftEdge().rightEdge();
        }
        // The status line always sits below the progress bar, whichever branch placed that bar.
        this.form.layout(this.statusLine).spacing(0, 2).below(this.progress);
        this.form.layout(this.expandButton).spacing(2, 0).after(this.statusLine);
        // The detail grid fills the rest of the row below the status line, down to the bottom
        // edge.
        this.form.layout(this.detailForm.getComposite()).spacing(0, 5).below(this.statusLine).rightEdge().bottomEdge();
        // Collapses the detail grid after each layout pass, whatever state it was in before.
        showDetail(false);

        // Detail form children
        new CPGridLayoutDataBuilder(this.detailTodoName).align(SWT.DEFAULT, SWT.TOP);
        // Value cells fill horizontally so long texts use the column width. Names keep their
        // natural size and are top-aligned with their values.
        new CPGridLayoutDataBuilder(this.detailTodoValue).fill(true, false).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(this.detailCompletedName).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(this.detailCompletedValue).fill(true, true).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(this.detailUsedName).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(this.detailUsedValue).fill(true, true).align(SWT.DEFAULT, SWT.TOP);
    }

    /**
     * Passing panel=true also relays out the enclosing panel, since this row's height can change
     * its neighbours.
     */
    public void layoutView(boolean panel) {
        super.layout(true, true);
        if (panel && this.parentPanel != null) {
            this.parentPanel.layout(true, true);
        }
    }

    /**
     * A source counts as complete only when it is neither scanning nor backing up and the
     * completed-to-scanned ratio equals exactly 1.0. Completed bytes are scanned minus remaining,
     * clamped at 0. For example, 500 scanned with 0 remaining gives 500 completed, which is
     * complete. With 200 remaining it gives 300 and is not complete.
     */
    private boolean isComplete() {
        final long numBytesScanned = this.backupStats.getNumBytesScanned();
        final long numRemainingBytes = this.backupStats.getNumRemainingSourceBytesAdjustedWithTodo();

        final long size = numBytesScanned - numRemainingBytes;
        final long completedSize = Math.max(size, 0);

        final double ratio = MathUtils.getRatio(completedSize, this.backupStats.getNumBytesScanned());
        final boolean complete = !this.backupStats.isScanning() && !this.backupStats.isBackingUp() && ratio == 1.0;
        return complete;
    }

    public UserModel getUser() {
        return this.user;
    }

    /**
     * Reads the composite's actual visibility rather than showingDetail to decide which way to
     * flip.
     */
    protected void toggleDetail() {
        showDetail(!this.detailForm.getComposite().isVisible());
    }

    /**
     * showingDetail is updated before the stats update runs, so that update already sees the new
     * state. When the grid was hidden before, the update fills the detail labels before the final
     * relayout.
     */
    private void showDetail(boolean show) {
        final boolean prevShow = this.showingDetail;
        this.showingDetail = show;
        this.form.layout(this.detailForm.getComposite()).include(show);
        if (show) {
            // The "more" skin marks the expanded state; the "less" skin marks the collapsed one.
            this.expandButton.setSkin(CPImage.getButtonSkin("button_detailsMore"));
        } else {
            this.expandButton.setSkin(CPImage.getButtonSkin("button_detailsLess"));
        }
        if (!prevShow) {
            handleModelUpdate(this.backupStats);
        }
        layoutView(true);
    }

    /**
     * A user change only affects the name, and refreshName returns early when there is no name
     * link.
     */
    public void handleModelUpdate(UserModel model) {
        refreshName();
        layoutView(true);
    }

    /**
     * A computer change can alter both the display name and the connected state that refreshIcon
     * reads.
     */
    public void handleModelUpdate(ComputerModel cm) {
        refreshName();
        refreshIcon();
        layoutView(true);
    }

    /**
     * Trims the display name from the right to fit 137 pixels, then wraps it as link text so the
     * Link widget makes it clickable.
     */
    private void refreshName() {
        if (this.name == null) {
            return;
        }
        final String longName = this.computer.getDisplayName();
        String trimmedName = SWTUtil.trim(this, longName, 137, SWTUtil.TextTrim.RIGHT);
        trimmedName = SWTUtil.link(trimmedName);
        SWTUtil.setText(this.name, trimmedName);
    }

    /**
     * Updates the status line, icon and progress bar each time. While collapsed it stops there and
     * relays out only this row. While expanded it also rewrites the three detail lines and relays
     * out the parent panel too. The changed flag collects each setter's result so an update that
     * alters nothing causes no layout.
     */
    public void handleModelUpdate(BackupStatsModel model) {
        boolean changed = false;

        // For example, 500 bytes scanned with 200 remaining gives 300 completed. With 600
        // remaining the difference is -100 and clamps to 0.
        final long size = model.getNumBytesScanned() - model.getNumRemainingSourceBytesAdjustedWithTodo();
        final long completedSize = Math.max(size, 0);

        changed |= refreshStatusLineText();
        changed |= refreshIcon();
        // Swaps the progress skin only when the backing-up state flips, or on the first update
        // when backingUp is still null.
        if (this.backingUp == null || model.isBackingUp() != this.backingUp) {
            this.backingUp = model.isBackingUp();
            String progressStyle = "progress_inactive";
            if (model.isBackingUp()) {
                progressStyle = "progress_active";

            }
            this.progress.setSkin(CPImage.getProgressSkin(progressStyle));
            changed = true;
        }
        // The bar is indeterminate while scanning. The ratio is set only once scanning ends,
        // capped at 1 so the bar never overfills.
        changed |= this.progress.setIndeterminate(model.isScanning());
        if (!model.isScanning()) {
            final double r = Math.min(MathUtils.getRatio(completedSize, model.getNumBytesScanned()), 1);
            changed |= this.progress.setCompleteRatio(r);
        }
        if (!this.showingDetail) {
            if (changed) {
                layoutView(false);
            }
            return;
        }

        String todoFilesString;
        String todoSizeString;
        String completedFilesString;
        String completedSizeString;

        // First line - todo
        final boolean showLineOne = !model.isScanning();
        this.detailForm.layout(this.detailTodoName).include(showLineOne);
        this.detailForm.layout(this.detailTodoValue).include(showLineOne);
        if (showLineOne) {
            todoFilesString = CPText.getPlural("file", model.getNumRemainingFilesToBackup()).toLowerCase();
            todoSizeString = CPFormatter.getFileSizeString(model.getNumRemainingSourceBytesAdjustedWithTodo());
            // The "backupSize" pattern takes a plural file count and a formatted size. The
            // completed line reuses it when idle.
            final String line1Value = this.detailForm.getString("backupSize", todoFilesString, todoSizeString);
            changed |= SWTUtil.setText(this.detailTodoValue, line1Value);
        }

        // Second line - completed
        final boolean showLineTwo = !model.isScanning();
        this.detailForm.layout(this.detailCompletedName).include(showLineTwo);
        this.detailForm.layout(this.detailCompletedValue).include(showLineTwo);
        if (showLineTwo) {
            // Completed files are scanned minus remaining, clamped at 0 the same way as the byte
            // count.
            final long files = model.getNumFilesScanned() - model.getNumRemainingFilesToBackup();
            final long completedFiles = Math.max(files, 0);
            completedFilesString = CPText.getPlural("file", completedFiles).toLowerCase();
            completedSizeString = CPFormatter.getFileSizeString(completedSize);
            String line2Value = "";
            // While backing up, the completed line also shows the current transfer rate, formatted
            // in bits.
            if (model.isBackingUp()) {
                double completedRateInBytesPerSec = (model.isBackingUp()) ? model.getCompletedRateInBytesPerSec() : 0;
                final String rateString = CPFormatter.getFileSizeStringAsBits(completedRateInBytesPerSec);
                line2Value = this.detailForm.getString("backupSize.active", completedFilesString, completedSizeString, rateString);
            } else {
                line2Value = this.detailForm.getString("backupSize", completedFilesString, completedSizeString);
            }
            changed |= SWTUtil.setText(this.detailCompletedValue, line2Value);
        }

        // Third line - used
        final long used = model.getManifestSize();
        final String usedText = CPFormatter.getFileSizeString(used);
        changed |= SWTUtil.setText(this.detailUsedValue, usedText);

        if (changed) {
            layoutView(true);
        }
    }

    /**
     * Config and system changes can only alter the status line text, so no relayout follows.
     */
    public void handleModelUpdate(ConfigModel model) {
        refreshStatusLineText();
    }

    public void handleModelUpdate(SystemModel sys) {
        refreshStatusLineText();
    }

    /**
     * Order matters only for cost. Each call refreshes its own widgets and may relay out the row.
     */
    private void refresh() {
        handleModelUpdate(this.user);
        handleModelUpdate(this.computer);
        handleModelUpdate(this.backupStats);
    }

    /**
     * Gray when disconnected. When connected, complete wins over out of space (red), and green is
     * the fallback. Returns whether the image or the tooltip changed.
     */
    private boolean refreshIcon() {
        if (this.icon == null) {
            return false;
        }
        boolean changed = false;

        final BackupStatsModel bs = this.backupStats;
        String ico = "computer_dot_gray";
        if (this.computer.isConnected()) {
            if (isComplete()) {
                ico = "computer_dot_green_complete";
            } else if (bs.isOutOfSpace()) {
                ico = "computer_dot_red";
            } else {
                ico = "computer_dot_green";
            }
        } else {
            ico = "computer_dot_gray";
        }
        if (!LangUtils.equals(this.iconName, ico)) {
            this.iconName = ico;
            this.icon.setImage(CPImage.getImage(ico));
            changed |= true;
        }
        String iconTooltip = null;
        if (this.computer.isConnected()) {
            // The connected tooltip shows how long the computer has been connected, measured from
            // its connected timestamp to now.
            final String duration = CPText.getElapsedTimeString(Time.getNowInMillis() - this.computer.getConnectedTimeInMillis(),
                    true);
            iconTooltip = getString("icon.connected", duration);
        } else {
            iconTooltip = getString("icon.disconnected");
        }
        // The tooltip is set only when non-empty and different, so an unchanged tooltip does not
        // count as a change.
        if (LangUtils.hasValue(iconTooltip) && !LangUtils.equals(this.icon.getToolTipText(), iconTooltip)) {
            this.icon.setToolTipText(iconTooltip);
            changed |= true;
        }
        return changed;
    }

    /**
     * Picks one message in a fixed priority: backing up, out of space, maintaining, system paused,
     * connected (complete, not ready or idle), and offline. Only the two idle cases may get a
     * last-backup suffix. Returns whether the label text changed.
     */
    private boolean refreshStatusLineText() {
        final BackupStatsModel bs = this.backupStats;
        final long systemResumeTimeDiff = this.system.getRemainingSystemResumeInMillis();
        // Zero when no last-backup timestamp is recorded, which suppresses the last-backup suffix
        // below.
        final long lastBackupTimeDiff = bs.getLastBackupTimestamp() > 0 ? Time.getNowInMillis() - bs.getLastBackupTimestamp() : 0;
        boolean showLastBackup = false;

        String statusLineText = "";
        if (bs.isBackingUp()) {
            this.statusLine.setForeground(CPColor.FADED_TEXT);
            double completedRateInBytesPerSec = (bs.isBackingUp()) ? bs.getCompletedRateInBytesPerSec() : 0;
            // A remaining-time estimate is shown only with a valid rate and once scanning has
            // ended. Otherwise a generic running message is shown.
            if (CPRule.isRateValid(completedRateInBytesPerSec) && !bs.isScanning()) {
                final double seconds = MathUtils.getDuration(bs.getNumRemainingSourceBytesAdjustedWithTodo(), completedRateInBytesPerSec);
                // The duration comes back in seconds and is converted to milliseconds for the
                // elapsed-time formatter, so 2.5 seconds becomes 2500.
                final long millis = (long) (seconds * 1000);
                final String remaining = CPText.getElapsedTimeString(millis);
                statusLineText = getString("status.remaining", remaining);
            } else {
                statusLineText = getString("status.running");
            }
        } else if (bs.isOutOfSpace()) {
            this.statusLine.setForeground(CPColor.SEVERE_RED);
            final String reasonText = OutOfSpaceReason.getReasonText(this.backupStats.getOutOfSpace());
            statusLineText = this.form.getString("status.outofspace", reasonText);
        } else if (bs.isMaintaining()) {
            statusLineText = this.form.getString("status.maintaining");
            final ArchiveMaintenanceStats maintStats = this.backupStats.getArchiveMaintenanceStats();
            final String maintStatus = ArchiveMaintenanceStatus.getStatusLine(maintStats);
            if (LangUtils.hasValue(maintStatus)) {
                statusLineText = maintStatus;
            }
        } else if (systemResumeTimeDiff > 0) {
            this.statusLine.setForeground(CPColor.FADED_TEXT);
            final String duration = CPText.getElapsedTimeString(systemResumeTimeDiff);
            statusLineText = this.form.getString("status.systemPaused", duration);
        } else if (this.computer.isConnected()) {
            if (isComplete()) {
                statusLineText = this.form.getString("status.complete");
            } else if (bs.getBackupNotReadyCode() != null) {
                String timeValue = null;
                // For DISABLED, the message includes the run window's start time. Stored as
                // "HH:mm", it is reformatted to the locale's short time. If parsing fails, the
                // warning is logged and the raw string is kept.
                if (bs.getBackupNotReadyCode() == BackupNotReadyCode.DISABLED) {
                    final RunWindow window = this.config.getConfig().serviceBackup.backupRunWindow.getValue();
                    timeValue = window.getStartTimeOfDay();
                    try {
                        final Date d = Time.parseDateFromString("HH:mm", timeValue);
                        final DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                        timeValue = df.format(d);
                    } catch (final ParseException e) {
                        log.log(Level.WARNING, e.getMessage(), e);
                    }
                }
                // The reason text key is built from the enum's simple class name and the code, as
                // "status.BackupNotReadyCode.<code>". The time value only applies to DISABLED and
                // is null otherwise.
                final String why = this.form.getString("status." + BackupNotReadyCode.class.getSimpleName() + "."
                        + bs.getBackupNotReadyCode().toString(), timeValue);
                statusLineText = this.form.getString("status.notReady", why);
            } else {
                showLastBackup = true;
                statusLineText = this.form.getString("status.idle.connected");
            }
            this.statusLine.setForeground(CPColor.FADED_TEXT);
        } else {
            this.statusLine.setForeground(CPColor.FADED_TEXT);
            showLastBackup = true;
            statusLineText = this.form.getString("status.idle.offline");
        }
        // Wraps the idle text together with the elapsed time since the last backup into the
        // "status.lastBackup" pattern.
        if (showLastBackup && lastBackupTimeDiff > 0) {
            final String duration = CPText.getElapsedTimeString(lastBackupTimeDiff);
            statusLineText = this.form.getString("status.lastBackup", statusLineText, duration);
        }

        final boolean changed = SWTUtil.setText(this.statusLine, statusLineText);
        return changed;
    }

    public ComputerModel getComputer() {
        return this.computer;
    }

}
