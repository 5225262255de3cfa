/*
 * Groups DataBuffers to send as one unit, with a priority flag. The constructor records the bytes
 * still unread across all buffers once. remaining() sums them again on each call, so the two can
 * be compared to measure progress.
 */
package com.renrilin.nio;

import com.renrilin.utils.LangUtils;

import java.util.Arrays;

public final class DataBufferList {

    private final DataBuffer[] buffers;
    private final int originalTotalBytes;
    private final boolean priority;

    public DataBufferList(DataBuffer[] buffers, boolean priority) {
        // The assert only runs with assertions enabled; otherwise a null array fails below and an
        // empty one gives a total of 0.
        assert buffers != null && buffers.length > 0;
        // The caller's array is kept as is, and array() returns it, so changes through either are
        // seen by both.
        this.buffers = buffers;
        this.priority = priority;
        // check the amount of data that is left in the buffers and calculate
        // the total.
        int total = 0;
        int len = this.buffers.length;
        for (int i = 0; i < len; i++) {
            total += this.buffers[i].getBuffer().remaining();
        }
        this.originalTotalBytes = total;
    }

    public final boolean isPriority() {
        return this.priority;
    }

    public final int getOriginalTotalBytes() {
        return this.originalTotalBytes;
    }

    public final DataBuffer[] array() {
        return this.buffers;
    }

    /**
     * With 10 and 5 bytes left at construction the original total is 15; after 12 bytes are
     * consumed this returns 3 while getOriginalTotalBytes stays 15.
     */
    public final int remaining() {
        int remaining = 0;
        int len = buffers.length;
        for (int i = 0; i < len; i++)
            remaining += buffers[i].getBuffer().remaining();
        return remaining;
    }

    // Only the last buffer in the array is checked.
    public final boolean hasRemaining() {
        // This agrees with remaining() > 0 only if earlier buffers are drained before later ones.
        return buffers[buffers.length - 1].getBuffer().hasRemaining();
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");

        buffer.append("buffers = ").append(Arrays.asList(buffers).toString());
        buffer.append(", originalTotalBytes = ").append(originalTotalBytes);
        buffer.append(", priority = ").append(priority);

        buffer.append("]");
        return buffer.toString();
    }
}
