/*
 * Supplies the names, icons and custom painting for a tree of backup file nodes. The tree asks
 * isCustomCell whether a row needs special drawing, which is true for placeholder "loading" nodes,
 * ignored nodes and nodes whose file does not exist. It then calls paintCustomCell for those rows,
 * which draws faded text over a cleared background. Ignored nodes get an icon chosen by ignore
 * type, and the other nodes use the normal file icon.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.interfaces.ICustomCellPainter;
import com.ixlatra.desktop.model.BackupFileTreeNode;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.renrilin.os.file.RemotePath;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;

public class BackupFileTreeLabelProvider implements ILabelProvider, ICustomCellPainter {

    private static final Logger log = Logger.getLogger(BackupFileTreeLabelProvider.class.getName());

    @Override
    public Image getImage(Object element) {
        final BackupFileTreeNode node = (BackupFileTreeNode) element;
        // Loading placeholders have no file behind them, so they get no icon and only their faded
        // text is drawn.
        if (node.isLoadingNode()) {
            return null;
        }
        final RemotePath path = node.getRemotePath();
        final Image img = FileUtils.getIcon(path);
        return img;
    }

    @Override
    public String getText(Object element) {
        final BackupFileTreeNode node = (BackupFileTreeNode) element;
        final String text = node.getName();
        return text;
    }

    @Override
    public void addListener(ILabelProviderListener listener) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        // No property change ever forces a relabel, so labels only change when the viewer
        // refreshes the element itself.
        return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
    }

    @Override
    public boolean isCustomCell(TreeItem treeItem) {
        if (treeItem == null) {
            return false;
        }
        // An item whose data is not yet set is left to the default painter rather than cast and
        // read.
        final BackupFileTreeNode node = (BackupFileTreeNode) treeItem.getData();
        if (node == null) {
            return false;
        }
        return node.isLoadingNode() || node.isIgnore() || !node.exists();
    }

    /**
     * How far, in pixels, the loading and ignored backgrounds reach left of the column bounds.
     */
    private static int LEFT_OFFSET = 15;

    @Override
    public void paintCustomCell(TreeItem treeItem, GC gc, int columnIndex, Rectangle columnBounds) {
        final BackupFileTreeNode node = (BackupFileTreeNode) treeItem.getData();
        // The fill starts LEFT_OFFSET left of the column and is widened by the same amount, so its
        // right edge stays at the column's end; with x=40 and width 200 the fill runs from 25 to
        // 240.
        final int xOffset = columnBounds.x - LEFT_OFFSET;
        if (node.isLoadingNode()) {
            gc.fillRectangle(xOffset, columnBounds.y, columnBounds.width + LEFT_OFFSET, columnBounds.height);
            gc.setForeground(CPColor.FADED_TEXT);
            // Text goes 4 px right of the widened start and 2 px down, and the final true draws it
            // with a transparent background over the fill.
            gc.drawText(CPText.getString(BackupFileTreeLabelProvider.class.getSimpleName() + ".loading"), xOffset + 4,
                    columnBounds.y + 2, true);
        } else if (node.isIgnore()) {
            gc.fillRectangle(xOffset, columnBounds.y, columnBounds.width + LEFT_OFFSET, columnBounds.height);
            final Image icon = getIgnoreIcon(node);
            gc.drawImage(icon, columnBounds.x, columnBounds.y);
            gc.setForeground(CPColor.FADED_TEXT);
            // Text begins 4 px past the icon's width so it does not overlap the icon drawn at the
            // column's left edge.
            gc.drawText(treeItem.getText(), columnBounds.x + icon.getBounds().width + 4, columnBounds.y + 2, true);
        } else if (!node.exists()) {
            // Unlike the branches above, a missing file's fill stays within the column bounds.
            gc.fillRectangle(columnBounds.x, columnBounds.y, columnBounds.width, columnBounds.height);
            final Image icon = getImage(node);
            gc.drawImage(icon, columnBounds.x, columnBounds.y);
            gc.setForeground(CPColor.FADED_TEXT);
            gc.drawText(treeItem.getText(), columnBounds.x + icon.getBounds().width + 4, columnBounds.y + 2, true);
        }
    }

    private Image getIgnoreIcon(BackupFileTreeNode node) {
        assert node != null;
        assert node.isIgnore();

        // System ignore is tested first, so a node flagged as both system and user ignored shows
        // the system icon.
        if (node.isSystemIgnore()) {
            return CPImage.getImage("icon_non_selectable_system_file"); //$NON-NLS-1$
        } else if (node.isUserIgnore()) {
            return CPImage.getImage("icon_non_selectable_user_file"); //$NON-NLS-1$
        }
        // When neither flag is set, a warning is logged and the system icon is used as a fallback,
        // so the painter always gets an image.
        log.log(Level.WARNING, "Unable to determine ignore type.");
        return CPImage.getImage("icon_non_selectable_system_file");
    }

}
