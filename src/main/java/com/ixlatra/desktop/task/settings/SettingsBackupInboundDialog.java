/*
 * Builds and runs the dialog that edits inbound backup settings: whether this computer accepts
 * backups, the maintenance interval, the listen address and port, and the manifest location, plus,
 * for non-pro clients, a read-only backup code with a button to reset it. createControls binds
 * each field to a value in the shared ServiceConfig and loads it with revert(true). Form modify
 * events then go through handleFormChanged, which enables the submit button only while isModified
 * finds a change. Submitting copies the edited values into a clone of the config and sends it to
 * the service; the reply arrives in handleEvent(UpdateConfigResponseMessage), which installs the
 * new config and closes. The dialog also observes the config and computer models so outside
 * changes refresh the fields, and it drops those observers and its service listener on dispose.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.ResetBackupCodeAction;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.Location;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.form.ConfigFormFieldAddress;
import com.ixlatra.desktop.form.ConfigFormFieldLocation;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.service.ui.message.ResetBackupCodeResponseMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.exception.DebugException;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.form.ConfigFormFieldCheckbox;
import com.renrilin.swt.form.ConfigFormFieldTextLong;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.form.converter.DisplayDaysNotMillis;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SettingsBackupInboundDialog extends CPDialog implements FormEvent.Listener, IModelObserver {
    /**
     * INBOUND gathers the controls that the enabled checkbox switches on and off. SIZE_GROUP is
     * the layout size group the rows share so their heights line up.
     */
    private static enum ControlGroup {
        INBOUND, SIZE_GROUP
    }

    private static final Logger log = Logger.getLogger(SettingsBackupInboundDialog.class.getName());

    /**
     * Set when the user confirms the warning shown on turning inbound backup off. While it is
     * true, handleFormChanged shows a data-loss warning on the submit form whenever settings are
     * modified. Nothing in this class clears it.
     */
    private boolean dataLoss = false;

    private CPMigFormBuilder form;
    private SubmitForm submit;
    private ConfigFormFieldCheckbox inboundEnabledField;
    private ModelFormFieldText<ComputerModel> backupCodeField;
    private ConfigFormFieldTextLong maintenanceIntervalField;
    private ConfigFormFieldAddress listenField;
    private ConfigFormFieldLocation location;

    public SettingsBackupInboundDialog(Shell parent) {
        super(parent, "Settings.Backup.Inbound");
    }

    @Override
    public void createControls(AppComposite parent) {
        final SettingsBackupInboundDialog self = this;

        // Kept as finals so the dispose listener removes the observers from the same instances
        // that are added at the end of createControls.
        final ComputerModel myComputer = SocialNetworkModel.getInstance().getMyComputer();
        final ConfigModel conf = ConfigModel.getInstance();
        final ServiceConfig sc = conf.getConfig();

        // Unregister service and model listeners when the dialog goes away.
        parent.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                Services services = Services.getInstance();
                // Removes the service listener that gets reset-code and update-config responses.
                if (getListener() != null) {
                    services.removeListener(getListener());
                }
                conf.removeObserver(self);
                myComputer.removeObserver(self);
            }
        });

        /*-** FORM **-*/

        form = new CPMigFormBuilder(parent, CPMigLayout.createForm().rowContraints(""));
        form.addListeners(this);

        // - Enabled / Disabled
        form.createLabel("enabled");
        Button btn = form.createCheckbox();
        btn.setBackground(getBackgroundColor());

        // Binds the checkbox to the listenForBackup config value. The selection listener below
        // runs the warning and the enable/disable logic on each click.
        inboundEnabledField = new ConfigFormFieldCheckbox(sc.servicePeer.listenForBackup, btn);
        btn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                listenForBackupChecked();
            }
        });
        form.layout(btn).sizeGroupY(ControlGroup.SIZE_GROUP);

        final boolean proClient = AppModel.getInstance().isProClient();

        // Pro clients get no backup code row, so backupCodeField stays null for them; revert and
        // handleModelUpdate(ComputerModel) check for that.
        if (!proClient) {
            // - Backup Code
            form.createLabel("backupCode");
            final Text friendCodeText = form.createTextInputReadOnly();
            form.layout(friendCodeText).size("60px", null);
            // Read-only text that shows the computer's friend code and is refreshed from the
            // ComputerModel rather than the config, so isModified does not look at it.
            backupCodeField = new ModelFormFieldText<ComputerModel>(myComputer, friendCodeText) {
                @Override
                protected String getValueFromModel(ComputerModel model) {
                    return model.getFriendCode();
                }
            };

            Button backupCodeResetButton = form.createButton("button.change");
            form.layout(backupCodeResetButton).sizeGroupY(ControlGroup.SIZE_GROUP);
            backupCodeResetButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Puts the submit form into its loading state while the reset action runs. The
                    // response comes back through handleEvent(ResetBackupCodeResponseMessage),
                    // which only shows errors; the text field itself is refreshed by
                    // handleModelUpdate(ComputerModel).
                    submit.setLoading();
                    ActionManager.run(new ResetBackupCodeAction(SettingsBackupInboundDialog.this));
                }
            });
            // Only non-pro dialogs subscribe to reset-code responses, since only they have the
            // button.
            Services.getInstance().addListener(self.getListener(), ResetBackupCodeResponseMessage.class);
            // The code text and the change button share one cell. The button joins INBOUND so it
            // follows the enabled checkbox.
            form.layout(backupCodeField.getControl()).split(2);
            form.layout().addGroupControls(ControlGroup.INBOUND, backupCodeResetButton);
        }

        // - Maintenance Interval
        form.createLabel("maintainBackupFiles");
        final Text txt = form.createTextInput();
        new TextFilter(txt).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        // The value is entered in days, as the time.days label after it shows, and
        // DisplayDaysNotMillis converts it for the config. The filter above keeps the typed number
        // at 1 or more.
        maintenanceIntervalField = new ConfigFormFieldTextLong(sc.serviceBackup.backup.maintenanceInterval,
                new DisplayDaysNotMillis(1l), txt);
        // On Mac the gap between the input and its days label is a tighter 2px instead of the
        // standard text spacing.
        String textLabelGap = SystemProperties.isOs(Os.Macintosh) ? "2px"
                : CPMigLayout.SPACING_TEXT;
        form.layout(txt).split(2).size("45px!", null).sizeGroupY(ControlGroup.SIZE_GROUP).gap(
                null, textLabelGap, null, null);

        form.createLabel("time.days");

        form.layout().addGroupControls(ControlGroup.INBOUND, txt);

        // - Listen Address / Port
        form.createLabel("listenAddress");
        final Text hostText = form.createTextInput(200);
        form.layout(hostText).sizeGroupY(ControlGroup.SIZE_GROUP);

        form.createLabel("listenPort");
        final Text portText = form.createTextInput(50);
        form.layout(portText).sizeGroupY(ControlGroup.SIZE_GROUP);
        // Keeps the port within the valid TCP/UDP range of 1 to 65535.
        new TextFilter(portText).setMinNum(1).setMaxNum(65535);
        // One field object maps both the host and the port inputs onto the single location config
        // value.
        listenField = new ConfigFormFieldAddress(sc.location, hostText, portText);

        form.layout().addGroupControls(ControlGroup.INBOUND, hostText, portText);

        // - Manifest Location
        Label lbl = form.createLabel("location");
        Location loc = new Location(parent, false);
        loc.addFormListeners(this);
        // The picker's own controls report form events through addFormListeners, so path edits
        // also reach handleFormChanged.
        location = new ConfigFormFieldLocation(sc.serviceBackup.backup.manifestPath, loc);
        // The label spans both columns with a 20px top gap. The picker below it also spans both
        // columns and grows horizontally between 100px and 400px.
        form.layout(lbl).span(2).gap(null, null, "20px", null);
        form.layout(location.getControl()).size("100px:pref:400px", null).span(2).growx().gap(
                "15px", null, null, null);
        form.layout().addGroupControls(ControlGroup.INBOUND, location.getControls());

        // Empty label that grows vertically to take spare height, which pushes the submit row to
        // the bottom of the dialog.
        Label lbl1 = form.createLabel();
        form.layout(lbl1).growy().span(2);

        submit = new SubmitForm(parent, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(2).growx();
        submit.addListeners(this);

        // Must run after every field and submit exist. It fills the fields from the config, and
        // the enabled state below reads the checkbox value it sets.
        revert(true);

        // Sets the inbound controls enabled or disabled to match the loaded value, without the
        // confirmation a click may show.
        form.layout().setEnabled(ControlGroup.INBOUND, inboundEnabledField.getValue().booleanValue());

        // Observers are added only after the fields are built and loaded, so a model update never
        // reaches a field that does not exist yet.
        myComputer.addObserver(this);
        conf.addObserver(this);
    }

    /**
     * Only unchecking can warn. It adds up the manifest sizes of every other computer that backs
     * up to this one and asks for confirmation if both the count and the total are above zero. For
     * example, two sources with 2 GB and 0 bytes give count 2 and 2 GB, so the box opens; if every
     * source reports 0 bytes, no warning appears.
     */
    protected void listenForBackupChecked() {
        boolean inboundBackup = inboundEnabledField.getValue().booleanValue();
        if (!inboundBackup) {
            int count = 0;
            long bytes = 0;
            List<ComputerModel> computers = SocialNetworkModel.getInstance().getComputers().getComputerModelsClone();
            for (ComputerModel c : computers) {
                if (!c.isSelf() && c.isSource()) {
                    // backing up to us as destination so maintenance is occurring for
                    // them
                    BackupStatsModel stats = BackupStatsCollection.getInstance().getSourceBackupStats(c.getGuid());
                    long used = stats.getManifestSize();
                    bytes += used;
                    count++;
                }
            }
            if (bytes > 0 && count > 0) {
                String usedText = CPFormatter.getFileSizeString(bytes);
                String title = form.getString("warning.message.title");
                String msg = form.getString("warning.message", count, usedText);
                CPMessageBox mb = new CPMessageBox(getShell());
                mb.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL).setReverse(true);
                mb.open();
                MessageBox.ButtonId result = mb.getResult();
                if (result == MessageBox.ButtonId.OK) {
                    dataLoss = true;
                } else {
                    // Cancel ticks the box again and runs the modify handler with a null event,
                    // which it does not read, so the submit button reflects the restored value.
                    inboundEnabledField.setValue(Boolean.TRUE);
                    FormEvent.ModifyEvent evt = null;
                    this.handleEvent(evt);
                }
            }
        }
        // Read again because a cancel above may have turned it back on.
        inboundBackup = inboundEnabledField.getValue().booleanValue();
        if (!inboundBackup) {
            // Turning inbound off throws away pending edits of the other fields by reloading them
            // from the config. revert(false) leaves the unchecked box as it is.
            revert(false);
        }
        form.layout().setEnabled(ControlGroup.INBOUND, inboundBackup);
    }

    /**
     * Reloads fields from the config. all decides whether the enabled checkbox is reloaded too,
     * and the backup code is reloaded only when its row exists. It ends by recomputing the submit
     * state.
     */
    private void revert(boolean all) {
        if (all) {
            inboundEnabledField.update(true);
        }
        if (backupCodeField != null) {
            backupCodeField.update(true);
        }
        listenField.update(true);
        maintenanceIntervalField.update(true);
        location.update(true);
        handleFormChanged();
    }

    /**
     * Returns early until submit exists, because form listeners are attached before the submit
     * form is built. When nothing is modified the button is only disabled, and any warning or
     * reset state is left as it was.
     */
    private void handleFormChanged() {
        if (submit == null) {
            return;
        }
        boolean modified = isModified();
        submit.setEnabled(modified);

        if (modified) {
            if (dataLoss) {
                submit.showWarning("warning.dataLost");
            } else {
                submit.reset();
            }
        }
    }

    /**
     * Each check throws SettingModifiedException at the first changed field, so only that name is
     * logged. Any other throwable from a check is logged and also counted as a change. The
     * read-only backup code is not checked.
     */
    private boolean isModified() {
        try {

            if (inboundEnabledField.isModified()) throw new SettingModifiedException("inboundEnabledField");
            if (maintenanceIntervalField.isModified()) throw new SettingModifiedException(
                    "maintenanceIntervalField");
            if (listenField.isModified()) throw new SettingModifiedException("listenField");
            if (location.isModified()) throw new SettingModifiedException("manifestPath");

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

    @Override
    public void handleModelUpdate(ConfigModel model) {
        // Outside config changes refresh the four config-backed fields with update(false), where
        // revert uses update(true). The dialog is then laid out again to fit any changed text.
        inboundEnabledField.update(false);
        maintenanceIntervalField.update(false);
        listenField.update(false);
        location.update(false);

        layout(true, true);
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        if (backupCodeField != null) {
            backupCodeField.update(false);
        }

        layout(true, true);
    }

    /**
     * Replies meant for other requesters are ignored by comparing the context with this dialog,
     * which handleEvent(SubmitEvent) passes to updateConfig. Success installs the returned XML
     * config in the shared model before closing. Failure keeps the dialog open and shows the
     * errors on the submit form.
     */
    public void handleEvent(UpdateConfigResponseMessage msg) {
        Object requestor = msg.getContext();

        if (requestor == this) {
            if (msg.isSuccess()) {
                ConfigModel.getInstance().setConfig(msg.getConfigXml());
                close();
            } else {
                submit.showErrors(msg.getErrors());
            }
        }
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // An unchanged form just closes without contacting the service.
        if (!isModified()) {
            close();
            return;
        }

        // Clone the service config
        ServiceConfig sc = new ServiceConfig();
        // Round-trips the current config through XML to get a separate copy, so edits here leave
        // the shared model alone until the service accepts them. If copying fails, the submit only
        // logs a warning and the dialog stays open.
        try {
            String xml = ConfigModel.getInstance().getConfig().toXmlString();
            sc.fromXml(xml);
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to clone ServiceConfig.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
            return;
        }

        // Locked fields are skipped and keep the value copied from the current config.
        if (!inboundEnabledField.isLocked()) sc.servicePeer.listenForBackup.setValue(inboundEnabledField.getValue());

        if (!maintenanceIntervalField.isLocked()) sc.serviceBackup.backup.maintenanceInterval
                .setValue(maintenanceIntervalField.getValue());

        if (!listenField.isLocked()) sc.location.setValue(listenField.getValue());

        if (!location.isLocked()) {
            String path = location.getValue();
            sc.serviceBackup.backup.manifestPath.setValue(path);
        }

        submit.setLoading();

        Services services = Services.getInstance();
        // The listener is added before the request goes out, so the reply cannot arrive before
        // anyone is listening for it.
        services.addListener(this.getListener(), UpdateConfigResponseMessage.class);
        services.updateConfig(sc, this);
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        handleFormChanged();
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    /**
     * A reply to this dialog's own reset request only puts its errors on the submit form.
     */
    public void handleEvent(ResetBackupCodeResponseMessage msg) {
        Object requestor = msg.getContext();

        if (requestor == this) {
            submit.showErrors(msg.getErrors());
        }
    }
}
