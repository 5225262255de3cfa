/*
 * Null-tolerant wrappers around java.util.Arrays, for printing an array and for turning it into a
 * list.
 */
package com.renrilin.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Array helpers.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * E.g. "[a, b]"; "null" for a null array.
     */
    public static String toString(Object[] array) {
        return Arrays.toString(array);
    }

    /**
     * @return a modifiable list of the elements; empty for a null array.
     */
    public static <T> List<T> asList(T[] array) {
        List<T> list = new ArrayList<T>();
        if (array != null) {
            // Arrays.asList is a fixed-size view backed by the array; copying out of it gives a
            // list that can grow and that later writes to the array do not change.
            list.addAll(Arrays.asList(array));
        }
        return list;
    }
}
