/*
 * Places a composite's first two children: a wrapping status text at the top left, and right after
 * it a button at its preferred size. computeSize and layout use the same rule: a visible button
 * takes its width plus GAP from the width available, and the text wraps in what is left. Any
 * children beyond the second are ignored.
 */
package com.ixlatra.desktop.task.restore;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Lays out a restore job's status line: the first child, the status text, wraps in the width
 * left over by the second, the details button, which sits right after it at the top.
 */
public class RestoreJobStatusLayout extends Layout {

    /**
     * Pixels between the text and the button.
     */
    private static final int GAP = 4;

    @Override
    protected Point computeSize(final Composite composite, final int wHint, final int hHint, final boolean flushCache) {
        final Control[] children = composite.getChildren();
        if (children.length == 0) {
            // An empty composite reports its hints, or 0 where no hint was given.
            return new Point(wHint != SWT.DEFAULT ? wHint : 0, hHint != SWT.DEFAULT ? hHint : 0);
        }
        // An invisible or missing button takes no space, so the text may use the full width.
        final Point button = children.length > 1 && children[1].getVisible()
                ? children[1].computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache) : new Point(0, 0);
        final int buttonWidth = button.x > 0 ? button.x + GAP : 0;
        // For example, with wHint 300 and a button 80 wide, buttonWidth is 84 and the text wraps
        // in 216. The result is held to at least 1 so that a hint narrower than the button never
        // becomes zero or negative.
        final int textHint = wHint != SWT.DEFAULT ? Math.max(wHint - buttonWidth, 1) : SWT.DEFAULT;
        final Point text = children[0].computeSize(textHint, SWT.DEFAULT, flushCache);
        final int width = wHint != SWT.DEFAULT ? wHint : text.x + buttonWidth;
        // The height is whichever is taller, the wrapped text or the button.
        final int height = hHint != SWT.DEFAULT ? hHint : Math.max(text.y, button.y);
        return new Point(width, height);
    }

    @Override
    protected void layout(final Composite composite, final boolean flushCache) {
        final Control[] children = composite.getChildren();
        if (children.length == 0) {
            return;
        }
        final int width = composite.getClientArea().width;
        Point button = new Point(0, 0);
        if (children.length > 1 && children[1].getVisible()) {
            button = children[1].computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
        }
        final int buttonWidth = button.x > 0 ? button.x + GAP : 0;
        final int textWidth = Math.max(width - buttonWidth, 1);
        final Point text = children[0].computeSize(textWidth, SWT.DEFAULT, flushCache);
        // The text is narrowed to its own width, so the button follows short text directly: text
        // 50 wide puts the button at x = 54 rather than at the right edge.
        final int w = Math.min(text.x, textWidth);
        children[0].setBounds(0, 0, w, text.y);
        if (children.length > 1) {
            // A hidden button is still given bounds, of size 0 by 0 since button stays at (0, 0).
            children[1].setBounds(w + GAP, 0, button.x, button.y);
        }
    }
}
