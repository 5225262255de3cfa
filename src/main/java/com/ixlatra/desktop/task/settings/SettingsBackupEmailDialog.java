/*
 * Builds a settings dialog for three backup email notifications: a periodic status email, a
 * warning email and a severe alert email. Each has a checkbox and a frequency field bound to
 * ServiceBackupConfig. Edits are checked against the config model to enable OK. Submit clones the
 * config, copies in the unlocked fields and sends it to Services. The dialog closes only when a
 * matching UpdateConfigResponseMessage reports success. ConfigModel and ComputerModel observers
 * refresh the fields and the send buttons, and a dispose listener removes them when the dialog
 * closes.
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
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.ui.message.SendNotificationRequestMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.exception.DebugException;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.form.ConfigFormFieldCheckbox;
import com.renrilin.swt.form.ConfigFormFieldTextInteger;
import com.renrilin.swt.form.converter.DisplayDaysNotMinutes;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import java.util.HashSet;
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SettingsBackupEmailDialog extends CPDialog implements FormEvent.Listener, IModelObserver {
    private static final Logger log = Logger
        .getLogger(SettingsBackupEmailDialog.class.getName());
    /**
     * Built with the parent's display and passed to Services.sendRequest, so replies to the send
     * and sample notification requests come back through this proxy.
     */
    protected final UIMessageReceiverProxy responseProxy;

    /**
     * The enum key for the send buttons, which handleModelUpdate(ComputerModel) enables or
     * disables as one group according to whether the computer is connected.
     */
    private enum ControlGroups {
        CPC_CONNECTED
    }

    private static final int TXT_SIZE = 30;
    private CPGridFormBuilder form;

    private Button statusSendNowBtn;
    private ConfigFormFieldCheckbox statusEnabledField;
    private ConfigFormFieldTextInteger statusField;
    private Button warnSendNowBtn;
    private ConfigFormFieldCheckbox warnEnabledField;
    private ConfigFormFieldTextInteger warnField;
    private Button alertSendNowBtn;
    private ConfigFormFieldCheckbox alertEnabledField;
    private ConfigFormFieldTextInteger alertField;

    private SubmitForm submit;

    public SettingsBackupEmailDialog(Shell parent) {
        super(parent, "Settings.Backup.Email");
        this.responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());
    }

    @Override
    public void createControls(final AppComposite app) {
        final SettingsBackupEmailDialog dialog = this;
        final ConfigModel conf = ConfigModel.getInstance();
        final ComputerModel cpc = SocialNetworkModel.getInstance().getCpc();

        // Removes the Services listener and both model observers on dispose, so later model or
        // config updates no longer call into this dialog after its widgets are gone.
        app.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                Services services = Services.getInstance();
                if (dialog.getListener() != null) {
                    services.removeListener(dialog.getListener());
                }
                conf.removeObserver(dialog);
                cpc.removeObserver(dialog);
            }
        });

        // Each row has five cells: checkbox, value text, days label, icon (or a skipped cell in
        // the status row) and a send button.
        final int COLUMNS = 5;
        form = new CPGridFormBuilder(app);
        form.addListeners(this);
        form.layout().columns(COLUMNS);

        final ServiceConfig sc = conf.getConfig();
        final ServiceBackupConfig sbc = sc.serviceBackup;
        // One day in minutes (1440), the step used below to push one threshold past the other.
        int dayInMinutes = 24 * 60;

        final Button statusEnabledBtn = form.createCheckbox("backupStatusEnabled");
        statusEnabledField = new ConfigFormFieldCheckbox(sbc.backupStatusEmailEnabled, statusEnabledBtn);
        final Text statusTxt = form.createTextInput(TXT_SIZE);
        // Limits typed input to numbers from 1 up to Integer.MAX_VALUE.
        new TextFilter(statusTxt).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        statusField = new ConfigFormFieldTextInteger(sbc.backupStatusEmailFreqInMinutes, new DisplayDaysNotMinutes(1),
                                                     statusTxt);

        form.createLabel("time.days");
        form.skip();
        statusSendNowBtn = form.createButton("button.sendNow");
        statusSendNowBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                dialog.sendNotificationRequest(CPConstant.Notification.BACKUP_STATUS, CPConstant.DeliveryMethod.EMAIL,
                        null);
            }
        });
        // Registers the button in the connection group, so it is disabled whenever the computer is
        // not connected.
        form.layout().addGroupControls(ControlGroups.CPC_CONNECTED, statusSendNowBtn);

        final Button warnEnabledBtn = form.createCheckbox("Settings.General.warning");
        warnEnabledField = new ConfigFormFieldCheckbox(sbc.warningEmailEnabled, warnEnabledBtn);
        final Text warnTxt = form.createTextInput(TXT_SIZE);
        new TextFilter(warnTxt).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        warnField = new ConfigFormFieldTextInteger(sbc.minutesUntilWarning, new DisplayDaysNotMinutes(1), warnTxt);
        // Keeps warning below severe while the user types. For example, if warning becomes 4320
        // and severe is 4320, severe is set to 5760. If warning reads 0, it takes severe's value,
        // so severe still moves one day further.
        warnTxt.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                int severe = (Integer) dialog.alertField.getValue();
                int warning = (Integer) dialog.warnField.getValue();
                warning = (warning > 0) ? warning : severe; // "use" severe, if it won't be modified
                if (warning >= severe) {
                    dialog.alertField.setValue(warning + dayInMinutes); // push severe back
                }
            }
        });
        form.createLabel("time.days");
        Label statusIcon = form.createLabel();
        statusIcon.setImage(CPImage.getImage("icon_house_yellow"));
        warnSendNowBtn = form.createButton("button.sendSample");
        warnSendNowBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                dialog.sendNotificationRequest(CPConstant.Notification.BACKUP_ALERT, CPConstant.DeliveryMethod.EMAIL,
                        CPRule.BackupStatus.WARNING);
            }
        });
        form.layout().addGroupControls(ControlGroups.CPC_CONNECTED, warnSendNowBtn);

        final Button alertEnabledBtn = form.createCheckbox("Settings.General.alert");
        alertEnabledField = new ConfigFormFieldCheckbox(sbc.severeEmailEnabled, alertEnabledBtn);
        final Text alertTxt = form.createTextInput(TXT_SIZE);
        new TextFilter(alertTxt).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        alertField = new ConfigFormFieldTextInteger(sbc.minutesUntilSevere, new DisplayDaysNotMinutes(1), alertTxt);
        // The mirror rule for the severe field. For example, if severe becomes 2880 while warning
        // is 2880, warning is set to 1440. If severe reads 0, it takes warning's value, so warning
        // moves one day earlier.
        alertTxt.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                int warning = (Integer) dialog.warnField.getValue();
                int alert = (Integer) dialog.alertField.getValue();
                alert = (alert > 0) ? alert : warning; // "use" warning, if it won't be modified
                if (alert <= warning) {
                    dialog.warnField.setValue(alert - dayInMinutes); // push warning back
                }
            }
        });
        form.createLabel("time.days");
        final Label alertIcon = form.createLabel();
        alertIcon.setImage(CPImage.getImage("icon_house_red"));
        alertSendNowBtn = form.createButton("button.sendSample");
        alertSendNowBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                dialog.sendNotificationRequest(CPConstant.Notification.BACKUP_ALERT, CPConstant.DeliveryMethod.EMAIL,
                        CPRule.BackupStatus.SEVERE);
            }
        });
        form.layout().addGroupControls(ControlGroups.CPC_CONNECTED, alertSendNowBtn);

        String senderEmail = SystemModel.getInstance().getSenderEmail();
        String recipient = SocialNetworkModel.getInstance().getMyUser().getEmail();
        // The sender and recipient block is built only when both addresses have a value; otherwise
        // the grid ends after the three rows.
        if (LangUtils.hasValue(senderEmail) && LangUtils.hasValue(recipient)) {
            final GridFormBuilder spamForm = form.createForm(2);
            form.layout(spamForm).span(COLUMNS).size(350, SWT.DEFAULT);
            spamForm.layout().margin(0, 15);

            Label lbl = spamForm.createLabel("warning");
            spamForm.layout(lbl).span(2);

            lbl = spamForm.createLabel("from");
            lbl.setFont(CPFont.DEFAULT_TITLE);
            spamForm.layout(lbl).indent(15, 8);

            lbl = spamForm.createLabel();
            lbl.setText(senderEmail);
            spamForm.layout(lbl).indent(15, 8);

            lbl = spamForm.createLabel("to");
            lbl.setFont(CPFont.DEFAULT_TITLE);
            spamForm.layout(lbl).indent(15, 0);

            lbl = spamForm.createLabel("!" + recipient);
            spamForm.layout(lbl).indent(15, 0);
        } else {
            log.log(Level.INFO, "Unable to show SPAM warning, no sender email or recipient email.");
        }

        // Built before the initial handleModelUpdate calls, so handleFormChanged can set its
        // enabled state on the first pass.
        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(COLUMNS).fill(true, false);
        submit.addListeners(this);

        // Fills the fields from the current config, then applies the computer's connection state.
        // The ComputerModel call runs second, so a disconnected computer leaves the send buttons
        // disabled even if the config pass enabled them.
        handleModelUpdate(conf);
        handleModelUpdate(cpc);
        // Observers are added only after the initial fill, so the first state comes from these
        // direct calls.
        conf.addObserver(this);
        cpc.addObserver(this);
    }

    /**
     * Reacts only when the updated model has the same guid as the current computer. It enables or
     * disables the whole send-button group by connection, and when connected it re-checks each
     * button against its checkbox config.
     */
    public void handleModelUpdate(ComputerModel model) {
        ComputerModel cpc = SocialNetworkModel.getInstance().getCpc();
        if (model.getGuid() == cpc.getGuid()) {
            boolean connected = cpc.isConnected();
            form.layout().setEnabled(ControlGroups.CPC_CONNECTED, connected);
            if (connected) {
                enableOrDisableSendNowButton(statusSendNowBtn, statusEnabledField);
                enableOrDisableSendNowButton(warnSendNowBtn, warnEnabledField);
                enableOrDisableSendNowButton(alertSendNowBtn, alertEnabledField);
            }
        }
    }

    /**
     * Reloads all six fields from the config, then re-runs handleFormChanged(null). This
     * recomputes the OK button and the text-field enablement for every row.
     */
    public void handleModelUpdate(ConfigModel conf) {
        statusEnabledField.update(false);
        statusField.update(false);

        warnEnabledField.update(false);
        warnField.update(false);

        alertEnabledField.update(false);
        alertField.update(false);

        handleFormChanged(null);

        // On a pro client, each send button is re-checked against its config setting.
        if (AppModel.getInstance().isProClient()) {
            enableOrDisableSendNowButton(statusSendNowBtn, statusEnabledField);
            enableOrDisableSendNowButton(warnSendNowBtn, warnEnabledField);
            enableOrDisableSendNowButton(alertSendNowBtn, alertEnabledField);
        }
    }

    /**
     * The button stays enabled when the config value is true or the setting is not locked. It is
     * disabled only when the notification is off and the setting is locked.
     */
    private void enableOrDisableSendNowButton(Button btn, ConfigFormFieldCheckbox model) {
        boolean enable = (Boolean) model.getModel().getValue() || !model.getModel().isLocked();
        btn.setEnabled(enable);
    }

    /**
     * Closes at once if nothing changed, and stops with errors shown if validation fails.
     * Otherwise it sends an updated copy of the config and waits for the response handler to close
     * the dialog.
     */
    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        if (!isModified()) {
            close();
            return;
        }

        Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();
        validate(errors);
        if (!errors.isEmpty()) {
            submit.showErrors(errors);
            return;
        }

        // ok, create a new ServiceConfig from the current one
        ServiceConfig sc = new ServiceConfig();
        // The XML round trip gives a separate ServiceConfig, so the live ConfigModel is not
        // changed until the server confirms. If cloning fails, the warning is logged and the
        // dialog stays open with no request sent.
        try {
            String xml = ConfigModel.getInstance().getConfig().toXmlString();
            sc.fromXml(xml);
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to clone ServiceConfig.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
            return;
        }
        // Locked fields are skipped, so their values in the clone stay as they were in the current
        // config.
        final ServiceBackupConfig sbc = sc.serviceBackup;

        // ...now copy the field values into it where they are not locked...

        // statusEnabled
        if (!statusEnabledField.isLocked()) {
            sbc.backupStatusEmailEnabled.setValue(statusEnabledField.getValue());
        }
        // statusFreq
        if (!statusField.isLocked()) {
            sbc.backupStatusEmailFreqInMinutes.setValue(statusField.getValue());
        }
        // warnEnabled
        if (!warnEnabledField.isLocked()) {
            sbc.warningEmailEnabled.setValue(warnEnabledField.getValue());
        }
        // warnFreq
        if (!warnField.isLocked()) {
            sbc.minutesUntilWarning.setValue(warnField.getValue());
        }
        // alertEnabled
        if (!alertEnabledField.isLocked()) {
            sbc.severeEmailEnabled.setValue(alertEnabledField.getValue());
        }
        // alertFreq
        if (!alertField.isLocked()) {
            sbc.minutesUntilSevere.setValue(alertField.getValue());
        }

        // The listener is registered before updateConfig, so the response handler is in place when
        // the reply arrives. Passing this as context lets the handler match the reply to this
        // dialog.
        submit.setLoading();
        final Services services = Services.getInstance();
        services.addListener(getListener(), UpdateConfigResponseMessage.class);
        services.updateConfig(sc, this);
    }

    /**
     * Ignores responses whose context is another requestor. On success it stores the returned
     * config XML in ConfigModel and closes. On failure the server's errors are shown and the
     * dialog stays open.
     */
    public void handleEvent(UpdateConfigResponseMessage msg) {
        final Object requestor = msg.getContext();
        if (requestor == this) {
            if (msg.isSuccess()) {
                ConfigModel.getInstance().setConfig(msg.getConfigXml());
                close();
                return;
            }
            submit.showErrors(msg.getErrors());
        }
    }

    /**
     * Compares the raw values of the warning and severe fields. Either value below 1 adds error
     * 12001. Otherwise warning greater than or equal to severe adds error 12002. At most one error
     * is added per call.
     */
    public void validate(Set<CPErrors.Error> errors) {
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

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        handleFormChanged(event.getSource());
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    /**
     * Returns early when called before createControls has built submit.
     */
    private void handleFormChanged(Object o) {
        if (submit == null) {
            return;
        }

        boolean modified = isModified();
        submit.setEnabled(modified);
        // Resets the submit form only when there are changes, so the OK button is enabled and its
        // state is cleared after an edit.
        if (modified) {
            submit.reset();
        }
        // Only a full refresh (null) or a checkbox toggle, which arrives as a Button, can change
        // which text fields are editable. Text edits skip this step.
        if ((o == null) || (o instanceof Button)) {
            setEnabledState(statusEnabledField, statusField);
            setEnabledState(warnEnabledField, warnField);
            setEnabledState(alertEnabledField, alertField);
        }
    }

    /**
     * The text field is editable only when its checkbox is selected and the field is not locked.
     * Otherwise update(true) is called on it before it is disabled.
     */
    private void setEnabledState(ConfigFormFieldCheckbox checkbox, ConfigFormFieldTextInteger txt) {
        boolean locked = txt.isLocked();
        boolean checked = checkbox.getControl().getSelection(); // user choice
        boolean enabled = checked && !locked;
        if (!enabled) {
            txt.update(true);
        }
        txt.getControl().setEnabled(enabled);
    }

    /**
     * Checks the six fields in order and stops at the first modified one, using
     * SettingModifiedException to exit early and log its name at FINEST. Any other Throwable is
     * also counted as modified, so a failing check leaves OK enabled rather than hiding the edit.
     */
    private boolean isModified() {
        try {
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
     * Status requests carry no parameter. The sample buttons add the backup status, WARNING or
     * SEVERE, as a parameter to a BACKUP_ALERT request.
     */
    private void sendNotificationRequest(CPConstant.Notification notify, CPConstant.DeliveryMethod method,
            CPRule.BackupStatus bs) {
        final SendNotificationRequestMessage request = new SendNotificationRequestMessage(notify, method);
        if (bs != null) {
            request.addNotificationParam(CPConstant.NotificationParams.BACKUP_STATUS, bs);
        }
        Services.getInstance().sendRequest(request, responseProxy);
    }
}
