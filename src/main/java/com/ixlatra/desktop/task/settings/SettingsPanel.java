/*
 * Hosts the settings screen: a tab folder of five settings tabs above one Save/Cancel row, with
 * each tab owning its own controls and this panel coordinating them. Edits from any tab pass
 * through updateSubmitForm and handleFormChanged, which enable the submit row and warn when the
 * change would lose backup data. On save, the tabs validate and then write into a
 * SettingsSubmitEvent built on copies of the current config, user and computer, and that event is
 * sent out. Replies come back through incrementResponses and showErrors, which wait until every
 * outstanding reply has arrived. A license transfer error can instead turn the row into a yes/no
 * prompt. A config model update clears the busy state and re-enables form tracking.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.User;
import com.ixlatra.common.config.RunWindow;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.exception.DebugException;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ControlChangeListener;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class SettingsPanel extends TaskPanel implements FormEvent.Listener, ControlChangeListener,
    SettingsAccountTab.Event.Listener {
    private static final Logger log = Logger.getLogger(SettingsPanel.class.getName());

    /**
     * Order must match the order tabs are added in the constructor, because selectTab uses the
     * ordinal as the tab folder index.
     */
    public static enum Tabs {
        GENERAL, BACKUP, ACCOUNT, SECURITY, NETWORK
    }

    public static interface Validation {
        static final int MIN_DAYS = 1;
        static final int MAX_DAYS = Integer.MAX_VALUE;
        static final int MIN_MINUTES = 1;
        static final int MAX_MINUTES = 999;
    }

    private final AppModel appModel;
    private final TabFolder tabFolder;
    private final List<ISettingsTab> tabs = new ArrayList<ISettingsTab>();
    private final SubmitForm submitForm;
    /**
     * Set when the config model reports an update; while true, edits do not reset the submit row.
     */
    private boolean ignoreChanges;
    /**
     * True while the license transfer prompt is showing. The submit and cancel buttons then have
     * swapped meanings, and the value is passed to the submit event as the user's confirmation.
     */
    private boolean transferPrompt;

    /**
     * Count of replies still expected for the last save; save() resets it, incrementResponses
     * raises it, and showErrors lowers it.
     */
    private int responses = 0;
    /**
     * Errors gathered from every reply to the current save; they are shown together once the last
     * reply is in.
     */
    private final Collection<CPErrors.Error> responseErrors = new ArrayList<CPErrors.Error>();
    private String responseLicenseKeyComputerName;
    private SettingsAccountTab accountTab;

    public SettingsPanel(Composite parent) {
        super(parent, "Settings", "button_task_settings", false);
        appModel = AppModel.getInstance();

        // Ignore form changes while the config model is being updated.
        appModel.getConfigModel().addObserver(new ConfigChangeObserver());

        CPFormBuilder form = new CPFormBuilder(this);
        form.layout().margin(15, 1, 15, 15).spacing(0);

        tabFolder = new TabFolder(this, SWT.TOP);
        // On Solaris and Linux the tab folder background is set to white explicitly.
        if (SystemProperties.isOs(Os.Solaris) || SystemProperties.isOs(Os.Linux)) {
            tabFolder.setBackground(CPColor._CommonColor.WHITE);
        }

        submitForm = form.createSubmitRow("button.save");
        submitForm.setShowSuccess(false);
        submitForm.addListeners(this);

        // Each tab follows the same steps: build it on the folder, add a TabItem titled from the
        // tab's id, and record it in tabs. Validate, save, revert and the modified checks all walk
        // the tabs in this order.
        SettingsGeneralTab basicTab = new SettingsGeneralTab(tabFolder, this);
        TabItem item = new TabItem(tabFolder, SWT.NONE);
        String name = getString(basicTab.getId());
        item.setText(name);
        item.setControl(basicTab);
        tabs.add(basicTab);

        SettingsBackupTab backupTab = new SettingsBackupTab(tabFolder, this, appModel);
        item = new TabItem(tabFolder, SWT.NONE);
        name = getString(backupTab.getId());
        item.setText(name);
        item.setControl(backupTab);
        tabs.add(backupTab);

        accountTab = new SettingsAccountTab(tabFolder, this, appModel.getSocial().getMyUser(), appModel.getLicenseModel(),
            appModel.getConfigModel(), appModel.getSocial(), appModel.isProClient());
        accountTab.addListeners(getListener());
        item = new TabItem(tabFolder, SWT.NONE);
        name = getString(accountTab.getId());
        item.setText(name);
        item.setControl(accountTab);
        tabs.add(accountTab);

        SettingsSecurityTab securityTab = new SettingsSecurityTab(tabFolder, this, appModel);
        item = new TabItem(tabFolder, SWT.NONE);
        name = getString(securityTab.getId());
        item.setText(name);
        item.setControl(securityTab);
        tabs.add(securityTab);

        SettingsNetworkTab networkTab = new SettingsNetworkTab(tabFolder, this, appModel);
        item = new TabItem(tabFolder, SWT.NONE);
        name = getString(networkTab.getId());
        item.setText(name);
        item.setControl(networkTab);
        tabs.add(networkTab);

        // Hands the general tab the backup tab's scan time control, so the backup tab must exist
        // before this call.
        basicTab.setScanTimeControl(backupTab.getScanTimeControl());

        tabFolder.setSelection(0);

        form.layout(tabFolder).leftEdge().topEdge().rightEdge().down(submitForm);
        form.layout(submitForm).leftEdge().rightEdge().bottomEdge();

        // Only on Windows, a white box is laid out behind the tab folder.
        if (SystemProperties.isOs(Os.Windows)) {
            AppComposite whiteBox = form.createChild("whiteBox", SWT.NONE);
            form.layout(whiteBox).whiteBox(tabFolder, CPColor.BACKGROUND);
        }
        // The panel itself also observes the config model, so handleModelUpdate runs on config
        // changes.
        appModel.getConfigModel().addObserver(this);
        form.addListeners(this);

        layout(true, true);
    }

    @Override
    public Class getEventClass() {
        return Event.ShowPanelEvent.class;
    }

    /**
     * Only raises ignoreChanges; the panel's own handleModelUpdate lowers it again.
     */
    public class ConfigChangeObserver implements IModelObserver {

        public void handleModelUpdate(ConfigModel o) {
            ignoreChanges = true;
        }
    }

    public void selectTab(Tabs tab) {
        tabFolder.setSelection(tab.ordinal());
    }

    /**
     * Puts every tab back to the model's values. It then runs the model-update path to clear the
     * loading state and ignoreChanges, leaves transfer-prompt mode, and recomputes whether Save is
     * enabled.
     */
    public void revert() {
        for (ISettingsTab tab : tabs) {
            tab.revert();
        }
        handleModelUpdate(appModel.getConfigModel());
        transferPrompt = false;
        handleFormChanged();
    }

    /**
     * Enables Save only when some tab is modified. When nothing is modified, the button is
     * disabled but any message is left as it is.
     */
    private void handleFormChanged() {
        boolean modified = isModified();
        submitForm.setEnabled(modified);
        if (modified) {
            if (isBackupDataLost()) {
                submitForm.showWarning("warning.dataLost");
            } else {
                submitForm.reset();
            }
        }
    }

    private boolean isBackupDataLost() {
        for (ISettingsTab tab : tabs) {
            if (tab.isBackupDataLost()) {
                return true;
            }
        }
        return false;
    }

    /**
     * If a save was in progress, the model update is taken as its success. Form tracking is then
     * resumed and the button state refreshed.
     */
    public void handleModelUpdate(ConfigModel model) {
        if (submitForm.isLoading()) {
            submitForm.showSuccess();
        }
        ignoreChanges = false;
        updateSubmitForm();
        layout(true, true);
    }

    /**
     * Steps run in a fixed order, and any failure stops the save before sendEvent: tab validation,
     * copying the current state into the event, tab saves, the scan time check, then security key
     * confirmation.
     */
    private void save() {
        // Reset prompt handler.
        responses = 0;
        responseErrors.clear();
        responseLicenseKeyComputerName = null;

        // ask the tabs to validate everything.
        Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();
        for (ISettingsTab tab : tabs) {
            tab.validate(errors);
        }

        if (!errors.isEmpty()) {
            showErrors(errors, null);
            return;
        }

        Event.SettingsSubmitEvent event = null;
        // The config is copied by serialising it to XML and parsing it back; if that fails, the
        // save is only logged and nothing is shown to the user.
        ServiceConfig sc = new ServiceConfig();
        try {
            String xml = appModel.getConfigModel().getConfig().toXmlString();
            sc.fromXml(xml);
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to clone ServiceConfig.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
            return;
        }
        User user = (User) appModel.getSocial().getMyUser().getUserObject().clone();
        Computer computer = (Computer) appModel.getSocial().getMyComputer().getComputerObject().clone();
        event = new Event.SettingsSubmitEvent(this, sc, user, computer);
        event.setLicenseConfirmed(transferPrompt);

        // ask the tabs to commit all their changes to the event
        for (ISettingsTab tab : tabs) {
            // Tabs call createConfig, createUser or createComputer only for the parts they change.
            // A part no tab touched therefore stays null in the event.
            tab.save(event);
        }

        // validate that the scan time is within the backup run window
        if (event.getConfig() != null) {
            RunWindow window = event.getConfig().serviceBackup.backupRunWindow.getValue();
            String scanTime = event.getConfig().serviceBackup.backup.scanTime.getValue();

            if (!CPRule.isScanTimeWithinBackupSchedule(window, scanTime)) {
                errors.add(new CPErrors.Error(12005));
            }

            if (!errors.isEmpty()) {
                showErrors(errors, null);
                return;
            }
        }

        // SECURITY KEY CHANGED
        if (event.getSecurityKeyType() != null) {
            // A changed security key must be confirmed in a dialog; declining discards every
            // unsaved edit on all tabs, not just the key change.
            ConfirmSecurityKeyDialog dlg = new ConfirmSecurityKeyDialog(getShell(), event.getSecurityKeyType(),
                event.getPrivateKey());
            dlg.open();
            if (!dlg.isConfirmed()) {
                //User canceled
                revert();
                return;
            }
        }

        submitForm.setLoading();
        sendEvent(event);
    }

    public void loading() {
        submitForm.setLoading();
    }

    /**
     * Leaving through here always ends transfer-prompt mode and restores the normal button labels,
     * unless a config update is pending.
     */
    private void updateSubmitForm() {
        if (ignoreChanges) {
            return;
        }
        transferPrompt = false;
        submitForm.setSubmitButtonName("button.save");
        submitForm.resetCancelButtonName();
        handleFormChanged();
    }

    /**
     * Swaps the button meanings: submit is labelled no and cancel is labelled yes. So in the event
     * handlers, submit reverts and cancel saves again with the license confirmed.
     */
    private void showTransferLicensePrompt(String licenseKeyComputerName) {
        transferPrompt = true;
        submitForm.setSubmitButtonName("button.no");
        submitForm.setCancelButtonName("button.yes");
        submitForm.showWarning(accountTab.getId() + ".license.transferPrompt", licenseKeyComputerName);

        submitForm.setEnabled(true);

        layout(true, true);
    }

    public boolean isModified() {
        for (ISettingsTab tab : tabs) {
            if (tab.isModified()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first attempt to leave with unsaved edits shows a warning and refuses. A second attempt
     * while any warning is showing, including the data-loss warning, discards the edits and allows
     * leaving.
     */
    @Override
    public boolean hide() {
        if (isModified()) {
            if (!submitForm.isWarning()) {
                submitForm.showWarning("save.warning");
                return false;
            } else {
                revert();
            }
        }
        return true;
    }

    /**
     * Reverting first ensures that edits left behind earlier are never shown again when the panel
     * reopens.
     */
    @Override
    public void onShow(IEvent e) {
        // Make sure we are reverted;
        revert();
        super.onShow(e);
        if (e instanceof ShowSettingsAction) {
            ShowSettingsAction showSettings = (ShowSettingsAction) e;
            selectTab(showSettings.getTab());
        }
    }

    public static interface Event {
        public class ShowPanelEvent extends TaskEvent {
            private static final long serialVersionUID = -1750743718094612504L;

            public ShowPanelEvent() {
                super(null);
            }
        }

        public class SettingsSubmitEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -2131269977101121032L;

            /**
             * These fields stay null until a tab asks for them through the create methods, so a
             * listener can tell which parts were changed.
             */
            private ServiceConfig config = null;
            private User user = null;
            private Computer computer;
            private String license;
            private boolean confirmed; // license transfer prompt selection
            private String currentPasswordHash;
            private String newPassword;
            private SecurityKeyType securityKeyType;
            private String dataPassword;
            private PrivateKey privateKey;

            /**
             * Copies made by save() before the tabs ran; the create methods hand them out on first
             * use.
             */
            private final ServiceConfig clonedConfig;
            private final User clonedUser;
            private final Computer clonedComputer;

            private SettingsSubmitEvent(Object source, ServiceConfig config, User user, Computer computer) {
                super(source);
                assert config != null;
                assert user != null;
                assert computer != null;
                clonedConfig = config;
                clonedUser = user;
                clonedComputer = computer;
            }

            public ServiceConfig getConfig() {
                return config;
            }

            /**
             * Returns the same copy on every call, so several tabs edit one shared config.
             */
            public ServiceConfig createConfig() {
                if (config == null) {
                    config = clonedConfig;
                }
                return config;
            }

            public void changePassword(String currentHash, String neww) {
                currentPasswordHash = currentHash;
                newPassword = neww;
            }

            public User getUser() {
                return user;
            }

            public User createUser() {
                if (user == null) {
                    user = clonedUser;
                }
                return user;
            }

            public Computer getComputer() {
                return computer;
            }

            public Computer createComputer() {
                if (computer == null) {
                    computer = clonedComputer;
                }
                return computer;
            }

            public void setLicense(String lic) {
                this.license = lic;
            }

            public String getLicenseKey() {
                return license;
            }

            public boolean isLicenseConfirmed() {
                return confirmed;
            }

            public void setLicenseConfirmed(boolean confirmed) {
                this.confirmed = confirmed;
            }

            public String getCurrentPasswordHash() {
                return currentPasswordHash;
            }

            public String getNewPassword() {
                return newPassword;
            }

            public SecurityKeyType getSecurityKeyType() {
                return securityKeyType;
            }

            /**
             * For PrivatePassword, only the password is stored and any previous private key is
             * kept. For CustomKey, the key is stored and the password cleared. Any other type
             * trips the assertion and clears both.
             */
            public void setSecurityKeyType(SecurityKeyType type, String password, PrivateKey pk) {
                assert type != null;
                securityKeyType = type;
                if (securityKeyType.equals(SecurityKeyType.PrivatePassword)) {
                    this.dataPassword = password;
                } else if (securityKeyType.equals(SecurityKeyType.CustomKey)) {
                    this.privateKey = pk;
                    this.dataPassword = null;
                } else {
                    assert false : "Shouldn't be able to downgrade to AccountPassword security.";
                    this.privateKey = null;
                    this.dataPassword = null;
                }
            }

            public String getDataPassword() {
                return dataPassword;
            }

            public PrivateKey getPrivateKey() {
                return privateKey;
            }
        }

        public interface Listener {
            public void handleEvent(SettingsSubmitEvent event);
        }
    }

    // -------------------------------------------------
    // ---------------- EVENT HANDLING ----------------
    // -------------------------------------------------

    @Override
    public void modifyText(ModifyEvent e) {
        updateSubmitForm();
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        updateSubmitForm();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // DateTime selections only refresh the form state.
        if (e.widget instanceof DateTime) {
            handleFormChanged();
        } else {
            updateSubmitForm();
        }
    }

    @Override
    public void handleModify(TypedEvent e) {
        if (ignoreChanges) {
            return;
        }

        updateSubmitForm();
    }

    /**
     * In transfer-prompt mode the submit button is the no answer, so it reverts instead of saving.
     */
    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        if (!transferPrompt) {
            save();
        } else {
            revert();
        }
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        updateSubmitForm();
    }

    /**
     * In transfer-prompt mode the cancel button is the yes answer, so it saves again with
     * transferPrompt passed as the license confirmation.
     */
    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        if (!transferPrompt) {
            revert();
        } else {
            save();
        }
    }

    // -------------------------------------------------
    // CALLED BY SettingsAccountTab : Event.Listener
    // -------------------------------------------------

    @Override
    public void addListener(IListener l) {
        addListener(l, Event.SettingsSubmitEvent.class);
    }

    public void incrementResponses() {
        responses++;
    }

    /**
     * Called once per reply. A non-empty computer name is kept, so a later reply without one does
     * not erase it. Example: after two incrementResponses calls, the first reply takes responses
     * to 1 and returns early, and the second takes it to 0 and shows the combined result.
     */
    public void showErrors(Collection<CPErrors.Error> errors, String licenseKeyComputerName) {
        if (LangUtils.hasValue(licenseKeyComputerName)) {
            responseLicenseKeyComputerName = licenseKeyComputerName;
        }

        responseErrors.addAll(errors);

        // Only continue once a response has arrived for each outstanding request.
        responses--;
        if (responses > 0) {
            return;
        }

        if (responseErrors.contains(new CPErrors.Error(6002))) {
            // The transfer prompt is shown only when error 6002 is the sole error and a computer
            // name arrived. Otherwise 6002 is dropped and the remaining errors are shown.
            if (responseErrors.size() == 1 && LangUtils.hasValue(responseLicenseKeyComputerName)) {
                // if it's just the license transfer error then show the prompt
                showTransferLicensePrompt(responseLicenseKeyComputerName);
                return;
            } else {
                // don't show a transfer prompt if there are other errors.
                responseErrors.remove(new CPErrors.Error(6002));
            }
        }

        // When no errors are left, the save succeeded, so the tabs reload from the model.
        if (responseErrors.isEmpty()) {
            revert();
        }

        updateSubmitForm();
        submitForm.showErrors(responseErrors);
    }

    @Override
    public void handleEvent(SettingsAccountTab.Event.ChangePasswordEvent event) {
        selectTab(Tabs.SECURITY);
    }
}
