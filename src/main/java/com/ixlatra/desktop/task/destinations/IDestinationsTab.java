package com.ixlatra.desktop.task.destinations;

/**
 * A tab of the destinations panel.
 */
public interface IDestinationsTab {

    /**
     * Shows the computer of the guid; 0 when no computer was asked for.
     */
    void selectComputer(long guid);

    /**
     * Called before the panel is hidden; false asks to stay.
     */
    boolean hide();

    /**
     * Whether the tab lists the computer of the guid.
     */
    boolean hasComputer(long guid);
}
