/*
 * Defines how a salt is made for a new hash and recovered from a stored one, with three variants
 * built by the static factory methods. C42SaltStrategy decodes the Base64 text after the colon in
 * "hash:salt"; StandardSaltStrategy strips a leading {...} tag, decodes the rest and takes the
 * bytes after the digest; NoSaltStrategy always yields an empty salt. StandardSaltStrategy asks
 * hashStrategy for the algorithm, so setHashStrategy must run before its extractSalt; StringHasher
 * wires this in its setters. Missing input and unrecognised shapes yield EMPTY_BYTE_ARRAY rather
 * than null.
 */
package com.renrilin.crypto;

import com.renrilin.utils.Base64;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;

public abstract class SaltStrategy implements Serializable
{

    private static final long serialVersionUID = 2729973209996269634L;

    /**
     * Shared zero-length array meaning no salt, returned by every variant instead of null.
     */
    public static final byte[] EMPTY_BYTE_ARRAY  = new byte[0];
    
    /**
     * Read only by StandardSaltStrategy, to learn the digest length of a stored value.
     */
    public HashStrategy hashStrategy;
    
    /**
     * A single encoder shared by every subclass and instance.
     */
    protected static final Base64    encoder = new Base64();   

    public static SaltStrategy buildStandard()
    {
        return new StandardSaltStrategy();
    }

    public static SaltStrategy buildC42()
    {
        return new C42SaltStrategy();
    }

    public static SaltStrategy buildNoSalt()
    {
        return new NoSaltStrategy();
    }

    /**
     * This will extract the salt from the hashed and formatted salt string argument.
     */
    public abstract byte[] extractSalt(String string_with_salt);

    /**
     * Override if noSalt should not generate a Salt
     */
    public byte[] generateSalt()
    {
        // Eight random bytes from the process-wide SecureRandomUtil generator; NoSaltStrategy
        // overrides this to return none.
        byte[] bSalt = new byte[8];
        SecureRandomUtil.nextBytes(bSalt);
        return bSalt;
    }

    /**
     * Add access to the hash strategy in case it's needed to determine if the passed in string has a salt.
     */
    public void setHashStrategy(HashStrategy hashStrategy)
    {
        this.hashStrategy = hashStrategy;
    }
    
    public static class C42SaltStrategy extends SaltStrategy
    {

        private static final long serialVersionUID = 7241427244501989098L;

        @Override
        public byte[] extractSalt(String hashSalt)
        {            
            if ( LangUtils.hasValue(hashSalt))
            {
                String[] hashSaltArray = hashSalt.split(":");
                // split drops a trailing empty part, so "abc:" fails the length check and gives no
                // salt instead of decoding an empty string.
                if ( hashSalt == null || hashSaltArray.length != 2 || !LangUtils.hasValue(hashSaltArray[0]) || !LangUtils.hasValue(hashSaltArray[1]))
                {
                        return EMPTY_BYTE_ARRAY;
                }
                // return the salt
                return encoder.decode(hashSaltArray[1]);                    
            }
            return EMPTY_BYTE_ARRAY;
        }

    }
    
    /**
     * This will extract a Salt where the hashed output = hashed_pw concat salt.
     * 
     */
    public static class StandardSaltStrategy extends SaltStrategy
    {

        private static final long serialVersionUID = -4068760372018448448L;

        @Override
        public byte[] extractSalt(String input)
        {
            int salt_byte_length = 0;

            if (!LangUtils.hasValue(input))
            {
                return EMPTY_BYTE_ARRAY;
            }

            // remove prepended {SSHA} from hashes
            String stripped_value = input.replaceFirst("\\{.*\\}", "");

            // "base64" garbage to get it back in the bits
            byte[] binaryData = encoder.decode(stripped_value);
            
            // The algorithm is read from the original input, tag included, since the tag
            // identifies it; hashStrategy must already be set or this throws NullPointerException.
            // The greedy regex above removes everything from the first '{' to the last '}'.
            String alg = hashStrategy.extractAlgorithm(input);
            if (alg == null)
            {
                return EMPTY_BYTE_ARRAY;
            }
            else if ("MD5".equals(alg))
            {
                // An MD5 digest is 16 bytes, so the rest is salt: 24 decoded bytes leave an 8-byte
                // salt.
                salt_byte_length = binaryData.length - 16;
            }
            else if ("SHA-1".equals(alg))
            {
                // A SHA-1 digest is 20 bytes: 28 decoded bytes leave an 8-byte salt.
                salt_byte_length = binaryData.length - 20;
            }

            // Also covers any other algorithm, where the length stays 0, and a bare digest with no
            // salt.
            if (salt_byte_length <= 0)
            {
                return EMPTY_BYTE_ARRAY;
            }

            byte[] salt_bytes = new byte[salt_byte_length];
            // Copies the tail of binaryData; subtracting the start index maps the first salt byte
            // to position 0.
            for (int i = binaryData.length - salt_bytes.length; i < binaryData.length; i++)
                salt_bytes[i - (binaryData.length - salt_bytes.length)] = binaryData[i];

            return salt_bytes;
        }
    }
    
    /**
     * This SaltStrategy will NOT generate a salt.
     * 
     */
    public static class NoSaltStrategy extends SaltStrategy
    {

        private static final long serialVersionUID = 1413260935481822212L;

        @Override
        public byte[] extractSalt(String string_with_salt)
        {
            // The input is never read, so any stored value yields an empty salt.
            return EMPTY_BYTE_ARRAY;
        }

        @Override
        public byte[] generateSalt()
        {
            // StringHasher.hash(password) therefore hashes with an empty salt under this strategy.
            return EMPTY_BYTE_ARRAY;
        }

    }
}
