/*
 * Keeps a running count and derives a rate from how much the count grew over the elapsed
 * milliseconds, recomputed at most once per rateInterval. add changes the count and, when
 * rateInterval is positive, calls calculateRate. getRate and getAverageRate also call it, so rates
 * stay current without new adds. Each new rate goes into a fixed-size rolling average, except a
 * set number of leading rates that are discarded. reset restarts the rate window and the average
 * from the current count but keeps the count.
 */
package com.renrilin.utils;

import java.text.DecimalFormat;

public class Counter {

    private long count;
    private final long rateInterval;
    
    private long lastRateTz = Time.getNowInMillis();
    private long lastRateCount;
    private double rate;
    
    private final RollingAverage rollingAverage;
    
    private boolean throwAway;
    private int numToThrowAway;
    private int numThrownAway;
    
    
    public Counter() {
        // With rateInterval 0, add never computes a rate, but getRate and getAverageRate recompute
        // on every call because any elapsed interval passes the check.
        this(0, 6);
    }
    
    public Counter(final long rateInterval, final int numRatesForAverage) {
        this.rateInterval = rateInterval;
        rollingAverage = new RollingAverage(numRatesForAverage);
    }
    
    public int getNumToThrowAway() {
        return numToThrowAway;
    }
    
    public void setNumToThrowAway(int numToThrowAway) {
        this.numToThrowAway = numToThrowAway;
        throwAway = numToThrowAway > 0;
    }
    
    public void reset() {
        lastRateTz = System.currentTimeMillis();
        lastRateCount = count;
        rate = 0;
        numThrownAway = 0;
        // Re-arms discarding, so the first numToThrowAway rates after a reset are skipped again.
        throwAway = numToThrowAway > 0;
        rollingAverage.reset();
    }
	
    public void add(final long add) {
        count += add;
        if (rateInterval > 0) {
            calculateRate();
        }
    }
	
    public long currentCount() {
        return count;
    }
    
    private synchronized void calculateRate() {
        long now = System.currentTimeMillis();
        long interval = now-lastRateTz;
        // With rateInterval 1000, a call 400 ms after the last rate changes nothing, and a call
        // after 1200 ms computes a rate over the full 1200 ms.
        if (interval >= rateInterval) {
            rate = MathUtils.getRate(count-lastRateCount, interval);
            lastRateTz = now;
            lastRateCount = count;
            
            //keep the first numToThrowAway rates out of the rolling average
            if (throwAway) {
                // With numToThrowAway 2, the first two computed rates return here and the third
                // clears throwAway and is averaged.
                if (numThrownAway < numToThrowAway) {
                    numThrownAway++;
                    // rate and the window markers are already updated, so getRate still reports a
                    // discarded rate.
                    return;
                } else {
                    throwAway = false;
                }
            }
            
            rollingAverage.addRate(rate);
        }
        
    }
	
    public double getRate() {
        calculateRate();
        return rate;
    }
    
    public double getAverageRate() {
        calculateRate();
        return rollingAverage.getAverage();
    }
    
    /**
     * this class will keep a rolling average of rate values.  if new rate values are added after
     * the internal array is full, the oldest rate will be dropped.
     */
    private class RollingAverage {
        private final double[] rates;
        private int index;
        private double average;
        
        public RollingAverage(final int num) {
            rates = new double[num];
            reset();
        }
        
        public void reset() {
            index = 0;
            average = 0;
            for (int i=0; i<rates.length; i++) {
                //initialize to -1 so that all non-negative numbers will be averaged
                rates[i] = -1;
            }
        }
        
        public void addRate(final double rate) {
            // Once the array is full, index has wrapped to 0, so each new rate overwrites the
            // oldest one.
            rates[index] = rate;
            index++;
            if (index >= rates.length) {
                index = 0;
            }
            calcAverage();
        }
        
        private void calcAverage() {
            double sum = 0;
            double num = 0;
            for (double rate: rates) {
                // Only filled slots count: a size-3 array holding 4 and 6 averages to (4+6)/2 = 5.
                if (rate > -1) {
                    sum += rate;
                    num++;
                }
            }
            average = sum / num;
        }
        
        public double getAverage() {
            return average;
        }
    }
	
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Counter[");
        sb.append("count = ").append(count);
        // Shows the last computed rate without recalculating it.
        sb.append(", rate = ").append(new DecimalFormat("0.00").format(rate));
        sb.append("]");
        return sb.toString();
    }
	
	
}
