/*
 * Extends the JFace check box tree with an event publisher and custom cell painting. A PaintItem
 * listener checks whether the label provider is an ICustomCellPainter. If so, it asks the painter
 * whether a row's cell is custom and lets it draw over the tree's own drawing. Listeners register
 * through addListener and receive whatever sendEvent publishes.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.interfaces.ICustomCellPainter;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A check box tree that publishes events and observes models. Cells its label provider paints
 * itself (ICustomCellPainter) are painted by it.
 */
public class AppCheckboxTreeViewer extends CheckboxTreeViewer implements IModelObserver {

    private final Publisher publisher = new Publisher();

    public AppCheckboxTreeViewer(final Composite parent, final int style) {
        super(parent, style);
        getTree().addListener(SWT.PaintItem, new Listener() {
            public void handleEvent(final Event event) {
                final IBaseLabelProvider provider = getLabelProvider();
                if (provider instanceof ICustomCellPainter) {
                    final ICustomCellPainter painter = (ICustomCellPainter) provider;
                    final TreeItem item = (TreeItem) event.item;
                    // Rows without data are skipped, and only cells that the painter claims are
                    // touched.
                    if (item.getData() != null && painter.isCustomCell(item)) {
                        // over the cell as the tree drew it: from its image (its text when it shows
                        // none) to the end of its text; the check box left of the image stays
                        final Rectangle image = item.getImageBounds(event.index);
                        final Rectangle text = item.getTextBounds(event.index);
                        // Starts at the image when the cell shows one, otherwise at the text.
                        final int x = item.getImage(event.index) != null ? image.x : text.x;
                        // Clips from the image's left edge to the tree's right edge, so the
                        // painter cannot draw over the check box to the left.
                        event.gc.setClipping(image.x, event.y, getTree().getClientArea().width - image.x, event.height);
                        // Example: image.x 20, text.x 40 and text width 60 give a rectangle that
                        // starts at 20 and is 80 wide.
                        painter.paintCustomCell(item, event.gc, event.index,
                                new Rectangle(x, event.y, text.x + text.width - x, event.height));
                    }
                }
            }
        });
    }

    public void addListener(final IListener l, final Class<?>... eventClassTypes) {
        publisher.addListener(l, eventClassTypes);
    }

    public void sendEvent(final IEvent event) {
        publisher.send(event);
    }
}
