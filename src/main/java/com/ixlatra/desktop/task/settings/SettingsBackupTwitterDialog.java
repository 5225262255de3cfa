/*
 * Builds a settings dialog for backup notifications sent over Twitter: authorising or revoking the
 * account, turning status, warning and alert messages on or off with their intervals, and two
 * optional messages. createControls lays out a five-column grid form, binds each widget to a field
 * of the service backup config, loads values from the config and user models, and then registers
 * as an observer of the config, user and computer models. Widget events and model updates all pass
 * through handleFormChanged, which recomputes enabled states and the OK button. Submitting or
 * denying clones the current config through XML, edits the copy and sends it to the service. The
 * matching UpdateConfigResponseMessage stores the result and closes the dialog unless the request
 * came from a deny.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPConstant;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.SendNotificationRequestMessage;
import com.ixlatra.service.ui.message.SetupTwitterRequestMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.exception.DebugException;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.form.ConfigFormFieldCheckbox;
import com.renrilin.swt.form.ConfigFormFieldTextInteger;
import com.renrilin.swt.form.converter.DisplayDaysNotMinutes;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.TextFilter;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import twitter4j.TwitterException;

/**
 * Acts as the form listener for submit, cancel and modify events and as a model observer; after
 * construction, the handleModelUpdate and handleEvent overloads are its only entry points.
 */
public class SettingsBackupTwitterDialog extends CPDialog implements FormEvent.Listener, IModelObserver {
    private static final Logger log = Logger.getLogger(SettingsBackupTwitterDialog.class.getName());

    /**
     * Wraps this dialog for the parent shell's display and is passed as the reply target for the
     * deauthorise request and for notification requests.
     */
    protected final UIMessageReceiverProxy responseProxy;

    /**
     * Width given to createTextInput for the three interval inputs.
     */
    private final static int TXT_SIZE = 30;

    private CPGridFormBuilder form;
    /**
     * Shown only while Twitter is not enabled for the user; accountForm is shown only while it is,
     * and handleModelUpdate(UserModel) swaps the two include flags.
     */
    private GridFormBuilder setupForm;
    private Button setupButton;
    private GridFormBuilder accountForm;
    private Link accountLink;
    private Button denyButton;

    /**
     * Three checkbox and interval pairs; each interval is stored in minutes and shown in days
     * through DisplayDaysNotMinutes, and setEnabledState ties each input's enabled state to its
     * checkbox.
     */
    private ConfigFormFieldCheckbox statusEnabledField;
    private ConfigFormFieldTextInteger statusField;
    private ConfigFormFieldCheckbox warnEnabledField;
    private ConfigFormFieldTextInteger warnField;
    private ConfigFormFieldCheckbox alertEnabledField;
    private ConfigFormFieldTextInteger alertField;

    /**
     * Tags the send buttons so that handleModelUpdate(ComputerModel) can enable them and set their
     * tooltips together.
     */
    private static enum ControlGroups {
        CPC_CONNECTED;
    }

    /**
     * Read by the UpdateConfigResponseMessage handler to keep the dialog open after a deauthorise.
     */
    private boolean deny = false;// this flag tracks whether the updateConfig is triggered by a 'deny' or a simple OK
    private ConfigFormFieldCheckbox updateStatusField;
    /**
     * These text areas are not config fields, so they play no part in isModified; their contents
     * are only sent along with updateConfigWithTweet.
     */
    private Text updateStatusText;
    private ConfigFormFieldCheckbox notifyFollowersField;
    private Text notifyFollowersText;
    /**
     * Assigned late in createControls; handleFormChanged treats null as meaning the controls are
     * still being built.
     */
    private SubmitForm submit;

