/*
 * Builds an SWT settings tab for backup: buttons that open dialogs for file selection, versioning,
 * exclusions, advanced and inbound settings, a scan-schedule component, and a Notify group with a
 * delivery-time combo plus email and optional Twitter buttons. The constructor registers the tab
 * with the config and license models and the social network computer model, builds the controls,
 * then calls revert to load current values. The handleModelUpdate overloads take those model types
 * and refresh visibility and enabled state. isModified, validate and save compare, check and write
 * the scan schedule and notify delivery time against the service configuration.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPConstant;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.actions.ShowSettingsBackupSelectionDialogAction;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.view.MainWindow;
import com.renrilin.backup.BackupConfig;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.form.ConfigFormFieldCombo;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;

public class SettingsBackupTab extends AppComposite implements ISettingsTab {

    /**
     * Used only by isModified, which logs which setting changed at FINEST and other failures at
     * FINER.
     */
    private static final Logger log = Logger.getLogger(SettingsBackupTab.class.getName());

    final protected UIMessageReceiverProxy responseProxy;

    /**
     * Keys for sets of controls that the layouts show, hide or include together: BACKUP holds the
     * backup rows and the Notify group, TWITTER holds the Twitter icon, label and button.
     */
    private enum ControlGroup {
        MAIN,
        BACKUP,
        TWITTER;
    }

    private final CPMigFormBuilder form;

    private final Label fileSelectionLabel;
    private final Button fileSelectionButton;
    private final Label versioningLabel;
    private final Button versioningButton;
    private final Label exclusionsLabel;
    private final Button exclusionsButton;
    private final Label advancedLabel;
    private final Button advancedButton;
    private final Label inboundBackupLabel;
    private final Button inboundBackupButton;

    /**
     * Holds the scan interval and time; isModified, save and validate all read their values from
     * it.
     */
    private final SettingsBackupScanFilesComponent scan;

    private final CPGridFormBuilder notifyForm;
    /**
     * Binds the delivery-time combo to the notifyDeliveryTime config value; isModified, save and
     * handleModelUpdate go through it.
     */
    private final ConfigFormFieldCombo notifyTimeField;
    private final Button emailButton;
    /**
     * Null when the Twitter row is not built, so every later use checks for null first.
     */
    private final Button twitterButton;

    public SettingsBackupTab(Composite parent, final SettingsPanel listener, final AppModel appModel) {
        super(parent, "Settings.Backup", SWT.NONE);
        responseProxy = new UIMessageReceiverProxy(this, getDisplay());

        ConfigModel conf = ConfigModel.getInstance();
        // These registrations come before the controls exist, but values are only loaded by the
        // revert call at the end of the constructor.
        conf.addObserver(this);

        LicenseModel lm = LicenseModel.getInstance();
        lm.addObserver(this);

        SocialNetworkModel snm = SocialNetworkModel.getInstance();
        snm.getCpc().addObserver(this);

        form = new CPMigFormBuilder(this, CPMigLayout.createFormInTabs());
        // Layout the main panel
        form.layout().fill(false, false).rows(""); // vertical stack
        form.addListeners(listener);

        final SettingsBackupTab self = this;

        ServiceConfig sc = conf.getConfig();
        BackupConfig bc = sc.serviceBackup.backup;

        fileSelectionLabel = form.createLabel("fileSelection");
        fileSelectionButton = form.createButton("fileSelectionButton");
        fileSelectionButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The selection dialog runs as an action through ActionManager, while the other
                // buttons open their dialogs directly on the main window's shell.
                ActionManager.run(new ShowSettingsBackupSelectionDialogAction());
            }
        });
        form.layout().addGroupControls(ControlGroup.BACKUP, fileSelectionLabel, fileSelectionButton);

        versioningLabel = form.createLabel("versioning");
        versioningButton = form.createButton("button.configure");
        versioningButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                SettingsBackupVersioningDialog dlg = new SettingsBackupVersioningDialog(MainWindow.getInstance().getShell());
                dlg.open();
            }
        });
        form.layout().addGroupControls(ControlGroup.BACKUP, versioningLabel, versioningButton);

        exclusionsLabel = form.createLabel("exclusions");
        exclusionsButton = form.createButton("button.configure");
        exclusionsButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                SettingsBackupExclusionsDialog dlg = new SettingsBackupExclusionsDialog(MainWindow.getInstance().getShell());
                dlg.open();
            }
        });
        form.layout().addGroupControls(ControlGroup.BACKUP, exclusionsLabel, exclusionsButton);

        advancedLabel = form.createLabel("advanced");
        advancedButton = form.createButton("button.configure");
        advancedButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                SettingsBackupAdvancedDialog dlg = new SettingsBackupAdvancedDialog(MainWindow.getInstance().getShell());
                dlg.open();
            }
        });
        form.layout().addGroupControls(ControlGroup.BACKUP, advancedLabel, advancedButton);

        inboundBackupLabel = form.createLabel("inboundBackup");
        inboundBackupButton = form.createButton("button.configure");
        inboundBackupButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                SettingsBackupInboundDialog dlg = new SettingsBackupInboundDialog(MainWindow.getInstance().getShell());
                dlg.open();
            }
        });

        Label lbl = form.createLabel("scanFileSystem");
        scan = new SettingsBackupScanFilesComponent(form.getComposite());
        scan.addFormListener(listener);

        form.layout().addGroupControls(ControlGroup.BACKUP, lbl, scan, lbl);

        StyleableGroup group = form.createStyleableGroup("Notify");
        group.setFillColor(CPColor._CommonColor.WHITE);
        // The Notify group has its own three-column grid, one icon, label and button or combo per
        // row.
        notifyForm = new CPGridFormBuilder(group);
        notifyForm.addListeners(listener);
        notifyForm.layout().columns(3);

        // The group spans both main-form columns and grows horizontally, with extra space above
        // it.
        form.layout(group).growx().span(2).indent(0, 8);
        group.setTitleFont(CPFont.PORTLET_TITLE);
        group.setTitleColor(CPColor.PORTLET_TITLE);
        group.setBorderColor(CPColor.PORTLET_BORDER);
        group.setBorderWidth(1);
        group.setTitle(group.getString("title"));

        // Leaves the first (icon) cell empty so the delivery-time label and combo line up with the
        // icon rows below.
        notifyForm.skip();

        notifyForm.createLabel("deliveryTime");
        Combo combo = notifyForm.createCombo("deliveryTimeValues");
        // The combo's choices come from CPConstant.NotifyDeliveryTime.values().
        notifyTimeField = new ConfigFormFieldCombo(sc.serviceBackup.notifyDeliveryTime, combo,
                CPConstant.NotifyDeliveryTime.values());

        lbl = notifyForm.createLabel();
        lbl.setImage(CPImage.getImage("icon_envelope"));
        lbl = notifyForm.createLabel("email");
        notifyForm.layout(lbl).indentY(1);
        emailButton = notifyForm.createButton("button.configure");
        emailButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                SettingsBackupEmailDialog dlg = new SettingsBackupEmailDialog(MainWindow.getInstance().getShell());
                dlg.open();
            }
        });

        // Pro Users can not twitter
        if (!appModel.isProClient() && appModel.isBrowserAvailable()) {
            Label img = notifyForm.createLabel();
            img.setImage(CPImage.getImage("icon_social_twitter"));
            lbl = notifyForm.createLabel("twitter");
            notifyForm.layout(lbl).indentY(2);
            twitterButton = notifyForm.createButton("button.configure");
            twitterButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    SettingsBackupTwitterDialog dlg = new SettingsBackupTwitterDialog(MainWindow.getInstance().getShell());
                    dlg.open();
                }
            });

            // Grouping icon, label and button lets handleModelUpdate(ConfigModel) include or
            // exclude the whole Twitter row at once.
            notifyForm.layout().addGroupControls(ControlGroup.TWITTER, img, lbl, twitterButton);
        } else {
            twitterButton = null;
        }

        // Add the group to the form so that when it's hidden in the form, it's not visible in the UI.
        form.layout().addGroupControls(ControlGroup.BACKUP, group);

        // revert must run only after every field is assigned, since the handleModelUpdate calls it
        // makes read scan, notifyTimeField and twitterButton.
        layoutControls();

        revert();

        layout(true, true);
    }

    @Override
    public void layoutControls() {
        // Resets the main form constraints to the tab form with button spacing; called again when
        // the tab becomes visible and on license updates.
        form.layout().set(CPMigLayout.createFormInTabs().rowContraints("").spacing(CPMigLayout.SPACING_BUTTONS));
        String buttonTextGap = SystemProperties.isOs(Os.Macintosh) ? "0" : CPMigLayout.SPACING_TEXT;
        String textLabelGap = SystemProperties.isOs(Os.Macintosh) ? "2px" : CPMigLayout.SPACING_TEXT;
        String buttonLabelGap = SystemProperties.isOs(Os.Macintosh) ? "0" : CPMigLayout.SPACING_TEXT;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Layout is redone only when showing the tab; hiding needs no re-layout.
        if (visible) {
            layoutControls();
            layout(true, true);
        }
    }

    private void setBackupControlsVisible(boolean visible) {
        // Hides or shows every BACKUP control, which includes the whole Notify group added at the
        // end of the constructor.
        form.layout().setVisible(visible, ControlGroup.BACKUP);
        layout(true, true);
    }

    public void handleModelUpdate(LicenseModel model) {
        // Backup controls are shown only when the license model reports isSource.
        setBackupControlsVisible(model.isSource());
        layoutControls();
        layout(true, true);
    }

    public void handleModelUpdate(ConfigModel model) {
        ServiceConfig sc = model.getConfig();
        ServiceBackupConfig sbc = sc.serviceBackup;
        BackupConfig bc = sbc.backup;
        Long intervalConfig = bc.scanInterval.getValue();
        // A missing interval falls back to 1 so scan.set always receives a number.
        long interval = (intervalConfig != null ? intervalConfig : 1L);
        scan.set(interval, bc.scanTime.getValue());
        // The schedule is editable only if neither value is locked; save skips the scan values
        // when it is disabled.
        scan.setEnabled(!bc.scanInterval.isLocked() && !bc.scanTime.isLocked());

        // Updates whether or not we show the Alerts section at all.
        boolean visible = isAlertsVisible(model);
        form.layout(notifyForm.getComposite()).include(visible);

        // Refreshes the combo from config with false; revert later calls it again with true.
        notifyTimeField.update(false);

        // Set the twitter button state
        if (this.twitterButton != null) {
            // A channel counts if it is enabled or still unlocked; e.g. status locked and false,
            // warning unlocked and false, gives warn true, so the row stays included.
            boolean status = sbc.backupStatusTwitterEnabled.getValue() || !sbc.backupStatusTwitterEnabled.isLocked();
            boolean warn = sbc.warningTwitterEnabled.getValue() || !sbc.warningTwitterEnabled.isLocked();
            boolean severe = sbc.severeTwitterEnabled.getValue() || !sbc.severeTwitterEnabled.isLocked();
            boolean showTwitter = status || warn || severe;
            notifyForm.layout().include(showTwitter, ControlGroup.TWITTER);
        }

        layout(true, true);
    }

    /**
     * Non-pro clients always see the Notify group; for pro clients it shows if any of the three
     * email alerts is enabled or unlocked, so only all three locked and false hides it.
     */
    private boolean isAlertsVisible(final ConfigModel model) {
        // Show your alert panel for non-pro clients
        if (!AppModel.getInstance().isProClient()) {
            return true;
        }

        // When we have a pro client, we still want to show our Alerts panel if there is any Alert Enabled.
        // This checks all the config values and if any of them are enabled, then we show the panel.
        final ServiceConfig sc = model.getConfig();
        final ServiceBackupConfig sbc = sc.serviceBackup;
        boolean visible = sbc.backupStatusEmailEnabled.getValue() || !sbc.backupStatusEmailEnabled.isLocked();
        visible |= sbc.warningEmailEnabled.getValue() || !sbc.warningEmailEnabled.isLocked();
        visible |= sbc.severeEmailEnabled.getValue() || !sbc.severeEmailEnabled.isLocked();
        return visible;
    }

    /**
     * Reacts only when the updated computer is the social network's own computer; the Twitter
     * button is enabled if the user has Twitter enabled or that computer is connected.
     */
    public void handleModelUpdate(ComputerModel cm) {
        final ComputerModel cpc = SocialNetworkModel.getInstance().getCpc();
        if (cm.getGuid() == cpc.getGuid()) {
            if (this.twitterButton != null) {
                final UserModel um = SocialNetworkModel.getInstance().getMyUser();
                final boolean setup = um.isTwitterEnabled();
                final boolean connected = cpc.isConnected();
                twitterButton.setEnabled(setup || connected);
            }
        }
    }

    /**
     * Each check throws SettingModifiedException at the first difference, so later checks are
     * skipped and the catch turns it into true.
     */
    public boolean isModified() {
        ServiceConfig sc = ConfigModel.getInstance().getConfig();
        ServiceBackupConfig sbc = sc.serviceBackup;
        BackupConfig bc = sbc.backup;

        try {
            // notify delivery time
            if (notifyTimeField.isModified()) {
                throw new SettingModifiedException("notifyDeliveryTime");
            }

            // scan interval
            long interval = scan.getInterval();
            // The config value is a Long that is unboxed here; a null value throws
            // NullPointerException, which the Throwable catch reports as modified.
            if (interval != bc.scanInterval.getValue()) {
                throw new SettingModifiedException("scanInterval (" + bc.scanInterval.getValue() + " != " + interval + ")");
            }

            // scan time
            String time = scan.getTime();
            // A null stored scan time also throws here and is likewise treated as modified.
            if (!bc.scanTime.getValue().equals(time)) {
                throw new SettingModifiedException("scanTime  (" + bc.scanTime.getValue() + " != " + time + ")");
            }

            return false;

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
    }

    /**
     * Writes nothing unless isModified reports a change, and then only into the config created by
     * the submit event.
     */
    public void save(SettingsPanel.Event.SettingsSubmitEvent event) {
        if (!isModified()) {
            return;
        }
        ServiceConfig sc = event.createConfig();
        BackupConfig bc = sc.serviceBackup.backup;
        // Scan values are copied only when the component is enabled, i.e. neither scan setting is
        // locked.
        if (scan.isEnabled()) {
            long interval = scan.getInterval();
            bc.scanInterval.setValue(interval);

            String time = scan.getTime();
            bc.scanTime.setValue(time);
        }
        // A locked delivery time is left as it is in the event's config.
        if (!notifyTimeField.isLocked()) {
            final String value = notifyTimeField.getValue();
            sc.serviceBackup.notifyDeliveryTime.setValue(value);
        }
    }

    public void validate(Set<CPErrors.Error> errors) {
        long interval = scan.getInterval();
        long minInterval = 60000L; // one minute
        // Bounds are in milliseconds: 30000 (thirty seconds) fails the one-minute minimum and adds
        // error 12001, while 60000 passes.
        long maxInterval = 185542587100800000L; // Integer.MAX_VALUE days
        if (interval < minInterval || interval > maxInterval) {
            errors.add(new CPErrors.Error(12001));
        }
    }

    /**
     * The license update runs first to set backup-group visibility, then the config update loads
     * the scan schedule, alerts and Twitter row.
     */
    public void revert() {
        handleModelUpdate(LicenseModel.getInstance());
        handleModelUpdate(ConfigModel.getInstance());
        notifyTimeField.update(true);
    }

    /**
     * Gives callers the date-time control inside the scan component.
     */
    public DateTime getScanTimeControl() {
        return scan.getDateTimeControl();
    }

    /**
     * This tab always reports that no backup data would be lost.
     */
    public boolean isBackupDataLost() {
        return false;
    }
}
