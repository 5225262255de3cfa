/*
 * Builds the general settings tab, which holds the machine name, the backup run window with
 * optional from/to times, the user idle delay in minutes, the idle and active CPU throttle
 * percentages, a tray checkbox on Windows only, a full-path checkbox and a language combo. Each
 * widget is wrapped in a form-field object bound to a ServiceConfig value, or to the ComputerModel
 * for the name, so revert loads values, isModified compares them and save writes the unlocked ones
 * into the config created by the submit event. The tab observes both the computer model and the
 * config model and refreshes its fields through handleModelUpdate. Any schedule selection runs
 * scheduleChanged, which moves the separately supplied scan time control into the run window and
 * shows or hides the from/to controls. After each spinner change, the two throttle spinners adjust
 * each other so that idle stays at or above active.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.RunWindow;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.form.ConfigFormFieldLanguage;
import com.ixlatra.desktop.form.ConfigFormFieldRunWindow;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.service.CPText;
import com.renrilin.backup.BackupConfig;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.form.ConfigFormFieldCheckbox;
import com.renrilin.swt.form.ConfigFormFieldSpinnerInteger;
import com.renrilin.swt.form.ConfigFormFieldTextLong;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.form.converter.DisplayMinutesNotMillis;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class SettingsGeneralTab extends AppComposite implements ISettingsTab {

    private static final Logger log = Logger.getLogger(ControlGroups.class.getName());

    /**
     * SIZE1 names a shared vertical size group so the single-line controls get matching heights.
     * SCHEDULE_BETWEEN groups the from/to labels and times so that scheduleChanged can show or
     * hide all four together.
     */
    private static enum ControlGroups {
        SIZE1, SCHEDULE_BETWEEN
    }

    private final CPMigFormBuilder form;
    /**
     * Not final and not created here; it is handed in through setScanTimeControl, and
     * scheduleChanged reads and may move it whenever the run window is not always-run.
     */
    private DateTime scanTime;
    private final ModelFormFieldText<ComputerModel> nameField;
    private final Label scheduleLabel;
    private final Label scheduleFromLabel;
    private final Label scheduleToLabel;
    /**
     * Combines the schedule combo and the two time pickers into one RunWindow value bound to
     * sc.serviceBackup.backupRunWindow.
     */
    private final ConfigFormFieldRunWindow scheduleField;
    private final ConfigFormFieldTextLong userIdleDelayField;
    private final ConfigFormFieldSpinnerInteger idleThrottleRateField;
    private final ConfigFormFieldSpinnerInteger activeThrottleRateField;
    private final ConfigFormFieldCheckbox systrayField;
    private final ConfigFormFieldCheckbox pathsField;
    private final ConfigFormFieldLanguage langField;

    /**
     * The listener receives the form's change events and also the language combo's modify events,
     * so the panel hears about edits on this tab.
     */
    public SettingsGeneralTab(Composite parent, SettingsPanel listener) {
        super(parent, "Settings.General", SWT.NONE);

        form = new CPMigFormBuilder(this, CPMigLayout.createFormInTabs());
        form.addListeners(listener);
        // Captured for the anonymous listeners below, which call back into this tab's private
        // handlers.
        final SettingsGeneralTab self = this;

        final ConfigModel conf = ConfigModel.getInstance();
        final ServiceConfig sc = conf.getConfig();

        final ComputerModel myComputer = SocialNetworkModel.getInstance().getMyComputer();

        form.createLabel("name");
        final Text nameText = form.createTextInput();
        // The name is read from the ComputerModel's display name, not from ServiceConfig, so it is
        // saved through event.createComputer rather than through the config.
        nameField = new ModelFormFieldText<ComputerModel>(myComputer, nameText) {
            @Override
            protected String getValueFromModel(ComputerModel model) {
                return model.getDisplayName();
            }
        };
        // Caps the typed name at 30 characters; validate separately rejects an empty name.
        new TextFilter(nameText).setMaxChars(30);

        // One listener is shared by the combo, both time pickers and the field itself, so any
        // schedule edit reruns scheduleChanged.
        SelectionListener changedListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                self.scheduleChanged();
            }
        };
        // Schedule
        final String appName = CPText.getAppName();
        String lblText = form.getString("schedule", appName);
        scheduleLabel = form.createLabel();
        scheduleLabel.setText(lblText);
        final Combo scheduleCombo = form.createCombo("schedule.options");
        scheduleCombo.addSelectionListener(changedListener);
        // From
        scheduleFromLabel = form.createLabel("schedule.from");
        final DateTime scheduleFromTime = form.createDateTime(SWT.TIME | SWT.SHORT);
        scheduleFromTime.addSelectionListener(changedListener);
        // To
        scheduleToLabel = form.createLabel("schedule.to");
        final DateTime scheduleToTime = form.createDateTime(SWT.TIME | SWT.SHORT);
        scheduleToTime.addSelectionListener(changedListener);
        scheduleField = new ConfigFormFieldRunWindow(sc.serviceBackup.backupRunWindow, scheduleCombo, scheduleFromTime,
                                                     scheduleToTime);
        // The form's change listener tells the panel an edit happened, while changedListener
        // (next) refreshes the scan time and the from/to visibility.
        scheduleField.addSelectionListener(form.getChangeListener());
        scheduleField.addSelectionListener(changedListener);
        form.layout().addGroupControls(ControlGroups.SCHEDULE_BETWEEN,
                                       scheduleFromLabel,
                                       scheduleFromTime,
                                       scheduleToLabel,
                                       scheduleToTime);

        form.createLabel("userIdleDelay");
        final Text userIdleDelayText = form.createTextInput();
        // split(2) places the text and the following "minutes" label in one cell, and 45px! fixes
        // the text width.
        form.layout(userIdleDelayText)
            .split(2)
            .sizeGroupY(ControlGroups.SIZE1)
            .size("45px!", null);
        // The typing filter allows 1..999, the same range that validate checks before it reports
        // error 12004.
        new TextFilter(userIdleDelayText).setMinNum(1).setMaxNum(999);
        form.createLabel("time.minutes");
        // The converter translates between the stored config value and the number of minutes shown
        // in the text.
        userIdleDelayField = new ConfigFormFieldTextLong(sc.userIdleDelay, new DisplayMinutesNotMillis(1L),
                                                         userIdleDelayText);

        form.createLabel("userAwayThrottle");
        final Spinner idleThrottleRate = form.createSpinner(1, 1, 100, 0, 10, 20);
        idleThrottleRateField = new ConfigFormFieldSpinnerInteger(sc.serviceBackup.backup.idleThrottleRate,
                                                                  idleThrottleRate);
        form.layout(idleThrottleRate).split(2).sizeGroupY(ControlGroups.SIZE1);
        // When idle is edited, idleThrottleRateChanged may lower the active spinner so that active
        // never ends up above idle.
        idleThrottleRate.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                self.idleThrottleRateChanged();
            }
        });
        form.createLabel("percentCPU");

        form.createLabel("userPresentThrottle");
        final Spinner activeThrottleRate = form.createSpinner(1, 0, 100, 0, 10, 20);
        activeThrottleRateField = new ConfigFormFieldSpinnerInteger(sc.serviceBackup.backup.activeThrottleRate,
                                                                    activeThrottleRate);
        form.layout(activeThrottleRate).split(2).sizeGroupY(ControlGroups.SIZE1);
        activeThrottleRate.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                self.activeThrottleRateChanged();
            }
        });
        form.createLabel("percentCPU");

        // The tray option exists only on Windows. Elsewhere systrayField stays null, and every
        // later use checks for null first.
        if (SystemModel.getInstance().isOs(Os.Windows)) {
            form.createLabel("panel.preferences.systray.label");
            Button btn = form.createCheckbox();
            systrayField = new ConfigFormFieldCheckbox(sc.systrayOnStartup, btn);
        } else {
            systrayField = null;
        }

        form.createLabel("showFullFilePath");
        final Button btn = form.createCheckbox();
        pathsField = new ConfigFormFieldCheckbox(sc.serviceUI.showFullFilePath, btn);

        form.createNoteLabel("locale");
        final Combo combo = form.createCombo();
        combo.addModifyListener(listener);
        langField = new ConfigFormFieldLanguage(sc.serviceUI.locale, combo);

        // After this, config or computer changes arrive through the handleModelUpdate overloads at
        // the end of the class.
        myComputer.addObserver(this);
        conf.addObserver(this);

        // Refresh then layout
        scheduleChanged();
        // scheduleChanged ran just before, so the from/to group's visibility is set before
        // layoutControls applies its constraints. The revert that follows then loads the model
        // values into every widget.
        layoutControls();

        // Set values to match update models.
        revert();
    }

    @Override
    public void layoutControls() {
        // On macOS the gap between the idle delay text and its "minutes" label is 2px; other
        // platforms use the standard text spacing.
        String textLabelGap = SystemProperties.isOs(Os.Macintosh) ? "2px" : CPMigLayout.SPACING_TEXT;
        // Resets the form to fresh row constraints, so each call, including the one from
        // setVisible, starts from the same base before the per-control constraints below.
        form.layout().set(CPMigLayout.createFormInTabs().rowContraints(""));

        form.layout(nameField.getControl()).size("50px:200px:200px", null).sizeGroupY(ControlGroups.SIZE1);
        form.layout(userIdleDelayField.getControl()).gap(null, textLabelGap, null, null);
        form.layout(scheduleField.getAlwaysRun()).sizeGroupY(ControlGroups.SIZE1);
        // skip() leaves the label column empty, and split(4) puts the from label, from time, to
        // label and to time on one row under the combo. pref! pins each label to its preferred
        // width.
        form.layout(scheduleFromLabel).skip().split(4).gap("10px", null, null, null).size("pref!", null);
        form.layout(scheduleToLabel).gap("10px", null, null, null).size("pref!", null);
        form.layout(pathsField.getControl()).sizeGroupY(ControlGroups.SIZE1);
        if (systrayField != null) {
            form.layout(systrayField.getControl()).sizeGroupY(ControlGroups.SIZE1);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Layout is rebuilt each time the tab is shown and not when it is hidden.
        if (visible) {
            layoutControls();
            this.layout(true, true);
        }
    }

    /**
     * Raises idle to match active. For example, with idle at 50, moving active to 70 sets idle to
     * 70.
     */
    private void activeThrottleRateChanged() {
        int idle = idleThrottleRateField.getValue();
        int active = activeThrottleRateField.getValue();
        if (idle < active) {
            idleThrottleRateField.setValue(active);
        }
    }

    /**
     * Lowers active to match idle. For example, with active at 60, moving idle down to 30 sets
     * active to 30.
     */
    private void idleThrottleRateChanged() {
        int idle = idleThrottleRateField.getValue();
        int active = activeThrottleRateField.getValue();
        if (idle < active) {
            activeThrottleRateField.setValue(idle);
        }
    }

    public void setScanTimeControl(DateTime scanTime) {
        this.scanTime = scanTime;
    }

    @Override
    public boolean isBackupDataLost() {
        return false;
    }

    @Override
    public boolean isModified() {
        // The first changed field throws SettingModifiedException carrying its name, which ends
        // the checks and returns true after a FINEST log. Any other exception is logged as a
        // warning and also counts as modified.
        try {
            if (nameField.isModified()) {
                throw new SettingModifiedException("machineName");
            }
            if (scheduleField.isModified()) {
                throw new SettingModifiedException("backupRunWindow");
            }
            if (userIdleDelayField.isModified()) {
                throw new SettingModifiedException("userIdleDelayField");
            }
            if (idleThrottleRateField.isModified()) {
                throw new SettingModifiedException("idleThrottleRateField");
            }
            if (activeThrottleRateField.isModified()) {
                throw new SettingModifiedException("activeThrottleRateField");
            }
            if ((systrayField != null) && systrayField.isModified()) {
                throw new SettingModifiedException("systrayField");
            }
            if (pathsField.isModified()) {
                throw new SettingModifiedException("showFullFilePathButton");
            }
            if (langField.isModified()) {
                throw new SettingModifiedException("locale");
            }
            return false;
        } catch (SettingModifiedException pe) {
            if (log.isLoggable(Level.FINEST)) {
                log.finest(pe.getName() + " modified");
            }
            return true;
        } catch (Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
            return true;
        }
    }

    @Override
    public void revert() {
        // Reloads every widget from its bound value. Here the update flag is true, while the model
        // notifications at the end of the class pass false.
        nameField.update(true);
        scheduleField.update(true);
        idleThrottleRateField.update(true);
        activeThrottleRateField.update(true);
        userIdleDelayField.update(true);
        if (systrayField != null) {
            systrayField.update(true);
        }
        pathsField.update(true);
        langField.update(true);
    }

    @Override
    public void save(SettingsPanel.Event.SettingsSubmitEvent event) {
        // When nothing differs, the event is left untouched and no config or computer object is
        // created.
        if (!isModified()) {
            return;
        }

        // All writes below go into the config object created by the event, not into ConfigModel's
        // live config.
        ServiceConfig sc = event.createConfig();
        BackupConfig bc = sc.serviceBackup.backup;

        // The name is sent only when it changed and is non-empty, so an empty name never
        // overwrites the stored one.
        if (nameField.isModified() && !nameField.isEmpty()) {
            final Computer c = event.createComputer();
            c.setName(nameField.getValue());
        }

        // Each locked field is skipped, which leaves its value in the event's config as it was.
        if (!scheduleField.isLocked()) {
            final RunWindow sch = scheduleField.getValue();
            sc.serviceBackup.backupRunWindow.setValue(sch);
        }

        if (!userIdleDelayField.isLocked()) {
            sc.userIdleDelay.setValue(userIdleDelayField.getValue());
        }

        if (!idleThrottleRateField.isLocked()) {
            bc.idleThrottleRate.setValue(idleThrottleRateField.getValue());
        }

        if (!activeThrottleRateField.isLocked()) {
            bc.activeThrottleRate.setValue(activeThrottleRateField.getValue());
        }

        if ((systrayField != null) && !systrayField.isLocked()) {
            boolean on = systrayField.getValue();
            sc.systrayOnStartup.setValue(on);
        }

        if (!pathsField.isLocked()) {
            boolean show = pathsField.getValue();
            sc.serviceUI.showFullFilePath.setValue(show);
        }

        if (!langField.isLocked()) {
            String locale = langField.getValue();
            sc.serviceUI.locale.setValue(locale);
        }
    }

    @Override
    public void validate(Set<CPErrors.Error> errors) {
        // Name
        if (!LangUtils.hasValue(nameField.getValue())) {
            errors.add(new CPErrors.Error(12000));
        }
        // User idle delay
        final int userIdleDelayMinutes = SWTUtil.getInt(userIdleDelayField.getControl());
        // Reads the raw text control as an integer rather than the converted field value; anything
        // outside 1..999 adds error 12004.
        if ((userIdleDelayMinutes < 1) || (userIdleDelayMinutes > 999)) {
            errors.add(new CPErrors.Error(12004));
        }
    }

    // /////////////////////////
    // Events
    // /////////////////////////

    protected void scheduleChanged() {
        // Called from any schedule widget change and once from the constructor.
        RunWindow schedule = scheduleField.getValue();

        // fixed schedule time MUST be within the schedule window.
        if (!schedule.isAlwaysRun()) {
            // The scan time is formatted with BackupConfig.getTimeFormat and then tested against
            // the window by CPRule.
            int hours = scanTime.getHours();
            int minutes = scanTime.getMinutes();
            String scanTimeFormatted = BackupConfig.getTimeFormat(hours, minutes);

            // user might have moved the scheduler--and that's OK--but if it doesn't fit in the schedule, make it.
            if (!CPRule.isScanTimeWithinBackupSchedule(schedule, scanTimeFormatted)) {
                // Takes the hour from the first two characters of the start time and the minutes
                // from characters 3–4. For example, a start of 22:30 moves the scan time to 22 h
                // 30 min.
                hours = Integer.parseInt(schedule.getStartTimeOfDay().substring(0, 2));
                minutes = Integer.parseInt(schedule.getStartTimeOfDay().substring(3, 5));
                scanTime.setHours(hours);
                scanTime.setMinutes(minutes);
            }
        }

        RunWindow win = scheduleField.getValue();
        // The from/to controls are visible only when the window is not always-run.
        form.layout().setVisible(!win.isAlwaysRun(), ControlGroups.SCHEDULE_BETWEEN);
        this.layout(true, true);
    }

    // /////////////////////////
    // Updates
    // /////////////////////////

    @Override
    public void handleModelUpdate(ComputerModel model) {
        // Only the name depends on the computer model.
        nameField.update(false);
    }

    @Override
    public void handleModelUpdate(ConfigModel model) {
        // A config change refreshes every field, including the name, and then re-lays out the tab
        // because values may change widget sizes.
        nameField.update(false);
        scheduleField.update(false);
        userIdleDelayField.update(false);
        idleThrottleRateField.update(false);
        activeThrottleRateField.update(false);
        if (systrayField != null) {
            systrayField.update(false);
        }
        pathsField.update(false);
        langField.update(false);

        this.layout(true, true);
    }
}
