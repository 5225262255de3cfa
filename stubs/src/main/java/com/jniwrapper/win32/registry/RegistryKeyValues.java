// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.registry;

/** The values of a registry key, read and written through native calls. */
public class RegistryKeyValues {

    private final RegistryKey key;

    RegistryKeyValues(RegistryKey key) {
        this.key = key;
    }

    public Object get(String name) {
        throw new UnsupportedOperationException("native call not available on this machine");
    }

    public Object put(String name, Object value) {
        throw new UnsupportedOperationException("native call not available on this machine");
    }

    public Object remove(String name) {
        throw new UnsupportedOperationException("native call not available on this machine");
    }
}
