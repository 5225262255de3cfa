// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.WideString;

/** A COM BSTR. */
public class BStr extends WideString {

    public BStr() {
    }

    public BStr(String value) {
        super(value);
    }
}
