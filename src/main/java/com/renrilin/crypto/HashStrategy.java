/*
 * Hashes a password with a salt in one of several formats, and works out which format a stored
 * hash string uses. hash() is the shared template: it digests whatever update() feeds it, then
 * digests that result again as many times as iterations asks. Subclasses choose the order of salt
 * and password, how finalize renders hash and salt as text, and how isValidHash and
 * extractAlgorithm recognize a stored string. C42HashStrategy writes the Base64 hash and salt
 * joined by a colon; StandardHashStrategy writes a braced algorithm tag followed by the Base64 of
 * hash and salt together.
 */
package com.renrilin.crypto;

import com.renrilin.utils.Base64;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Passwords need to be checked against hashes in multiple formats (MD5, C42, SHA-1, SHA-512). This abstract class allows us to
 * create different hashing strategies and then apply them generically.
 *
 */
public abstract class HashStrategy implements Serializable {

    public static final HashStrategy C42 = new C42HashStrategy();

    public static final HashStrategy STANDARD_MD5 = new StandardHashStrategy("MD5");

    public static final HashStrategy STANDARD_SHA = new StandardHashStrategy("SHA-1");

    public static final HashStrategy SHA512 = new StandardHashStrategy("SHA-512");

    protected static final long serialVersionUID = -2584867846163326282L;

    protected static final Logger log = Logger.getLogger(HashStrategy.class.getName());

    /**
     * The MessageDigest name used in hash(), for example "SHA-1"; StandardHashStrategy also
     * compares it with extractAlgorithm's result and turns it into the text tag.
     */
    protected final String algorithm;

    protected static final Base64 encoder = new Base64();

