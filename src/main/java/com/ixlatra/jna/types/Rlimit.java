/*
 * Immutable pair of a current and a maximum limit, set once in the constructor; no ordering
 * between them is checked.
 */
package com.ixlatra.jna.types;

public class Rlimit {
    
    private final long curr;
    
    private final long max;
    
    public Rlimit(final long currentLimit, final long maximumLimit) {
        curr = currentLimit;
        max = maximumLimit;
    }
    
    public long getCurr() {
        return curr;
    }
    
    public long getMax() {
        return max;
    }

}
