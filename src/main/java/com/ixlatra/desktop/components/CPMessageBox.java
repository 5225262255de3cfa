/*
 * Overrides getFont of the library MessageBox so that it returns the desktop's shared default
 * font.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.MessageBox;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Shell;

/**
 * Message box in the desktop's default font.
 */
public class CPMessageBox extends MessageBox {

    public CPMessageBox(final Shell parent) {
        super(parent);
    }

    @Override
    public Font getFont() {
        return CPFont.DEFAULT;
    }
}
