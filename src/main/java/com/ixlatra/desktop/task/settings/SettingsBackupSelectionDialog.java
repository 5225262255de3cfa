/*
 * Shows a resizable, application-modal dialog whose only content is a file selection component
 * that fills the whole area. The dialog closes when that component raises its close event. Its
 * default size is a fixed 450px width and the parent's client height less 50px.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.desktop.components.BackupFileSelectionComponent;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

public class SettingsBackupSelectionDialog extends CPDialog implements BackupFileSelectionComponent.Event.Listener {

    private final static int WIDTH = 450;

    public SettingsBackupSelectionDialog(Shell parent) {
        super(parent, "Settings.Backup.Selection",
                SWT.RESIZE | SWT.TITLE | SWT.BORDER | SWT.MODELESS | SWT.APPLICATION_MODAL);
    }

    @Override
    public void createControls(AppComposite parent) {
        CPGridFormBuilder form = new CPGridFormBuilder(parent);
        BackupFileSelectionComponent selection = new BackupFileSelectionComponent(parent);
        // The dialog's own listener receives the component's close event.
        selection.addListener(getListener());
        form.layout(selection).fill(true, true);
    }

    @Override
    public void handleEvent(BackupFileSelectionComponent.Event.CloseBackupFileSelectionEvent event) {
        close();
    }

    @Override
    public Point getDefaultSize() {
        // A parent client area 800px high gives a default size of 450 by 750.
        Rectangle displayArea = getParent().getClientArea();
        return new Point(WIDTH, displayArea.height - 50);
    }
}
