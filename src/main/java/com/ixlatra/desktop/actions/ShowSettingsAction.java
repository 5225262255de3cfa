/*
 * Switches the main window to the SettingsPanel and carries the tab to open. The no-argument
 * constructor defaults to the GENERAL tab, and getTab exposes the choice to whatever receives this
 * action through showPanel.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.task.settings.SettingsPanel.Tabs;
import com.ixlatra.desktop.view.MainWindow;

public class ShowSettingsAction extends AbstractAction {
    private final Tabs tab;

    public ShowSettingsAction() {
        this(SettingsPanel.Tabs.GENERAL);
    }

    public ShowSettingsAction(final Tabs tab) {
        this.tab = tab;
    }

    @Override
    public void run() {
        MainWindow.getInstance().showPanel(SettingsPanel.class, this);
    }

    public Tabs getTab() {
        return tab;
    }
}
