/*
 * Modal prompt that collects a new private data password and makes it available through getResult.
 * OK stores the prompt's password and closes. Cancel clears the result and closes, so callers read
 * null on cancel. OK stays enabled only while the prompt holds a password. The dialog also grows
 * whenever the password prompt grows.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.i18n.Text;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SettingsSecuritySetupDataPasswordDialog extends CPDialog implements FormEvent.Listener {

    public static enum ButtonId {
        OK,
        CANCEL
    }

    /**
     * Text key prefix; the dialog uses ID plus ".private" as its key.
     */
    private static String ID = "Settings.Security.PrivateDataPassword";
    private static int WINDOW_WIDTH = 500;

    private CPGridFormBuilder form;
    private PasswordPrompt privatePassword;

    private SubmitForm submit;
    /**
     * Null until OK is pressed, and reset to null on cancel.
     */
    private String result;

    public SettingsSecuritySetupDataPasswordDialog(Shell parent) {
        super(parent, ID + ".private");
    }

    @Override
    public void createControls(final AppComposite app) {
        final SettingsSecuritySetupDataPasswordDialog self = this;
        form = new CPGridFormBuilder(app);
        form.layout().columns(2).margin(15, 15);
        form.addListeners(this);

        Label msg = form.createLabel("intro");
        form.layout(msg).span(2).fill(true, false);

        Label lbl = form.createLabel("password");
        form.layout(lbl).align(SWT.DEFAULT, SWT.TOP);
        // On macOS the password label is given an extra indent of -1, 8.
        if (SystemProperties.isOs(Os.Macintosh)) {
            form.layout(lbl).indent(-1, 8);
        }

        privatePassword = form.createPasswordPrompt();
        privatePassword.setMaxChars(128);
        privatePassword.setFont(CPFont.DEFAULT, CPFont.SMALL);
        form.layout(privatePassword).fill(true, false);
        privatePassword.addControlListener(new ControlListener() {
            private Point lastSize = null;

            // The first resize only records a baseline size. After that, any growth in width or
            // height grows the dialog by the difference. Example: going from 200x40 to 200x60
            // grows it by 0x20. A shrink is ignored and does not update lastSize, so growing back
            // to the earlier size adds nothing.
            public void controlResized(ControlEvent event) {
                if (lastSize == null) {
                    lastSize = privatePassword.getSize();
                    return;
                }

                Point newSize = privatePassword.getSize();
                if (lastSize.x < newSize.x || lastSize.y < newSize.y) {
                    Point diff =
                        new Point(newSize.x - lastSize.x, newSize.y - lastSize.y);
                    lastSize = newSize;
                    self.grow(diff);
                }
            }

            public void controlMoved(ControlEvent event) {
            }
        });

        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(2);
        submit.addListeners(this);
        // The initial state follows isModified, so OK stays disabled while the prompt has no
        // password.
        submit.setEnabled(isModified());

        layout(true, true);
    }

    @Override
    public Point getDefaultSize() {
        // Fixed width of 500; the height of -1 is the SWT.DEFAULT value.
        return new Point(WINDOW_WIDTH, -1);
    }

    public String getResult() {
        return result;
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        // The password is read before close() so the value is captured while the prompt still
        // exists.
        result = privatePassword.getPassword();
        close();
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        submit.setEnabled(isModified());
    }

    private boolean isModified() {
        return LangUtils.hasValue(privatePassword.getPassword());
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        result = null;
        close();
    }

    /**
     * Standalone harness: opens the dialog from a button and shows the result, or "null" when
     * there is none, in a label.
     */
    public static void main(String[] args) {
        Text.setInstance(CPText.getTextInstance());
        final AppComposite app = AppComposite.createApp();
        CPFont.loadFonts(app.getDisplay(), new Properties());
        Button b = new Button(app, SWT.BORDER);
        final Label l = new Label(app, SWT.NONE);
        b.setText("Show MessageBox");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                SettingsSecuritySetupDataPasswordDialog mb = new SettingsSecuritySetupDataPasswordDialog(app.getShell());
                mb.open();
                if (LangUtils.hasValue(mb.getResult())) {
                    l.setText(mb.getResult());
                } else {
                    l.setText("null");
                }
                app.layout(true, true);
            }
        });

        app.getShell().setSize(400, 300);
        app.run();
    }

}
