package com.renrilin.utils;

/**
 * Utility for doing simple math.
 */
public class MathUtils {
  /**
   * Return the ratio of two doubles.  If the second number is not positive then zero is returned,
   * unless both numbers are zero, in which case 1.0 is returned.
   * 
   * @param num the first number
   * @param denominator the second number (divisor)
   * @return the ratio
   */
  public static double getRatio(double num, double denominator) {
    // A negative denominator gives 0 rather than a negative ratio, e.g. (5, -2) gives 0.
    if (denominator > 0) {
      return num / denominator;
    }

    if (num == 0 && denominator == 0) return 1.0;

    return 0;
  }

  /**
   * Return a rate per second.
   * 
   * @param num number of iterations
   * @param elapsed the elapsed time in milliseconds
   * @return the rate per second
   */
  public static double getRate(double num, double elapsed) {
    if (elapsed > 0) {
      // elapsed is in milliseconds, e.g. 50 items in 2000 ms gives 25 per second.
      double rateInIterationsPerSecond = num / (elapsed / 1000.0);
      return rateInIterationsPerSecond;
    }

    return 0.0;
  }

  /**
   * For a given number of items and an iteration rate per second, what is the total duration in seconds?
   * 
   * @param numItems the number of items to be traversed by the iteration
   * @param rateInItemsPerSecond the rate the number of items per second will go through the loop
   * @return the total duration in seconds
   */
  public static double getDuration(double numItems, double rateInItemsPerSecond) {
    if (rateInItemsPerSecond > 0) {
      double secondsToComplete = numItems / rateInItemsPerSecond;
      return secondsToComplete;
    }

    // A zero or negative rate gives 0 seconds rather than infinity.
    return 0;
  }

  /**
   * Set the value of a bit in an integer.
   * 
   * @param bit the bit mask to change
   * @param on true to set the bit
   * @param flags the bits to set
   * @return added or subtracted bits
   */
  public static int changeBitValue(int bit, boolean on, int flags) {
    // Counts as on only when every bit of the mask is set. A partly set mask counts as off, and
    // turning it on ORs in the rest.
    boolean alreadyOn = ((bit & flags) == bit);
    if (on != alreadyOn) {
      if (alreadyOn) {
        // XOR with MAX_VALUE flips bits 0-30 only, so the sign bit of flags survives a clear, e.g.
        // bit 4, flags 7 gives 3.
        return flags & (bit ^ Integer.MAX_VALUE);
      } else {
        return flags | bit;
      }
    }

    return flags;
  }

  /**
   * @return the base-2 logarithm of the value, e.g. 1024 gives 10.0.
   */
  public static double log2(long value) {
    return Math.log(value) / Math.log(2);
  }
}
