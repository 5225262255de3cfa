/*
 * Modal message dialog configured through chained setters before open(). createControls puts the
 * message on a full-width top row and the buttons on the row below. A spacer cell that fills
 * horizontally pushes the buttons to the right. Pressing a button stores its ButtonId and closes
 * the dialog, and getResult reads that value after open() returns. The result starts as the
 * default button, so closing the window without pressing a button reports the default. Button
 * order depends on the operating system and on the reverse flag.
 */
package com.renrilin.swt.component;

import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class MessageBox extends Dialog {

    private String message;

    public enum ButtonStyle {
        OK, OKCANCEL, YESNO, NONE
    }

    public enum ButtonId {
        OK, CANCEL, YES, NO
    }

    private ButtonStyle buttonStyle = ButtonStyle.OK;
    /**
     * Starts as OK and is overwritten by setDefaultButton and by button presses.
     */
    private ButtonId result = ButtonId.OK;
    private ButtonId defaultButton = null;

    private boolean reverse = false;

    public MessageBox(Shell parent) {
        super(parent);
    }

    /**
     * Any positive size makes Dialog.open wrap the content in a nested form of this size.
     */
    @Override
    public Point getDefaultSize() {
        return new Point(500, 150);
    }

    /**
     * Must be called before open(), which copies the text into the shell.
     */
    public MessageBox setTitle(String title) {
        this.setText(title);
        return this;
    }

    public String getMessage() {
        return this.message;
    }

    public MessageBox setMessage(String message) {
        this.message = message;
        return this;
    }

    public boolean isReverse() {
        return this.reverse;
    }

    public MessageBox setReverse(boolean reverse) {
        this.reverse = reverse;
        return this;
    }

    public ButtonStyle getButtonStyle() {
        return this.buttonStyle;
    }

    /**
     * A null style becomes NONE. A default button is chosen only if none is set yet: OK for OK,
     * CANCEL for OKCANCEL, NO for YESNO, and none for NONE. A later explicit setDefaultButton
     * still overrides this choice.
     */
    public MessageBox setButtonStyle(ButtonStyle buttonStyle) {
        this.buttonStyle = buttonStyle;
        if (this.buttonStyle == null) {
            this.buttonStyle = ButtonStyle.NONE;
        }
        if (this.defaultButton == null) {
            if (ButtonStyle.OK.equals(this.buttonStyle)) {
                this.setDefaultButton(ButtonId.OK);
            } else if (ButtonStyle.OKCANCEL.equals(this.buttonStyle)) {
                this.setDefaultButton(ButtonId.CANCEL);
            } else if (ButtonStyle.YESNO.equals(this.buttonStyle)) {
                this.setDefaultButton(ButtonId.NO);
            }
        }
        return this;
    }

    public ButtonId getDefaultButton() {
        return this.defaultButton;
    }

    public void setDefaultButton(ButtonId defaultButton) {
        this.defaultButton = defaultButton;
        // Tying the result to the default makes dismissal without a click return the default. A
        // null default makes getResult() return null in that case.
        this.result = this.defaultButton;
    }

    @Override
    public void createControls(AppComposite app) {
        GridFormBuilder form = new GridFormBuilder(app);
        // One column per button plus one spacer column. For example, YESNO gives 3 columns and
        // NONE gives 1.
        final int COLS = this.getButtonCount(this.buttonStyle) + 1;
        form.layout().columns(COLS).margin(20, 20, 20, 10);

        Label msg = form.createLabel();
        msg.setText(this.getMessage());
        form.layout(msg).span(COLS).fill(true, true);

        Label skip = form.skip();
        form.layout(skip).fill(true, false);

        List<ButtonId> buttons = this.getButtons();
        for (final ButtonId id : buttons) {
            Button b = form.createButton(this.getButtonName(id));
            b.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // The loop variable is final, so each handler keeps its own ButtonId.
                    MessageBox.this.result = id;
                    MessageBox.this.close();
                }
            });
            if (id.equals(this.defaultButton)) {
                // Registers the button as the shell's default, which the platform triggers with
                // Enter.
                getShell().setDefaultButton(b);
            }
        }
        form.layout(true, true);
    }

    public ButtonId getResult() {
        return this.result;
    }

    /**
     * On Windows the affirmative button comes first, elsewhere it comes last, and reverse flips
     * the list afterwards. For example, YESNO on Linux gives NO, YES, and with reverse it gives
     * YES, NO. NONE gives an empty list.
     */
    private List<ButtonId> getButtons() {
        List<ButtonId> buttons = new ArrayList<ButtonId>();
        if (ButtonStyle.OK.equals(this.buttonStyle)) {
            buttons.add(ButtonId.OK);

        } else if (ButtonStyle.OKCANCEL.equals(this.buttonStyle)) {
            if (SystemProperties.getOs().equals(Os.Windows)) {
                buttons.add(ButtonId.OK);
                buttons.add(ButtonId.CANCEL);
            } else {
                buttons.add(ButtonId.CANCEL);
                buttons.add(ButtonId.OK);
            }
        } else if (ButtonStyle.YESNO.equals(this.buttonStyle)) {
            if (SystemProperties.getOs().equals(Os.Windows)) {
                buttons.add(ButtonId.YES);
                buttons.add(ButtonId.NO);
            } else {
                buttons.add(ButtonId.NO);
                buttons.add(ButtonId.YES);
            }
        }
        if (this.reverse) {
            Collections.reverse(buttons);
        }
        return buttons;
    }

    private int getButtonCount(ButtonStyle style) {
        if (ButtonStyle.OK.equals(style)) {
            return 1;
        } else if (ButtonStyle.OKCANCEL.equals(style) || ButtonStyle.YESNO.equals(style)) {
            return 2;
        }
        return 0;
    }

    /**
     * Any id other than OK, YES or NO, including CANCEL, maps to "button.cancel".
     */
    private String getButtonName(ButtonId id) {
        if (ButtonId.OK.equals(id)) {
            return "button.ok";
        } else if (ButtonId.YES.equals(id)) {
            return "button.yes";
        } else if (ButtonId.NO.equals(id)) {
            return "button.no";
        } else
            return "button.cancel";

    }

    /**
     * Demo: shows a reversed YES/NO box and writes the chosen ButtonId name into a label.
     */
    public static void main(String[] args) {
        final AppComposite app = AppComposite.createApp();

        Button b = new Button(app, SWT.BORDER);
        final Label l = new Label(app, SWT.NONE);
        b.setText("Show MessageBox");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                MessageBox mb = new MessageBox(app.getShell());
                mb.setTitle("Title").setMessage(
                    "Removing this friend will permanently delete ALL your backup files on ALL of their computers."
                            + " This decision is final and permanent.").setReverse(true).setButtonStyle(
                    ButtonStyle.YESNO);
                mb.open();
                // open() has returned only after disposal, so the result is final here.
                ButtonId id = mb.getResult();
                l.setText(id.name());
                app.layout(true, true);
            }
        });

        app.getShell().setSize(400, 300);
        app.run();
    }
}
