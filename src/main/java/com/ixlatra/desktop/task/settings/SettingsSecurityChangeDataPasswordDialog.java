/*
 * Dialog for changing the data password. It asks for the current password and a new one, and keeps
 * OK enabled only while both have text. OK sends a ChangeDataPasswordRequestMessage through
 * Services, with responseProxy as the receiver. The reply comes back to receiveMessage, which
 * ignores other message ids, closes on success and otherwise shows the returned errors in the
 * submit row.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.ChangeDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.SimpleRequestMessage;
import com.ixlatra.service.ui.message.SimpleResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SettingsSecurityChangeDataPasswordDialog extends CPDialog implements FormEvent.Listener, IModelObserver {

    /**
     * Passes replies back to this dialog along with the parent's display.
     */
    protected final UIMessageReceiverProxy responseProxy;

    private CPGridFormBuilder form;
    private Text currentPassword;
    private PasswordPrompt newPassword;
    private SubmitForm submit;

    public SettingsSecurityChangeDataPasswordDialog(Shell parent) {
        super(parent, "Settings.Security.ChangePrivateDataPassword");
        responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());
    }

    @Override
    public void createControls(AppComposite view) {
        final int COLUMNS = 2;
        form = new CPGridFormBuilder(view);
        // Listeners are attached before submit is created, so modify events fired while controls
        // are still being built must tolerate a null submit.
        form.addListeners(this);

        form.layout().columns(COLUMNS);

        form.createLabel("currentPassword");
        currentPassword = form.createPasswordInput();
        form.layout(currentPassword).size(135, -1);
        TextFilter currentPasswordFilter = new TextFilter(currentPassword);
        // Both password inputs accept at most 128 characters.
        currentPasswordFilter.setMaxChars(128);

        Label lbl = form.createLabel("newPassword");
        form.layout(lbl).align(SWT.LEFT, SWT.TOP).indent(5, 0);
        newPassword = form.createPasswordPrompt();
        form.layout(newPassword).size(250, -1);
        newPassword.setMaxChars(128);
        newPassword.setFont(CPFont.DEFAULT, CPFont.SMALL);
        newPassword.clear();

        // An empty cell spanning both columns separates the inputs from the buttons.
        lbl = form.skip();
        form.layout(lbl).span(COLUMNS);

        submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(COLUMNS).fill(true, false);
        submit.addListeners(this);

        // final layout
        layout(true, true);
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // Does nothing unless both fields have text. Otherwise it marks the row as loading until
        // receiveMessage handles the reply.
        if (!isModified()) {
            return;
        }
        submit.setLoading();

        // The current password is trimmed before sending; the new password is sent exactly as
        // entered.
        String cp = currentPassword.getText().trim();
        ChangeDataPasswordRequestMessage msg = new ChangeDataPasswordRequestMessage(cp, newPassword.getPassword());
        Services.getInstance().sendRequest(msg, responseProxy);
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        if (submit == null) {
            return;
        }
        final boolean modified = isModified();
        submit.setEnabled(modified);
        if (modified) {
            submit.reset();
        }
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    /**
     * Only replies with the CHANGE_DATA_PASSWORD id are handled. On failure the dialog stays open
     * so the user can retry.
     */
    public void receiveMessage(SimpleResponseMessage msg) {
        if (!msg.getMessageId().equals(SimpleRequestMessage.MessageId.CHANGE_DATA_PASSWORD)) {
            return;
        }

        if (msg.isSuccess()) {
            close();
        } else {
            submit.showErrors(msg.getErrors());
        }
    }

    /**
     * True only when both the current password field and the new password prompt have a value.
     */
    public boolean isModified() {
        boolean modified = LangUtils.hasValue(currentPassword.getText()) && LangUtils.hasValue(newPassword.getPassword());
        return modified;
    }

    // ----------------
    // -----TEST-------
    // ----------------

    public static void main(String[] args) {
        CPFont.loadFonts(Display.getDefault(), new Properties());
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());
        final AppComposite app = AppComposite.createApp();

        Button b = new Button(app, SWT.PUSH);
        b.setText("Open");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                SettingsSecurityChangeDataPasswordDialog dlg = new SettingsSecurityChangeDataPasswordDialog(app.getShell());
                dlg.open();
            }
        });

        app.getShell().setSize(400, 300);
        app.run();
    }
}
