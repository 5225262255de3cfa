/*
 * Checks a digest algorithm name and turns password bytes plus a salt into a finished hash string.
 * A HashStrategy does the hashing, and a SaltStrategy creates and reads salts. The String
 * overloads encode to UTF-8 and hand off to the byte overloads. hash(byte[]) draws a fresh salt
 * and then calls hash(byte[], byte[]). hash and hashPassword both reject a null password, return
 * null for an empty one and swap a null salt for an empty array before passing the iteration count
 * to the strategy. They differ only in the finishing call: hash passes the salt to finalize, while
 * hashPassword passes the digest alone to finalizePassword.
 */
package com.renrilin.crypto;

import com.renrilin.logging.Logger;
import com.renrilin.utils.Utf8;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * PasswordHasher.
 * <p>
 * The following algorithms are allowed:
 * <ul>
 * <li>MD5
 * <li>SHA (SHA-1)
 * <li>SHA-512
 * <li>PBKDF2-SHA-512
 * </ul>
 * The hashing itself is done by the configured {@link HashStrategy}, salts come from the {@link SaltStrategy}.
 */
public class StringHasher implements Serializable {
    private static final long serialVersionUID = 1686355972725139707L;

    public static final String ALGORITHM_SHA = "SHA-1";
    public static final String ALGORITHM_PBKDF2_SHA512 = "PBKDF2-SHA-512";
    public static final String ALGORITHM_SHA512 = "SHA-512";

    /**
     * SHA-1 based hasher with the C42 hash and salt strategies and 4242 iterations.
     */
    public static final StringHasher C42 = new StringHasher("C42 Hasher", ALGORITHM_SHA,
        new DigestHashStrategy.C42HashStrategy(), SaltStrategy.buildC42(), 4242);

    /**
     * Used only for checking, for the lookup in verifyMethodsExist and in error messages. It is
     * never handed to the strategies, so the hash strategy alone decides how the bytes are
     * digested.
     */
    private String algorithm = ALGORITHM_SHA;

    /**
     * Passed unchanged to every HashStrategy.hash call. No range is enforced here, so zero or
     * negative counts reach the strategy as given.
     */
    private int iterations;

    private final String name;

    private SaltStrategy saltStrategy;
    private HashStrategy hashStrategy;

    /**
     * Asks the JDK for a MessageDigest of the configured algorithm, looking up plain SHA-512 when
     * PBKDF2-SHA-512 is set. It returns false and logs when the lookup fails, so callers can test
     * availability before hashing.
     */
    public boolean verifyMethodsExist(Logger log) {
        try {
            MessageDigest.getInstance(ALGORITHM_PBKDF2_SHA512.equals(algorithm) ? ALGORITHM_SHA512 : algorithm);
            return true;
        } catch (NoSuchAlgorithmException e) {
            log.error("Unable to validate passwords or create password hashes. "
                + "Missing library, MessageDigest.getInstance(\"SHA-1\").");
        }
        return false;
    }

    /**
     * Masks the password for logging.
     */
    public static String logPassword(@SuppressWarnings("unused") String password) {
        // Ignores its input and always returns four asterisks, so neither the content nor the
        // length of the password reaches a log.
        return "****";
    }

    /**
     * Constructor - set the appropriate algorithm.
     * 
     * @param algorithm
     *            Algorithm to use. Must be one of "MD5", ALGORITHM_SHA,
     *            ALGORITHM_SHA512 or ALGORITHM_PBKDF2_SHA512
     */
    public StringHasher(String name, String algorithm, HashStrategy hashStrategy, SaltStrategy saltStrategy,
        int iterations) {
        this.name = name;
        // The algorithm is checked first, so an unsupported name throws before any strategy or
        // iteration count is stored.
        setAlgorithm(algorithm);
        setHashStrategy(hashStrategy);
        setSaltStrategy(saltStrategy);
        setIterations(iterations);
    }

    /**
     * Set the appropriate algorithm.
     * 
     * @param algorithm
     *            Algorithm to use. Must be one of "MD5", ALGORITHM_SHA,
     *            ALGORITHM_SHA512 or ALGORITHM_PBKDF2_SHA512
     */
    @SuppressWarnings("hiding")
    public void setAlgorithm(String algorithm) {
        // Accepts exactly four case-sensitive names: "SHA-1", "MD5", "SHA-512" and
        // "PBKDF2-SHA-512". For example, "sha-1" or "SHA" throws and leaves the previous algorithm
        // unchanged.
        if (!ALGORITHM_SHA.equals(algorithm) && !"MD5".equals(algorithm) && !ALGORITHM_SHA512.equals(algorithm)
            && !ALGORITHM_PBKDF2_SHA512.equals(algorithm)) {
            throw new IllegalArgumentException("Algorithm is not currently supported: " + algorithm);
        }
        this.algorithm = algorithm;
    }

