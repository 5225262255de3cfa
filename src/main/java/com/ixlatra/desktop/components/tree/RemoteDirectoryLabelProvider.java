/*
 * Supplies the icon and text for each node of the remote directory tree, where a node is either a
 * RemotePath or a LoadingNode placeholder. A placeholder gets no icon and a blank padded label.
 * The tree's PaintItem hook then asks isCustomCell, and when that returns true, paintCustomCell
 * draws a faded localized loading string over the blank space. The listener methods do nothing, so
 * label changes are never announced to the viewer.
 */
package com.ixlatra.desktop.components.tree;

import com.ixlatra.desktop.interfaces.ICustomCellPainter;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.renrilin.os.file.RemotePath;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;

public class RemoteDirectoryLabelProvider implements ILabelProvider, ICustomCellPainter {

    @Override
    public Image getImage(Object element) {
        if (element instanceof LoadingNode) {
            return null;
        }
        // Any element that is not a LoadingNode is cast to RemotePath, so an element of another
        // type would throw ClassCastException here.
        RemotePath path = (RemotePath) element;
        return FileUtils.getIcon(path);

    }

    @Override
    public String getText(Object element) {
        if (element instanceof LoadingNode) {
            return "                   "; // padding for the custom-painted loading text
        }
        RemotePath path = (RemotePath) element;
        // a root has no name of its own ("/" has an empty one): it shows its path
        return path.getParentPath() == null ? path.getSafePath() : path.getName();
    }

    @Override
    public boolean isCustomCell(TreeItem treeItem) {
        if (treeItem == null) {
            return false;
        }
        return treeItem.getData() instanceof LoadingNode;
    }

    @Override
    public void paintCustomCell(TreeItem treeItem, GC gc, int index, Rectangle cellBounds) {
        if (isCustomCell(treeItem)) {
            gc.setForeground(CPColor.FADED_TEXT);
            // The text is drawn 2 pixels below the cell's top edge, with a transparent background
            // so the row's own background shows through.
            gc.drawText(CPText.getString("loading"), cellBounds.x, cellBounds.y + 2, true);
        }
    }

    @Override
    public void addListener(ILabelProviderListener listener) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        // Returning false means property updates never force a label refresh.
        return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {

    }
}
