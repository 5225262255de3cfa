// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.com;

/** A failed COM call, with its HRESULT. */
public class ComException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int hResult;

    public ComException(int hResult, String message) {
        super(message);
        this.hResult = hResult;
    }

    public int getHResult() {
        return hResult;
    }
}
