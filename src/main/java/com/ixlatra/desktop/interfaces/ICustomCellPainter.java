/*
 * isCustomCell picks which tree items are drawn by hand; paintCustomCell draws one column of such
 * an item into bounds with the given GC.
 */
package com.ixlatra.desktop.interfaces;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A label provider that paints some tree cells itself.
 */
public interface ICustomCellPainter {

    boolean isCustomCell(TreeItem treeItem);

    void paintCustomCell(TreeItem treeItem, GC gc, int column, Rectangle bounds);
}
