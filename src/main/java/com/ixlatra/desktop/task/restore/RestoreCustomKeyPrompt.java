/*
 * Shows a message prompt where the user enters a custom private key for restoring a source
 * computer's data. createButtonForm builds a key form and an OK button that stays disabled until
 * the key field has content. On submit the key is checked against the checksum held in the
 * SecurityKeyInfo, and only a match (or no checksum on record) sends a CustomPrivateKeyEvent to
 * registered listeners. The submit handler reads the key info set through setSecurityKeyInfo, so
 * that call has to come before a submission.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.components.SecurityKeyForm;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.messageitems.IMessageStyle;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.backup.SecurityKeyInfo;
import com.renrilin.crypto.MD5Value;
import com.renrilin.event.IListener;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;

import java.io.Serializable;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("serial")
public class RestoreCustomKeyPrompt extends MessageItem implements Serializable, FormEvent.Listener {
    /**
     * Listeners register through addListener(Listener), which subscribes the IListener they return
     * to CustomPrivateKeyEvent alone.
     */
    public static interface Event {
        public static interface Listener {
            public IListener getListener();

            void handleEvent(CustomPrivateKeyEvent event);
        }

        /**
         * Carries the key the user entered together with the source guid taken from the
         * SecurityKeyInfo.
         */
        public static class CustomPrivateKeyEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -998588784592393767L;

            private long sourceGuid;
            private PrivateKey privateKey;

            public CustomPrivateKeyEvent(Object source, long sourceGuid, PrivateKey privateKey) {
                super(source);
                this.sourceGuid = sourceGuid;
                this.privateKey = privateKey;
            }

            public long getSourceGuid() {
                return sourceGuid;
            }

            public PrivateKey getPrivateKey() {
                return privateKey;
            }
        }
    }

    private static final long serialVersionUID = -2409512813044931726L;
    /**
     * Supplies the expected key checksum and the source guid that is reported in the event.
     */
    private SecurityKeyInfo securityKeyInfo;
    private SecurityKeyForm securityKey;
    private SubmitForm submit;

    public RestoreCustomKeyPrompt(Composite parent) {
        super(parent, SWT.NONE, null);
    }

    public void addListener(RestoreCustomKeyPrompt.Event.Listener l) {
        addListener(l.getListener(), RestoreCustomKeyPrompt.Event.CustomPrivateKeyEvent.class);
    }

    @Override
    public String getId() {
        return "Restore.CustomKeyPrompt";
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
    public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
        // Adding this object as a listener is what routes form events to the handleEvent overloads
        // below.
        GridFormBuilder form = parent.createForm(1, 64);
        form.addListeners(this);
        form.layout().compact();
        parent.layout(form).fill(true, false);

        securityKey = new SecurityKeyForm(form.getComposite(), false);
        // Edits in the key field go to this item's listener, so handleEvent(ModifyEvent) can
        // toggle the button.
        securityKey.addListener(getListener(), FormEvent.class);
        form.layout(securityKey).fill(true, false);

        submit = new SubmitForm(form.getComposite(), "button.ok", SubmitForm.CancelMode.NONE);
        submit.addListeners(this);
        // Starts disabled and is enabled once the key field has content.
        submit.setEnabled(false);
        return form;
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        // Ignores events that arrive before createButtonForm has built the controls, or after
        // disposal.
        if ((submit == null) || (securityKey == null) || isDisposed()) {
            return;
        }
        PrivateKey privateKey = securityKey.getSecurityKey();
        // A key field that yields no key shows error 13003 and sends nothing.
        if (privateKey == null) {
            submit.showErrors(Arrays.asList(new CPErrors.Error(13003)));
            return;
        }
        // With no checksum on record, any key the form yields is accepted. Otherwise the checksums
        // must match: a key whose checksum differs shows error 13004 and nothing is sent.
        MD5Value correctChecksum = securityKeyInfo.getPrivateKeyChecksum();
        if (correctChecksum != null && !correctChecksum.equals(privateKey.getChecksum())) {
            submit.showErrors(Arrays.asList(new CPErrors.Error(13004)));
            return;
        }

        sendEvent(new Event.CustomPrivateKeyEvent(this, securityKeyInfo.getSourceGuid(), securityKey.getSecurityKey()));
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        if ((submit == null) || (securityKey == null) || isDisposed()) {
            return;
        }

        // An empty key field disables the button and any content enables it; the submit form is
        // reset on every edit.
        boolean modified = !securityKey.isEmpty();
        submit.setEnabled(modified);
        submit.reset();
    }

    /**
     * Cancel events are ignored; the submit form is built with CancelMode.NONE.
     */
    public void handleEvent(FormEvent.CancelEvent event) {
        // do nothing
    }

    public void setSecurityKeyInfo(SecurityKeyInfo securityKeyInfo) {
        this.securityKeyInfo = securityKeyInfo;
    }
}
