/*
 * Shows a message item that asks for a data password. createButtonForm builds a password field and
 * a save button; the button starts disabled and is enabled once the field has text. Submit and
 * cancel events both put the button into its loading state and send a UseDataPasswordEvent with
 * the typed text to listeners added through addListener. showErrors clears the field and shows
 * errors, and locks both controls when the error collection is empty. The handlers, setFocus and
 * showErrors use the fields that createButtonForm assigns, so it must run first.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.event.IListener;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MissingDataPasswordMessage extends MessageItem implements Serializable, FormEvent.Listener {
    private static final long serialVersionUID = -8342339000806256043L;

    /**
     * Assigned only in createButtonForm and null until then, which is why the modify, cancel and
     * error handlers check it before use.
     */
    private Text password;
    private SubmitForm submit;

    public MissingDataPasswordMessage(Composite parent) {
        super(parent, SWT.NONE, null);

    }

    @Override
    public String getId() {
        return "MissingPrivateDataPassword";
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
        final GridFormBuilder form = parent.createForm(1, 64);
        form.addListeners(this);

        form.layout().compact().spacing(CPLayout.SPACING_TEXT); // override gridform padding

        parent.layout(form).fill(true, false);

        // Two-column inner row: the label fills the first cell and the password input the second.
        final GridFormBuilder passwordForm = form.createForm(2, 64);
        passwordForm.getComposite().setBackground(getMessageItemStyle().getFillColor());
        form.layout(passwordForm).align(SWT.CENTER, -1); // don't force fill

        passwordForm.createLabel("passwordLabel");
        this.password = passwordForm.createPasswordInput(200);
        // Registering on the inner form lets the input's modify events reach
        // handleEvent(ModifyEvent), which toggles the save button.
        passwordForm.addListeners(this);

        this.submit = new SubmitForm(form.getComposite(), "button.save", SubmitForm.CancelMode.NONE);
        this.submit.addListeners(this);
        // Disabled at first because the field starts empty; handleEvent(ModifyEvent) enables it
        // once text is typed.
        this.submit.setEnabled(false);

        return form;
    }

    @Override
    public boolean setFocus() {
        // Needs createButtonForm to have run, since password is only assigned there.
        return this.password.setFocus();
    }

    /**
     * Submit events come from the SubmitForm built in createButtonForm, so both fields are set by
     * now; the button shows loading before listeners get the password.
     */
    public void handleEvent(FormEvent.SubmitEvent event) {
        this.submit.setLoading();
        sendEvent(new UseDataPasswordEvent(this, this.password.getText()));
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        if (this.password == null || this.submit == null)
            return;
        // Enabled only while LangUtils.hasValue accepts the current text, so clearing the field
        // disables the button again.
        this.submit.setEnabled(LangUtils.hasValue(this.password.getText()));
    }

    /**
     * Cancel is handled the same way as submit: the current text is still sent as the password.
     */
    public void handleEvent(FormEvent.CancelEvent event) {
        if (this.password == null || this.submit == null)
            return;
        this.submit.setLoading();
        sendEvent(new UseDataPasswordEvent(this, this.password.getText()));
    }

    public void showErrors(final Collection<CPErrors.Error> errors) {
        if (this.submit == null || this.password == null || isDisposed())
            return;

        // Cleared on every call, so the next attempt starts with an empty field and modify events
        // disable the button until new text is typed.
        this.password.setText("");
        this.submit.showErrors(errors);
        // An empty collection locks the field and the button, so no further password can be
        // entered; a non-empty one leaves them usable.
        if (errors.isEmpty()) {
            this.password.setEnabled(false);
            this.submit.setEnabled(false);
        }
    }

    @Override
    public void addListener(IListener listener) {
        // Also subscribes the listener to UseDataPasswordEvent, so it receives the password sent
        // by the submit and cancel handlers.
        super.addListener(listener);
        addListener(listener, UseDataPasswordEvent.class);
    }

    /**
     * Carries the password text exactly as it was read from the field, which the cancel path sends
     * even when it is empty.
     */
    public static class UseDataPasswordEvent extends com.renrilin.event.Event {
        private static final long serialVersionUID = -5541287114085791812L;
        private final String password;

        public UseDataPasswordEvent(Object source, final String passwd) {
            super(source);
            this.password = passwd;
        }

        public String getPassword() {
            return this.password;
        }
    }

    public static void main(String[] args) {
        // The text instance is set before any widget is built, so the getString lookups for the
        // title, body and labels can resolve.
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());

        final Display display = new Display();
        CPFont.loadFonts(display, new Properties());
        final Shell shell = new Shell(display, 208);
        shell.setLayout(new GridLayout());
        shell.setBackground(CPColor.BACKGROUND);
        shell.setBackgroundMode(0);
        shell.setBackgroundImage(CPImage.getImage("window_bg"));

        MessageItem mi = new MissingDataPasswordMessage(shell);
        mi.create();
        new GridLayoutDataBuilder(mi).fill(true, false);

        shell.setSize(600, 300);
        shell.layout(true, true);
        shell.open();

        // Set up the event loop.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                // If no more entries in event queue
                display.sleep();
            }
        }
    }

}
