// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.service;

/** The Windows service control manager. */
public class ServiceManager {

    public Service open(String serviceName) {
        throw new UnsupportedOperationException("native call not available on this machine");
    }
}
