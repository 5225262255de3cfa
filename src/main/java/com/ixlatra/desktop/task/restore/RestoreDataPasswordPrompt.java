/*
 * Prompts for the data password that unlocks the private key belonging to a source computer's
 * public key. setPublicKey supplies that key and the source guid and must come before a
 * submission. createButtonForm builds a centered label and password field plus an OK button that
 * is enabled only while the field has text. On submit the password is tried against the public
 * key: failure shows an error, and success sends a DataPasswordEvent carrying both keys and the
 * guid. main shows the prompt alone in its own window.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.messageitems.IMessageStyle;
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
import java.util.Arrays;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

@SuppressWarnings("serial")
public class RestoreDataPasswordPrompt extends MessageItem implements Serializable, FormEvent.Listener {
    public static interface Event {
        public static interface Listener {
            public IListener getListener();

            void handleEvent(DataPasswordEvent event);
        }

        /**
         * Carries the public key, the private key unlocked from it, and the source guid given to
         * setPublicKey.
         */
        public static class DataPasswordEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -8413729576629569534L;

            private long sourceGuid;
            private PublicKey publicKey;
            private PrivateKey privateKey;

            public DataPasswordEvent(Object source, long sourceGuid, PublicKey publicKey, PrivateKey privateKey) {
                super(source);
                this.sourceGuid = sourceGuid;
                this.publicKey = publicKey;
                this.privateKey = privateKey;
            }

            public long getSourceGuid() {
                return sourceGuid;
            }

            public PublicKey getPublicKey() {
                return publicKey;
            }

            public PrivateKey getPrivateKey() {
                return privateKey;
            }
        }
    }

    private static final long serialVersionUID = -8342339000806256043L;
    /**
     * sourceGuid and publicKey are set together by setPublicKey and copied into the event on
     * success.
     */
    private long sourceGuid;
    private PublicKey publicKey;
    private Text password;
    private SubmitForm submit;

    public RestoreDataPasswordPrompt(Composite parent) {
        super(parent, SWT.NONE, null);
    }

    public void addListener(RestoreDataPasswordPrompt.Event.Listener l) {
        addListener(l.getListener(), RestoreDataPasswordPrompt.Event.DataPasswordEvent.class);
    }

    /**
     * Must be called before a submission, because the submit handler unlocks the private key from
     * this public key.
     */
    public void setPublicKey(long srcGuid, PublicKey lPublicKey) {
        sourceGuid = srcGuid;
        publicKey = lPublicKey;
    }

    @Override
    public String getId() {
        return "Restore.DataPasswordPrompt";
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
        GridFormBuilder form = parent.createForm(1, 64);
        form.addListeners(this);
        form.layout().compact().spacing(CPLayout.SPACING_TEXT);
        parent.layout(form).fill(true, false);

        GridFormBuilder passwordForm = form.createForm(2, 64);
        // Paints the password row with the message style's fill color so it matches the message
        // body.
        passwordForm.getComposite().setBackground(getMessageItemStyle().getFillColor());
        // Centers the label-and-field row horizontally within the outer form.
        form.layout(passwordForm).align(SWT.CENTER, -1);

        passwordForm.createLabel("passwordLabel");
        // A masked input 200 wide. Its edits reach handleEvent(ModifyEvent) through the listener
        // added on the next line.
        password = passwordForm.createPasswordInput(200);
        passwordForm.addListeners(this);

        submit = new SubmitForm(form.getComposite(), "button.ok", SubmitForm.CancelMode.NONE);
        submit.addListeners(this);
        submit.setEnabled(false);
        return form;
    }

    @Override
    public boolean setFocus() {
        // Focus goes straight to the password field, which exists only after createButtonForm has
        // run.
        return password.setFocus();
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        // Ignores events that arrive before the controls exist, or after disposal.
        if ((submit == null) || (password == null) || isDisposed()) {
            return;
        }
        String passwd = password.getText();
        // A null result means the password does not unlock this key; error 15000 is shown and no
        // event is sent.
        PrivateKey privateKey = publicKey.getPrivateKey(passwd);
        if (privateKey == null) {
            submit.showErrors(Arrays.asList(new CPErrors.Error(15000)));
            return;
        }
        sendEvent(new Event.DataPasswordEvent(this, sourceGuid, publicKey, privateKey));
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        if ((password == null) || (submit == null) || isDisposed()) {
            return;
        }
        // Each edit resets the submit form and enables the button only while the field holds text.
        submit.reset();
        submit.setEnabled(LangUtils.hasValue(password.getText()));
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        // do nothing
    }

    /**
     * Launches the prompt alone in its own shell and runs the SWT event loop until that shell is
     * closed.
     */
    public static void main(String[] args) {
        // The text instance must be set before any getString lookup that runs while the prompt is
        // built.
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());

        Display display = new Display();
        // Fonts are loaded with empty properties before any widget that uses them is created.
        CPFont.loadFonts(display, new Properties());

        Shell shell = new Shell(display, SWT.MIN | SWT.CLOSE | SWT.RESIZE);
        shell.setLayout(new GridLayout());
        shell.setBackground(CPColor.BACKGROUND);
        shell.setBackgroundMode(SWT.INHERIT_NONE);
        shell.setBackgroundImage(CPImage.getImage("window_bg"));

        // Generates a public key from a fixed password so the prompt has a key to check entries
        // against.
        PublicKey publicKey = PublicKey.generateKey("asdfasdf");

        RestoreDataPasswordPrompt mi = new RestoreDataPasswordPrompt(shell);
        mi.setPublicKey(1, publicKey);
        // create() runs after setPublicKey, so the key is in place before the prompt's controls
        // are built.
        mi.create();
        // Lets the prompt fill the shell's width without stretching vertically.
        new GridLayoutDataBuilder(mi).fill(true, false);

        shell.setSize(600, 300);
        shell.layout(true, true);
        shell.open();

        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
