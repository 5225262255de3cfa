/*
 * Holds long values in a plain array that each add or remove replaces with a new one: add copies
 * into an array one longer, and remove copies only the non-matching values. values returns the
 * current array itself.
 */
package com.renrilin.utils;

public class LongArray {
    private long[] array;

    /**
     * Kept by reference, so the caller's array stays shared until the first add or remove.
     */
    public LongArray(long[] initialValues) {
        this.array = initialValues;
    }

    public LongArray(long initialValue) {
        this.array = new long[] {initialValue};
    }

    public void add(long toAdd) {
        if (this.array.length == 0) {
            this.array = new long[] {toAdd};
        } else {
            long[] oldList = this.array;
            int len = oldList.length;
            this.array = new long[len + 1];
            System.arraycopy(oldList, 0, this.array, 0, len);
            this.array[len] = toAdd;
        }
    }

    public void remove(long toRemove) {
        if (this.array.length > 0) {
            int numRemoved = 0;
            // Matches are counted first so the new array gets its exact size; e.g. removing 5 from
            // [5, 1, 5] leaves [1].
            for (long value : this.array) {
                if (value == toRemove) {
                    numRemoved++;
                }
            }
            int newLength = this.array.length - numRemoved;
            if (newLength >= 0) {
                long[] old = this.array;
                this.array = new long[newLength];

                int newIndex = 0;
                for (long value : old) {
                    if (value != toRemove) {
                        this.array[newIndex] = value;
                        newIndex++;
                    }
                }
            } else {
                this.array = new long[0];
            }
        }
    }

    public long[] values() {
        return this.array;
    }
}
