// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.registry;

/** A key of the Windows registry, which needs native calls. */
public class RegistryKey {
    public static final RegistryKey CURRENT_USER = new RegistryKey("HKEY_CURRENT_USER");
    public static final RegistryKey LOCAL_MACHINE = new RegistryKey("HKEY_LOCAL_MACHINE");

    private final String name;

    private RegistryKey(String name) {
        this.name = name;
    }

    public RegistryKey createSubKey(String path, boolean writable) {
        throw new UnsupportedOperationException("native call not available on this machine");
    }

    public RegistryKey openSubKey(String path, boolean writable, boolean suppressErrors) {
        throw new UnsupportedOperationException("native call not available on this machine");
    }

    public void deleteSubKey(String path) {
        throw new UnsupportedOperationException("native call not available on this machine");
    }

    public RegistryKeyValues values() {
        return new RegistryKeyValues(this);
    }

    /** True when no open key stands behind this object. */
    public boolean isNull() {
        // Fixed at false in this stub, which never opens a key.
        return false;
    }

    public void close() {
    }

    public String toString() {
        return name;
    }
}
