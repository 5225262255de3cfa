/*
 * Paints a double-buffered composite as a filled round rectangle in the background color, outlined
 * in the portlet border color, sized to its client area. The drawing happens on every paint event,
 * and child controls are laid over it.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.utils.CPColor;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * The rounded white box around the restore panel of a guest restore window.
 */
public class GuestRestoreBorder extends AppComposite {

    /**
     * Width and height of the corner arcs, in pixels.
     */
    private static final int ARC = 15;

    public GuestRestoreBorder(final Composite parent) {
        // Double buffering avoids flicker when the rounded shape is repainted on resize.
        super(parent, null, SWT.DOUBLE_BUFFERED);
        addPaintListener(new PaintListener() {
            public void paintControl(final PaintEvent e) {
                final Rectangle area = getClientArea();
                // With a client area of one pixel or less, width - 1 would be zero or negative, so
                // nothing is drawn.
                if (area.width <= 1 || area.height <= 1) {
                    return;
                }
                e.gc.setAntialias(SWT.ON);
                e.gc.setBackground(CPColor.BACKGROUND);
                // The size is reduced by one because SWT outlines cover width + 1 and height + 1
                // pixels. That keeps the border inside the client area, for example 0 to 199 on a
                // 200-pixel-wide area.
                e.gc.fillRoundRectangle(0, 0, area.width - 1, area.height - 1, ARC, ARC);
                e.gc.setForeground(CPColor.PORTLET_BORDER);
                e.gc.drawRoundRectangle(0, 0, area.width - 1, area.height - 1, ARC, ARC);
            }
        });
    }
}
