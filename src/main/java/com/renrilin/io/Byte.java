/*
 * Static helpers for byte sizes. They provide binary unit constants that are powers of 1024,
 * conversion between boolean and byte, and a 3-byte little-endian encoding for non-negative ints.
 * They also turn byte counts into decimal text in a fixed unit or the largest fitting one, in
 * bytes or bits. The only state is the logger and the public NA marker.
 */
package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.MathUtils;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.logging.Logger;

public class Byte {
    private static final Logger log = Logger.getLogger(Byte.class.getName());

    public final static int BYTE = 1;
    public final static int KILOBYTE = 1024;
    public final static int MEGABYTE = KILOBYTE * KILOBYTE;
    /**
     * The long casts keep each product in 64-bit arithmetic; TERABYTE (2^40) and above would
     * overflow an int.
     */
    public final static long GIGABYTE = MEGABYTE * (long) KILOBYTE;
    public final static long TERABYTE = GIGABYTE * (long) KILOBYTE;
    public static final long PETABYTE = TERABYTE * (long) KILOBYTE;
    public static final long EXABYTE = PETABYTE * (long) KILOBYTE;
    /**
     * ZETTABYTE is 2^70, past the long maximum of 2^63 - 1, so it and YOTTABYTE are built with
     * BigInteger from EXABYTE (2^60).
     */
    public static final BigInteger ZETTABYTE = new BigInteger(Long.toString(EXABYTE)).multiply(new BigInteger(
            KILOBYTE + ""));
    public static final BigInteger YOTTABYTE = ZETTABYTE.multiply(new BigInteger(KILOBYTE + ""));

    public final static byte FALSE = 0;
    public final static byte TRUE = 1;

    private static final String DEFAULT_DECIMAL_PATTERN = "0.00";

    /**
     * Returned by getSizeAsBits for negative input.
     */
    public static String NA = "NA";

    /**
     * 0xFFFFFF is 16,777,215, the largest value 3 bytes hold.
     */
    private static final int MAX_REDUCED_INT = 0xFFFFFF;
    public static final int REDUCED_INT_SIZE = 3;

    public static double getCompressionRatio(double little, double big) {
        // The result is 0 when little exceeds big or either value is zero; otherwise it is 1 minus
        // MathUtils.getRatio(little, big).
        if (little > big || big == 0 || little == 0) {
            return 0;
        }
        return 1 - MathUtils.getRatio(little, big);
    }

    public static byte fromBoolean(boolean value) {
        return value == true ? TRUE : FALSE;
    }

    public static boolean toBoolean(byte b) {
        // Only exactly 1 is true; any other byte, such as 2, reads as false.
        return (b == TRUE);
    }

    public static byte[] toReducedInt(int value) {
        if (value < 0 || value > MAX_REDUCED_INT) {
            throw new DebugRuntimeException("toReducedInt(): Invalid value=" + value);
        }

        byte[] reduced = new byte[REDUCED_INT_SIZE];
        for (int i = 0; i < REDUCED_INT_SIZE; i++) {
            // The least significant byte goes first: 1234 is 0x0004D2, stored as {0xD2, 0x04,
            // 0x00}.
            reduced[i] = (byte) ((value >> (i * 8)) & 0xff);
        }
        return reduced;
    }

    public static int fromReducedInt(byte[] reduced) {
        int value = 0;
        for (int i = 0; i < REDUCED_INT_SIZE; i++) {
            // Masking with 0xFF undoes byte sign extension, so {0xD2, 0x04, 0x00} rebuilds 210 + 4
            // * 256 = 1234.
            value += (0xFF & reduced[i]) << (i * 8);
        }

        if (value < 0 || value > MAX_REDUCED_INT) {
            log.warning("fromReducedInt(): Invalid value=" + value);
        }

        return value;
    }

    public static int fromReducedInt(ByteBuffer buf) {
        // Reads 3 bytes from the buffer's position and advances it; with fewer than 3 remaining,
        // get throws BufferUnderflowException.
        byte[] tmp = new byte[Byte.REDUCED_INT_SIZE];
        buf.get(tmp);
        int result = fromReducedInt(tmp);
        return result;
    }

    public static String formatInKB(double bytes) {
        return format(bytes, DEFAULT_DECIMAL_PATTERN, KILOBYTE);
    }

    public static String formatInKBits(double bytes) {
        // The bit variants multiply by 8 before scaling by the 1024-based unit, so one Kb is 1024
        // bits.
        return format((bytes * 8), DEFAULT_DECIMAL_PATTERN, KILOBYTE);
    }

    public static String formatInMB(double bytes) {
        return format(bytes, DEFAULT_DECIMAL_PATTERN, MEGABYTE);
    }

