/*
 * Edits the backup versioning settings: how often new versions are taken, the version intervals
 * kept for the last week, the last ninety days, the last year and earlier years, and how long
 * deleted files are kept. update loads the scales from ConfigModel's ServiceConfig. handleModified
 * keeps each retention scale capped by the one above it and enables Defaults by comparing the
 * scales with a freshly built ServiceConfig. isModified compares the scales with the live config
 * to enable OK. Submitting copies the config through XML, writes back the unlocked fields and
 * sends the copy to the service; a successful reply replaces the model's config and closes the
 * dialog. Fields that are locked in the config stay disabled, and so do the frequency scales when
 * there is no realtime license.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.FrequencyScale;
import com.ixlatra.desktop.components.RemoveDeletedScale;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.backup.BackupConfig;
import com.renrilin.exception.DebugException;
import com.renrilin.i18n.Text;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class SettingsBackupVersioningDialog extends CPDialog implements FormEvent.Listener, IModelObserver {
    final private static Logger log = Logger.getLogger(SettingsBackupVersioningDialog.class.getName());

    /**
     * Carries the update-config reply back to this dialog; it is built on the parent's display.
     */
    final protected UIMessageReceiverProxy responseProxy;
    /**
     * Built once and only read for its default values and default lock flags, by clickDefaults and
     * by the Defaults-button check in handleModified.
     */
    final ServiceConfig defaultConfig = new ServiceConfig();

    private CPGridFormBuilder form;
    /**
     * Shown in minutes; the config stores this value as watcherNoActivityInterval in milliseconds.
     */
    private FrequencyScale newVersions;
    /**
     * The retention scales form a chain (newVersions, lastWeek, lastNinetyDays, lastYear,
     * prevYear), and each scale's maximum is set to the current frequency of the scale before it.
     */
    private FrequencyScale lastWeek;
    private FrequencyScale lastNinetyDays;
    private FrequencyScale lastYear;
    private FrequencyScale prevYear;
    /**
     * Minutes to keep deleted files; 0 stands for keeping them forever.
     */
    private RemoveDeletedScale removeDeleted;
    private SubmitForm submit;
    /**
     * Enabled by handleModified only when some scale differs from the default config.
     */
    private Button defaults;

    public SettingsBackupVersioningDialog(Shell parent) {
        super(parent, "Settings.Backup.Versioning");
        responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());
    }

    @Override
    public void createControls(AppComposite app) {
        final SettingsBackupVersioningDialog self = this;
        // Without the realtime license, each section title also gets a pro-feature link, and
        // update disables the frequency scales.
        final boolean realtime = LicenseModel.getInstance().isAuthorized("admin.backup.realtime");

        ConfigModel.getInstance().addObserver(this);
        // Registration is removed again when the composite is disposed, so handleModelUpdate is
        // not called after the dialog is gone.
        app.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent event) {
                ConfigModel.getInstance().removeObserver(self);
            }
        });

        form = new CPGridFormBuilder(app);
        form.addListeners(this);
        form.layout().columns(2);

        GridFormBuilder titleForm = form.createForm(2);
        titleForm.layout().compact().spacing(8);
        form.layout(titleForm).span(2);
        titleForm.createLabel("frequencyLabel");
        if (!realtime) {
            final Link plusLink = titleForm.createLink("proFeature");
            plusLink.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // e.text is the target that SWT reports for the selected link, and it is
                    // opened in a browser.
                    ActionManager.run(new LaunchBrowserAction(e.text, false));
                }
            });
        }

        form.createLabel("newVersionLabel");
        newVersions = new FrequencyScale(app, getId(), 13, false);
        newVersions.addFormListener(self);

        Label lbl = form.skip();
        form.layout(lbl).span(2);

        GridFormBuilder titleForm1 = form.createForm(2);
        titleForm1.layout().compact().spacing(8);
        form.layout(titleForm1).span(2);
        lbl = titleForm1.createLabel("versionToKeep");
        if (!realtime) {
            final Link plusLink = titleForm1.createLink("proFeature");
            plusLink.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    ActionManager.run(new LaunchBrowserAction(e.text, false));
                }
            });
        }

        form.createLabel("lastWeek");
        lastWeek = new FrequencyScale(app, getId(), 16, true);
        lastWeek.addFormListener(self);
        // The initial caps follow the same top-down chain that handleModified applies again after
        // every change.
        int f = newVersions.getFrequency();
        lastWeek.setMaximumFrequency(f);

        form.createLabel("lastNinetyDays");
        lastNinetyDays = new FrequencyScale(app, getId(), 19, true);
        lastNinetyDays.addFormListener(self);
        f = lastWeek.getFrequency();
        lastNinetyDays.setMaximumFrequency(f);

        form.createLabel("lastYear");
        lastYear = new FrequencyScale(app, getId(), 21, true);
        lastYear.addFormListener(self);
        f = lastNinetyDays.getFrequency();
        lastYear.setMaximumFrequency(f);

        form.createLabel("prevYear");
        prevYear = new FrequencyScale(app, getId(), 21, true);
        prevYear.addFormListener(self);
        f = lastYear.getFrequency();
        prevYear.setMaximumFrequency(f);

        lbl = form.skip();
        form.layout(lbl).span(2);

        lbl = form.createLabel("keepDeleted");
        removeDeleted = new RemoveDeletedScale(app, getId());
        removeDeleted.addFormListener(self);

        lbl = form.skip();
        form.layout(lbl).span(2);

        final GridFormBuilder submitRow = form.createForm(2);
        submitRow.layout().compact();
        defaults = submitRow.createButton("button.defaults");
        defaults.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                // clickDefaults changes only fields that are unlocked (and, for the frequency
                // scales, only with the realtime license).
                clickDefaults();

            }
        });


        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(1).fill(true, false);
        submit.addListeners(this);

        layout(true, true);

        // This registration is paired with a dispose listener that also removes the dialog's
        // service listener from Services when one is set.
        ConfigModel.getInstance().addObserver(this);
        app.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                if (getListener() != null) {
                    Services.getInstance().removeListener(getListener());
                }
                ConfigModel.getInstance().removeObserver(self);

            }
        });

        // A forced update loads every scale from the current config whatever its lock state, then
        // sets each scale's enabled state.
        update(true);

    }

    /**
     * Loads default values into unlocked scales only; locked fields, and every frequency scale
     * without the realtime license, keep what update set. lastWeek takes the new-version frequency
     * instead of a default, which matches the comparison in handleModified. For example, a default
     * watcherNoActivityInterval of 600000 ms sets newVersions to 10 minutes.
     */
    protected void clickDefaults() {
        final boolean realtime = LicenseModel.getInstance().isAuthorized("admin.backup.realtime");
        final ServiceConfig sc = ConfigModel.getInstance().getConfig();
        final BackupConfig bc = sc.serviceBackup.backup;
        final BackupConfig dbc = defaultConfig.serviceBackup.backup;

        if (realtime && !bc.watcherNoActivityInterval.isLocked()) {
            newVersions.setFrequency((int) (dbc.watcherNoActivityInterval.getValue() / 60000L));
        }
        if (realtime && !bc.versionLastWeekInterval.isLocked()) {
            lastWeek.setFrequency(newVersions.getFrequency());
            handleModified();
        }
        if (realtime && !bc.versionLastNinetyDaysInterval.isLocked()) {
            lastNinetyDays.setFrequency(dbc.versionLastNinetyDaysInterval.getValue());
            handleModified();
        }
        if (realtime && !bc.versionLastYearInterval.isLocked()) {
            lastYear.setFrequency(dbc.versionLastYearInterval.getValue());
            handleModified();
        }
        if (realtime && !bc.versionPrevYearsInterval.isLocked()) {
            prevYear.setFrequency(dbc.versionPrevYearsInterval.getValue());
            handleModified();
        }
        // Deleted-file retention needs both of its config fields unlocked and does not depend on
        // the license.
        if (!bc.keepDeletedMinutes.isLocked() && !bc.keepDeleted.isLocked()) {
            final int min = getKeepDeletedMinutes(dbc);
            removeDeleted.setMinutes(min);
        }

        // Default values can equal the saved ones, so OK is set from the real comparison with the
        // live config.
        submit.setEnabled(isModified());
        handleModified();
    }

    // Keeping deleted files forever is shown as 0 minutes
    private int getKeepDeletedMinutes(BackupConfig bc) {
        if (bc.keepDeleted.getValue()) {
            return 0;
        }
        return bc.keepDeletedMinutes.getValue();
    }

    /**
     * Reverses getKeepDeletedMinutes. A value of 0 or less turns keepDeleted on and leaves
     * keepDeletedMinutes unchanged; a positive value such as 1440 turns keepDeleted off and stores
     * 1440.
     */
    private void setKeepDeletedMinutes(int value, BackupConfig bc) {
        bc.keepDeleted.setValue(value <= 0);
        if (value > 0) {
            bc.keepDeletedMinutes.setValue(value);
        }
    }

    /**
     * This call is not forced, so with the realtime license only locked fields are reloaded and
     * unsaved edits in unlocked scales stay as they are.
     */
    public void handleModelUpdate(ConfigModel conf) {
        update(false);
    }

    private void update(boolean force) {
        final ServiceConfig sc = ConfigModel.getInstance().getConfig();
        final BackupConfig bc = sc.serviceBackup.backup;
        final boolean realtime = LicenseModel.getInstance().isAuthorized("admin.backup.realtime");
        // Without the realtime license every call acts as forced, so the disabled scales are
        // always rewritten.
        force |= !realtime;

        // newVersions is capped at 1 with the realtime license and at 1440 without it; the
        // non-realtime branch below also sets it to 1440.
        newVersions.setMaximumFrequency(realtime ? 1 : 1440);
        // Converts milliseconds to whole minutes: 300000 ms gives 5.
        final int cv = (int) (bc.watcherNoActivityInterval.getValue() / 60000L);
        if (force || bc.watcherNoActivityInterval.isLocked()) {
            if (realtime) {
                newVersions.setFrequency(cv);
            } else {
                newVersions.setFrequency(1440);
            }
        }
        if (force || bc.versionLastWeekInterval.isLocked()) {
            lastWeek.setFrequency(bc.versionLastWeekInterval.getValue());
            handleModified();
        }
        if (force || bc.versionLastNinetyDaysInterval.isLocked()) {
            lastNinetyDays.setFrequency(bc.versionLastNinetyDaysInterval.getValue());
            handleModified();
        }
        if (force || bc.versionLastYearInterval.isLocked()) {
            lastYear.setFrequency(bc.versionLastYearInterval.getValue());
            handleModified();
        }
        if (force || bc.versionPrevYearsInterval.isLocked()) {
            prevYear.setFrequency(bc.versionPrevYearsInterval.getValue());
            handleModified();
        }
        // Keep-deleted is reloaded only when forced or when keepDeletedMinutes is locked; if only
        // keepDeleted is locked, the scale is just disabled below.
        if (force || bc.keepDeletedMinutes.isLocked()) {
            removeDeleted.setMinutes(getKeepDeletedMinutes(bc));
        }

        // Enabled states are worked out again on every call, so a lock that arrives through a
        // model update takes effect at once.
        newVersions.setEnabled(realtime && !bc.watcherNoActivityInterval.isLocked());
        lastWeek.setEnabled(realtime && !bc.versionLastWeekInterval.isLocked());
        lastNinetyDays.setEnabled(realtime && !bc.versionLastNinetyDaysInterval.isLocked());
        lastYear.setEnabled(realtime && !bc.versionLastYearInterval.isLocked());
        prevYear.setEnabled(realtime && !bc.versionPrevYearsInterval.isLocked());
        removeDeleted.setEnabled(!bc.keepDeletedMinutes.isLocked() && !bc.keepDeleted.isLocked());

        submit.setEnabled(isModified());

        handleModified();
    }

    /**
     * If nothing changed, OK only closes the dialog and the service is not contacted.
     */
    public void handleEvent(FormEvent.SubmitEvent event) {
        if (!isModified()) {
            close();
            return;
        }

        // The XML round trip builds a separate ServiceConfig to edit, so the model's config is
        // replaced only later, from the service's reply.
        final ServiceConfig sc = new ServiceConfig();
        try {
            final String xml = ConfigModel.getInstance().getConfig().toXmlString();
            sc.fromXml(xml);
        } catch (Exception e) {
            final DebugException de = new DebugException("Unable to clone ServiceConfig.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
            // If the copy fails, the error is logged and the dialog stays open with nothing sent.
            return;
        }
        final BackupConfig bc = sc.serviceBackup.backup;

        final boolean realtime = LicenseModel.getInstance().isAuthorized("admin.backup.realtime");
        if (realtime && !bc.watcherNoActivityInterval.isLocked()) {
            // Converts minutes back to milliseconds: 5 becomes 300000.
            bc.watcherNoActivityInterval.setValue(newVersions.getFrequency() * 60000L);
        }
        if (realtime && !bc.versionLastWeekInterval.isLocked()) {
            bc.versionLastWeekInterval.setValue(lastWeek.getFrequency());
        }
        if (realtime && !bc.versionLastNinetyDaysInterval.isLocked()) {
            bc.versionLastNinetyDaysInterval.setValue(lastNinetyDays.getFrequency());
        }
        if (realtime && !bc.versionLastYearInterval.isLocked()) {
            bc.versionLastYearInterval.setValue(lastYear.getFrequency());
        }
        if (realtime && !bc.versionPrevYearsInterval.isLocked()) {
            bc.versionPrevYearsInterval.setValue(prevYear.getFrequency());
        }
        // Only the keepDeletedMinutes lock is checked here, although setKeepDeletedMinutes also
        // writes keepDeleted.
        if (!bc.keepDeletedMinutes.isLocked()) {
            setKeepDeletedMinutes(removeDeleted.getMinutes(), bc);
        }

        submit.setLoading();

        Services.getInstance().updateConfig(sc, responseProxy);
    }

    /**
     * On success the model takes the config XML returned by the service and the dialog closes;
     * otherwise the errors in the reply are shown.
     */
    public void receiveMessage(UpdateConfigResponseMessage msg) {
        if (msg.isSuccess()) {
            ConfigModel.getInstance().setConfig(msg.getConfigXml());
            close();
        } else {
            showErrors(msg.getErrors());
        }
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        handleModified();
    }

    /**
     * Returns early until createControls has created the submit form; the Defaults button is
     * created before it, so both exist past this check.
     */
    private void handleModified() {
        if (submit == null) {
            return;
        }

        // The caps run top-down, and each scale is read only after its own cap has been set. For
        // example, with newVersions at 10, lastWeek's maximum becomes 10, and lastWeek's frequency
        // then caps lastNinetyDays.
        int f = newVersions.getFrequency();
        lastWeek.setMaximumFrequency(f);
        f = lastWeek.getFrequency();
        lastNinetyDays.setMaximumFrequency(f);
        f = lastNinetyDays.getFrequency();
        lastYear.setMaximumFrequency(f);
        f = lastYear.getFrequency();
        prevYear.setMaximumFrequency(f);

        final boolean modified = isModified();
        submit.setEnabled(modified);
        if (modified) {
            submit.reset();
        }

        // The Defaults check compares against the default config and its lock flags, not against
        // the live config.
        final BackupConfig bc = defaultConfig.serviceBackup.backup;
        final boolean realtime = LicenseModel.getInstance().isAuthorized("admin.backup.realtime");
        // allLocked is true when the watcher, previous-years and last-week defaults are all
        // locked, or when the ninety-days and last-year defaults are both locked. In that case, as
        // without the realtime license, only keep-deleted decides whether Defaults is enabled.
        final boolean allLocked = (bc.watcherNoActivityInterval.isLocked() && bc.versionPrevYearsInterval.isLocked()
                && bc.versionLastWeekInterval.isLocked()) || (bc.versionLastNinetyDaysInterval.isLocked()
                        && bc.versionLastYearInterval.isLocked());
        if (realtime && !allLocked) {
            boolean diff = newVersions.getFrequency() != lastWeek.getFrequency(); // no defaults for lw
            diff |= bc.versionLastNinetyDaysInterval.getValue() != lastNinetyDays.getFrequency();
            diff |= bc.versionLastYearInterval.getValue() != lastYear.getFrequency();
            diff |= bc.versionPrevYearsInterval.getValue() != prevYear.getFrequency();
            diff |= bc.watcherNoActivityInterval.getValue() / 60000L != newVersions.getFrequency();
            diff |= getKeepDeletedMinutes(bc) != removeDeleted.getMinutes();

            defaults.setEnabled(diff);

        } else {
            final boolean diff = getKeepDeletedMinutes(bc) != removeDeleted.getMinutes();
            defaults.setEnabled(diff);
        }

    }

    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    /**
     * Reports whether any editable field differs from the live config, throwing
     * SettingModifiedException at the first difference to leave the checks early. The new-version
     * check runs with or without the realtime license, while the retention checks run only with
     * it. Any other Throwable during the comparison also counts as a change, so OK stays enabled.
     */
    private boolean isModified() {
        final ServiceConfig sc = ConfigModel.getInstance().getConfig();
        final BackupConfig bc = sc.serviceBackup.backup;

        try {
            if (!bc.watcherNoActivityInterval.isLocked()) {
                // Compares whole minutes: 330000 ms divides to 5, so a scale set to 5 counts as
                // unchanged.
                if (newVersions.getFrequency() != bc.watcherNoActivityInterval.getValue() / 60000L) {
                    throw new SettingModifiedException("backupFrequency");
                }
            }
            final boolean realtime = LicenseModel.getInstance().isAuthorized("admin.backup.realtime");
            if (realtime) {
                if (!bc.versionLastWeekInterval.isLocked()) {
                    if (bc.versionLastWeekInterval.getValue() != lastWeek.getFrequency()) {
                        throw new SettingModifiedException("lastWeek");
                    }
                }
                if (!bc.versionLastNinetyDaysInterval.isLocked()) {
                    if (bc.versionLastNinetyDaysInterval.getValue() != lastNinetyDays.getFrequency()) {
                        throw new SettingModifiedException("lastNinetyDays");
                    }
                }
                if (!bc.versionLastYearInterval.isLocked()) {
                    if (bc.versionLastYearInterval.getValue() != lastYear.getFrequency()) {
                        throw new SettingModifiedException("lastYear");
                    }
                }
                if (!bc.versionPrevYearsInterval.isLocked()) {
                    if (bc.versionPrevYearsInterval.getValue() != prevYear.getFrequency()) {
                        throw new SettingModifiedException("prevYear");
                    }
                }
            }
            // Only the keepDeletedMinutes lock gates this check, and keep-forever compares as 0
            // minutes.
            if (!bc.keepDeletedMinutes.isLocked()) {
                if (removeDeleted.getMinutes() != getKeepDeletedMinutes(bc)) {
                    throw new SettingModifiedException("keepDeletedMinutes");
                }
            }
        } catch (SettingModifiedException pe) {
            if (log.isLoggable(Level.FINEST)) {
                log.finest(pe.getName() + " modified");
            }
            return true;
        } catch (Throwable e) {
            if (log.isLoggable(Level.FINER)) {
                log.finer(e.getMessage());
            }
            return true;
        }

        return false;
    }

    /**
     * Standalone launcher: it sets up the texts and fonts, then opens this dialog from a button in
     * a 300 by 300 shell.
     */
    public static void main(String[] args) {
        Text.setInstance(CPText.getTextInstance());

        final AppComposite app = AppComposite.createApp();
        CPFont.loadFonts(app.getDisplay(), new Properties());

        final Button b = new Button(app, SWT.BORDER);
        b.setText("Show MessageBox");
        b.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                final SettingsBackupVersioningDialog mb = new SettingsBackupVersioningDialog(app.getShell());
                mb.open();
                app.layout(true, true);
            }
        });
        app.getShell().setSize(300, 300);
        app.run();
    }
}
