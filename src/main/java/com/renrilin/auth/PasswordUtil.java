/*
 * Builds random passwords from a fixed alphabet of letters and digits.
 */
package com.renrilin.auth;

import java.security.SecureRandom;

/**
 * Password helpers.
 */
public class PasswordUtil {

    /** Letters and digits, leaving out the easily confused 0, O, 1, l and I. */
    private static final char[] CHARS = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();

    /**
     * One shared SecureRandom serves all calls.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * @return a random password of the given length made of letters and digits.
     */
    public static String generatePassword(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 57 entries of CHARS; a length of 0 gives
            // an empty string, and a negative length fails in the StringBuilder constructor.
            sb.append(CHARS[random.nextInt(CHARS.length)]);
        }
        return sb.toString();
    }
}
