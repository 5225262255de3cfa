// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.shell;

/** Special shell folders, found here through the environment variables Windows sets for them. */
public class ShellFolder {
    public static final ShellFolder APPDATA = new ShellFolder("APPDATA", null);
    public static final ShellFolder COMMON_APPDATA = new ShellFolder("ProgramData", "ALLUSERSPROFILE");

    private final String variable;
    private final String fallbackVariable;

    private ShellFolder(String variable, String fallbackVariable) {
        this.variable = variable;
        this.fallbackVariable = fallbackVariable;
    }

    public String getAbsolutePath() {
        String path = System.getenv(variable);
        if (path == null && fallbackVariable != null) {
            String base = System.getenv(fallbackVariable);
            if (base != null) {
                // Builds the Windows XP location of the common application data; the library asks
                // the shell for the folder instead.
                path = base + "\\Application Data";
            }
        }
        if (path == null) {
            throw new UnsupportedOperationException("shell folder " + variable + " not available on this machine");
        }
        return path;
    }
}
