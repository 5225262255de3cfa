/*
 * Hashes passwords with a MessageDigest whose algorithm the subclass names. It makes one digest
 * over the inputs in the order the subclass feeds them, then re-digests the result once per
 * iteration. C42HashStrategy uses SHA-1 with salt before password and requires a salt of at least
 * its minimum size. It encodes hash and salt as Base64 and checks stored hash:salt strings for
 * their shape and exact lengths.
 */
package com.renrilin.crypto;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang.StringUtils;

public abstract class DigestHashStrategy extends HashStrategy {

    protected static final long serialVersionUID = -2584867846163326282L;
    protected final String algorithm;

    public DigestHashStrategy(String algorithm) {
        this.algorithm = algorithm;
    }

    abstract void update(MessageDigest digest, byte[] password, byte[] salt);

    abstract String extractAlgorithm(String hash);

    @Override
    byte[] hash(byte[] password, byte[] salt, int iterations) {
        MessageDigest digest;
        try {
            // A new digest is created on every call, so no digest state is shared between calls.
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        digest.reset();
        // first pass:
        update(digest, password, salt);
        byte[] input = digest.digest();

        // additional passes:
        for (int i = 0; i < iterations; i++) {
            digest.reset();
            input = digest.digest(input);
        }

        return input;
    }

    public static class C42HashStrategy extends DigestHashStrategy {

        private static final long serialVersionUID = 4792512833885705571L;
        private static final Logger log = LoggerFactory.getLogger(C42HashStrategy.class);

        /**
         * A SHA-1 digest is 20 bytes, and padded Base64 encodes 20 bytes as 28 characters.
         */
        public static final int EXPECTED_BASE64_ENCODED_SIZE = 28;
        public static final int MINIMUM_SALT_SIZE_FOR_PASSWORDS = 8;

        private final int minimumSaltSize;

        public C42HashStrategy() {
            this(MINIMUM_SALT_SIZE_FOR_PASSWORDS);
        }

        public C42HashStrategy(int minimumSaltSize) {
            super("SHA-1");
            this.minimumSaltSize = minimumSaltSize;
        }

        @Override
        byte[] hash(byte[] password, byte[] salt, int iterations) {
            if (salt == null) {
                throw new RuntimeException("Salt for C42 password hash may not be null");
            }
            // Hashing only requires the salt to be at least the minimum size. isValidHash,
            // however, demands that the encoded salt match the minimum size exactly, so a longer
            // salt hashes but does not validate.
            if (salt.length < minimumSaltSize) {
                throw new RuntimeException(String.format(
                    "Salt for C42 password hash too short (expected: %d, received: %d)", minimumSaltSize, salt.length));
            }
            return super.hash(password, salt, iterations);
        }

        @Override
        public boolean isValidHash(String hashSalt) {
            if (StringUtils.isBlank(hashSalt)) {
                log.debug("Hash/salt is not valid: blank");
                return false;
            }

            // A colon inside either part yields more than two pieces and fails the check; Base64
            // output itself never contains a colon.
            String[] split = hashSalt.split(":");
            if (split.length != 2) {
                log.trace("Hash/salt is not valid: hash/salt should split into 2 parts, but was {} parts", split.length);
                return false;
            }

            final String hash = split[0];
            final String salt = split[1];
            if (!Base64.isValid(hash)) {
                log.debug("Hash is not valid base-64 data");
                return false;
            }

            if (!Base64.isValid(salt)) {
                log.debug("Salt is not valid base-64 data");
                return false;
            }

            if (hash.length() != EXPECTED_BASE64_ENCODED_SIZE) {
                log.debug("Hash is not valid size: expected {} characters, actual is {} characters",
                    EXPECTED_BASE64_ENCODED_SIZE, hash.length());
                return false;
            }

            // With the default minimum of 8 bytes, this expects 12 characters.
            int minSaltEncodedSize = base64EncodedSize(minimumSaltSize);
            if (salt.length() != minSaltEncodedSize) {
                log.debug("Salt is not valid size: expected {} characters, actual is {} characters", minSaltEncodedSize,
                    salt.length());
                return false;
            }

            return true;
        }

        @Override
        void update(MessageDigest digest, byte[] password, byte[] salt) {
            // Salt is fed before password. Swapping the order changes every hash, so values stored
            // earlier would no longer match.
            digest.update(salt);
            digest.update(password);
        }

        @Override
        String finalizePassword(byte[] hash) {
            return Base64.encodeWithoutWhitespace(hash);
        }

        @Override
        String finalizeSalt(byte[] salt) {
            return Base64.encodeWithoutWhitespace(salt);
        }

        @Override
        String extractAlgorithm(String hash) {
            // Ignores its argument; this strategy only uses SHA-1.
            return "SHA-1";
        }
    }

    /**
     * Gives you the length of the given raw data when encoded via base-64.
     *
     * @param rawDataLength
     *        the length in bytes of the data to encode
     * @return the length in chars of the contents of the encoded string
     */
    private static int base64EncodedSize(int rawDataLength) {
        // Integer division runs first; adding 3 and then masking off the low two bits rounds the
        // result to a multiple of 4. For 20 bytes: 80/3 is 26, plus 3 is 29, and masking gives 28.
        // For 8 bytes: 32/3 is 10, plus 3 is 13, and masking gives 12.
        return (4 * rawDataLength / 3 + 3) & ~3;
    }
}
