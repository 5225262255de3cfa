/*
 * Builds the advanced backup settings dialog: a form that binds backup options and the peer
 * message buffer sizes to config fields, then saves them by sending a full configuration update to
 * the service. Values are loaded from the shared ConfigModel when the dialog opens and again when
 * that model changes. The OK button is enabled only while some field differs from its loaded
 * value. On submit, the current configuration is copied, the unlocked field values are written
 * into the copy, and the copy is sent; the dialog waits for the matching
 * UpdateConfigResponseMessage before it stores the result and closes. LicenseModel updates switch
 * between showing the licensed controls and showing links in their place. Observers and the
 * response listener are removed when the composite is disposed.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.backup.BackupConfig;
import com.renrilin.backup.Compression;
import com.renrilin.backup.DataDeDuplication;
import com.renrilin.exception.DebugException;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.form.ConfigFormFieldCheckbox;
import com.renrilin.swt.form.ConfigFormFieldCombo;
import com.renrilin.swt.form.ConfigFormFieldTextInteger;
import com.renrilin.swt.form.converter.DisplayKilobytesNotBytes;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Advanced backup settings dialog.
 */
public class SettingsBackupAdvancedDialog extends CPDialog implements FormEvent.Listener, IModelObserver {
    private static final Logger log = Logger.getLogger(SettingsBackupAdvancedDialog.class.getName());

    /**
     * PLUS_ONLY holds controls shown only when the license check passes. PLUS_LINKS holds the
     * links shown in their place otherwise. SIZE_GROUP gives each row's input control a common
     * vertical size.
     */
    private static enum ControlGroup {
        PLUS_ONLY, PLUS_LINKS, SIZE_GROUP
    }

    /**
     * Passed as the size of each of the four buffer-size text inputs.
     */
    private final int MSG_BUFFER_TEXT_SIZE = 40;

    private CPMigFormBuilder form;
    private ConfigFormFieldCombo dataDeDuplicationField;
    private ConfigFormFieldCombo compressionField;
    private ConfigFormFieldTextInteger wanInboundMessageBufferSize;
    private ConfigFormFieldTextInteger wanOutboundMessageBufferSize;
    private ConfigFormFieldTextInteger lanInboundMessageBufferSize;
    private ConfigFormFieldTextInteger lanOutboundMessageBufferSize;
    private ConfigFormFieldCheckbox encryptionField;
    private ConfigFormFieldCheckbox realtimeField;
    private ConfigFormFieldCheckbox backupOpenFilesField;
    private SubmitForm submit;
    private CPGridFormBuilder messageBufferSizeForm;

    public SettingsBackupAdvancedDialog(Shell parent) {
        super(parent, "Settings.Backup.Advanced");
    }

