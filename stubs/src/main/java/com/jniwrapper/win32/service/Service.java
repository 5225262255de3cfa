// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.service;

import com.jniwrapper.util.EnumItem;

/** An installed Windows service; only ServiceManager.open gives one. */
public class Service {

    /** SERVICE_STATUS current states. */
    public static class CurrentState extends EnumItem {
        public static final CurrentState STOPPED = new CurrentState(1);
        public static final CurrentState RUNNING = new CurrentState(4);

        private CurrentState(int value) {
            super(value);
        }
    }

    protected Service() {
    }

    public CurrentState getCurrentState() {
        throw new UnsupportedOperationException("native call not available on this machine");
    }

    public void start() {
        throw new UnsupportedOperationException("native call not available on this machine");
    }

    public void stop() {
        throw new UnsupportedOperationException("native call not available on this machine");
    }

    /** Blocks until the service reaches the given state. */
    public void waitState(CurrentState state) {
        throw new UnsupportedOperationException("native call not available on this machine");
    }

    public boolean close() {
        // Always true here with nothing closed; the library closes the service handle.
        return true;
    }
}
