/*
 * Computes a weak checksum over a fixed-length window of bytes and updates it in constant time as
 * the window slides one byte forward. Each init overload resets state through initInternals,
 * copies the window into the circular array a, and runs calculate to get r1, the plain byte sum,
 * and r2, each byte weighted by its distance from the window end. Each roll then drops the oldest
 * byte and admits a new one, and getValue packs both sums into one int. init must run before roll
 * or getValue; the static calculate methods give the same value for a standalone range without
 * touching instance state.
 */
package com.renrilin.crypto;

import com.renrilin.io.ReadBuffer;

import java.nio.ByteBuffer;

/**
 *
 * This is used as the first check in building the hash table.  It is designed to be calculated independent of the data and
 * incrementally calculated as the window slides over the source data.  
 * 
 * Collisions are most likely with this type of checksum, so a more robust checksum is also calculated
 * to have a practically insignificant chance of a collision.
 * 
 */
public final class RollingChecksum
{

    /**
     * Running sums; bytes are added as signed values from -128 to 127, so either sum can be
     * negative.
     */
    private int r1, r2;
    /**
     * Index of the oldest byte in a, which is also its weight-L position in r2.
     */
    private int k; // points to the next circular buffer to replace
    private int L; // block length
    private byte[] a;

    /**
     * Multiplier that moves r2 into the upper 16 bits of getValue.
     */
    private static final int M = 65536;

    /**
     * Rolling will change the state of the checksum.
     */
    public final void roll(byte nextByte)
    {
        // r1 must be updated before r2, since r2 adds the new r1: the outgoing byte loses its full
        // weight L and every remaining byte gains one. Example L=3, window [1,2,3]: r1=6,
        // r2=3*1+2*2+1*3=10; rolling in 4 gives r1=9, r2=10-3+9=16, equal to 3*2+2*3+1*4.
        r1 = (r1 - a[k] + nextByte);
        r2 = (r2 - L * a[k] + r1);
        // The new byte overwrites the oldest slot, and k advances circularly to the next oldest.
        a[k] = nextByte;
        k++;
        if (k == L) k = 0;
    }

    /**
     * Initialize the checksum based on a static array.
     */
    public final void init(byte[] buf)
    {
        init(buf, 0, buf.length);
    }

    /**
     * Initialize the checksum based on a static array, with an offset and length.
     */
    public final void init(byte[] buf, int off, int len)
    {
        // Bounds are checked against the whole array before the copy into a.
        initInternals(buf.length, off, len);
        System.arraycopy(buf, off, a, 0, len);
        calculate();
    }

    /**
     * Initialize the checksum based on a byte buffer with an offset and length. Will NOT change the buffer's position.
     */
    public final void init(ByteBuffer buf, int off, int len)
    {
        initInternals(buf.capacity(), off, len);
        // The position is saved and restored so the caller's buffer looks untouched.
        int originalPosition = buf.position();
        buf.position(off);
        buf.get(a);
        calculate();
        buf.position(originalPosition);
    }

    /**
     * Initialize the checksum based on a byte buffer with an offset of its position and length. The method will change the
     * buffer's position.
     */
    public final void init(ByteBuffer buf, int len)
    {
        initInternals(buf.capacity(), buf.position(), len);
        buf.get(a);
        calculate();
    }

    /**
     * Initialize the checksum based on a ReadBuffer with an offset and length. The method will change the buffer's position as
     * a side effect.
     */
    public final void init(ReadBuffer buf, long off, int len)
    {
        initInternals(buf.capacity(), off, len);
        buf.position(off);
        buf.get(a);
        calculate();
    }

    /**
     * Initialize the checksum based on a ReadBuffer with an offset of its position and length. The method will change the
     * buffer's position as a side effect.
     */
    public final void init(ReadBuffer buf, int len)
    {
        initInternals(buf.capacity(), buf.position(), len);
        buf.get(a);
        calculate();
    }

    private final void calculate()
    {
        int r1 = 0;
        int r2 = 0;

        for (int i = 0; i < L; i++)
        {
            r1 += a[i];
            // Weights run from L for the first byte down to 1 for the last, matching what roll
            // maintains.
            r2 += (L - i) * a[i];
        }
        this.r1 = r1;
        this.r2 = r2;
    }

    public final int getValue()
    {
        // r1 contributes only its low 16 bits; multiplying r2 by 65536 shifts it left 16 bits with
        // int overflow discarding the rest. Example r1=6, r2=10: 6 + 655360 = 655366.
        return (r1 & 0xffff) + M * r2;
    }

    private final void initInternals(long bufferLen, long off, int len)
    {
        // Written as off > bufferLen - len so that off + len cannot overflow; negative offsets or
        // lengths are rejected too.
        if (off < 0 || len < 0 || off > bufferLen - len) throw new ArrayIndexOutOfBoundsException();
        // The copy fills a from index 0, so the oldest byte starts at index 0.
        k = 0;
        r1 = r2 = 0;
        L = len;
        // The window array is reused when the length is unchanged, so repeated init calls with one
        // block size allocate nothing.
        if (a == null || a.length != len)
            a = new byte[len];
    }

    /** Calculate the rolling checksum */
    public final static int calculate(byte[] buf, int off, int len)
    {
        int end = off + len;
        int r1 = 0;
        int r2 = 0;
        for (int i = off; i < end; i++)
        {
            r1 += buf[i];
            // end - i gives the same weights as L - i in the instance calculate, so both methods
            // agree for equal bytes.
            r2 += (end - i) * ((buf[i]));
        }
        return (r1 & 0xffff) + M * r2;
    }

    public final static int calculate(byte[] buf)
    {
        return calculate(buf, 0, buf.length);
    }
}
