// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.process;

import com.jniwrapper.util.EnumItem;

/** Process priority classes (the *_PRIORITY_CLASS values). */
public class PriorityClass extends EnumItem {
    public static final PriorityClass IDLE = new PriorityClass(0x40);
    public static final PriorityClass NORMAL = new PriorityClass(0x20);

    private PriorityClass(int value) {
        super(value);
    }
}
