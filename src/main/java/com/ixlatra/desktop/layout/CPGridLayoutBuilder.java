/*
 * Grid layout builder whose constructor applies the CP defaults; callers can still change margins
 * and spacing afterwards through the same builder calls.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.GridLayoutBuilder;

import org.eclipse.swt.widgets.Composite;

/**
 * Grid layout builder starting from the CP spacing: CPLayout.SPACING_TEXT between cells and no
 * margins.
 */
public class CPGridLayoutBuilder extends GridLayoutBuilder {

    public CPGridLayoutBuilder(final Composite composite) {
        super(composite);
        margin(0, 0);
        spacing(CPLayout.SPACING_TEXT, CPLayout.SPACING_TEXT);
    }
}
