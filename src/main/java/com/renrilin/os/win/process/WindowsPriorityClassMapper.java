/*
 * Translates the configured priority enum into the jniwrapper PriorityClass used for the process.
 */
package com.renrilin.os.win.process;

import com.jniwrapper.win32.process.PriorityClass;

/**
 * Maps the configured priority class to the Win32 one. LOW is the Win32 idle class, the one Task
 * Manager calls "Low".
 */
public class WindowsPriorityClassMapper {

    private WindowsPriorityClassMapper() {
    }

    public static PriorityClass getPriorityClass(WindowsPriorityClass priorityClass) {
        switch (priorityClass) {
            case LOW:
                return PriorityClass.IDLE;
            case NORMAL:
            // Any other constant falls through to NORMAL; a null argument throws
            // NullPointerException in the switch.
            default:
                return PriorityClass.NORMAL;
        }
    }
}
