/*
 * Helper that decodes UTF-16 text copied out of native Mac structures into byte arrays.
 */
package com.renrilin.os.mac.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Strings held in native Mac structures.
 */
public class MacStringUtility {

    private MacStringUtility() {
    }

    /**
     * Reads charLen UTF-16 units in native byte order from the start of bytes. A length past the
     * end of the bytes is cut to what they hold.
     */
    public static String getUnicodeString(byte[] bytes, int charLen) {
        // Clamped to 0..bytes.length/2 so get() never underflows: 5 bytes with charLen 10 give 2
        // chars, and a negative charLen gives an empty string.
        int len = Math.max(0, Math.min(charLen, bytes.length / 2));
        char[] chars = new char[len];
        ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asCharBuffer().get(chars);
        return new String(chars);
    }
}
