/*
 * Edits a sixteen-character alphanumeric key as four text fields of four characters each, with
 * labels between them. getKey returns the key lower-cased, and setKey fills the fields from a
 * validated string. Each field accepts at most four letters or digits, and typing the fourth
 * character in any field except the last moves focus to the next field through
 * handleEvent(ModifyEvent). A sixteen-character paste into the first field is split across all
 * four. setKey turns the traverse flag off while it writes, so its updates never move focus.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.util.CPValidation;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class KeyText extends AppComposite implements FormEvent.Listener {

    private static final int WIDTH = 45;
    private final GridFormBuilder form = new CPGridFormBuilder(this);
    private final GridFormBuilder editForm;
    private final Text one;
    private final Text two;
    private final Text three;
    private final Text four;
    /**
     * Cleared by setKey while it writes the fields, so the ModifyEvent handler ignores those
     * changes and focus stays where it is.
     */
    private boolean traverse = true;
    private String key;

    public KeyText(AppComposite parent) {
        super(parent, parent.getId(), SWT.NULL);

        // Seven columns: the four text fields plus the three labels between each pair.
        editForm = form.createForm(7);

        form.layout().compact();
        editForm.layout().compact();
        one = createTextInput(editForm);
        // A pasted full key is split across all four fields
        one.addVerifyListener(new VerifyListener() {
            @Override
            public void verifyText(VerifyEvent e) {
                // Input carrying a modifier key state is left to the normal handling, and no split
                // is attempted.
                if (e.stateMask != 0) {
                    return;
                }
                // Separators are removed before the length check. For example,
                // "abcd-efgh-ijkl-mnop" becomes "abcdefghijklmnop", and its 16 characters fill the
                // fields as abcd, efgh, ijkl and mnop.
                String text = e.text.replaceAll("[^a-zA-Z0-9]*", "");
                if (text.length() == 16) {
                    one.setText(text.substring(0, 4));
                    two.setText(text.substring(4, 8));
                    three.setText(text.substring(8, 12));
                    four.setText(text.substring(12));
                    four.traverse(SWT.TRAVERSE_TAB_NEXT);
                    // Cancels the original insertion, because the text has already been written
                    // into all four fields.
                    e.doit = false;
                }
            }
        });

        editForm.createLabel("!-");
        two = createTextInput(editForm);
        editForm.createLabel("!-");
        three = createTextInput(editForm);
        editForm.createLabel("!-");
        four = createTextInput(editForm);

        // The component listens to its own form, so a field that fills up can pass focus on.
        editForm.addListeners(this);
    }

    public void addListeners(FormEvent.Listener... listeners) {
        editForm.addListeners(listeners);
    }

    /**
     * Get the key as a lower case string
     */
    public String getKey() {
        StringBuilder key = new StringBuilder(16);
        key.append(one.getText());
        key.append(two.getText());
        key.append(three.getText());
        key.append(four.getText());
        // Empty fields add nothing, so a partly typed key comes back shorter than 16 characters.
        return key.toString().toLowerCase();
    }

    /**
     * Set the key.
     * 
     * @param key
     *            - Valid program key
     */
    public void setKey(String key) {
        traverse = false;
        try {

            // A key with no value, or one equal to the zero literal, clears all four fields and
            // skips validation.
            if (!LangUtils.hasValue(key) || "0000000000000000".equals(key)) {
                one.setText("");
                two.setText("");
                three.setText("");
                four.setText("");
                return;
            }

            // Make sure the key is valid
            if (!CPValidation.isValidRegistrationKey(key)) {
                // A key that fails validation leaves the fields unchanged.
                return;
            }

            one.setText(key.substring(0, 4));
            two.setText(key.substring(4, 8));
            three.setText(key.substring(8, 12));
            // substring(12) takes everything after the twelfth character, so any remainder beyond
            // four lands in the fourth field.
            four.setText(key.substring(12));
        } finally {
            // Restored in finally, so auto-advance resumes even when one of the early returns
            // leaves the method.
            traverse = true;
        }
    }

    private Text createTextInput(GridFormBuilder form) {
        Text t = form.createTextInput(WIDTH);
        TextFilter filter = new TextFilter(t);
        // The filter limits each field to four letters or digits and applies upper-casing.
        filter.setMaxChars(4);
        filter.setFilter("[a-zA-Z0-9]*");
        filter.setToUpper(true);
        return t;
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        if (!(event.getSource() instanceof Text)) {
            return;
        }

        if (!traverse) {
            return;
        }

        Text t = (Text) event.getSource();

        if (LangUtils.length(t.getText()) == 4) {
            // The last field keeps focus once it is full.
            if (t != four) {
                t.traverse(SWT.TRAVERSE_TAB_NEXT);
            }
        }
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
    }

    /**
     * Demo that fills the widget and shows the key read back through getKey in a label.
     */
    public static void main(String[] args) {
        AppComposite app = AppComposite.createApp();
        KeyText t = new KeyText(app);
        t.setKey("aaaabbbbccccdddd");

        Label l = new Label(app, SWT.NULL);
        l.setText(t.getKey());

        app.getShell().setSize(400, 300);
        app.run();
    }
}
