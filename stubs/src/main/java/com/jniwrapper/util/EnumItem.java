// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.util;

/** A named integer constant of a native enumeration. */
public class EnumItem {

    private final int value;

    protected EnumItem(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean isOneOf(EnumItem[] items) {
        for (EnumItem item : items) {
            if (equals(item)) {
                return true;
            }
        }
        return false;
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((EnumItem) o).value == value;
    }

    public int hashCode() {
        return value;
    }

    public String toString() {
        return getClass().getSimpleName() + "(" + value + ")";
    }
}
