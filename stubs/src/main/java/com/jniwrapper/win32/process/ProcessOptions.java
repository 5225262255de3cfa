// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.process;

/** Creation options of a new process. */
public class ProcessOptions {

    private boolean synchronize;
    private boolean noWindow;
    private boolean defaultErrorMode;

    /** Whether creating the process waits for it to end. */
    public void setSynchronize(boolean synchronize) {
        this.synchronize = synchronize;
    }

    public void setNoWindow(boolean noWindow) {
        this.noWindow = noWindow;
    }

    public void setDefaultErrorMode(boolean defaultErrorMode) {
        this.defaultErrorMode = defaultErrorMode;
    }

}
