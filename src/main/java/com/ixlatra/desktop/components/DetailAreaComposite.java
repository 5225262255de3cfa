/*
 * Paints a rounded background box on each paint event, sized to the client area. When the shadow
 * is on, the box shrinks by SHADOW in each direction and a translucent copy is drawn under it,
 * offset by SHADOW. A selected task index then squares off the top-left corner. The setters only
 * store state and call redraw, so the next paint picks up the change.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.view.MainWindow;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * The rounded box behind the detail panels, with a drop shadow when the shadow is on. While a
 * task of the task list is selected the box is squared off on its left top corner, where it meets
 * the selected tab.
 */
public class DetailAreaComposite extends AppComposite {

    public static final int SHADOW = 4;
    private static final int ARC = 15;

    private boolean shadowOn = true;
    private int taskListIndex = -1;

    public DetailAreaComposite(final Composite parent, final int style) {
        // Double buffering is added to whatever style the caller passes, so every repaint is drawn
        // off screen first.
        super(parent, null, style | SWT.DOUBLE_BUFFERED);
        addPaintListener(new PaintListener() {
            public void paintControl(final PaintEvent e) {
                paint(e.gc);
            }
        });
    }

    public void setShadowOn(final boolean shadowOn) {
        this.shadowOn = shadowOn;
        redraw();
    }

    /**
     * No task selected.
     */
    public void reset() {
        taskListIndex = -1;
        redraw();
    }

    public void handleEvent(final MainWindow.Event.TaskSelectedEvent event) {
        taskListIndex = event.getTaskListIndex();
        redraw();
    }

    private void paint(final GC gc) {
        gc.setAntialias(SWT.ON);
        final Rectangle area = getClientArea();
        // Example: a 200 by 100 client area with the shadow on gives a 196 by 96 box, and the
        // shadow box at (4, 4) reaches the far edges.
        final int w = area.width - (shadowOn ? SHADOW : 0);
        final int h = area.height - (shadowOn ? SHADOW : 0);
        // A client area no larger than the shadow leaves nothing to draw.
        if (w <= 0 || h <= 0) {
            return;
        }
        if (shadowOn) {
            gc.setBackground(CPColor.FADED_TEXT);
            gc.setAlpha(60);
            gc.fillRoundRectangle(SHADOW, SHADOW, w, h, ARC, ARC);
            // Alpha goes back to opaque before the main box is drawn, or the box would be
            // translucent too.
            gc.setAlpha(255);
        }
        gc.setBackground(CPColor.BACKGROUND);
        gc.fillRoundRectangle(0, 0, w, h, ARC, ARC);
        if (taskListIndex >= 0) {
            // An ARC by ARC square in the background colour covers the rounding of the top-left
            // corner only; the -1 set by reset leaves all four corners round.
            gc.fillRectangle(0, 0, ARC, ARC);
        }
    }
}
