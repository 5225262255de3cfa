/*
 * Maps a boolean to the single-character codes held in TRUE and FALSE.
 */
package com.renrilin.lang;

/**
 * Simple char constants for 't' and 'f'
 */

public class Bool {
    public static final char TRUE = 't';
    public static final char FALSE = 'f';

    public static final char toChar(boolean b) {
        return b ? TRUE : FALSE;
    }
}
