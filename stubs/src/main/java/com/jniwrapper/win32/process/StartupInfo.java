// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.process;

/** The STARTUPINFO of a new process; the defaults are used. */
public class StartupInfo {
}
