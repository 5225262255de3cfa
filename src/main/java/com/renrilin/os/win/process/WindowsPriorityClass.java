/*
 * The two priority choices for the service; WindowsPriorityClassMapper gives their Win32 values.
 */
package com.renrilin.os.win.process;

/**
 * Priority class of the service process on Windows, stored in the config by constant name.
 */
public enum WindowsPriorityClass {
    LOW,
    NORMAL
}