    public SettingsBackupTwitterDialog(Shell parent) {
        super(parent, "Settings.Backup.Twitter");
        this.responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());
    }

    @Override
    public void createControls(AppComposite app) {
        // Captured for the anonymous listeners, where this would refer to the listener object.
        final SettingsBackupTwitterDialog dialog = this;
        final ConfigModel conf = ConfigModel.getInstance();
        final UserModel user = SocialNetworkModel.getInstance().getMyUser();
        final ComputerModel cpc = SocialNetworkModel.getInstance().getCpc();

        // Undoes the registrations: the response listener added by deny or by a submit, and the
        // three observers added at the end of this method.
        app.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                Services services = Services.getInstance();
                if (dialog.getListener() != null) {
                    services.removeListener(dialog.getListener());
                }
                conf.removeObserver(dialog);
                user.removeObserver(dialog);
                cpc.removeObserver(dialog);
            }
        });

        // Each row fills five cells, for example checkbox, input, days label, icon or empty cell,
        // and button; rows that span the width use this count.
        final int COLUMNS = 5;

        this.form = new CPGridFormBuilder(app);
        form.addListeners(this);
        form.layout().columns(COLUMNS);

        ServiceConfig sc = conf.getConfig();
        ServiceBackupConfig sbc = sc.serviceBackup;

        this.setupForm = form.createForm(2);
        setupForm.layout().margin(0, 0);
        // The include flag hides the setup row while the user already has Twitter enabled.
        form.layout(setupForm).span(COLUMNS).fill(true, false).include(!user.isTwitterEnabled());

        setupForm.createLabel("setup", new Object[] { CPText.getAppName() });
        setupButton = setupForm.createButton("button.authorize");
        setupButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // After the setup dialog's open returns, the status, warning, alert and
                // status-update boxes are ticked, the follower box is left as it is, and
                // handleFormChanged re-evaluates enabled states and the OK button.
                try {
                    SettingsBackupTwitterSetupDialog dlg = new SettingsBackupTwitterSetupDialog(dialog.getShell());
                    dlg.open();
                    dialog.statusEnabledField.setValue(true);
                    dialog.warnEnabledField.setValue(true);
                    dialog.alertEnabledField.setValue(true);
                    dialog.updateStatusField.setValue(true);
                    handleFormChanged(null);
                } catch (TwitterException e) {
                    String title = dialog.getString("Settings.Backup.Notify.twitterSetup.errorTitle");
                    String msg = dialog.getString("Settings.Backup.Notify.twitterSetup.errorMessage", CPText.getAppName());
                    CPMessageBox mb = new CPMessageBox(MainWindow.getInstance().getShell());
                    mb.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.OK).setReverse(true);
                    mb.open();
                }
            }
        });
        setupForm.layout(setupButton).align(SWT.CENTER, -1);

        this.accountForm = form.createForm(3);
        accountForm.layout().margin(0, 0);
        form.layout(accountForm).span(COLUMNS).fill(true, false).include(user.isTwitterEnabled());

        accountForm.createLabel("account");
        accountLink = accountForm.createLink();
        accountLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // For an SWT Link, event.text holds the href of the clicked anchor, which here is
                // the profile address built in handleModelUpdate(UserModel).
                String url = event.text;
                Program.launch(url);
            }
        });
        denyButton = accountForm.createButton("button.deauthorize");
        denyButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                // Deauthorises and switches off the Twitter notifications; see deny().
                dialog.deny();
            }
        });

        // An empty cell spanning the whole row acts as a spacer; the same pattern separates the
        // later sections.
        Label lbl = (Label) form.skip();
        form.layout(lbl).span(COLUMNS);

        // ---- Status Frequency ----

        final int dayInMinutes = 60 * 24;
        this.statusEnabledField = new ConfigFormFieldCheckbox(sbc.backupStatusTwitterEnabled,
            form.createCheckbox("backupStatusEnabled"));
        Text statusTxt = form.createTextInput(TXT_SIZE);
        // Only accepts numbers from 1 upward; the stored value goes through
        // DisplayDaysNotMinutes(1).
        new TextFilter(statusTxt).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        this.statusField = new ConfigFormFieldTextInteger(sbc.backupStatusTwitterFreqInMinutes, new DisplayDaysNotMinutes(1),
            statusTxt);
        form.createLabel("time.days");
        // This empty cell matches the icon cell of the warning and alert rows, so the send button
        // stays in the fifth column.
        form.skip();
        final Button sendNowBtn = form.createButton("button.sendNow");
        sendNowBtn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                // Sends a backup status notification right away, with no status parameter.
                dialog.sendNotificationRequest(CPConstant.Notification.BACKUP_STATUS, CPConstant.DeliveryMethod.TWITTER,
                    null);
            }
        });
        // Joins the group, so the button is disabled while the computer is offline or Twitter is
        // not set up.
        form.layout().addGroupControls(ControlGroups.CPC_CONNECTED, sendNowBtn);

        // ---- Warning ----

        this.warnEnabledField = new ConfigFormFieldCheckbox(sbc.warningTwitterEnabled,
            form.createCheckbox("Settings.General.warning"));
        Text warnTxt = form.createTextInput(TXT_SIZE);
        new TextFilter(warnTxt).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        this.warnField = new ConfigFormFieldTextInteger(sbc.warningTwitterAfterMinutes, new DisplayDaysNotMinutes(1), warnTxt);
        warnTxt.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                // Keeps the alert interval at least one day (1440 minutes) above the warning
                // interval. With alert at 2880 and warning typed as 2880, alert becomes 4320. A
                // warning of 0 or less is treated as equal to alert, so alert is pushed one day
                // past its own value.
                int severe = alertField.getValue().intValue();
                int warning = warnField.getValue().intValue();
                warning = (warning > 0) ? warning : severe;
                if (warning >= severe) {
                    alertField.setValue(warning + dayInMinutes);
                }
            }
        });
        form.createLabel("time.days");
        Label warnIcon = form.createLabel();
        warnIcon.setImage(CPImage.getImage("icon_house_yellow"));
        final Button sendWarnBtn = form.createButton("button.sendSample");
        sendWarnBtn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                // Sends a sample alert at WARNING level; the alert row's button does the same at
                // SEVERE level.
                dialog.sendNotificationRequest(CPConstant.Notification.BACKUP_ALERT, CPConstant.DeliveryMethod.TWITTER,
                    CPRule.BackupStatus.WARNING);
            }
        });
        form.layout().addGroupControls(ControlGroups.CPC_CONNECTED, sendWarnBtn);

        // ---- Alert ----

        this.alertEnabledField = new ConfigFormFieldCheckbox(sbc.severeTwitterEnabled, form.createCheckbox("Settings.General.alert"));
        Text alertTxt = form.createTextInput(TXT_SIZE);
        new TextFilter(alertTxt).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        this.alertField = new ConfigFormFieldTextInteger(sbc.severeTwitterAfterMinutes, new DisplayDaysNotMinutes(1), alertTxt);
        alertTxt.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                // Mirrors the warning listener. With warning at 1440 and alert typed as 1440,
                // warning becomes 0. An alert of 0 or less is treated as equal to warning, so
                // warning drops one day below its own value.
                int warning = warnField.getValue().intValue();
                int alert = alertField.getValue().intValue();
                alert = (alert > 0) ? alert : warning;
                if (alert <= warning) {
                    warnField.setValue(alert - dayInMinutes);
                }
            }
        });
        form.createLabel("time.days");
        Label alertIcon = form.createLabel();
        alertIcon.setImage(CPImage.getImage("icon_house_red"));
        final Button sendAlertBtn = form.createButton("button.sendSample");
        sendAlertBtn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                dialog.sendNotificationRequest(CPConstant.Notification.BACKUP_ALERT, CPConstant.DeliveryMethod.TWITTER,
                    CPRule.BackupStatus.SEVERE);
            }
        });
        form.layout().addGroupControls(ControlGroups.CPC_CONNECTED, sendAlertBtn);

        // ---- update twitter status ----

        lbl = (Label) form.skip();
        form.layout(lbl).span(COLUMNS);

        // This opt-in box enables its text area both in this listener and in handleFormChanged,
        // which also requires Twitter to be set up.
        final Button updateStatusBtn = form.createCheckbox("updateStatus");
        this.updateStatusField = new ConfigFormFieldCheckbox(sbc.twitterStatusUpdateOptIn, updateStatusBtn);
        form.layout(updateStatusBtn).span(COLUMNS);

        updateStatusText = form.createTextArea(SWT.NONE);
        updateStatusText.setFont(CPFont.DEFAULT);
        // Caps the message at 140 characters; the area starts with the localised default text.
        new TextFilter(updateStatusText).setMaxChars(140);
        String updateStatusMsg = form.getString("updateStatusMsg");
        updateStatusText.setText(updateStatusMsg);
        form.layout(updateStatusText).span(COLUMNS).size(320, 35).fill(true, false);

        updateStatusBtn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The area is enabled only while the box is both selected and enabled.
                boolean checked = updateStatusBtn.getSelection() && updateStatusBtn.isEnabled();
                updateStatusText.setEnabled(checked);
            }
        });

        // ---- notify followers ----

        lbl = (Label) form.skip();
        form.layout(lbl).span(COLUMNS);

        final Button notifyFollowersBtn = form.createCheckbox("notifyFollowers");
        // Bound to twitterFollowersOptIn, the only opt-in that deny() clears.
        this.notifyFollowersField = new ConfigFormFieldCheckbox(sbc.twitterFollowersOptIn, notifyFollowersBtn);
        form.layout(notifyFollowersBtn).span(COLUMNS);

        notifyFollowersText = form.createTextArea(SWT.NONE);
        notifyFollowersText.setFont(CPFont.DEFAULT);
        new TextFilter(notifyFollowersText).setMaxChars(140);
        String notifyFollowersMsg = form.getString("notifyFollowersMsg");
        notifyFollowersText.setText(notifyFollowersMsg);
        form.layout(notifyFollowersText).span(COLUMNS).size(320, 35).fill(true, false);

        notifyFollowersBtn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean checked = notifyFollowersBtn.getSelection() && notifyFollowersBtn.isEnabled();
                notifyFollowersText.setEnabled(checked);
            }
        });

        // ---- submit

        lbl = (Label) form.skip();
        form.layout(lbl).span(COLUMNS);

        // This dialog is registered as the form's listener; its SubmitEvent and CancelEvent
        // handlers below save or close.
        this.submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(COLUMNS).fill(true, false);
        submit.addListeners(this);

        // Loads the fields and the form visibility now that every field and submit exist; because
        // the observers are registered afterwards, later model changes take the same path.
        handleModelUpdate(conf);
        handleModelUpdate(user);

        conf.addObserver(this);
        user.addObserver(this);
        cpc.addObserver(this);

        layout(true, true);
    }

    protected void deny() {
        // First sends SetupTwitterRequestMessage with replies going to responseProxy; the config
        // change below is sent as a separate request.
        SetupTwitterRequestMessage msg = new SetupTwitterRequestMessage();
        Services.getInstance().sendRequest(msg, responseProxy);

        // Clones the current config through an XML round trip so that only the copy is edited. If
        // this fails, a warning is logged and the method returns, but the deauthorise request has
        // already been sent.
        ServiceConfig sc = new ServiceConfig();
        try {
            String xml = ConfigModel.getInstance().getConfig().toXmlString();
            sc.fromXml(xml);
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to clone ServiceConfig.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
            return;
        }

        ServiceBackupConfig sbc = sc.serviceBackup;
        // Turns off the status, warning and alert notifications and the follower opt-in; the
        // intervals and the status-update opt-in keep their values.
        sbc.backupStatusTwitterEnabled.setValue(false);
        sbc.warningTwitterEnabled.setValue(false);
        sbc.severeTwitterEnabled.setValue(false);
        sbc.twitterFollowersOptIn.setValue(false);

        // Set before sending so that the response handler keeps the dialog open; the listener
        // added here is removed when the dialog is disposed.
        this.deny = true;
        Services services = Services.getInstance();
        services.addListener(getListener(), UpdateConfigResponseMessage.class);
        services.updateConfig(sc, this);
    }

    public void handleModelUpdate(ConfigModel conf) {
        // Pulls each bound field from the config with update(false), whereas setEnabledState
        // passes true for inputs it disables.
        statusEnabledField.update(false);
        statusField.update(false);
        warnEnabledField.update(false);
        warnField.update(false);
        alertEnabledField.update(false);
        alertField.update(false);
        updateStatusField.update(false);
        notifyFollowersField.update(false);

        // do some extra work to enable/disable controls as needed
        handleFormChanged(null);
    }

    public void handleModelUpdate(UserModel user) {
        // Updates about any other user are ignored.
        if (user.isSelf()) {
            // The screen name is placed in both the href and the visible link text.
            String txt = MessageFormat.format("<a href=\"http://twitter.com/{0}\">{0}</a>", user.getTwitterScreenName());
            accountLink.setText(txt);

            boolean setup = user.isTwitterEnabled();
            form.layout(setupForm).include(!setup);
            form.layout(accountForm).include(setup);

            handleFormChanged(null);

            // The send buttons' enabled state depends on Twitter setup as well as on the
            // connection, so it is recomputed here.
            ComputerModel cpc = SocialNetworkModel.getInstance().getCpc();
            handleModelUpdate(cpc);
            layout(true, true);
        }
    }

    public void handleModelUpdate(ComputerModel model) {
        // Reacts only when the update concerns the same computer model, matched by guid.
        ComputerModel cpc = SocialNetworkModel.getInstance().getCpc();
        if (model.getGuid() == cpc.getGuid()) {
            boolean connected = cpc.isConnected();
            boolean setup = SocialNetworkModel.getInstance().getMyUser().isTwitterEnabled();
            // The send buttons need both a connection and Twitter setup, but the tooltips reflect
            // only the connection, so a connected computer without setup shows disabled buttons
            // with no tooltip.
            form.layout().setEnabled(ControlGroups.CPC_CONNECTED, connected && setup);

            List<Control> controls = form.layout().getGroupControls(ControlGroups.CPC_CONNECTED);
            for (Control c : controls) {
                if (connected) {
                    c.setToolTipText(null);
                } else {
                    String txt = getString("featureUnavailable", SocialNetworkModel.getInstance().getCpc().getDisplayName());
                    c.setToolTipText(txt);
                }
            }
        }
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        // An unmodified form closes without contacting the service.
        if (!isModified()) {
            close();
            return;
        }

        Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();
        // Validation errors keep the dialog open and are shown in the submit area.
        validate(errors);
        if (!errors.isEmpty()) {
            submit.showErrors(errors);
            return;
        }

        ServiceConfig sc = new ServiceConfig();
        try {
            String xml = ConfigModel.getInstance().getConfig().toXmlString();
            sc.fromXml(xml);
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to clone ServiceConfig.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
            return;
        }

        ServiceBackupConfig sbc = sc.serviceBackup;
        // Only unlocked fields are copied, so locked settings keep the values already in the
        // cloned config.
        if (!statusEnabledField.isLocked()) {
            sbc.backupStatusTwitterEnabled.setValue(statusEnabledField.getValue());
        }
        if (!statusField.isLocked()) {
            sbc.backupStatusTwitterFreqInMinutes.setValue(statusField.getValue());
        }
        if (!warnEnabledField.isLocked()) {
            sbc.warningTwitterEnabled.setValue(warnEnabledField.getValue());
        }
        if (!warnField.isLocked()) {
            sbc.warningTwitterAfterMinutes.setValue(warnField.getValue());
        }
        if (!alertEnabledField.isLocked()) {
            sbc.severeTwitterEnabled.setValue(alertEnabledField.getValue());
        }
        if (!alertField.isLocked()) {
            sbc.severeTwitterAfterMinutes.setValue(alertField.getValue());
        }
        if (!updateStatusField.isLocked()) {
            sbc.twitterStatusUpdateOptIn.setValue(updateStatusField.getValue());
        }
        if (!notifyFollowersField.isLocked()) {
            sbc.twitterFollowersOptIn.setValue(notifyFollowersField.getValue());
        }
        // Puts the submit area into its loading state, clears the deny flag and sends the copy
        // with the contents of both text areas; the reply arrives at
        // handleEvent(UpdateConfigResponseMessage).
        submit.setLoading();
        this.deny = false;
        Services services = Services.getInstance();
        services.addListener(getListener(), UpdateConfigResponseMessage.class);
        services.updateConfigWithTweet(sc, updateStatusText.getText(), notifyFollowersText.getText(), this);
    }

    public void handleEvent(UpdateConfigResponseMessage msg) {
        Object requestor = msg.getContext();
        // The same message type may answer other requests, so only responses whose context is this
        // dialog are handled.
        if (requestor == this) {
            if (msg.isSuccess()) {
                // Stores the config XML returned by the service as the model's config.
                ConfigModel.getInstance().setConfig(msg.getConfigXml());
                // a deny keeps the dialog open
                if (!deny) {
                    this.close();
                }
            } else {
                // process the errors
                submit.showErrors(msg.getErrors());
            }
        }
    }

    public void validate(Set<CPErrors.Error> errors) {
        // Both values are whatever the fields hold; only their sign and order matter here. Only
        // the first problem is reported: warning 2880 with alert 1440 yields 12002, while a
        // warning of 0 yields 12001 whatever the alert value.
        int warningDays = warnField.getValue().intValue();
        int severeDays = alertField.getValue().intValue();
        if (warningDays < 1) {
            errors.add(new CPErrors.Error(12001));
        } else if (severeDays < 1) {
            errors.add(new CPErrors.Error(12001));
        } else if (warningDays >= severeDays) {
            errors.add(new CPErrors.Error(12002));
        }
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        // A form modify event carries the changed control as its source, and that source decides
        // how much handleFormChanged recomputes.
        handleFormChanged(event.getSource());
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    private void handleFormChanged(Object source) {
        if (submit == null) {
            // We are still constructing...
            return;
        }

        // Twitter setup gates every control; the OK button also needs a modification.
        boolean setup = SocialNetworkModel.getInstance().getMyUser().isTwitterEnabled();
        boolean modified = isModified();

        // always enable/disable
        updateStatusField.getControl().setEnabled(setup);
        updateStatusText.setEnabled(setup && updateStatusField.getValue());
        notifyFollowersField.getControl().setEnabled(setup);
        notifyFollowersText.setEnabled(setup && notifyFollowersField.getValue());

        submit.setEnabled(modified && setup);
        if (modified) {
            // If they have modified something make sure the error box is up to date
            submit.reset();
        }

        // If the source wasn't a checkbox then we don't need to worry about the rest of the logic
        if (source != null && !(source instanceof Button)) {
            return;
        }

        // Reached for a null source, which means a programmatic call, or for a checkbox; text
        // edits skip this step because they do not change enabled states.
        setEnabledState(statusEnabledField, statusField);
        setEnabledState(warnEnabledField, warnField);
        setEnabledState(alertEnabledField, alertField);
    }

    private void setEnabledState(ConfigFormFieldCheckbox checkbox, ConfigFormFieldTextInteger field) {
        // A checkbox is usable only when it is unlocked and Twitter is set up; its interval input
        // also needs the box to be ticked.
        boolean locked = checkbox.isLocked();
        boolean setup = SocialNetworkModel.getInstance().getMyUser().isTwitterEnabled();
        boolean enabled = !locked && setup;
        checkbox.getControl().setEnabled(enabled);

        boolean fieldLocked = field.isLocked();
        boolean fieldSetup = SocialNetworkModel.getInstance().getMyUser().isTwitterEnabled();
        boolean checked = checkbox.getControl().getSelection() && checkbox.getControl().isEnabled();
        boolean fieldEnabled = checked && !fieldLocked && fieldSetup;
        // An input that ends up disabled goes through update(true) before it is disabled.
        if (!fieldEnabled) {
            field.update(true);
        }
        field.getControl().setEnabled(fieldEnabled);
    }

    private boolean isModified() {
        try {
            // Checks the fields in a fixed order and stops at the first modified one, using the
            // exception as the exit; that field's name is logged at FINEST.
            if (statusEnabledField.isModified()) {
                throw new SettingModifiedException("statusEnabledField");
            }
            if (statusField.isModified()) {
                throw new SettingModifiedException("statusField");
            }
            if (warnEnabledField.isModified()) {
                throw new SettingModifiedException("warnEnabledField");
            }
            if (warnField.isModified()) {
                throw new SettingModifiedException("warnField");
            }
            if (alertEnabledField.isModified()) {
                throw new SettingModifiedException("alertEnabledField");
            }
            if (alertField.isModified()) {
                throw new SettingModifiedException("alertField");
            }
            if (updateStatusField.isModified()) {
                throw new SettingModifiedException("updateStatusField");
            }
            if (notifyFollowersField.isModified()) {
                throw new SettingModifiedException("notifyFollowersField");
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
     * Send a notification request. Adds the backup status param when one is given.
     */
    private void sendNotificationRequest(CPConstant.Notification notify, CPConstant.DeliveryMethod method,
        CPRule.BackupStatus bs) {
        // Used by the three send buttons; the status button passes null, so its request carries no
        // backup status parameter, and replies go to responseProxy.
        SendNotificationRequestMessage request = new SendNotificationRequestMessage(notify, method);
        if (bs != null) {
            request.addNotificationParam(CPConstant.NotificationParams.BACKUP_STATUS, bs);
        }
        Services.getInstance().sendRequest(request, responseProxy);
    }
}
