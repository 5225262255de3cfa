/*
 * Action that shows DestinationsPanel and carries which tab to open and, optionally, which
 * computer to open it at.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.view.MainWindow;

/**
 * Shows the destinations task, at a tab or at the tab listing a computer.
 */
public class ShowDestinationsAction extends AbstractAction {

    private final DestinationsPanel.Tab tab;

    /**
     * Null when no computer is asked for.
     */
    private final Long guid;

    /**
     * The overview tab.
     */
    public ShowDestinationsAction() {
        this(DestinationsPanel.Tab.OVERVIEW);
    }

    public ShowDestinationsAction(final DestinationsPanel.Tab tab) {
        this(tab, null);
    }

    public ShowDestinationsAction(final DestinationsPanel.Tab tab, final Long guid) {
        this.tab = tab;
        this.guid = guid;
    }

    @Override
    public void run() {
        // The action passes itself as the event, so the panel reads getTab and getGuid to decide
        // what to show.
        MainWindow.getInstance().showPanel(DestinationsPanel.class, this);
    }

    public DestinationsPanel.Tab getTab() {
        return tab;
    }

    public Long getGuid() {
        return guid;
    }
}