    /**
     * The setters change the instance in place, including the shared C42 constant, so every user
     * of C42 sees such a change.
     */
    public void setSaltStrategy(SaltStrategy strategy) {
        // There is no null check here. A null strategy is stored and only fails with a
        // NullPointerException once hashing or getSalt uses it.
        this.saltStrategy = strategy;
    }

    public void setHashStrategy(HashStrategy strategy) {
        this.hashStrategy = strategy;
    }

    /**
     * Return the salt stored in the given hash string.
     * 
     * @param hashSalt
     * @return
     */
    public byte[] getSalt(String hashSalt) {
        // Leaves all parsing to the salt strategy.
        return this.saltStrategy.extractSalt(hashSalt);
    }

    /**
     * Sets the number of iterations to use.
     * 
     * @param iter
     *            Number of iterations.
     */
    public void setIterations(int iter) {
        iterations = iter;
    }

    /**
     * Determine whether or not the hashSalt is a valid hash.
     * 
     * @param hash
     * @return
     */
    public boolean isValidHash(String hash) {
        return this.hashStrategy.isValidHash(hash);
    }

    /**
     * Hash a password with given salt.
     * 
     * @param password
     *            Password to hash.
     * @param salt
     *            The salt to use. If NULL an empty salt is used.
     * @return The finalized password hash, or null for an empty password.
     */
    public String hashPassword(String password, byte[] salt) {
        return hashPassword(Utf8.getBytes(password), salt);
    }

    /**
     * Hash a password with given salt.
     * 
     * @param password
     *            Password to hash. If NULL an exception will be thrown.
     * @param salt
     *            The salt to use. If NULL an empty salt is used.
     * @return The finalized password hash, or null for an empty password.
     */
    public String hashPassword(byte[] password, byte[] salt) {
        if (password == null) {
            throw new IllegalArgumentException("Unable to create password hash. The password is null.");
        }

        // An empty password returns null before any salt handling or hashing, so callers get null
        // rather than a hash of nothing.
        if (password.length == 0) {
            return null;
        }

        // A null salt becomes the shared empty array, so the strategy never receives null.
        byte[] bSalt = SaltStrategy.EMPTY_BYTE_ARRAY;

        if (salt != null) {
            bSalt = salt;
        }

        try {
            byte[] hash = this.hashStrategy.hash(password, bSalt, iterations);
            // Finishing uses only the digest, unlike hash(byte[], byte[]), which also passes the
            // salt to finalize.
            return this.hashStrategy.finalizePassword(hash);
        } catch (Throwable t) {
            throw new RuntimeException("Unable to get password hash for algorithm: " + algorithm, t);
        }
    }

    /**
     * Generate a new salt and hash a password with it.
     * 
     * @param password
     *            Password to hash.
     * 
     * @return The finalized hash including the salt, or null for an empty password.
     */
    public String hash(String password) {
        return hash(Utf8.getBytes(password));
    }

    /**
     * Generate a new salt and hash a password with it.
     * 
     * @param password
     *            Password to hash. If NULL an exception will be thrown.
     * 
     * @return The finalized hash including the salt, or null for an empty password.
     */
    public String hash(byte[] password) {
        // A new salt is requested from the strategy on every call.
        byte[] bSalt = saltStrategy.generateSalt();
        return hash(password, bSalt);
    }

    public String hash(String password, byte[] salt) {
        return hash(Utf8.getBytes(password), salt);
    }

    /**
     * Hash a password with given salt.
     * 
     * @param password
     *            Password to hash. If NULL an exception will be thrown.
     * @param salt
     *            The salt to use. If NULL an empty salt is used.
     * @return The finalized hash including the salt, or null for an empty password.
     */
    public String hash(byte[] password, byte[] salt) {
        if (password == null) {
            throw new IllegalArgumentException("Unable to create password hash. The password is null.");
        }

        if (password.length == 0) {
            return null;
        }

        byte[] bSalt = SaltStrategy.EMPTY_BYTE_ARRAY;

        if (salt != null) {
            bSalt = salt;
        }

        try {
            byte[] hash = this.hashStrategy.hash(password, bSalt, iterations);
            // bSalt is passed here rather than the caller's argument, so a null salt is finalized
            // as the empty array.
            return this.hashStrategy.finalize(hash, bSalt);
        } catch (Throwable t) {
            throw new RuntimeException("Unable to get password hash for algorithm: " + algorithm, t);
        }
    }

    @Override
    public String toString() {
        return name;
    }

}
