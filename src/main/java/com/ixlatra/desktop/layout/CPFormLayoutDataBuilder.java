/*
 * Adds CP-specific placement to form layout data, chiefly whiteBox, which fills a tab folder's
 * page area with a colour. The covariant spacing override keeps chained calls typed as this class,
 * so whiteBox stays reachable after spacing.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.FormLayoutDataBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Control;

/**
 * Form layout data with the CP extras.
 */
public class CPFormLayoutDataBuilder extends FormLayoutDataBuilder {

    /**
     * Inset of the white box from the tab folder's edges: past the tabs at the top, inside the
     * border elsewhere.
     */
    private static final int WHITE_BOX_TOP = 24;
    private static final int WHITE_BOX_INSET = 3;

    public CPFormLayoutDataBuilder() {
        super();
    }

    @Override
    public CPFormLayoutDataBuilder spacing(final int x, final int y) {
        super.spacing(x, y);
        return this;
    }

    /**
     * Makes this control a box of the colour behind the tab folder's pages, for platforms whose
     * tab folders paint a gray page background.
     */
    public CPFormLayoutDataBuilder whiteBox(final Control tabFolder, final Color color) {
        final Control box = getControl();
        box.setBackground(color);
        // Example: for a tab folder at x 0, y 0, 200 wide and 100 high, the box spans x 3 to 197
        // and y 24 to 97.
        left(new FormAttachment(tabFolder, WHITE_BOX_INSET, SWT.LEFT));
        top(new FormAttachment(tabFolder, WHITE_BOX_TOP, SWT.TOP));
        right(new FormAttachment(tabFolder, -WHITE_BOX_INSET, SWT.RIGHT));
        bottom(new FormAttachment(tabFolder, -WHITE_BOX_INSET, SWT.BOTTOM));
        // moveBelow puts the box under the tab folder in drawing order, so the folder and its tabs
        // stay visible on top.
        box.moveBelow(tabFolder);
        return this;
    }
}
