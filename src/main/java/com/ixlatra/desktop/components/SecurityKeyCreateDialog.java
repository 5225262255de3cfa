/*
 * Shows a dialog where the user types a passphrase twice and, on OK, turns the first entry's UTF-8
 * bytes into a PrivateKey that getResult returns. The first field is cut back so its UTF-8 form
 * never passes 56 bytes, and a label counts the bits used out of 448. The form and the button bar
 * call back into this class: each edit re-checks that both fields are non-empty and equal before
 * OK is enabled, submit builds the result and closes, and cancel clears the result and closes.
 * Callers read getResult after open returns, and it stays null unless a submit succeeded.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.utils.LangUtils;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SecurityKeyCreateDialog extends CPDialog implements FormEvent.Listener {
    private static final Logger log = Logger.getLogger(SecurityKeyCreateDialog.class.getName());

    private static final int WIDTH = 400;

    private CPGridFormBuilder form;
    private Label messageLabel;
    private Text key1Text;
    private Label counter;
    private Text key2Text;
    private SubmitForm submit;

    /**
     * Reset to null at the start of every submit and on cancel, so it holds a key only after a
     * successful OK.
     */
    private PrivateKey result;

    public SecurityKeyCreateDialog(Shell parent) {
        super(parent, "SecurityKey.Create");
    }

    @Override
    public void createControls(AppComposite view) {
        form = new CPGridFormBuilder(view);
        // Registers this dialog for the form's events, so edits in either field reach
        // handleEvent(ModifyEvent) below.
        form.addListeners(this);

        // message
        messageLabel = form.createLabel("message");
        Label lbl = form.skip();
        form.layout(lbl).span(3);

        // first key
        form.createLabel("key");
        key1Text = form.createTextInput(64);
        // Crops after each edit; setText fires this listener again, but the cropped text already
        // fits, so crop returns it unchanged and the loop stops.
        key1Text.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                String originalText = key1Text.getText();
                String newText = crop(originalText);
                if (!LangUtils.equals(originalText, newText)) {
                    key1Text.setText(newText);
                }
            }
        });

        // bits
        String bitsText = form.getString("bits", 0, 56 * 8);
        counter = form.createLabel();
        counter.setText(bitsText);

        // second key
        form.createLabel("repeat");
        key2Text = form.createTextInput(64);

        // buttons
        form.skip();

        // Three columns: caption, input, and the bit counter beside the first key.
        form.layout().columns(3);
        form.layout(messageLabel).span(3);
        form.layout(key1Text).size(WIDTH, -1);
        form.layout(counter).size(50, -1);
        form.layout(key2Text).size(WIDTH, -1);

        submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(2).fill(true, false);
        submit.addListeners(this);
        // OK starts disabled because both fields are empty; the modify handler enables it once
        // they match.
        submit.setEnabled(false);
    }

    /**
     * Drops one UTF-16 char from the end per call until the UTF-8 encoding fits in 56 bytes.
     * Example: 55 ASCII letters plus one 2-byte character make 57 bytes, so that character goes
     * and 55 bytes remain. If UTF-8 were unavailable the string is returned unchanged.
     */
    private String crop(String str) {
        try {
            byte[] finalBytes = str.getBytes("UTF-8");
            if (finalBytes.length <= 56) {
                return str;
            }
            str = str.substring(0, str.length() - 1);
            return crop(str);
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    public PrivateKey getResult() {
        return result;
    }

    /**
     * Builds the key from the first field only, which the modify handler has required to equal the
     * second before OK can be pressed; the bytes pass through PrivateKey.extendOrTrim before
     * construction. On an encoding failure the dialog stays open and result remains null.
     */
    public void handleEvent(FormEvent.SubmitEvent event) {
        try {
            result = null;
            String txt1 = key1Text.getText();
            byte[] bytes = txt1.getBytes("UTF-8");
            bytes = PrivateKey.extendOrTrim(bytes, true);
            result = new PrivateKey(bytes);
            close();
        } catch (UnsupportedEncodingException e) {
            log.log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * Runs after any edit of either field. Bits are 8 per UTF-8 byte, capped at 448: "abc" gives
     * 24, and an entry of more than 56 bytes still shows 448.
     */
    public void handleEvent(FormEvent.ModifyEvent event) {
        String txt1 = key1Text.getText();
        String txt2 = key2Text.getText();
        boolean ready = LangUtils.hasValue(txt1) && LangUtils.equals(txt1, txt2);
        submit.setEnabled(ready);

        long bits = 0;
        if (LangUtils.hasValue(txt1)) {
            try {
                byte[] bytes = txt1.getBytes("UTF-8");
                bits = 8 * bytes.length;
                if (bits > (56 * 8)) {
                    bits = 56 * 8;
                }
            } catch (UnsupportedEncodingException e) {
                log.log(Level.WARNING, e.getMessage(), e);
            }
        }

        String bitsText = form.getString("bits", bits, 56 * 8);
        counter.setText(bitsText);
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        result = null;
        close();
    }

    /**
     * Standalone harness: a button opens the dialog and prints the encoded key if one was created.
     */
    public static void main(String[] args) {
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());

        @SuppressWarnings("hiding")
        AppComposite app = AppComposite.createApp();

        Button btn = new Button(app, SWT.BORDER);
        btn.setText("Create Security Key");

        btn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                SecurityKeyCreateDialog dlg = new SecurityKeyCreateDialog(app.getShell());
                dlg.open();

                PrivateKey key = dlg.getResult();
                if (key != null) {
                    System.out.println(new String(key.encode()));
                }
            }
        });

        app.getShell().setSize(WIDTH, 300);
        app.run();
    }

}
