/*
 * Starts, stops and queries a named Windows service through the jniwrapper ServiceManager. The
 * open method obtains the Service handle that start, stop and close then use, so open must succeed
 * first; getCurrentStatus alone copes with no handle. The start and stop methods run the blocking
 * service call and waitState on a daemon worker thread, while the caller waits on that thread
 * object's monitor for up to the timeout. The shared running flag carries the outcome back, and
 * each method reports whether the target state was reached in time.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.interfaces.IServiceControl;
import com.jniwrapper.win32.service.Service;
import com.jniwrapper.win32.service.ServiceManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Win32ServiceControl implements IServiceControl {

    private static final Logger log = Logger.getLogger(Win32ServiceControl.class.getName());

    private final ServiceManager serviceManager = new ServiceManager();

    private Service service;
    private final String serviceName;
    /**
     * Shared between the caller and the worker threads; a worker changes it only after the service
     * has reached the target state.
     */
    private boolean running = false;

    public Win32ServiceControl(String serviceName) {
        this.serviceName = serviceName;
    }

    public boolean open() {
        try {
            log.finer("Opening connection to " + serviceName);
            // Any exception is turned into false, and the handle keeps whatever value it held
            // before.
            service = serviceManager.open(serviceName);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public boolean close() {
        log.finer("Closing connection to " + serviceName);
        return this.service.close();
    }

    public String getCurrentStatus() {
        // Without an opened handle the status is "notRunning".
        if (service != null) {
            return service.getCurrentState().equals(Service.CurrentState.RUNNING) ? "running" : "notRunning";
        } else {
            return "notRunning";
        }
    }

    /**
     * The timeout goes to Object.wait, so it is in milliseconds and 0 waits with no limit; the
     * result is true if the service was already running or reached RUNNING before the wait ended.
     */
    public boolean start(final long timeout) {
        // if already running, we're good
        if (service.getCurrentState().equals(Service.CurrentState.RUNNING)) {
            log.finer("Service already running, returning");
            running = true;
        } else {
            // otherwise, start the service on a separate thread
            // and wait for it up to the given timeout.
            running = false;
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        log.fine("Starting service " + serviceName);
                        service.start();
                        service.waitState(Service.CurrentState.RUNNING);
                        running = true;
                    } catch (Exception e) {
                        log.log(Level.WARNING, "Unable to start CPService (normal in dev env), " + e.getMessage());
                    }

                    // Inside the anonymous Thread, this is the thread object t, so notifyAll wakes
                    // the caller waiting on t; it runs after failures too, so the caller does not
                    // sit out the full timeout.
                    synchronized (this) {
                        notifyAll();
                    }
                }
            };
            t.setDaemon(true);
            t.start();
            try {
                synchronized (t) {
                    // Checked while holding t's lock, so the wait is skipped if the worker has
                    // already succeeded or finished.
                    if (!running && t.isAlive()) {
                        t.wait(timeout);
                    }
                }
            } catch (InterruptedException e) {
                Thread.interrupted();
                log.severe("Thread interrupted while waiting for service to start");
            }
        }
        // If the timeout ran out, the worker keeps going in the background and may still set
        // running later.
        return running;
    }

    /**
     * Mirrors start: returns true if the service was already stopped or reached STOPPED within the
     * timeout in milliseconds.
     */
    public boolean stop(long timeout) {
        // if already stopped, we're good
        if (service.getCurrentState().equals(Service.CurrentState.STOPPED)) {
            log.finer("Service already stopped, returning");
            running = false;
        } else {
            // otherwise, stop the service on a separate thread
            // and wait for it up to the given timeout.
            running = true;
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        log.fine("Stopping service " + serviceName);
                        service.stop();
                        service.waitState(Service.CurrentState.STOPPED);
                        running = false;
                    } catch (Exception e) {
                        log.log(Level.WARNING, "Error while stopping service", e);
                    }

                    // As in start, this is the worker thread itself, matching the lock the caller
                    // waits on.
                    synchronized (this) {
                        notifyAll();
                    }
                }
            };
            t.setDaemon(true);
            t.start();

            try {
                synchronized (t) {
                    if (running && t.isAlive()) {
                        t.wait(timeout);
                    }
                }
            } catch (Exception e) {
                log.severe("Thread interrupted while waiting for service to stop");
            }

        }
        // Negated so that true means the service is stopped.
        return !running;
    }

}
