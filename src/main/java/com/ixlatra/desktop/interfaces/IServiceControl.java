/*
 * Abstraction over starting, stopping and querying the background service; open connects to the
 * service manager, and the boolean results report whether each step worked.
 */
package com.ixlatra.desktop.interfaces;

/**
 * Controls the background service through the operating system's service manager.
 */
public interface IServiceControl {

    /**
     * Connects to the service manager; false when that fails.
     */
    boolean open();

    /**
     * Ends the connection made by open; false when that fails.
     */
    boolean close();

    /**
     * The service's current state as the service manager names it.
     */
    String getCurrentStatus();

    /**
     * Starts the service and waits up to timeout milliseconds for it to run.
     */
    boolean start(long timeout);

    /**
     * Stops the service and waits up to timeout milliseconds for it to stop.
     */
    boolean stop(long timeout);
}
