/*
 * Builds a status-and-buttons row for a form: an optional cancel and submit button, an icon with a
 * message label, and a loader that takes the message's place while work runs. Callers drive it in
 * a cycle: setLoading when a submit starts, then showErrors, showSuccess or showWarning when it
 * ends, and reset to clear it. Each of those ends with setLoading(false), which hides the loader
 * and shows the message again. The error, warning and loading flags carry over between calls, so
 * an error stays shown until reset, and setEnabled will not re-enable buttons while loading.
 * Without a submit name the row has no buttons and only shows status.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.service.CPText;
import com.renrilin.i18n.Text;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormAdaptor;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

public class SubmitForm extends AppComposite {

    /**
     * Chooses whether the row shows a cancel button and what it says; a CANCEL-mode button is left
     * enabled during loading so the running action can still be cancelled.
     */
    public enum CancelMode {
        /** will hide the cancel button */
        NONE,
        /** will display "undo changes" and serves to undo changes and fire off the appropriate cancel event */
        UNDO,
        /** will display "cancel" and serves to cancel action and fire off the appropriate cancel event */
        CANCEL
    }

    /**
     * Demo listener used by main: any edit re-enables the buttons, a cancel clears the status and
     * both demo inputs, and a submit puts the row into loading.
     */
    public static class TestSubmitFormListener extends FormAdaptor {
        private final SubmitForm submitForm;
        private final org.eclipse.swt.widgets.Text error;
        private final org.eclipse.swt.widgets.Text warning;

        public TestSubmitFormListener(SubmitForm submitForm, org.eclipse.swt.widgets.Text error,
                org.eclipse.swt.widgets.Text warning) {
            this.submitForm = submitForm;
            this.error = error;
            this.warning = warning;
        }

        @Override
        public void handleEvent(FormEvent.ModifyEvent event) {
            submitForm.setEnabled(true);
        }

        @Override
        public void handleEvent(FormEvent.CancelEvent event) {
            submitForm.reset();
            error.setText("");
            warning.setText("");
        }

        @Override
        public void handleEvent(FormEvent.SubmitEvent event) {
            submitForm.setLoading();
        }

    }

    /**
     * Defaults to UNDO mode and a style of 4, which switches on the full-row span in the main
     * constructor.
     */
    public SubmitForm(AppComposite parent, String submitButtonName) {
        this(parent, submitButtonName, CancelMode.UNDO, 4);
    }

    public SubmitForm(AppComposite parent, String submitButtonName, CancelMode mode) {
        this(parent, submitButtonName, mode, 4);
    }

    public SubmitForm(AppComposite parent, String submitButtonName, CancelMode mode, int style) {
        super(parent, parent.getId(), style);

        // span the whole row when the parent uses a grid layout
        if (parent.getLayout() != null && parent.getLayout() instanceof GridLayout && (style & 4) != 0) {
            GridLayout layout = (GridLayout) parent.getLayout();
            new GridLayoutDataBuilder(this).fill(true, false)
                    .span(layout.numColumns)
                    .compact();
        }

        // Four columns hold icon, message, cancel and submit; with no submit name only icon and
        // message remain, so two columns.
        int columns = LangUtils.hasValue(submitButtonName) ? 4 : 2;
        form = new CPGridFormBuilder(this);
        form.layout()
                .columns(columns)
                .compact();

        // The loader is created but excluded from layout until setLoading(true) makes it visible.
        loader = form.createLoader("pleaseWait");
        form.layout(loader)
                .fill(true, false);
        form.layout(loader)
                .include(false);

        icon = form.createLabel();

        // Status/Error Text
        result = form.createLabel();
        // The message label takes all remaining space, so long errors push against the buttons
        // rather than the icon.
        form.layout(result)
                .fill(true, true)
                .indent(10, 0)
                .align(SWT.LEFT, SWT.CENTER);
        if (SystemProperties.isOs(Os.Linux)) {
            result.setFont(CPFont.SMALL);
        }

        // submit the form if everything is valid
        // reset the form if cancelled
        if (columns > 2) {

            // The label follows the mode; NONE also gets "button.cancel", but setCancelMode then
            // drops the button from layout.
            String cancelName = mode == CancelMode.UNDO ? "button.undoChanges" : "button.cancel";
            cancel = form.createCancelButton(cancelName);
            form.layout(cancel)
                    .align(SWT.RIGHT, SWT.BOTTOM);
            // Must run after cancel is created, because setCancelMode only adjusts layout when
            // cancel is non-null.
            setCancelMode(mode);
            submit = form.createSubmitButton(submitButtonName);
            form.layout(submit)
                    .align(SWT.RIGHT, SWT.BOTTOM);
            // Making submit the shell's default button lets Enter trigger it.
            getShell().setDefaultButton(submit);
            submit.setFocus();

        } else {
            // Both final buttons stay null here, so later methods check submit or cancel before
            // touching them.
            cancel = null;
            submit = null;
        }

        layout(true, true);
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // Without a height hint the height comes from the loader, not the message: a 20-pixel
        // loader gives 30, so the row keeps one height whether loading or showing text.
        Point p = super.computeSize(wHint, hHint, changed);
        if (hHint == SWT.DEFAULT) {
            p.y = loader.getHeight() + 10;
        }
        return p;
    }

    @Override
    public void setBackground(Color color) {
        result.setBackground(color);
        // Cancel exists whenever submit does, so checking submit covers both buttons.
        if (submit != null) {
            cancel.setBackground(color);
            submit.setBackground(color);
        }
        super.setBackground(color);
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Each listener is registered with the inner form builder that created the buttons.
     */
    public void addListeners(FormEvent.Listener... listeners) {
        for (FormEvent.Listener l : listeners) {
            form.addListeners(l);
        }
    }

    public void setLoading() {
        setLoading(true);
    }

    /**
     * Starting calls reset() first, which clears earlier errors and warnings. It then disables
     * submit, and cancel too unless in CANCEL mode. Stopping re-enables only a CANCEL-mode cancel;
     * submit stays disabled until setEnabled(true).
     */
    private void setLoading(boolean start) {
        if (start) {
            reset();
            if (submit != null) {
                submit.setEnabled(false);
                if (cancel != null && cancelMode != CancelMode.CANCEL) {
                    cancel.setEnabled(false);
                }
            }
            loader.start();
        } else {
            if (cancel != null && cancelMode == CancelMode.CANCEL) {
                cancel.setEnabled(true);
            }
            loader.stop();
        }
        loading = start;

        SWTUtil.setVisible(loader, start);
        SWTUtil.setVisible(result, !start);
        layout(true, true);
    }

    @Override
    public void setEnabled(boolean enable) {
        // While loading, enabling is ignored so buttons cannot come back mid-submit; disabling
        // still applies.
        if (enable && loading) {
            return;
        }
        if (submit != null) {
            if (submit.isEnabled() != enable) {
                submit.setEnabled(enable);
            }
            // A CANCEL-mode cancel is left alone and keeps the state setLoading gave it.
            if (cancelMode != CancelMode.CANCEL && cancel.isEnabled() != enable) {
                cancel.setEnabled(enable);
            }
        }
    }

    public void setSubmitButtonName(String name) {
        if (submit != null) {
            submit.setText(getString(name));
        }
    }

    public void resetCancelButtonName() {
        setCancelButtonName(null);
    }

    /**
     * A null or empty name restores the mode's default label key.
     */
    public void setCancelButtonName(String name) {
        if (cancel != null) {
            if (LangUtils.hasValue(name)) {
                cancel.setText(getString(name));
            } else {
                String cancelName = cancelMode == CancelMode.UNDO ? "button.undoChanges" : "button.cancel";
                cancel.setText(getString(cancelName));
            }
        }
    }

    /**
     * Shows the success message, unless an earlier error is still flagged or showSuccess is off.
     */
    public void showSuccess() {
        showErrors();
    }

    public void showErrors(String... errors) {
        // Every show call clears the warning flag; the error flag is set only here and cleared
        // only by reset.
        warning = false;

        boolean hasErrors = LangUtils.hasElements(errors);
        if (hasErrors) {
            // Each message is followed by a newline, so ("a", "b") gives "a\nb\n".
            StringBuilder b = new StringBuilder();
            for (String e : errors) {
                b.append(e);
                b.append("\n");
            }
            result.setText(b.toString());
            icon.setImage(CPImage.getImage("icon_status_severe"));
            result.setForeground(CPColor.ERROR_TEXT);
            error = true;
        } else if (!error) {
            // With showSuccess off, a success clears the row through reset instead of showing
            // success text.
            if (!showSuccess) {
                reset();
                return;
            }
            result.setText(getString("success"));
            icon.setImage(CPImage.getImage("icon_status_ok"));
            result.setForeground(CPColor.CP_GREEN);
        }
        // Ends loading so the message label is visible again in place of the loader.
        setLoading(false);
        getParent().layout(true, true);
    }

    public void showErrors(Collection<CPErrors.Error> errors) {
        List<String> errorStrings = new ArrayList<String>();
        for (CPErrors.Error e : errors) {
            // Each error is turned into text from its id and parameters before delegating to the
            // string version.
            errorStrings.add(Errors.get(e.getId(), (Object[]) e.getParams()));
        }
        showErrors(errorStrings.toArray(new String[0]));
    }

    public boolean isWarning() {
        return warning;
    }

    /**
     * w is a text key formatted with objects; isWarning reports the flag until the next show call
     * or reset.
     */
    public void showWarning(String w, Object... objects) {
        warning = true;
        icon.setImage(CPImage.getImage("icon_status_warning"));
        result.setText(getString(w, objects));
        result.setForeground(CPColor.FADED_TEXT);
        setLoading(false);
        getParent().layout(true, true);
    }

    /**
     * Clears both flags, stops loading and empties icon and text; setLoading(true) calls this
     * before starting.
     */
    public void reset() {
        error = false;
        warning = false;
        setLoading(false);
        icon.setImage(null);
        result.setText("");
        getParent().layout(true, true);
    }

    /**
     * May run before the buttons exist; it then only stores the mode.
     */
    public void setCancelMode(CancelMode mode) {
        this.cancelMode = mode;
        if (cancel != null) {
            // With NONE the cancel button is excluded and the message spans two columns to fill
            // its place, so icon, message and submit still fill four columns.
            form.layout(cancel)
                    .include(cancelMode != CancelMode.NONE);
            form.layout(result)
                    .span(cancelMode != CancelMode.NONE ? 1 : 2);
        }
    }

    public CancelMode getCancelMode() {
        return cancelMode;
    }

    /**
     * Demo app: Return shows the error text if any, else the warning text, else success, then
     * setEnabled(true) re-enables Save, which the submit left disabled.
     */
    public static void main(String[] args) {
        Text.setInstance(CPText.getTextInstance());

        final AppComposite app = AppComposite.createApp();
        final CPGridFormBuilder form = new CPGridFormBuilder(app);
        form.layout()
                .columns(2);
        form.createLabel("!Error:");
        final org.eclipse.swt.widgets.Text error = form.createTextInput(200);
        form.createLabel("!Warning:");
        final org.eclipse.swt.widgets.Text warning = form.createTextInput(200);
        final SubmitForm submitForm = form.createSubmitRow("!Save", CancelMode.NONE);
        form.layout(submitForm)
                .span(2);

        TestSubmitFormListener listener = new TestSubmitFormListener(submitForm, error, warning);
        form.addListeners(listener);
        submitForm.addListeners(listener);

        Button done = form.createButton("!Return");
        done.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (LangUtils.hasValue(error.getText())) {
                    submitForm.showErrors(error.getText());
                } else if (LangUtils.hasValue(warning.getText())) {
                    submitForm.showWarning("!" + warning.getText());
                } else {
                    submitForm.showSuccess();
                }
                submitForm.setEnabled(true);
            }
        });

        app.getShell()
                .setSize(600, 300);
        app.run();
    }

    private final CPGridFormBuilder form;
    private final Loader loader;
    private final Label icon;
    private final Label result;
    /**
     * Cancel and submit are both null when the row was built without a submit name.
     */
    private final Button cancel;
    private final Button submit;

    /**
     * Stays null when no buttons were built, since the constructor sets it only alongside them.
     */
    private CancelMode cancelMode;
    private boolean loading = false;
    private boolean warning = false;
    /**
     * Stays true from a showErrors with messages until reset, so later success calls do not
     * replace the error.
     */
    private boolean error = false;
    /**
     * When false, a success clears the row instead of showing the success message.
     */
    private boolean showSuccess = true;

    public void setShowSuccess(boolean show) {
        showSuccess = show;
    }

    public boolean isShowSuccess() {
        return showSuccess;
    }

}