    /**
     * @param algorithm the string describing the hashing algorithm.
     */
    public HashStrategy(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Updates the digest with the specific strategies hash algorithm.
     *
     * @param digest the instance of the digest.
     * @param password the data to be hashed.
     * @param salt the salt to be used by the digest.
     */
    abstract void update(MessageDigest digest, byte[] password, byte[] salt);

    /**
     * Creates the appropriate hash string depending on the strategy.
     *
     * @param hash the hashing bytes
     * @param salt the salt to be used.
     * @return a string representing the hash and salt.
     */
    abstract String finalize(byte[] hash, byte[] salt);

    /**
     * Determine the hashing algorithm of the hash and salt in the argument.
     *
     * @param hashSalt the string containing the hash and salt
     * @return the hashing algorithm. It will return null if the input is not valid.
     */
    abstract String extractAlgorithm(String hashSalt);

    /**
     * @param hashSalt the string containing the hash and salt
     * @return true when the hash strategy applies to this hash. When false is returned, a different HashStrategy is needed to validate the
     *         hash.
     */
    abstract boolean isValidHash(String hashSalt);

    /**
     * This method can be used to create hashes used by the different supported hashing styles (e.g. SHA-1 or MD5)
     *
     * @param password the bytes to hash
     * @param salt the salt to use in the hash
     * @param iterations the number of iterations to perform
     * @return a byte array representing the hashed result
     */
    byte[] hash(byte[] password, byte[] salt, int iterations) {
        MessageDigest digest;
        try {
            // A new digest for each call keeps concurrent calls from sharing one MessageDigest; an
            // unknown algorithm name surfaces as RuntimeException.
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        byte[] input;
        digest.reset();
        update(digest, password, salt);
        // The first digest covers salt and password in the subclass's order, and each loop pass
        // hashes only the previous result, so iterations 0 gives one digest in total and 2 gives
        // three.
        input = digest.digest();
        for (int i = 0; i < iterations; i++) {
            digest.reset();
            input = digest.digest(input);
        }
        return input;
    }

    /**
     * SHA-1 hashing with the salt digested before the password, formatted as "hash:salt" in Base64.
     */
    public static class C42HashStrategy extends HashStrategy {

        private static final long serialVersionUID = 4792512833885705571L;

        public C42HashStrategy() {
            super("SHA-1");
        }

        @Override
        public boolean isValidHash(String hashSalt) {
            if (LangUtils.hasValue(hashSalt)) {
                // The whole string must contain "=:" and end in "=", as Base64 padding produces: a
                // 20-byte SHA-1 hash encodes to 28 characters ending in "=", while a salt whose
                // length is a multiple of 3 encodes without "=" and doesn't match.
                return hashSalt.matches(".*=:.*=");
            } else {
                return false;
            }
        }

        @Override
        void update(MessageDigest digest, byte[] password, byte[] salt) {
            digest.update(salt);
            digest.update(password);
        }

        @Override
        String finalize(byte[] hash, byte[] salt) {
            String hashString = encoder.encodeWithoutNewlines(hash);
            String saltString = encoder.encodeWithoutNewlines(salt);
            // For example, a 20-byte hash and an 8-byte salt give 28 and 12 characters on either
            // side of the colon, both ending in "=".
            return hashString + ":" + saltString;
        }

        @Override
        String extractAlgorithm(String hash) {
            // Returns SHA-1 for every input, since this strategy always uses that digest.
            return "SHA-1";
        }
    }

    /**
     * Hashing with the password digested before the salt, formatted as "{ALG}" followed by the Base64 of hash and salt.
     */
    public static class StandardHashStrategy extends HashStrategy {

        private static final long serialVersionUID = -3237495999929647299L;

        /**
         * Group 1 captures the name inside the braces; a leading S marks a salted hash, as
         * finalize writes it.
         */
        public static Pattern ALG_PATTERN = Pattern.compile("\\{(MD5|SMD5|SHA|SSHA|SHA-512|SSHA-512)\\}");

        public StandardHashStrategy(String algorithm) {
            super(algorithm);
        }

        @Override
        public boolean isValidHash(String hashSalt) {
            String hashAlgorithm = extractAlgorithm(hashSalt);
            // Valid only when the algorithm read from the string equals this strategy's own, so
            // STANDARD_MD5 rejects an {SSHA} hash.
            return LangUtils.equals(algorithm, hashAlgorithm);
        }

        @Override
        void update(MessageDigest digest, byte[] password, byte[] salt) {
            digest.update(password);
            digest.update(salt);
        }

        @Override
        String finalize(byte[] hash, byte[] salt) {
            // Hash bytes come first and salt bytes follow, in one array, so the single Base64
            // string carries both.
            byte[] merged = new byte[hash.length + salt.length];
            for (int i = 0; i < hash.length; i++) {
                merged[i] = hash[i];
            }
            for (int i = 0; i < salt.length; i++) {
                merged[i + hash.length] = salt[i];
            }
            // "SHA-1" becomes "SHA", while MD5 and SHA-512 are unchanged; with a non-empty salt
            // the tag gains an S, for example {SSHA} or {SMD5}.
            String alg = algorithm.replaceAll("-1", "");
            if (salt.length > 0) {
                alg = "S" + alg;
            }

            return "{" + alg + "}" + encoder.encodeWithoutNewlines(merged);
        }

        @Override
        String extractAlgorithm(String hashSalt) {
            Matcher matcher = ALG_PATTERN.matcher(hashSalt);
            String matchedAlg = null;
            // find() searches the whole string, so the tag doesn't have to be at the start.
            if (matcher.find()) {
                matchedAlg = matcher.group(1);
                // endsWith treats salted and unsalted tags alike: SMD5 and MD5 both give MD5, SSHA
                // and SHA give SHA-1, and SSHA-512 and SHA-512 give SHA-512.
                if (matchedAlg.endsWith("MD5")) {
                    return "MD5";
                } else if (matchedAlg.endsWith("SHA")) {
                    return "SHA-1";
                } else if (matchedAlg.endsWith("SHA-512")) {
                    return "SHA-512";
                }
                log.log(Level.WARNING, "Hashing algorithm found, but not supported yet: " + matchedAlg);
                return null;
            }
            // Without a tag, the string is decoded as plain Base64 and recognized only by its
            // length: 16 bytes is an unsalted MD5 digest and 20 an unsalted SHA-1 digest, while
            // any other length, such as 28 from a SHA-1 hash with an 8-byte salt, gives null.
            byte[] hashSaltBytes = encoder.decode(hashSalt);
            if (hashSaltBytes.length == 16) {
                return "MD5";
            } else if (hashSaltBytes.length == 20) {
                return "SHA-1";
            }
            return null;
        }

    }

}
