/*
 * Builds a pop-up menu of three push items, each bound to one action object that is created once.
 * The item text comes from CPText under the class's simple name plus an item name. Selecting an
 * item hands its action to ActionManager with the menu's display. The owner shows the menu through
 * setVisible or takes it through getMenu.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.actions.AttachArchiveAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupInboundDialogAction;
import com.ixlatra.desktop.actions.ToggleInboundBackupAction;
import com.ixlatra.service.CPText;
import com.renrilin.swt.util.ActionManager;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * The pop-up menu of the backup sources portlet: attach a backup archive, the settings of
 * incoming backups, and turning incoming backups on or off.
 */
public class BackupSourcesMenu {

    private final Menu menu;

    public BackupSourcesMenu(final Shell shell) {
        // POP_UP menus have no fixed place, so the owner has to position and show the menu itself.
        menu = new Menu(shell, SWT.POP_UP);
        addItem("attach", new AttachArchiveAction());
        addItem("settings", new ShowSettingsBackupInboundDialogAction());
        addItem("toggleInbound", new ToggleInboundBackupAction());
    }

    /**
     * The same action instance runs on every selection of this item.
     */
    private void addItem(final String name, final Action action) {
        final MenuItem item = new MenuItem(menu, SWT.PUSH);
        // The text key is "BackupSourcesMenu." followed by the name, for example
        // "BackupSourcesMenu.attach".
        item.setText(CPText.getString(BackupSourcesMenu.class.getSimpleName() + "." + name));
        item.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // The menu's display is passed along so that the action runs against the UI
                // display that owns the menu.
                ActionManager.run(menu.getDisplay(), action);
            }
        });
    }

    public Menu getMenu() {
        return menu;
    }

    /**
     * Passing true shows the pop-up, at the menu's current location.
     */
    public void setVisible(final boolean visible) {
        menu.setVisible(visible);
    }
}
