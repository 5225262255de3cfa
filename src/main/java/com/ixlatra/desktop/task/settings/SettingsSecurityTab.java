/*
 * Builds the security settings tab and keeps it in sync with four models: config, license, system
 * and the current user. The tab has a login-password checkbox, a current/new password pair, and
 * radio buttons that choose the archive security key type. Each model change calls the matching
 * handleModelUpdate overload, which copies model state into the widgets. isModified compares the
 * widgets with the models, validate turns bad input into error codes, and save writes only the
 * differences into the submit event. A private data password typed into a dialog is held in
 * privateDataPasswordValue until save sends it or a system-model refresh clears it.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.desktop.actions.ShowHelpAction;
import com.ixlatra.desktop.components.SecurityKeyForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.config.ConfigItem;
import com.renrilin.crypto.StringHasher;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.ButtonGroup;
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Radio selections made by the user stay in the widgets and are not written back to the models
 * until save. revert or any system-model update resets them from the model.
 */
public class SettingsSecurityTab extends AppComposite implements ISettingsTab {

    private static final Logger log = Logger.getLogger(SettingsSecurityTab.class.getName());

    /**
     * The constructor registers the tab as an observer on each of these models, so their changes
     * arrive through the handleModelUpdate overloads.
     */
    private final ConfigModel serviceConfig;
    private final LicenseModel licenseModel;
    private final SystemModel system;
    private final UserModel user;

    private final CPGridFormBuilder form;

    private final CPMigFormBuilder passwordForm;
    private final Label currentPasswordLabel;
    private final Text currentPassword;
    private final Label newPasswordLabel;
    private final PasswordPrompt newPassword;
    private final Button loginRequirePassword;

    private final CPGridFormBuilder securityKeyTypeForm;
    /**
     * Maps each radio button to its key type, so the selection can be read or set as a
     * SecurityKeyType instead of per button.
     */
    private final ButtonGroup<Button, SecurityKeyType> securityKeyType = new ButtonGroup<Button, SecurityKeyType>();
    /**
     * Holds the password from the setup dialog between choosing the private-password radio and
     * saving. handleModelUpdate(SystemModel) clears it to null, and save also clears it when the
     * chosen type is not PrivatePassword.
     */
    private String privateDataPasswordValue;

    private final Button accountPasswordButton;
    private final Button privateDataPasswordButton;
    private final Button customKeyButton;
    private final SecurityKeyForm customKeyForm;
    private final Button changeDataPassword;

