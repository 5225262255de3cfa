/*
 * Creates and checks salted password hashes stored as "hash:salt", both parts Base64 without line
 * breaks. createHash draws 8 random bytes from SecureRandomUtil, runs the private hash routine and
 * joins the parts. isValid pulls the salt back out with getSalt, rehashes the candidate with
 * getHash and compares whole strings. The private hash feeds salt and UTF-8 password into SHA-1
 * once, then rehashes the digest ITERATION_NUMBER more times; verifyMethodsExist checks beforehand
 * that the random source, digest and Base64 support are present.
 */
package com.renrilin.crypto;

import com.renrilin.utils.Base64;
import com.renrilin.utils.LangUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;


/**
 * @deprecated - Use StringHasher.C42
 */
@Deprecated
public class PasswordHasher
{
    //hash:salt
    private static final int ITERATION_NUMBER = 4242;
    private static final Base64 encoder = new Base64();

    /*
     * Return true if the System Information indicates that the required classes exist for hashing
     */
    public static boolean verifyMethodsExist(Logger log)
    {
        // Checks run in order and stop at the first missing piece, logging which one failed.
        boolean saAlgorithm = SecureRandomUtil.verifyAlgorithm();
        if (!saAlgorithm)
        {
            log.log(Level.SEVERE, "Unable to validate passwords or create password hashes. Missing library, SecureRandom.getInstance(\"SHA1PRNG\").");
            return false;
        }
        try
        {
            MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            log.log(Level.SEVERE, "Unable to validate passwords or create password hashes. Missing library, MessageDigest.getInstance(\"SHA-1\").");
            return false;
        }
        try
        {
            java.util.Base64.getEncoder();
            java.util.Base64.getDecoder();
            return true;
        }
        catch (Throwable e)
        {
            log.log(Level.SEVERE, "Unable to validate passwords or create password hashes. Missing library, sun.misc.BASE64Encoder or BASE64Decoder.");
            return false;
        }
    }

    public static String createHash(String password)
    {
        if (!LangUtils.hasValue(password))
        {
            throw new RuntimeException("Unable to create password hash, actual password is null.");
        }
        try
        {
            // Eight bytes Base64-encode to 12 characters ending in one '=', the shape isValidHash
            // looks for.
            byte[] bSalt = new byte[8];
            SecureRandomUtil.nextBytes(bSalt);
            byte[] bHash = hash(password, bSalt);
            String hash = encoder.encodeWithoutNewlines(bHash);
            String salt = encoder.encodeWithoutNewlines(bSalt);
            return hash + ":" + salt;
        }
        catch (Throwable e)
        {
            throw new RuntimeException("Unable to create password hash, " + e.toString(), e);
        }
    }

    public static boolean isValidHash(String hashSalt)
    {
        // Requires '=' right before the colon and at the end, which holds when Base64 padding ends
        // both parts: a 20-byte SHA-1 digest encodes to 28 characters with one '=', and an 8-byte
        // salt to 12 characters with one '='.
        if (LangUtils.hasValue(hashSalt))
            return hashSalt.matches(".*=:.*=");
        return false;
    }

    public static String getSalt(String hashSalt)
    {
        if (LangUtils.hasValue(hashSalt))
        {
            String[] hashSaltArray = hashSalt.split(":");
            // split drops trailing empty strings, so "abc:" yields one element and returns null;
            // an extra colon also fails the length check.
            if (hashSalt == null || hashSaltArray.length != 2 || !LangUtils.hasValue(hashSaltArray[0]) || !LangUtils.hasValue(hashSaltArray[1])) return null;
            return hashSaltArray[1]; // return the salt
        }
        return null;
    }

    public static String getHash(String password, String salt)
    {
        try
        {
            if (!LangUtils.hasValue(salt) || !LangUtils.hasValue(password)) return null;
            // The salt text is decoded only to feed the digest; the original text is reused in the
            // result so it matches the stored form exactly.
            byte[] bSalt = encoder.decode(salt);
            byte[] bHash = hash(password, bSalt);
            String hash = encoder.encodeWithoutNewlines(bHash);
            return hash + ":" + salt;
        }
        catch (Throwable e)
        {
            throw new RuntimeException("Unable to get password hash, " + e.toString(), e);
        }
    }

    private static byte[] hash(String password, byte[] salt) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        // Salt goes in before the password in the first round only; later rounds hash the previous
        // 20-byte digest alone, giving 4243 SHA-1 rounds in total.
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.reset();
        digest.update(salt);
        byte[] input = digest.digest(password.getBytes("UTF-8"));
        for (int i = 0; i < ITERATION_NUMBER; i++)
        {
            digest.reset();
            input = digest.digest(input);
        }
        return input;
    }

    public static boolean isValid(String clearPassword, String correctPasswordHash)
    {
        if (LangUtils.hasValue(clearPassword) && LangUtils.hasValue(correctPasswordHash))
        {
            // When the stored value has no usable salt, getSalt returns null and getHash then
            // returns null, so the check below yields false.
            String salt = getSalt(correctPasswordHash);
            String checkHash = getHash(clearPassword, salt);
            // Compares whole strings, so the salt part of the stored value must match too, which
            // it does because getHash reuses it.
            return checkHash != null && checkHash.equals(correctPasswordHash);
        }
        return false;
    }
}
