// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.process;

/** The running process. */
public class CurrentProcess {

    public long getProcessID() {
        return ProcessHandle.current().pid();
    }

    public void setPriorityBoost(boolean boost) {
        throw new UnsupportedOperationException("native call not available on this machine");
    }

    public void setPriorityClass(PriorityClass priorityClass) {
        throw new UnsupportedOperationException("native call not available on this machine");
    }
}
