// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.automation;

import com.jniwrapper.win32.automation.types.Variant;

/** Late-bound calls on an automation object by member name (IDispatch::Invoke). */
public class Automation {

    private final IDispatch dispatch;

    public Automation(IDispatch dispatch) {
        this.dispatch = dispatch;
    }

    public Variant getProperty(String name) {
        // Each method here throws, where JNIWrapper would call the member through IDispatch.
        throw new UnsupportedOperationException("native call not available on this machine");
    }

    public void setProperty(String name, Variant value) {
        throw new UnsupportedOperationException("native call not available on this machine");
    }

    public Variant invoke(String method, Variant... arguments) {
        throw new UnsupportedOperationException("native call not available on this machine");
    }
}
