/*
 * Small factories that create SWT labels, radio buttons and bordered text fields, applying an
 * optional font, color and listener. Any non-empty text is translated through CPText before it is
 * set.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.service.CPText;
import com.renrilin.utils.LangUtils;

import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Utility class providing convenience methods for the SWT components.
 */
public class CPUtil {
    public static final Logger log = Logger.getLogger(CPUtil.class.getName());

    /**
     * text is a key passed to CPText.getString, and null or empty text leaves the label blank. A
     * null font or color keeps the widget default. WRAP lets long text break once the layout gives
     * the label a width.
     */
    public static Label createLabel(Composite parent, String text, Font textFont, Color textColor) {
        Label lbl = new Label(parent, SWT.WRAP);
        if (LangUtils.hasValue(text)) {
            lbl.setText(CPText.getString(text));
        }
        if (textFont != null) {
            lbl.setFont(textFont);
        }
        if (textColor != null) {
            lbl.setForeground(textColor);
        }
        return lbl;
    }

    public static Label createLabel(Composite parent, String text, Font textFont) {
        return createLabel(parent, text, textFont, null);
    }

    public static Label createLabel(Composite parent, String text) {
        return createLabel(parent, text, null, null);
    }

    /**
     * When independant is true, the button gets its own FillLayout Composite. SWT radio buttons
     * that share a parent deselect each other, so this keeps the button out of its siblings'
     * group. The button's parent is then the new composite, so layout data belongs on getParent().
     */
    public static Button createRadioButton(Composite parent, boolean independant) {
        if (independant) {
            parent = new Composite(parent, SWT.NONE);
            parent.setLayout(new FillLayout());
        }
        return new Button(parent, SWT.RADIO);
    }

    public static Button createRadioButton(Composite parent) {
        return createRadioButton(parent, false);
    }

    /**
     * The listener is added after the initial text is set, so it is not notified of that text.
     */
    public static Text createTextInput(Composite parent, String text, Font textFont, Color textColor, ModifyListener listener) {
        Text textInput = new Text(parent, SWT.BORDER);
        if (LangUtils.hasValue(text)) {
            textInput.setText(CPText.getString(text));
        }
        if (textFont != null) {
            textInput.setFont(textFont);
        }
        if (textColor != null) {
            textInput.setForeground(textColor);
        }
        if (listener != null) {
            textInput.addModifyListener(listener);
        }
        return textInput;
    }
}
