/*
 * A custom SWT layout that finds its children by type and layout data rather than by their order.
 * It stacks the logo and the optional command field from the top, tracking the next free row in
 * top. The left column and the detail region then share the remaining height. The box and the
 * detail area get the same rectangle, with the detail area inset inside the box.
 */
package com.ixlatra.desktop.view;

import com.ixlatra.desktop.components.DetailAreaComposite;
import com.ixlatra.desktop.layout.CPLayout;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.util.SWTUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;

/**
 * Lays out the main window: the logo on top, the command field (when shown) under it, the left
 * column whose width is its Integer layout data, and the detail area on the right inside the
 * detail box, which lies under it.
 */
public class MainWindowLayout extends Layout {

    /**
     * Gap in pixels between the box's edges and the detail area on every side.
     */
    private static final int INSET = 6;

    @Override
    protected Point computeSize(final Composite composite, final int wHint, final int hHint, final boolean flushCache) {
        // Children are not measured: the preferred size is always the fixed window size, and only
        // a hint that is not SWT.DEFAULT replaces the matching side.
        final Point size = new Point(CPLayout.WINDOW_SIZE.x, CPLayout.WINDOW_SIZE.y);
        if (wHint != SWT.DEFAULT) {
            size.x = wHint;
        }
        if (hHint != SWT.DEFAULT) {
            size.y = hHint;
        }
        return size;
    }

    @Override
    protected void layout(final Composite composite, final boolean flushCache) {
        final Rectangle area = composite.getClientArea();
        ImageWidget logo = null;
        Text command = null;
        DetailAreaComposite box = null;
        Control left = null;
        Control detail = null;
        // The order of the tests matters: a Text or DetailAreaComposite is claimed before the
        // Integer test, so neither can become the left column. When several children match one
        // role, the last one wins.
        for (final Control c : composite.getChildren()) {
            if (c instanceof ImageWidget) {
                logo = (ImageWidget) c;
            } else if (c instanceof Text) {
                command = (Text) c;
            } else if (c instanceof DetailAreaComposite) {
                box = (DetailAreaComposite) c;
            } else if (c.getLayoutData() instanceof Integer) {
                left = c;
            } else if (c instanceof Composite) {
                detail = c;
            }
        }

        final int margin = CPLayout.MARGIN;
        int top = margin;
        if (logo != null) {
            final Point p = logo.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
            logo.setBounds(area.x + margin, area.y + margin, p.x, p.y);
            // Example: margin 10 and a logo 40 high give top = 10 + 40 + 5 = 55, the logo's bottom
            // plus half a margin.
            top = margin + p.y + margin / 2;
        }
        // A hidden command field takes no room, so the rows below move up.
        if (command != null && SWTUtil.isVisible(command)) {
            final Point p = command.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
            command.setBounds(area.x + margin, area.y + top, Math.max(area.width - 2 * margin, 0), p.y);
            top += p.y + margin / 2;
        }

        int leftWidth = 0;
        if (left != null) {
            leftWidth = (Integer) left.getLayoutData();
            // The left column starts at the client area's left edge with no margin and runs from
            // top down to one margin above the bottom.
            left.setBounds(area.x, area.y + top, leftWidth, Math.max(area.height - top - margin, 0));
        }

        final int x = area.x + leftWidth;
        // Example: area width 800, left width 200, margin 10 gives width 590 for the box, starting
        // at x = 200. Negative results are clamped to 0.
        final int width = Math.max(area.width - leftWidth - margin, 0);
        final int height = Math.max(area.height - top - margin, 0);
        if (box != null) {
            box.setBounds(x, area.y + top, width, height);
            // the box is drawn behind the detail area
            if (detail != null) {
                // moveBelow is done on every layout pass, so the box stays under the detail area
                // in z-order whatever order the children were created in.
                box.moveBelow(detail);
            }
        }
        if (detail != null) {
            // The detail area is shrunk by INSET on each side and, when a box is present, also by
            // its shadow on the right and bottom. Example: width 590 gives 590 − 12 − SHADOW.
            final int shadow = box != null ? DetailAreaComposite.SHADOW : 0;
            detail.setBounds(x + INSET, area.y + top + INSET, Math.max(width - 2 * INSET - shadow, 0),
                    Math.max(height - 2 * INSET - shadow, 0));
        }
    }
}
