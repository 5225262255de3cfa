/*
 * Nested JNA IntegerType subclasses for unsigned C types. Each fixes its byte width and marks
 * itself unsigned, so values cross native calls at the right size.
 */
package com.renrilin.jna.types;

import com.sun.jna.IntegerType;
import com.sun.jna.Native;

/**
 * Unsigned C integer types for JNA mappings.
 */
public class UnsignedPrimitives {

    /** size_t: unsigned, the size of a pointer */
    public static class size_t extends IntegerType {
        private static final long serialVersionUID = 1L;

        public size_t() {
            this(0);
        }

        public size_t(long value) {
            // Native.SIZE_T_SIZE is the platform's size_t width in bytes, 4 or 8.
            super(Native.SIZE_T_SIZE, value, true);
        }
    }

    /** uint32_t */
    public static class uint32_t extends IntegerType {
        private static final long serialVersionUID = 1L;

        public uint32_t() {
            this(0);
        }

        public uint32_t(long value) {
            // The true flag marks the value as unsigned, so 4294967295 reads back positive rather
            // than as -1.
            super(4, value, true);
        }
    }

    /** uint16_t */
    public static class uint16_t extends IntegerType {
        private static final long serialVersionUID = 1L;

        public uint16_t() {
            this(0);
        }

        public uint16_t(long value) {
            super(2, value, true);
        }
    }
}
