// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.com.types;

import com.jniwrapper.util.EnumItem;

/** CLSCTX values: where a COM object is created. */
public class ClsCtx extends EnumItem {
    public static final ClsCtx INPROC_SERVER = new ClsCtx(0x1);
    public static final ClsCtx LOCAL_SERVER = new ClsCtx(0x4);

    private ClsCtx(int value) {
        super(value);
    }
}
