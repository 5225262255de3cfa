/*
 * Each constant stores 1024 raised to its power as a BigInteger, so conversions cannot overflow.
 * convertBI multiplies the amount into bytes, then divides into the target unit. convert then
 * narrows that result to a long.
 */
package com.renrilin.io;

import java.math.BigInteger;

/**
 * Binary (power of 1024) units of bytes, converting amounts between them.
 */
public enum BinaryByteUnit {

    BYTES(0), KIBIBYTES(1), MEBIBYTES(2), GIBIBYTES(3), TEBIBYTES(4), PEBIBYTES(5), EXBIBYTES(6);

    private final BigInteger bytesPerUnit;

    BinaryByteUnit(int power) {
        this.bytesPerUnit = BigInteger.valueOf(1024).pow(power);
    }

    /**
     * Converts an amount in this unit into the target unit, rounding down.
     */
    public BigInteger convertBI(BigInteger amount, BinaryByteUnit targetUnit) {
        // Multiplying before dividing keeps whole bytes: 1536 KIBIBYTES to MEBIBYTES is
        // 1536*1024/1048576 = 1.
        return amount.multiply(bytesPerUnit).divide(targetUnit.bytesPerUnit);
    }

    /**
     * Converts an amount in this unit into the target unit, rounding down.
     * 
     * @throws ArithmeticException if the result does not fit a long
     */
    public Long convert(BigInteger amount, BinaryByteUnit targetUnit) {
        return convertBI(amount, targetUnit).longValueExact();
    }
}
