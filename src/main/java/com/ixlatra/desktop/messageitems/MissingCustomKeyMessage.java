/*
 * Asks the user for a custom security key inside a message item that has no backing alert.
 * createButtonForm builds a key field and a save row and registers this item for their form
 * events. Modify events enable saving once a key is typed. A submit confirms the key in a dialog
 * and sends its encoded form through Services, and the reply reaches receiveMessage through the
 * proxy, which shows its errors. Every handler returns early until createButtonForm has set both
 * fields, or once the item is disposed.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.components.SecurityKeyForm;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.task.settings.ConfirmSecurityKeyDialog;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import org.eclipse.swt.widgets.Composite;

public class MissingCustomKeyMessage extends MessageItem implements Serializable, IModelObserver, FormEvent.Listener {

    private static final long serialVersionUID = -2409512813044931726L;

    /**
     * Built with the parent's Display and handed to Services as the reply target for the save
     * request.
     */
    protected final UIMessageReceiverProxy responseProxy;

    private SecurityKeyForm securityKey;
    private SubmitForm submit;

    public MissingCustomKeyMessage(final Composite parent) {
        super(parent, 0, null); // not backed by an alert
        this.responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());
    }

    @Override
    public String getId() {
        return "MissingCustomKey";
    }

    @Override
    public String generateBody() {
        String msg = getString("message");
        return msg;
    }

    @Override
    public String generateTitle() {
        String title = getString("title");
        return title;
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public AbstractFormBuilder createButtonForm(final CPGridFormBuilder parent) {
        // A one-column nested form stretched across the parent's width holds the key field and,
        // below it, the save row.
        GridFormBuilder form = parent.createForm(1, 64);

        form.addListeners(this);
        form.layout().compact();
        parent.layout(form).fill(true, false);

        this.securityKey = new SecurityKeyForm(form.getComposite(), true);
        this.securityKey.addListener(getListener(), FormEvent.class);
        form.layout(this.securityKey).fill(true, false);

        this.submit = new SubmitForm(form.getComposite(), "button.save", SubmitForm.CancelMode.NONE);
        this.submit.addListeners(this);
        // Saving stays disabled until a modify event reports a non-empty key.
        this.submit.setEnabled(false);
        return form;
    }

    public void handleEvent(final FormEvent.SubmitEvent event) {
        if (this.submit == null || this.securityKey == null || isDisposed()) {
            return;
        }
        PrivateKey privateKey = this.securityKey.getSecurityKey();
        // A null key is reported on the save row as error 12010, and nothing is sent.
        if (privateKey == null) {
            this.submit.showErrors(Arrays.asList(new CPErrors.Error(12010)));
            return;
        }

        // confirm the new security key
        ConfirmSecurityKeyDialog dlg = new ConfirmSecurityKeyDialog(getShell(), SecurityKeyType.CustomKey, privateKey);
        dlg.open();
        // Closing the dialog without confirming leaves the form as it was, with no request sent.
        if (!dlg.isConfirmed()) {
            return;
        }

        // The loading state stays until the reply reaches receiveMessage.
        this.submit.setLoading();
        Services.getInstance().sendUseDataPassword(privateKey.encode(), this.responseProxy);
    }

    public void handleEvent(final FormEvent.ModifyEvent event) {
        if (this.submit == null || this.securityKey == null || isDisposed()) {
            return;
        }
        final boolean modified = !this.securityKey.isEmpty();
        // Resetting clears the row before enablement is recomputed from whether the key field is
        // empty.
        this.submit.reset();
        this.submit.setEnabled(modified);
    }

    public void handleEvent(final FormEvent.CancelEvent event) {
        // n/a
    }

    private void showErrors(final Collection<CPErrors.Error> errors) {
        if (this.submit == null || this.securityKey == null || isDisposed()) {
            return;
        }
        this.submit.showErrors(errors);
        // With no errors, the save button is disabled again, and the next non-empty modify event
        // re-enables it.
        if (errors.isEmpty()) {
            this.submit.setEnabled(false);
        }
    }

    public void receiveMessage(UseDataPasswordResponseMessage msg) {
        if (this.submit == null || this.securityKey == null || isDisposed()) {
            return;
        }

        showErrors(msg.getErrors());

    }

}
