// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.process;

/** A process started through CreateProcess, which needs the native call. */
public class Process {

    /**
     * @param processAttributes and threadAttributes are security attributes; null for the default
     */
    public Process(String applicationName, String commandLine, Object processAttributes, Object threadAttributes,
            boolean inheritHandles, ProcessOptions options, String environment, String currentDirectory,
            StartupInfo startupInfo) {
        throw new UnsupportedOperationException("native call not available on this machine");
    }

    /** Releases the process handles. */
    public void close() {
    }
}