    public SettingsSecurityTab(final Composite tabFolder, final AppComposite parent, final AppModel appModel) {
        super(tabFolder, "Settings.Security", SWT.NONE);

        this.serviceConfig = appModel.getConfigModel();
        this.serviceConfig.addObserver(this);

        this.licenseModel = appModel.getLicenseModel();
        this.licenseModel.addObserver(this);

        this.system = appModel.getSystem();
        this.system.addObserver(this);

        // The user model comes from the user-list singleton, not from appModel, and
        // handleModelUpdate(UserModel) acts only when it reports itself as the current user.
        this.user = UserListModel.getInstance().getMyUser();
        this.user.addObserver(this);

        final SettingsSecurityTab tab = this;
        // The parent is cast to a form listener, so a parent that does not implement
        // FormEvent.Listener fails here with ClassCastException.
        final FormEvent.Listener formListener = (FormEvent.Listener) parent;

        // Setup the form and fill in the fields

        this.form = new CPGridFormBuilder(this);
        this.form.addListeners(formListener);

        // Gives a 5-pixel top margin on macOS and 15 on other systems.
        int topMargin = SystemProperties.isOs(Os.Macintosh) ? 5 : 15;

        this.form.layout().columns(2).margin(15, topMargin, 15, -1).spacing(5, 5);

        this.loginRequirePassword = this.form.createCheckbox();
        // Starts selected, but handleModelUpdate(ConfigModel) later overwrites it with the inverse
        // of the autoLogin config value.
        this.loginRequirePassword.setSelection(true);
        final String appName = CPText.getAppName();
        Label label = this.form.createLabel("loginRequirePassword", new Object[] { appName });
        this.form.layout(label).fill(true, false);

        final StyleableGroup passwordGroup = this.form.createStyleableGroup("password");
        passwordGroup.setFillColor(CPColor._CommonColor.WHITE);
        this.passwordForm = new CPMigFormBuilder(passwordGroup);
        this.passwordForm.addListeners(formListener);
        // The password group spans both columns of the outer two-column grid, so it sits on its
        // own row below the checkbox and label.
        this.form.layout(passwordGroup).fill(true, false).span(2);

        passwordGroup.setTitleFont(CPFont.PORTLET_TITLE);
        passwordGroup.setTitleColor(CPColor.PORTLET_TITLE);
        passwordGroup.setBorderColor(CPColor.PORTLET_BORDER);
        passwordGroup.setBorderWidth(1);
        passwordGroup.setTitle(passwordGroup.getString("title"));

        this.currentPasswordLabel = this.passwordForm.createLabel("currentPassword");
        this.currentPassword = this.passwordForm.createPasswordInput();
        // Caps the current password at 128 characters, the same limit set on the new-password
        // prompt.
        new TextFilter(this.currentPassword).setMaxChars(128);

        this.newPasswordLabel = this.passwordForm.createLabel("newPassword");
        this.newPassword = this.passwordForm.createPasswordPrompt();
        this.newPassword.setMaxChars(128);
        this.newPassword.setFont(CPFont.DEFAULT, CPFont.SMALL);
        this.newPassword.clear();

        final StyleableGroup securityKeyGroup = this.form.createStyleableGroup("SecurityKeyType");
        securityKeyGroup.setFillColor(CPColor._CommonColor.WHITE);
        this.securityKeyTypeForm = new CPGridFormBuilder(securityKeyGroup);
        this.securityKeyTypeForm.addListeners(formListener);
        // Three columns hold, per row, a radio button, its label and the help button. The help
        // button spans four rows on the right.
        this.securityKeyTypeForm.layout().columns(3);
        this.form.layout(securityKeyGroup).fill(true, false).span(2);

        securityKeyGroup.setTitleFont(CPFont.PORTLET_TITLE);
        securityKeyGroup.setTitleColor(CPColor.PORTLET_TITLE);
        securityKeyGroup.setBorderColor(CPColor.PORTLET_BORDER);
        securityKeyGroup.setBorderWidth(1);
        securityKeyGroup.setTitle(securityKeyGroup.getString("title"));

        this.accountPasswordButton = this.securityKeyTypeForm.createRadioButton();
        label = this.securityKeyTypeForm.createLabel("accountPassword");
        this.securityKeyTypeForm.layout(label).fill(true, false);
        this.securityKeyType.add(this.accountPasswordButton, SecurityKeyType.AccountPassword);

        final Button helpButton = this.securityKeyTypeForm.createButton("helpButton");
        // One column wide and four rows tall, pinned top-right, so the radio and label rows to its
        // left keep their positions.
        this.securityKeyTypeForm.layout(helpButton).span(1, 4).align(SWT.TRAIL, SWT.TOP);
        helpButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                ActionManager.run(new ShowHelpAction("url.helpArchiveEncryptionKey", false));
            }
        });
        // The help button shows only when a browser is available and the client is not a pro
        // client. Hidden, it keeps its cells, so each radio stays beside its own label.
        helpButton.setVisible(
                appModel.isBrowserAvailable() && !appModel.isProClient());

        this.privateDataPasswordButton = this.securityKeyTypeForm.createRadioButton();
        label = this.securityKeyTypeForm.createLabel("privateDataPassword");
        this.securityKeyTypeForm.layout(label).fill(true, false);
        this.securityKeyType.add(this.privateDataPasswordButton, SecurityKeyType.PrivatePassword);
        this.privateDataPasswordButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // SWT sends a selection event to a radio both when it turns on and when it turns
                // off. So both radios are read again here, and the custom-key form and the
                // change-password button are shown only for their own radio.
                final boolean custom = tab.customKeyButton.getSelection();
                final boolean privateSelected = tab.privateDataPasswordButton.getSelection();
                tab.securityKeyTypeForm.layout(tab.customKeyForm).include(custom);
                tab.securityKeyTypeForm.layout(tab.changeDataPassword).include(privateSelected);
                final boolean privatePassword = tab.system.getSecurityKeyType().equals(
                        SecurityKeyType.PrivatePassword);
                // The setup dialog opens only when this radio has just become selected and the
                // system does not already use a private password. Reselecting the current type
                // needs no new password.
                if (tab.privateDataPasswordButton.getSelection() && !privatePassword) {
                    final SettingsSecuritySetupDataPasswordDialog messageBox = new SettingsSecuritySetupDataPasswordDialog(
                            tab.getShell());
                    messageBox.open();
                    final String result = messageBox.getResult();

                    if (!LangUtils.hasValue(result)) {
                        // User cancelled the dialog.
                        tab.handleModelUpdate(tab.system);
                    }

                    // The dialog result is stored even when it is empty.
                    tab.privateDataPasswordValue = result;

                    // Need to mark that the panel is dirty since the value in the system model gets reset.
                    final FormEvent.ModifyEvent evt = new FormEvent.ModifyEvent(this);
                    // The modify event is sent with this listener as its source.
                    formListener.handleEvent(evt);
                }

                // include changes take effect only after a new layout pass, here with all children
                // marked changed.
                tab.layout(true, true);
            }
        });

        this.customKeyButton = this.securityKeyTypeForm.createRadioButton();
        label = this.securityKeyTypeForm.createLabel("customKey");
        this.securityKeyTypeForm.layout(label).fill(true, false);
        this.securityKeyType.add(this.customKeyButton, SecurityKeyType.CustomKey);

        this.customKeyForm = new SecurityKeyForm(securityKeyGroup, true);
        this.customKeyForm.addFormListener(formListener);
        // The custom-key form starts hidden. When shown, it fills the radio and label columns of
        // its row, indented 20 pixels.
        this.securityKeyTypeForm.layout(this.customKeyForm).include(false).span(2).indent(20, 0);

        // Applies the same visibility rule as the private-password listener, but never opens a
        // dialog.
        this.customKeyButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                final boolean custom = tab.customKeyButton.getSelection();
                final boolean privateSelected = tab.privateDataPasswordButton.getSelection();
                tab.securityKeyTypeForm.layout(tab.customKeyForm).include(custom);
                tab.securityKeyTypeForm.layout(tab.changeDataPassword).include(privateSelected);
                tab.layout(true, true);
            }
        });

        this.changeDataPassword = this.securityKeyTypeForm.createButton("changeDataPassword");
        // Spans all three columns and is centered. handleModelUpdate(SystemModel) shows it only
        // when the system key type is PrivatePassword.
        this.securityKeyTypeForm.layout(this.changeDataPassword).span(3).align(SWT.CENTER, -1);
        this.changeDataPassword.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                final SettingsSecurityChangeDataPasswordDialog dlg = new SettingsSecurityChangeDataPasswordDialog(
                        tab.getShell());
                dlg.open();
            }
        });
    }

    @Override
    public void setVisible(final boolean visible) {
        // Layout constraints are set again each time the tab is shown, then applied with a full
        // relayout.
        super.setVisible(visible);
        if (visible) {
            layoutControls();
            layout(true, true);
        }
    }

    /**
     * The outer grid indents both groups by 15 pixels. The password group is switched to a
     * MigLayout with wrap 2, so each label and its field share a row, with minimum label and field
     * widths of 75 and 200 pixels.
     */
    public void layoutControls() {

        this.form.layout(this.securityKeyTypeForm).indent(0, 15);
        this.securityKeyTypeForm.layout(this.customKeyForm).fill(true, false);

        this.form.layout(this.passwordForm).indent(0, 15);
        this.passwordForm.layout().set(new CPMigLayout()).rows("").wrap(2).fill(true, false);
        this.passwordForm.layout(this.currentPasswordLabel).size("75px:pref", null);
        this.passwordForm.layout(this.currentPassword).clear().growx().margin(null, "100px", null, null);
        this.passwordForm.layout(this.newPasswordLabel).size("75px:pref", null).align(null, "top");
        // On macOS the new-password label gets an extra 8-pixel margin. The label is also
        // top-aligned, because the prompt beside it can be taller than one line.
        if (SystemProperties.isOs(Os.Macintosh)) {
            this.passwordForm.layout(this.newPasswordLabel).margin(null, null, "8px", null);
        }
        this.passwordForm.layout(this.newPassword).size("200px:pref", null).growx();

    }

    /**
     * @see com.ixlatra.desktop.task.settings.ISettingsTab#revert()
     */
    @Override
    public void revert() {
        // Empties both password fields, then reloads every observed model into the widgets. This
        // drops any pending radio change and the stored private data password.
        this.currentPassword.setText("");
        this.newPassword.clear();
        handleModelUpdate(this.serviceConfig);
        handleModelUpdate(this.licenseModel);
        handleModelUpdate(this.system);
        handleModelUpdate(this.user);
    }

    public void handleModelUpdate(final LicenseModel model) {
        // The whole password group is hidden when the license reports LDAP.
        this.form.layout(this.passwordForm).include(!model.isLdap());
        layout(true, true);
    }

    /**
     * Selects the radio for the model's key type and sets which other radios stay enabled. With a
     * private password, the account-password radio is disabled. With a custom key, only the custom
     * radio stays enabled and the stored key is loaded into the form. With an account password,
     * all three radios stay enabled.
     */
    public void handleModelUpdate(final SystemModel model) {
        final SecurityKeyType type = model.getSecurityKeyType();
        final boolean custom = type.equals(SecurityKeyType.CustomKey);
        this.securityKeyType.setSelection(type);

        this.securityKeyTypeForm.layout(this.customKeyForm).include(custom);

        // reset the security key on the form
        this.customKeyForm.setSecurityKey(null);

        this.accountPasswordButton.setEnabled(true);
        this.privateDataPasswordButton.setEnabled(true);
        // Both optional controls are hidden first, and each branch below shows only the control
        // that fits the model's key type.
        this.securityKeyTypeForm.layout(this.customKeyForm).include(false);
        this.securityKeyTypeForm.layout(this.changeDataPassword).include(false);
        // Set the changing key types based on the current key type.
        if (type.equals(SecurityKeyType.PrivatePassword)) {
            this.accountPasswordButton.setEnabled(false);
            this.securityKeyTypeForm.layout(this.changeDataPassword).include(true);
        } else if (custom) {
            this.customKeyForm.setSecurityKey(model.getCustomKey());
            this.accountPasswordButton.setEnabled(false);
            this.privateDataPasswordButton.setEnabled(false);
            this.securityKeyTypeForm.layout(this.customKeyForm).include(true);
        }
        // Any password collected by the setup dialog is dropped, because the radios now match the
        // model again.
        this.privateDataPasswordValue = null;
        layout(true, true);
    }

    public boolean isBackupDataLost() {
        return false;
    }

    /**
     * Adds nothing when isModified is false. The password is checked only when the
     * current-password field is not blank: error 7000 if it does not match the stored hash,
     * otherwise error 1003 if the new password fails the license's authorize rules.
     */
    public void validate(final Set<CPErrors.Error> errors) {
        if (!isModified()) {
            // not modified
            return;
        }

        // Check if the password is modified
        final String currentPasswd = this.currentPassword.getText().trim();
        if (LangUtils.hasValue(currentPasswd)) {
            String newPasswd = this.newPassword.getPassword();
            if (!StringHasher.checkPassword(currentPasswd, LicenseModel.getInstance().getPassword())) {
                errors.add(new CPErrors.Error(7000));
            } else if (!CPValidation.isValidPassword(newPasswd, LicenseModel.getInstance().getAuthorizeRules())) {
                errors.add(new CPErrors.Error(1003));
            }
        }

        // Check if a security key is modified
        final SecurityKeyType type = this.securityKeyType.getSelection();
        // For the custom-key type, error 12010 is added when the key form yields no key.
        if (type.equals(SecurityKeyType.CustomKey)) {
            final PrivateKey key = this.customKeyForm.getSecurityKey();
            if (key == null) {
                errors.add(new CPErrors.Error(12010));
            }
        }
    }

    public void save(final SettingsPanel.Event.SettingsSubmitEvent event) {
        if (!isModified()) {
            // not modified
            return;
        }

        final String currentPasswd = this.currentPassword.getText().trim();
        if (LangUtils.hasValue(currentPasswd)) {
            final String newPasswd = this.newPassword.getPassword();
            // The salt is read from the stored password hash, and the typed current password is
            // hashed with that same salt. The event therefore gets a hash that matches the stored
            // one. The new password is passed as the prompt returns it.
            byte[] salt = StringHasher.C42.getSalt(LicenseModel.getInstance().getPassword());
            String currentHash = StringHasher.C42.hash(currentPasswd, salt);
            event.changePassword(currentHash, newPasswd);
        }

        final ServiceConfig sc = event.createConfig();
        // A disabled checkbox means the autoLogin config item is locked, so its value is left
        // unchanged in the new config.
        if (this.loginRequirePassword.isEnabled()) {
            if (this.loginRequirePassword.getSelection()) {
                // Do not auto login
                sc.serviceUI.autoLogin.setValue(false);
            } else {
                // Do auto login
                sc.serviceUI.autoLogin.setValue(true);
            }
        }

        final SecurityKeyType type = this.securityKeyType.getSelection();
        final boolean custom = type.equals(SecurityKeyType.CustomKey);

        // Differences in the custom key count only when the custom-key type is chosen.
        final boolean customKeyModified = custom ? !LangUtils.equals(this.system.getCustomKey(),
                this.customKeyForm.getSecurityKey()) : false;
        // On a change of type, the private password is sent only when switching to
        // PrivatePassword, and the custom key only when switching to CustomKey. For example,
        // switching from CustomKey to AccountPassword sends AccountPassword with null and null.
        if (!this.system.getSecurityKeyType().equals(type)) {
            // Only send the private data password when switching to a private password
            if (!type.equals(SecurityKeyType.PrivatePassword)) {
                this.privateDataPasswordValue = null;
            }
            PrivateKey customKey = null;
            if (custom) {
                customKey = this.customKeyForm.getSecurityKey();
            }
            event.setSecurityKeyType(type, this.privateDataPasswordValue, customKey);
        } else if (customKeyModified) {
            event.setSecurityKeyType(type, null, this.customKeyForm.getSecurityKey());
        }
    }

    /**
     * @see com.ixlatra.desktop.task.settings.ISettingsTab#isModified()
     */
    @Override
    public boolean isModified() {
        // Any throwable, including the SettingModifiedException thrown for a changed checkbox,
        // makes the tab report itself as modified. The message is logged at FINER.
        try {
            final boolean autoLogin = this.serviceConfig.getConfig().serviceUI.autoLogin.getValue().booleanValue();
            // The checkbox means "require password", the inverse of autoLogin. For example,
            // autoLogin true with the box checked gives true != false, so the tab counts as
            // modified.
            if (this.loginRequirePassword.getSelection() != !autoLogin) {
                throw new SettingModifiedException("loginRequirePassword");
            }

            boolean modified = false;

            String currentPasswd = this.currentPassword.getText().trim();
            String newPasswd = this.newPassword.getPassword();
            // A password change counts only when both the current and new fields have values. One
            // filled field alone does not mark the tab modified.
            modified |= (LangUtils.hasValue(currentPasswd) && LangUtils.hasValue(newPasswd));

            SecurityKeyType type = this.securityKeyType.getSelection();
            modified |= !this.system.getSecurityKeyType().equals(type);

            // The custom key is compared only when nothing else differs and the custom type is
            // chosen, because one difference already decides the result.
            if (!modified && type.equals(SecurityKeyType.CustomKey)) {
                modified |= !LangUtils.equals(this.system.getCustomKey(), this.customKeyForm.getSecurityKey());
            }

            return modified;
        } catch (Throwable e) {
            if (log.isLoggable(Level.FINER)) {
                log.finer(e.getMessage());
            }
            return true;
        }
    }

    public void handleModelUpdate(final ConfigModel model) {
        final ServiceConfig sc = this.serviceConfig.getConfig();
        final ConfigItem<Boolean> autoLogin = sc.serviceUI.autoLogin;

        // The checkbox shows the inverse of autoLogin, and it is disabled when the config item is
        // locked, which makes save skip it.
        this.loginRequirePassword.setSelection(!autoLogin.getValue().booleanValue());
        this.loginRequirePassword.setEnabled(!autoLogin.isLocked());
        layout(true, true);
    }

    public void handleModelUpdate(final UserModel model) {
        // Updates for users other than the current user are ignored.
        if (!model.isSelf()) {
            return;
        }
        boolean locked = model.isLockedSecurityKey();
        // The whole key-type group is hidden while the user's security key is locked.
        this.form.layout(this.securityKeyTypeForm).include(!locked);
    }

}
