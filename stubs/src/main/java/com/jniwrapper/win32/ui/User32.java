// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.ui;

import com.jniwrapper.Library;

/** The user32 library. */
public class User32 extends Library {

    private static final User32 instance = new User32();

    private User32() {
        super("user32");
    }

    public static User32 getInstance() {
        return instance;
    }
}
