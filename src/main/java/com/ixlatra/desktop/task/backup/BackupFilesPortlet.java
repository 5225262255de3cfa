/*
 * Shows the backup selection as a titled panel with one row per selected path, a total line and
 * footer buttons. The panel observes the config model and the scan statistics model. Config
 * updates refresh row names, toggle the change button and rebuild the rows when the path set no
 * longer matches the stored snapshot. Scan updates pass through to each row, which switches
 * between a progress indicator and its file count and size, and they also recompute the total and
 * enable scanning. The constructor processes the config update before the scan update because the
 * scan handler reads the path-set snapshot that the config handler creates.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.actions.ExecuteCommandAction;
import com.ixlatra.desktop.actions.LaunchFileBrowserAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupSelectionDialogAction;
import com.ixlatra.desktop.components.EllipsesLabel;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.ScanStatsModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.renrilin.backup.path.ScanPath;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.os.file.RemotePath;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class BackupFilesPortlet extends StyleableGroup implements IModelObserver {

    /**
     * The ID combines the panel class name with this class name and is passed to the superclass as
     * this group's identifier.
     */
    public static final String ID = BackupPanel.class.getSimpleName() + "." + BackupFilesPortlet.class.getSimpleName();

    private final ScanStatsModel scanStats;
    private final ConfigModel serviceConfig;
    private final AppComposite backupPanel;

    // main form
    private final GridFormBuilder form;

    /**
     * A cloned snapshot of the configured path set. It is compared with the live config to decide
     * whether the rows must be rebuilt.
     */
    private PathSet currentPathSet;
    /**
     * One entry per selected path, kept in path-set order and emptied when the rows are disposed.
     */
    private final List<BackupPathRow> rows = new ArrayList<BackupPathRow>();

    // file list form
    private final GridFormBuilder pathsForm;

    private final GridFormBuilder totalForm;
    private final Label totalSize;

    // footer form
    private final GridFormBuilder footerForm;
    private final Button changeButton;
    private final Button scanButton;

    public BackupFilesPortlet(AppComposite parent, AppComposite panel, ConfigModel serviceConfig, ScanStatsModel ss) {
        super(parent, ID, SWT.NONE);
        setBackgroundMode(SWT.INHERIT_DEFAULT);

        this.backupPanel = panel;
        this.serviceConfig = serviceConfig;
        this.serviceConfig.addObserver(this);
        this.scanStats = ss;
        this.scanStats.addObserver(this);

        // set style properties
        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(1);
        setTitle(getString("title"));

        // layout form...
        this.form = new CPGridFormBuilder(this);

        // create main pane
        this.pathsForm = form.createForm(4);

        // total
        this.totalForm = form.createForm(1);
        this.totalSize = totalForm.createLabel();
        totalSize.setFont(CPFont.DEFAULT_TITLE);

        // create footer pane
        this.footerForm = form.createForm(2);
        // Clicking this opens the backup selection settings dialog. It is hidden while the
        // configured path set is locked.
        this.changeButton = footerForm.createButton("changeButton");
        changeButton.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The action is handed to ActionManager rather than run inline.
                ActionManager.run(new ShowSettingsBackupSelectionDialogAction());
            }
        });

        scanButton = footerForm.createButton("scanButton");
        scanButton.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new ExecuteCommandAction("backup.scan"));
            }
        });

        // do the layout...
        handleModelUpdate(this.serviceConfig);
        // The config must be handled first, since it builds the rows and currentPathSet that the
        // scan-stats handler iterates and reads.
        handleModelUpdate(scanStats);
        layoutControls();
    }

    @Override
    public void layoutControls() {
        form.layout().margin(15, 16, 15, 15);

        pathsForm.layout().compact().spacing(5, 1);

        // paths
        form.layout(pathsForm).fill(true, false);

        // total
        form.layout(totalForm).fill(true, false);
        totalForm.layout().compact();
        totalForm.layout(totalSize).fill(true, false).align(SWT.RIGHT, -1);

        // footer
        form.layout(footerForm).fill(true, false);
        footerForm.layout().compact();

        // The change button is indented 15 px on Macintosh and 20 px on other systems.
        int moreMargin = SystemProperties.isOs(Os.Macintosh) ? 0 : 5;
        footerForm.layout(changeButton).indentX(15 + moreMargin);

        footerForm.layout(scanButton).fill(true, false).align(SWT.RIGHT, -1);

        // layout parent
        getParent().layout(true, true);
    }

    public void handleModelUpdate(ScanStatsModel model) {

        // Each row decides for itself whether it is the path currently being scanned.
        for (final BackupPathRow row : rows) {
            row.handleModelUpdate(model);
        }

        createTotalRow();

        // scanning is allowed only when idle and there are paths to scan
        final boolean enableScan = !model.isScanning() && !currentPathSet.isEmpty();
        scanButton.setEnabled(enableScan);

        // resize
        layout(true, true);
    }

    public void handleModelUpdate(ConfigModel model) {

        // Names are refreshed even when the rows are kept, so a change to the full-path display
        // setting reaches existing rows.
        for (final BackupPathRow row : rows) {
            row.updateName();
        }

        boolean pathsLocked = serviceConfig.getPathSet().isLocked();
        // A locked path set cannot be edited here, so the button that opens the selection dialog
        // is hidden.
        SWTUtil.setVisible(changeButton, !pathsLocked);

        // create grid based on current path set...
        if (currentPathSet == null
                || !currentPathSet.matches(serviceConfig.getPathSet().getValue())) {
            // only recreate the files if the config has changed...
            disposeChildren();
            // A rebuild replaces every row rather than patching the changed ones.
            createChildren();
        }

        // hide/show based on changes...
        form.layout(pathsForm).include(!rows.isEmpty());
        footerForm.layout(scanButton).include(!rows.isEmpty());

        // resize
        backupPanel.layout(true, true);
    }

    private void createChildren() {
        if (serviceConfig.getPathSet() == null) {
            return;
        }

        // The clone keeps the snapshot from changing along with later edits to the config, so
        // matches() can detect a real change.
        currentPathSet = (PathSet) serviceConfig.getPathSet().getValue().clone();
        if (currentPathSet == null) {
            return;
        }

        for (final Object element : currentPathSet.getAllPaths()) {

            final Path path = (Path) element;
            // Unselected paths in the set get no row.
            if (path.isSelected()) {
                final BackupPathRow row = new BackupPathRow(pathsForm, path);
                rows.add(row);
            }
        }
    }

    /**
     * Rows are disposed before the list is cleared, so their widgets leave pathsForm before
     * createChildren adds new ones.
     */
    private void disposeChildren() {
        if (!rows.isEmpty()) {
            for (final BackupPathRow row : rows) {
                row.dispose();
            }
            rows.clear();
        }
    }

    private void createTotalRow() {
        final int files = scanStats.getTotalFiles();
        final long size = scanStats.getTotalSize();

        // Totals come from the whole scan model, not from summing the rows.
        final String filesText = CPText.getPlural("file", files);
        final String sizeText = CPFormatter.getFileSizeString(size);

        final String totalText = getString("total", filesText, sizeText);
        totalSize.setText(totalText);

        // The total line is hidden until the scan has counted at least one file or byte, so it
        // stays hidden when both are 0.
        form.layout(totalForm).visible(files > 0 || size > 0);
    }

    private static class FilesToBackUp {

    }

    /**
     * An inner class because rows read the outer scanStats and serviceConfig. Each row adds icon,
     * name, files and size cells to the four-column pathsForm, plus a progress indicator that sits
     * in the last two cells.
     */
    public class BackupPathRow {
        // row
        private final Path path;
        private final GridFormBuilder form;
        private final Label icon;
        private final Link name;
        private final Label files;
        private final Label size;
        private final EllipsesLabel progress;

        // row data
        private boolean scanning;
        /**
         * The path's compare path is used as the argument to the file-browser action. When it has
         * no value, the name is plain text and not a link.
         */
        private final String cmd;
        private boolean directory;
        private boolean alias;

        public BackupPathRow(GridFormBuilder parent, Path path) {
            this.form = parent;
            this.path = path;

            this.cmd = this.path.getComparePath();

            // CONTROLS...

            icon = form.createLabel();
            this.directory = path.isDirectory();
            // Only RemotePath instances can be aliases, and other paths count as non-aliases. Both
            // flags are cached so the icon is replaced only when the scan reports different
            // values.
            this.alias = (path instanceof RemotePath) ? ((RemotePath) path).isAlias() : false;
            final Image img = FileUtils.getIcon(path);
            icon.setImage(img);
            GridLayoutDataBuilder.create(icon).size(img.getBounds().width, -1).align(
                    SWT.DEFAULT, SWT.TOP);

            name = form.createLink();
            GridLayoutDataBuilder.create(name).size(50, -1).align(SWT.DEFAULT, SWT.TOP).fill(
                    true, false);

            files = form.createLabel();
            GridLayoutDataBuilder.create(files).align(SWT.RIGHT, SWT.TOP);

            size = form.createLabel();
            GridLayoutDataBuilder.create(size).align(SWT.RIGHT, SWT.TOP);

            progress = new EllipsesLabel(form.getComposite());
            progress.setText("progress");
            // The progress indicator spans the files and size columns and starts hidden. It takes
            // their place while this path is being scanned.
            GridLayoutDataBuilder.create(progress).align(SWT.RIGHT, SWT.TOP).span(2, 1);
            SWTUtil.setVisible(progress, false);

            if (LangUtils.hasValue(cmd)) {
                name.addSelectionListener(new SelectionListener() {
                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) {
                    }

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        ActionManager.run(new LaunchFileBrowserAction(cmd));
                    }

                });
            }

            // update the image from the scan stats and set the name
            handleModelUpdate(scanStats);
            // The scan state is applied first so the icon reflects scan results before the name is
            // set.
            updateName();
        }

        public void dispose() {
            // The name link is used as the marker for the whole row: once it is disposed, all five
            // controls are assumed to be disposed.
            if (!name.isDisposed()) {
                icon.dispose();
                name.dispose();
                files.dispose();
                size.dispose();
                progress.dispose();
            }
        }

        public boolean isDisposed() {
            return name.isDisposed();
        }

        public void updateName() {
            final boolean showFullPath = serviceConfig.getConfig().serviceUI.showFullFilePath.getValue();
            final String pathName = serviceConfig.getDisplayName(path, showFullPath);
            if (LangUtils.hasValue(cmd)) {
                // The anchor tags make the whole name the clickable part of the Link; without them
                // no selection event would fire.
                name.setText("<a>" + pathName + "</a>");
            } else {
                name.setText(pathName);
            }
        }

        public void handleModelUpdate(ScanStatsModel ss) {
            // The count and size are cleared up front, so an empty model or a path with no scan
            // entry leaves both cells blank.
            files.setText("");
            size.setText("");

            if (ss.isEmpty()) {
                return;
            }

            final ScanPath currentScanPath = ss.getCurScanPath();
            final ScanPath scanPath = ss.getScanPath(path.getSafePath());
            if (scanPath == null) {
                return;
            }

            // The icon is rebuilt only when the scan's directory or alias flag differs from the
            // cached one, which avoids replacing the image on every update.
            if (directory != scanPath.isDirectory()
                    || alias != scanPath.isAlias()) {

                this.directory = scanPath.isDirectory();
                this.alias = scanPath.isAlias();
                // use the ScanPath values to pick the icon
                final Image img = FileUtils.getIcon(scanPath.getPath(), scanPath.isDirectory(), scanPath.isAlias());
                icon.setImage(img);
            }

            // The check compares references, so a path counts as current only when the model
            // returns the same ScanPath object for both lookups.
            final boolean isCurrent = currentScanPath == scanPath;
            // A row already showing progress that is still current returns early, so the progress
            // indicator is not restarted on every update.
            if (scanning == isCurrent && isCurrent) {
                return;
            }
            scanning = isCurrent;

            SWTUtil.setVisible(progress, scanning);
            SWTUtil.setVisible(files, !scanning);
            SWTUtil.setVisible(size, !scanning);

            if (scanning) {
                progress.start();
            } else {
                progress.stop();
                // update completed numbers
                if (scanPath.isScanned()) {
                    if (scanPath.isMissing()) {
                        // A missing path shows the missing text in the size column in error colour
                        // and leaves the files column empty.
                        final String txt = form.getString("missing");
                        size.setText(txt);
                        size.setForeground(CPColor.ERROR_TEXT);
                    } else {
                        final String filesText = CPText.getPlural("file", scanPath.getTotalFiles());
                        files.setText(filesText);
                        final String sizeText = CPFormatter.getFileSizeString(scanPath.getTotalSize());
                        size.setText(sizeText);
                        // The colour is reset to black because the same label may have been
                        // coloured as an error by an earlier update.
                        size.setForeground(CPColor._CommonColor.BLACK);
                    }
                }
            }
        }
    }
}
