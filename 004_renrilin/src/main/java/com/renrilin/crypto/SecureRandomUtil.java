/*
 * Holds one SecureRandom, created when the class loads, and passes byte, long and int requests to
 * it. getNewInstance builds each new generator and draws 32 bytes from it before returning.
 */
package com.renrilin.crypto;

import java.security.SecureRandom;

/**
 * Shared SecureRandom instance. Each new instance draws 32 bytes once right after creation so that it is
 * seeded before first real use.
 */
public final class SecureRandomUtil {
    private static final SecureRandom instance;
    static {
        instance = getNewInstance(); // created once when the class is loaded
    }

    /**
     * Fills the given array in place. A zero-length array is left as it is.
     */
    public static void nextBytes(byte[] bytes) {
        instance.nextBytes(bytes);
    }

    public static long nextLong() {
        return instance.nextLong();
    }

    public static int nextInt() {
        return instance.nextInt();
    }

    public static SecureRandom getNewInstance() {
        SecureRandom newInstance = new SecureRandom();
        byte[] throwaway = new byte[32];
        newInstance.nextBytes(throwaway); // forces seeding
        return newInstance;
    }
}