    @Override
    public void createControls(AppComposite app) {
        // Kept so the anonymous dispose listener can reach the dialog, because inside that class
        // `this` means the listener.
        final SettingsBackupAdvancedDialog self = this;
        final ConfigModel conf = ConfigModel.getInstance();
        ServiceConfig sc = conf.getConfig();

        // The single argument fills all four positions, so this yields "15px 15px 15px 15px";
        // handleModelUpdate(LicenseModel) builds the same margins when it resets the layout.
        String margins = (String.format("%1$dpx %1$dpx %1$dpx %1$dpx", 15));
        form = new CPMigFormBuilder(app, CPMigLayout.createForm().rowContraints("").margins(margins).spacing("10 0"));
        form.layout().fill(true, true);
        // Listeners are attached before the submit button exists, so modify events can arrive
        // while `submit` is still null; handleEvent(ModifyEvent) guards against that.
        form.addListeners(this);

        Label lbl = form.createLabel("dataDeDuplication");
        form.layout(lbl).indent(15, 0);
        Combo dataDeDuplication = form.createCombo("dataDeDuplication.values");
        // The option order given here must match the order of the entries loaded from
        // "dataDeDuplication.values".
        dataDeDuplicationField = new ConfigFormFieldCombo(sc.serviceBackup.backup.dataDeDuplication, dataDeDuplication, new String[] { DataDeDuplication.AUTOMATIC.name(),
                DataDeDuplication.FULL.name(), DataDeDuplication.MINIMAL.name() });
        form.layout(dataDeDuplication).indent(-2, 2).sizeGroupY(ControlGroup.SIZE_GROUP);
        Link plusLink = form.createLink("proFeature");
        // Clicking the link opens the selected anchor's text from the event through
        // LaunchBrowserAction.
        plusLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new LaunchBrowserAction(e.text, false));
            }
        });
        // Grouping the combo and its link lets one license check show exactly one of the two.
        form.layout().addGroupControls(ControlGroup.PLUS_ONLY, dataDeDuplication);
        form.layout().addGroupControls(ControlGroup.PLUS_LINKS, plusLink);

        lbl = form.createLabel("compression");
        form.layout(lbl).indent(15, 0);
        Combo compression = form.createCombo("compression.values");
        // As with deduplication, the enum names must line up with the entries in
        // "compression.values".
        compressionField = new ConfigFormFieldCombo(sc.serviceBackup.backup.compression, compression, new String[] { Compression.AUTOMATIC.name(), Compression.ON.name(),
                Compression.OFF.name() });
        form.layout(compression).indent(-2, 2).sizeGroupY(ControlGroup.SIZE_GROUP);
        Link plusLinkCompression = form.createLink("proFeature");
        plusLinkCompression.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new LaunchBrowserAction(e.text, false));
            }
        });
        form.layout().addGroupControls(ControlGroup.PLUS_ONLY, compression);
        form.layout().addGroupControls(ControlGroup.PLUS_LINKS, plusLinkCompression);

        lbl = form.createLabel("encryption");
        form.layout(lbl).indent(15, 0);
        Button btn = form.createCheckbox();
        btn.setBackground(getBackgroundColor());
        encryptionField = new ConfigFormFieldCheckbox(sc.serviceBackup.backup.encryptionEnabled, btn);
        form.layout(btn).sizeGroupY(ControlGroup.SIZE_GROUP);
        Link plusLinkEncryption = form.createLink("proFeature");
        plusLinkEncryption.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new LaunchBrowserAction(e.text, false));
            }
        });
        form.layout().addGroupControls(ControlGroup.PLUS_ONLY, btn);
        form.layout().addGroupControls(ControlGroup.PLUS_LINKS, plusLinkEncryption);

        lbl = form.createLabel("realtime");
        form.layout(lbl).indent(15, 0);
        btn = form.createCheckbox();
        btn.setBackground(getBackgroundColor());
        realtimeField = new ConfigFormFieldCheckbox(sc.serviceBackup.backup.watchFiles, btn);
        form.layout(btn).sizeGroupY(ControlGroup.SIZE_GROUP);
        Link plusLinkRealtime = form.createLink("proFeature");
        plusLinkRealtime.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new LaunchBrowserAction(e.text, false));
            }
        });
        form.layout().addGroupControls(ControlGroup.PLUS_ONLY, btn);
        form.layout().addGroupControls(ControlGroup.PLUS_LINKS, plusLinkRealtime);

        // Unlike the rows above, this checkbox has no link and is not in PLUS_ONLY, so license
        // changes do not hide it.
        lbl = form.createLabel("backupOpenFiles");
        form.layout(lbl).indent(15, 0);
        btn = form.createCheckbox();
        btn.setBackground(getBackgroundColor());
        backupOpenFilesField = new ConfigFormFieldCheckbox(sc.serviceBackup.backup.backupOpenFiles, btn);
        form.layout(btn).sizeGroupY(ControlGroup.SIZE_GROUP);

        // Message Buffer Size form
        StyleableGroup group = form.createStyleableGroup("MessageBufferSize");
        group.setFillColor(CPColor._CommonColor.WHITE);
        messageBufferSizeForm = new CPGridFormBuilder(group);
        messageBufferSizeForm.addListeners(this);
        // The grid has five columns. Header row: skip, WAN, skip, LAN, skip. Then each data row:
        // label, WAN input, unit, LAN input, unit. This places the WAN header in column 2, above
        // the WAN inputs, and the LAN header in column 4.
        messageBufferSizeForm.layout().columns(5);
        form.layout(group).growx().span(2).indent(0, 20);
        group.setTitleFont(CPFont.PORTLET_TITLE);
        group.setTitleColor(CPColor.PORTLET_TITLE);
        group.setBorderColor(CPColor.PORTLET_BORDER);
        group.setBorderWidth(1);
        group.setTitle(group.getString("title"));

        // The header indent is 19 on macOS and 15 elsewhere; the text inputs below use a fixed
        // indent of 15.
        int SPACING_HEADER = SystemProperties.isOs(Os.Macintosh) ? 19 : 15;

        messageBufferSizeForm.skip();
        lbl = messageBufferSizeForm.createLabel("WAN");
        messageBufferSizeForm.layout(lbl).indentX(SPACING_HEADER);
        // This skip and the one after the LAN label fill columns 3 and 5. Without them, the
        // "inbound" label would not start a new row.
        messageBufferSizeForm.skip();
        lbl = messageBufferSizeForm.createLabel("LAN");
        messageBufferSizeForm.layout(lbl).indentX(SPACING_HEADER);

        messageBufferSizeForm.skip();
        messageBufferSizeForm.createLabel("inbound");

        Text txt = messageBufferSizeForm.createTextInput(MSG_BUFFER_TEXT_SIZE);
        // Each buffer-size field is bound to a servicePeer value and uses a
        // DisplayKilobytesNotBytes converter. The label after each field marks its unit.
        wanInboundMessageBufferSize = new ConfigFormFieldTextInteger(sc.servicePeer.inboundMessageBufferSize, new DisplayKilobytesNotBytes(), txt);
        messageBufferSizeForm.layout(txt).indentX(15);

        messageBufferSizeForm.createLabel("!KB");

        txt = messageBufferSizeForm.createTextInput(MSG_BUFFER_TEXT_SIZE);
        lanInboundMessageBufferSize = new ConfigFormFieldTextInteger(sc.servicePeer.siteLocalInboundMessageBufferSize, new DisplayKilobytesNotBytes(), txt);
        messageBufferSizeForm.layout(txt).indentX(15);

        messageBufferSizeForm.createLabel("!KB");

        messageBufferSizeForm.createLabel("outbound");

        txt = messageBufferSizeForm.createTextInput(MSG_BUFFER_TEXT_SIZE);
        wanOutboundMessageBufferSize = new ConfigFormFieldTextInteger(sc.servicePeer.outboundMessageBufferSize, new DisplayKilobytesNotBytes(), txt);
        messageBufferSizeForm.layout(txt).indentX(15);

        messageBufferSizeForm.createLabel("!KB");

        txt = messageBufferSizeForm.createTextInput(MSG_BUFFER_TEXT_SIZE);
        lanOutboundMessageBufferSize = new ConfigFormFieldTextInteger(sc.servicePeer.siteLocalOutboundMessageBufferSize, new DisplayKilobytesNotBytes(), txt);
        messageBufferSizeForm.layout(txt).indentX(15);

        messageBufferSizeForm.createLabel("!KB");

        // These two empty labels grow to take up spare space, which pushes the submit row to the
        // bottom. The second one also grows horizontally.
        Label padding = form.createLabel();
        form.layout(padding).growy();
        padding = form.createLabel();
        form.layout(padding).growy().growx();

        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(2).growx();
        submit.addListeners(this);
        // The button state is set here before revert() loads the field values. Later modify events
        // then keep it current.
        submit.setEnabled(isModified());

        // Fields are loaded only after the submit button exists. Then license visibility is
        // applied once, so the first layout matches the current license.
        revert();
        final LicenseModel lic = LicenseModel.getInstance();
        handleModelUpdate(lic);

        conf.addObserver(this);
        lic.addObserver(this);
        // Removes the response listener, which is only registered after a submit, and both
        // observers, so that models and Services stop calling into a disposed dialog.
        app.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                Services services = Services.getInstance();
                if (self.getListener() != null) {
                    services.removeListener(self.getListener());
                }
                conf.removeObserver(self);
                lic.removeObserver(self);
            }
        });
    }

    /**
     * Calls update(true) on each of the nine fields. handleModelUpdate(ConfigModel) passes false
     * instead.
     */
    private void revert() {
        dataDeDuplicationField.update(true);
        compressionField.update(true);
        encryptionField.update(true);
        realtimeField.update(true);
        backupOpenFilesField.update(true);
        wanOutboundMessageBufferSize.update(true);
        wanInboundMessageBufferSize.update(true);
        lanOutboundMessageBufferSize.update(true);
        lanInboundMessageBufferSize.update(true);
    }

    /**
     * An exception marks the first modified field and names it for the FINEST log. Fields after it
     * are not checked. Any other Throwable raised while checking also returns true, so a failed
     * check leaves the OK button enabled rather than disabled.
     */
    private boolean isModified() {
        try {
            if (dataDeDuplicationField.isModified()) {
                throw new SettingModifiedException("dataDeDuplicationField");
            }
            if (compressionField.isModified()) {
                throw new SettingModifiedException("compressionField");
            }
            if (encryptionField.isModified()) {
                throw new SettingModifiedException("encryptionField");
            }
            if (realtimeField.isModified()) {
                throw new SettingModifiedException("realtimeField");
            }
            if (backupOpenFilesField.isModified()) {
                throw new SettingModifiedException("backupOpenFilesField");
            }
            if (wanOutboundMessageBufferSize.isModified()) {
                throw new SettingModifiedException("wanOutboundMessageBufferSize");
            }
            if (wanInboundMessageBufferSize.isModified()) {
                throw new SettingModifiedException("wanInboundMessageBufferSize");
            }
            if (lanOutboundMessageBufferSize.isModified()) {
                throw new SettingModifiedException("lanOutboundMessageBufferSize");
            }
            if (lanInboundMessageBufferSize.isModified()) {
                throw new SettingModifiedException("lanInboundMessageBufferSize");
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

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // With nothing changed, OK just closes the dialog and sends no request.
        if (!isModified()) {
            close();
            return;
        }
        // The live config is copied through an XML round trip, so edits go into a separate
        // ServiceConfig and not into the model's own object. If the copy fails, a warning is
        // logged and the dialog stays open with nothing sent.
        ServiceConfig sc = new ServiceConfig();
        try {
            String xml = ConfigModel.getInstance().getConfig().toXmlString();
            sc.fromXml(xml);
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to clone ServiceConfig.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
            return;
        }

        // Locked fields are skipped, so the copy keeps its current value for those settings.
        BackupConfig bc = sc.serviceBackup.backup;
        if (!dataDeDuplicationField.isLocked()) {
            bc.dataDeDuplication.setValue(dataDeDuplicationField.getValue());
        }
        if (!compressionField.isLocked()) {
            bc.compression.setValue(compressionField.getValue());
        }
        if (!encryptionField.isLocked()) {
            bc.encryptionEnabled.setValue(encryptionField.getValue());
        }
        if (!realtimeField.isLocked()) {
            bc.watchFiles.setValue(realtimeField.getValue());
        }
        if (!backupOpenFilesField.isLocked()) {
            bc.backupOpenFiles.setValue(backupOpenFilesField.getValue());
        }
        if (!wanOutboundMessageBufferSize.isLocked()) {
            sc.servicePeer.outboundMessageBufferSize.setValue(wanOutboundMessageBufferSize.getValue());
        }
        if (!wanInboundMessageBufferSize.isLocked()) {
            sc.servicePeer.inboundMessageBufferSize.setValue(wanInboundMessageBufferSize.getValue());
        }
        if (!lanOutboundMessageBufferSize.isLocked()) {
            sc.servicePeer.siteLocalOutboundMessageBufferSize.setValue(lanOutboundMessageBufferSize.getValue());
        }
        if (!lanInboundMessageBufferSize.isLocked()) {
            sc.servicePeer.siteLocalInboundMessageBufferSize.setValue(lanInboundMessageBufferSize.getValue());
        }

        // The button shows a loading state until a response arrives. showErrors resets it on
        // failure.
        submit.setLoading();
        Services services = Services.getInstance();
        // The listener must be registered before updateConfig is called so the response is not
        // missed. Passing `this` as the context lets the response handler recognise its own reply.
        services.addListener(getListener(), UpdateConfigResponseMessage.class);
        services.updateConfig(sc, this);
    }

    /**
     * Runs when the shared configuration changes, whether from this dialog's own save or from
     * elsewhere, and refreshes all nine fields with update(false).
     */
    public void handleModelUpdate(ConfigModel model) {
        dataDeDuplicationField.update(false);
        compressionField.update(false);
        encryptionField.update(false);
        realtimeField.update(false);
        backupOpenFilesField.update(false);
        wanOutboundMessageBufferSize.update(false);
        wanInboundMessageBufferSize.update(false);
        lanOutboundMessageBufferSize.update(false);
        lanInboundMessageBufferSize.update(false);
    }

    public void handleModelUpdate(LicenseModel model) {
        // A single permission key decides visibility for every control in PLUS_ONLY and every link
        // in PLUS_LINKS, not just the realtime row. The two groups are always set to opposite
        // visibility.
        final boolean realtimeAvailable = model.isAuthorized("admin.backup.realtime");
        form.layout().setVisible(realtimeAvailable, ControlGroup.PLUS_ONLY);
        form.layout().setVisible(!realtimeAvailable, ControlGroup.PLUS_LINKS);
        // Both branches use the same margins. The only difference is the second spacing value:
        // "10px 0" when licensed and "10px 10" when the links are shown.
        if (realtimeAvailable) {
            String margins = (String.format("%1$dpx %1$dpx %1$dpx %1$dpx", 15));
            form.layout().set(CPMigLayout.createForm().rowContraints("").margins(margins).spacing("10px 0"));
        } else {
            String margins = (String.format("%1$dpx %1$dpx %1$dpx %1$dpx", 15));
            form.layout().set(CPMigLayout.createForm().rowContraints("").margins(margins).spacing("10px 10"));
        }
        // Visibility and layout changes only take effect after a full relayout of the dialog.
        layout(true, true);
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        // Guards against modify events fired during createControls before the submit button is
        // built.
        if (submit == null) {
            return;
        }
        submit.setEnabled(isModified());
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    /**
     * This event is from our updateConfig request.
     */
    public void handleEvent(UpdateConfigResponseMessage msg) {
        // The listener may receive responses to requests made by others, so only the reply whose
        // context is this dialog is handled.
        Object requestor = msg.getContext();
        if (requestor == this) {
            if (msg.isSuccess()) {
                // On success the service's returned XML becomes the model's config, which is then
                // no longer this dialog's concern, so it closes.
                ConfigModel.getInstance().setConfig(msg.getConfigXml());
                close();
                return;
            }
            // On failure the dialog stays open with the user's edits intact so they can be
            // corrected and resubmitted.
            showErrors(msg.getErrors());
        }
    }

    @Override
    public void showErrors(Collection<CPErrors.Error> errors) {
        // Takes the submit button out of its loading state so the user can submit again.
        submit.reset();
        super.showErrors(errors);
    }
}