    public static String formatInMBits(double bytes) {
        return format((bytes * 8), DEFAULT_DECIMAL_PATTERN, MEGABYTE);
    }

    public static String formatInGB(double bytes) {
        return format(bytes, DEFAULT_DECIMAL_PATTERN, GIGABYTE);
    }

    public static String formatInGBits(double bytes) {
        return format((bytes * 8), DEFAULT_DECIMAL_PATTERN, GIGABYTE);
    }

    public static String formatInTB(double bytes) {
        return format(bytes, DEFAULT_DECIMAL_PATTERN, TERABYTE);
    }

    public static String formatInTBits(double bytes) {
        return format((bytes * 8), DEFAULT_DECIMAL_PATTERN, TERABYTE);
    }

    /**
     * Formats into the highest fitting unit, from KB up to PB
     *
     * @param bytes
     * @return formatted string
     */
    public static String formatSmartly(double bytes) {
        // The unit is chosen by byte thresholds, so anything under 1 MB, even 34 bytes, is shown
        // in KB.
        if (bytes < MEGABYTE) {
            return formatInKB(bytes) + " KB";
        }

        if (bytes < GIGABYTE) {
            return formatInMB(bytes) + " MB";
        }

        if (bytes < TERABYTE) {
            return formatInGB(bytes) + " GB";
        }

        if (bytes < PETABYTE) {
            return formatInTB(bytes) + " TB";
        }

        return format(bytes, DEFAULT_DECIMAL_PATTERN, PETABYTE) + " PB";
    }

    public static String formatSmartlyInBits(double bytes) {
        // The unit is chosen from the byte count before the times-8 step, so 200,000 bytes
        // (1,600,000 bits) is still labelled Kb.
        if (bytes < MEGABYTE) {
            return formatInKBits(bytes) + " Kb";
        }

        if (bytes < GIGABYTE) {
            return formatInMBits(bytes) + " Mb";
        }

        if (bytes < TERABYTE) {
            return formatInGBits(bytes) + " Gb";
        }

        if (bytes < PETABYTE) {
            return formatInTBits(bytes) + " Tb";
        }

        return format((bytes * 8), DEFAULT_DECIMAL_PATTERN, PETABYTE) + " Pb";
    }

    /**
     * Unlike formatSmartlyInBits, the thresholds apply to the bit count, the output has one
     * decimal place and uses lowercase "kb", and negative input gives NA.
     */
    public static String getSizeAsBits(double bytes) {
        DecimalFormat f = new DecimalFormat("0.0");
        double bits = (bytes * 8);

        double size = bits;
        if (size < 0) {
            return NA;
        }

        if (size >= (double) TERABYTE) {
            size = size / TERABYTE;
            return f.format(size) + " Tb";
        }

        if (size >= (double) GIGABYTE) {
            size = size / GIGABYTE;
            return f.format(size) + " Gb";
        }

        if (size >= (double) MEGABYTE) {
            size = size / MEGABYTE;
            return f.format(size) + " Mb";
        }

        if (size >= (double) KILOBYTE) {
            size = size / KILOBYTE;
            return f.format(size) + " kb";
        }

        // Below 1024 bits the int cast drops any fraction, so 0.4 bytes (3.2 bits) shows as "3 b".
        return new DecimalFormat("#,##0").format((int) size) + " b";
    }

    public static String format(double bytes, String decimalPattern, long inUnits) {
        // The pattern sets the decimal places, and DecimalFormat rounds half-even by default.
        DecimalFormat format = new DecimalFormat(decimalPattern);
        return format.format(MathUtils.getRatio(bytes, inUnits));
    }

    public static void main(String[] args) {
        long bytes = 32000020;

        System.out.println("KB=" + Byte.formatInKB(bytes));
        System.out.println("MB=" + Byte.formatInMB(bytes));
        System.out.println("GB=" + Byte.formatInGB(bytes));
        System.out.println("Smart=" + Byte.formatSmartly(bytes));

        System.out.println("Smart=" + Byte.formatSmartly(34));
        System.out.println("Smart=" + Byte.formatSmartly(883939));

        System.out.println("Smart=" + Byte.formatSmartly(100000000000l));
        System.out.println("Smart=" + Byte.formatSmartly(100000000000000l));
        System.out.println("Smart=" + Byte.formatSmartly(100000000000000000l));

        testReducedInt(0);
        testReducedInt(1234);
        // 2^23 = 8,388,608 sets the top bit of the 24-bit range, checking that it survives the
        // round trip.
        testReducedInt((int) Math.pow(2, 3 * 8 - 1));
        testReducedInt(Short.MAX_VALUE);
    }

    private static void testReducedInt(int test) {
        byte[] reducedInt = toReducedInt(test);
        int result = fromReducedInt(reducedInt);
        System.out.println(test + ": match=" + (test == result));
    }
}
