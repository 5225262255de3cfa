/*
 * Supplies the icons and text for the restore file tree's three columns (name, size and backup
 * date), and paints the cells of special rows itself. Each row is a RestoreFileTreeNode and is
 * either a file node, a version of a file, the search node, or a placeholder that is loading,
 * empty or unavailable. The viewer calls getColumnImage and getColumnText for ordinary cells. It
 * calls paintCustomCell for rows that isCustomCell accepts. The panel is consulted only for the
 * source computer when labeling a root path. getString looks up texts under this class's name
 * first and then falls back to the bare key.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.interfaces.ICustomCellPainter;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.RestoreFileTreeNode;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;

public class RestoreFileTreeLabelProvider implements ITableLabelProvider, ICustomCellPainter {

    /**
     * Read only to get the source computer in getNameLabel.
     */
    final RestorePanel panel;

    public RestoreFileTreeLabelProvider(RestorePanel panel) {
        this.panel = panel;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
     */
    @Override
    public Image getColumnImage(Object item, int column) {
        // Only the name column carries an icon.
        if (column != 0) {
            return null;
        }

        RestoreFileTreeNode node = (RestoreFileTreeNode) item;
        Version version = node.getVersion();
        FileVersion file = node.getFileVersion();

        // Checks run in order: version nodes first, then the search node, then file nodes. A node
        // matching none of these, such as a placeholder, gets no icon.
        if (version != null) {
            if (version.isDeleted()) {
                return CPImage.getImage("icon_deleted_file");
            } else {
                return CPImage.getImage("icon_version");
            }
        } else if (node.isSearchNode()) {
            return CPImage.getImage("icon_search_small");
        } else if (file != null) {
            // A file whose own version is deleted gets the deleted icon before any folder or file
            // icon is chosen.
            if (file.getVersion().isDeleted()) {
                return CPImage.getImage("icon_deleted_file");
            }

            // Bundles are treated as files here and get the file icon for their path. The symlink
            // flag is passed to both icon lookups.
            if (file.isDirectoryAndNotBundle()) {
                return FileUtils.getFolderIcon(file.getBackupFile().getSourcePath(), file.isSymlink());
            }
            return FileUtils.getFileIcon(file.getBackupFile().getSourcePath(), file.isSymlink());
        }
        return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
     */
    @Override
    public String getColumnText(Object item, int column) {
        RestoreFileTreeNode node = (RestoreFileTreeNode) item;

        // Column order is name, size, backup date; any other column is blank.
        switch (column) {
            case 0:
                return getNameLabel(node);
            case 1:
                return getSizeLabel(node);
            case 2:
                return getBackupDateLabel(node);
            default:
                return "";
        }
    }

    private String getNameLabel(RestoreFileTreeNode node) {
        Version version = node.getVersion();
        FileVersion fileVersion = node.getFileVersion();

        if (fileVersion != null) {
            // Nodes with no parent and direct children of the search node show an abbreviated full
            // path. Nested files show just their file name.
            if ((node.getParent() == null) || ((RestoreFileTreeNode) node.getParent()).isSearchNode()) {
                String path = fileVersion.getBackupFile().getSourcePath();

                // On a Mac, keep "/" as is for non-self restores instead of abbreviating it.
                ComputerModel src = this.panel.getSource();

                if (("/".equals(path)) && SystemProperties.isOs(Os.Macintosh) && (src != null) && !src.isSelf()) {
                    return "/";
                }
                return FileUtils.getAbbreviatedPath(fileVersion.getBackupFile().getSourcePath());
            }
            return FileUtils.getFileName(fileVersion.getBackupFile().getSourcePath());
        } else if (version != null) {
            // Version rows are named by the source's last-modified time, while their date column
            // shows the backup timestamp.
            return CPFormatter.getLongDateString(version.getSourceLastModified());
        } else if (node.isSearchNode()) {
            if (node.isSearching()) {
                return getString("searching");
            } else {
                // The result count is the number of children; three hits give
                // getString("searchResults", 3).
                int searchResults = node.getChildren().size();
                return getString("searchResults", searchResults);
            }
        }
        return "";
    }

    private String getSizeLabel(RestoreFileTreeNode node) {
        Version version = node.getVersion();
        FileVersion fileVersion = node.getFileVersion();

        // Versions always show a size, and file nodes show one unless they are directories. All
        // other rows, including folders, stay blank.
        if (version != null) {
            return CPFormatter.getFileSizeString(node.getSize());
        } else if ((fileVersion != null) && !fileVersion.getBackupFile().isDirectory()) {
            return CPFormatter.getFileSizeString(node.getSize());
        } else {
            return "";
        }
    }

    private String getBackupDateLabel(RestoreFileTreeNode node) {
        Version version = node.getVersion();
        FileVersion fileVersion = node.getFileVersion();
        // Versions show their own timestamp and file nodes show the timestamp of their file
        // version; other rows are blank.
        if (version != null) {
            return CPFormatter.getLongDateString(version.getTimestamp());
        } else if (fileVersion != null) {
            return CPFormatter.getLongDateString(fileVersion.getTimestamp());
        }
        return "";
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
     */
    @Override
    public void addListener(ILabelProviderListener listener) {
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
     */
    @Override
    public void dispose() {
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang.Object, java.lang.String)
     */
    @Override
    public boolean isLabelProperty(Object element, String property) {
        // Returning false tells the viewer that no property change requires relabeling an element.
        return false;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
     */
    @Override
    public void removeListener(ILabelProviderListener listener) {
    }

    /* (non-Javadoc)
     * @see com.ixlatra.desktop.interfaces.ICustomCellPainter#isCustomCell(org.eclipse.swt.widgets.TreeItem)
     */
    @Override
    public boolean isCustomCell(TreeItem treeItem) {
        RestoreFileTreeNode node = (RestoreFileTreeNode) treeItem.getData();
        // Deleted versions, placeholder nodes and the search node are painted here. A file node
        // whose version is deleted is not, and only gets the deleted icon.
        if (((node.getVersion() != null) && node.getVersion().isDeleted()) || node.isEmptyNode() || node.isLoadingNode()
                || node.isSearchNode() || node.isUnavailableNode()) {
            return true;
        }

        return false;
    }

    /* (non-Javadoc)
     * @see com.ixlatra.desktop.interfaces.ICustomCellPainter#paintCustomCell(org.eclipse.swt.widgets.TreeItem, org.eclipse.swt.graphics.GC, int, org.eclipse.swt.graphics.Rectangle)
     */
    @Override
    public void paintCustomCell(TreeItem treeItem, GC gc, int column, Rectangle drawArea) {
        RestoreFileTreeNode node = (RestoreFileTreeNode) treeItem.getData();
        int cellX = drawArea.x;
        Image icon;

        // For deleted versions only the item's text color changes; the cell itself is left to the
        // default drawing.
        if ((node.getVersion() != null) && node.getVersion().isDeleted()) {
            // deleted version
            Color deletedColor = CPColor.FADED_TEXT;
            // The color is assigned only when it differs, so repeated paints of the same row leave
            // the item unchanged.
            if (!deletedColor.equals(treeItem.getForeground())) {
                treeItem.setForeground(deletedColor);
            }
        } else if (node.isLoadingNode() || node.isEmptyNode() || node.isUnavailableNode()) {
            // placeholder nodes draw their label only in the first column
            if (column == 0) {
                // Clears the cell before drawing, at least 15 pixels wide even when the cell is
                // narrower.
                gc.fillRectangle(cellX, drawArea.y, Math.max(drawArea.width, 15), drawArea.height);
                gc.setForeground(CPColor.FADED_TEXT);

                // Defaults to the empty label. Unavailable nodes use the name of their reason and
                // loading nodes use the loading label.
                String text = getString("empty");

                if (node.isUnavailableNode()) {
                    RestorePanel.UnavailableReason reason = node.getUnavailableReason();
                    text = RestorePanel.getUnavailableReasonName(reason);
                } else if (node.isLoadingNode()) {
                    text = getString("loading");
                }

                // Drawn transparently, inset 4 pixels from the left and 2 from the top.
                gc.drawText(text, cellX + 4, drawArea.y + 2, true);
            }
        } else if (node.isSearchNode() && (column == 0)) {
            // gray out the search node label; paint a little past the cell in case the label runs into the next column
            gc.fillRectangle(cellX, drawArea.y, drawArea.width + 15, drawArea.height);
            icon = treeItem.getImage();

            // place the label just past the icon
            int labelX = cellX + icon.getBounds().width + 4;
            int labelY = drawArea.y + 2;
            gc.drawImage(icon, cellX, drawArea.y);
            gc.setForeground(CPColor.FADED_TEXT);
            gc.drawText(treeItem.getText(), labelX, labelY, true);
        }
    }

    /**
     * Looks up the key prefixed with this class's simple name, such as
     * RestoreFileTreeLabelProvider.loading. A result that starts and ends with "!" is treated as
     * missing, and the bare key is looked up instead.
     */
    public String getString(String key, Object... objects) {
        String result = CPText.getString(RestoreFileTreeLabelProvider.class.getSimpleName() + "." + key, objects);
        if (result.startsWith("!") && result.endsWith("!")) {
            result = CPText.getString(key, objects);
        }
        return result;
    }
}
