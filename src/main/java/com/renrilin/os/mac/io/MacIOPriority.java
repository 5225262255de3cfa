/*
 * Maps each I/O policy constant to its integer value. value() gives the number for the native
 * call, and fromValue() turns a number back into a constant by a linear search over values().
 */
package com.renrilin.os.mac.io;

/**
 * Disk I/O policies of setiopolicy_np (IOPOL_* in sys/resource.h), stored in the config by
 * constant name.
 */
public enum MacIOPriority {
    IOPOL_DEFAULT(0),
    IOPOL_NORMAL(1),
    IOPOL_PASSIVE(2),
    IOPOL_THROTTLE(3);

    private final int value;

    private MacIOPriority(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * @throws IllegalArgumentException for a value with no constant
     */
    public static MacIOPriority fromValue(int value) {
        for (MacIOPriority priority : values()) {
            if (priority.value == value) {
                return priority;
            }
        }
        throw new IllegalArgumentException("Unknown I/O policy value " + value);
    }
}
