/*
 * A growable int array that rebuilds its backing array on every change, so each add or remove
 * costs time in proportion to the length. The same array object is kept between changes, so
 * values() and the constructor argument alias it.
 */
package com.renrilin.utils;

/**
 * Keeps the caller's array by reference. values() returns the internal array, so changes show in
 * both directions until the next add or remove replaces it.
 */
public class IntegerArray {
    private int[] array;

    public IntegerArray(int[] initialValues) {
        this.array = initialValues;
    }

    /**
     * Each add copies the whole array, one slot larger.
     */
    public void add(int toAdd) {
        if (this.array.length == 0) {
            this.array = new int[] {toAdd};
        } else {
            int[] oldList = this.array;
            int len = oldList.length;
            this.array = new int[len + 1];
            // Copies the old values; the new value then goes into the extra last slot.
            System.arraycopy(oldList, 0, this.array, 0, len);
            this.array[len] = toAdd;
        }
    }

    /**
     * Removes every element equal to toRemove, e.g. {1, 2, 1} minus 1 gives {2}.
     */
    public void remove(int toRemove) {
        if (this.array.length > 0) {
            // The first pass counts the matches so the new array can be sized exactly.
            int numRemoved = 0;
            for (int value : this.array) {
                if (value == toRemove) {
                    numRemoved++;
                }
            }
            int newLength = this.array.length - numRemoved;
            if (newLength >= 0) {
                int[] old = this.array;
                this.array = new int[newLength];

                // The second pass copies the kept values in order. A value that is not present
                // still produces a fresh copy of the same length.
                int newIndex = 0;
                for (int value : old) {
                    if (value != toRemove) {
                        this.array[newIndex] = value;
                        newIndex++;
                    }
                }
            } else {
                this.array = new int[0];
            }
        }
    }

    public int[] values() {
        return this.array;
    }
}
