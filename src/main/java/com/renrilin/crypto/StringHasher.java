/*
 * Hashes strings, typically passwords, by combining an algorithm name, a HashStrategy that does
 * the digest work and output form, a SaltStrategy that makes and recovers salts, and an iteration
 * count. The shared C42, STANDARD_MD5 and STANDARD_SHA instances are chosen by name through
 * getInstance or by the stored value's shape through getInstanceFromHash, which tries them in that
 * order. checkPassword ties the path together: detect the hasher from the stored value, pull its
 * salt, rehash the clear text with it, and compare strings. The two strategy setters keep the salt
 * strategy pointed at the current hash strategy, whichever is set first.
 */
package com.renrilin.crypto;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;


/**
 * 
 * The crux of this class is passing in the correct strategy to the hasher. You may add custom strategies.
 * <p>
 * The test main method of this class provides plenty of example of usage
 */
public class StringHasher implements Serializable
{

    private static final long    serialVersionUID = 1686355972725139707L;

    private static final Logger  log              = Logger.getLogger(StringHasher.class.getName());

    public static final String   ALGORITHM_SHA       = "SHA-1";
    public static final String   ALGORITHM_MD5       = "MD5";
    /**
     * Selects the C42 instance in getInstance, but setAlgorithm rejects it; the C42 instance
     * itself uses SHA-1.
     */
    public static final String   ALGORITHM_C42       = "C42";
    public static final String   ALGORITHM_SHA512    = "SHA-512";

    /**
     * Passed to HashStrategy.hash as the round count; C42 uses 4242 and the standard instances use
     * 0.
     */
    private int                  iterations;
    private final String         name;
    private SaltStrategy         saltStrategy;
    private HashStrategy         hashStrategy;
    /**
     * Always overwritten in the constructor through setAlgorithm, which accepts only SHA-1, MD5
     * and SHA-512.
     */
    private String                      algorithm = ALGORITHM_SHA;

    /**
     * Return true if the System Information indicates that the required classes exist for hashing
     * @TODO Need to adjust the algorithm checked based on the strategy
     */
    public boolean verifyMethodsExist(Logger log)
    {
        boolean saAlgorithm = SecureRandomUtil.verifyAlgorithm();
        if (!saAlgorithm)
        {
            log.log(Level.SEVERE, "Unable to validate passwords or create password hashes. Missing library, SecureRandom.getInstance(\"SHA1PRNG\").");
            return false;
        }
        try
        {
            // Checks the digest named by this instance's algorithm field, for example MD5 for
            // STANDARD_MD5.
            MessageDigest.getInstance(algorithm);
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

    /**
     * Only C42 is final; STANDARD_MD5 and STANDARD_SHA are mutable public statics, and the lookup
     * methods return whatever they hold at call time.
     */
    public static final StringHasher C42             = new StringHasher("C42 Hasher", ALGORITHM_SHA, HashStrategy.C42, SaltStrategy.buildC42(), 4242);
    public static StringHasher       STANDARD_MD5    = new StringHasher("Standard MD5 Hasher", ALGORITHM_MD5, HashStrategy.STANDARD_MD5, SaltStrategy.buildStandard(), 0);
    public static StringHasher       STANDARD_SHA    = new StringHasher("Standard SHA-1 Hasher", ALGORITHM_SHA, HashStrategy.STANDARD_SHA, SaltStrategy.buildStandard(), 0);

    
    /**
     * @return A pointer to a singleton for this algorithm.
     */
    public static StringHasher getInstance(String algorithm)
    {
        // Names are matched against the ALGORITHM_ constants; SHA-512 has no shared instance, so
        // it reaches the exception like any unknown name.
        if ( LangUtils.equals(algorithm, ALGORITHM_MD5) )
        {
            return STANDARD_MD5;
        }
        if ( LangUtils.equals(algorithm, ALGORITHM_SHA) )
        {
            return STANDARD_SHA;
        }
        if ( LangUtils.equals(algorithm, ALGORITHM_C42) )
        {
            return C42;
        }

        throw new DebugRuntimeException("Unknown " + StringHasher.class.getSimpleName() + " - " + algorithm);
    }

    /**
     * Get a hasher class based on the password. Will return NULL if it cannot determine.
     */
    public static StringHasher getInstanceFromHash(String hashedPw)
    {
        // Order matters when a value fits more than one strategy's isValidHash: C42 first, then
        // MD5, then SHA-1, and the first match wins.
        if (C42.isValidHash(hashedPw))
        {
            return C42;
        }
        if (STANDARD_MD5.isValidHash(hashedPw))
        {
            return STANDARD_MD5;
        }
        if (STANDARD_SHA.isValidHash(hashedPw))
        {
            return STANDARD_SHA;
        }
        log.finer("Unable to determine algorithm for hashed password.");
        return null;
    }
    
    /**
     * Determine what to log/display for a password.
     * If the password does not seem hashed, return **** rather than the actual password. 
     */
    public static String logPassword(String password)
    {
        // A value recognised as a known hash is printed as is; anything else, including a
        // clear-text password, is masked.
        StringHasher hasher = StringHasher.getInstanceFromHash(password);
        if ( hasher!=null )
        {
            return password;
        }
        return "****";
    }
    /**
     * RULE:
     * If the storedPassword is not prefixed with a hash descriptor ("{SMD5}", "{MD5}", etc.)
     * then strip those descriptors from the calculated checkPassword value.
     */
    public static boolean checkPassword(String clearPassword, String storedPassword)
    {
        // A missing or empty value on either side always fails, even when both are empty.
        if (LangUtils.hasValue(clearPassword) && LangUtils.hasValue(storedPassword))
        {
            StringHasher pwHasher = StringHasher.getInstanceFromHash(storedPassword);
            //if the stored password is not a recognized hash, it is compared as it is stored
            if (pwHasher == null) return LangUtils.equals(clearPassword, storedPassword);
            
            // The detected hasher's SaltStrategy recovers the salt, so the rehash uses the same
            // salt and output form as the stored value.
            byte[] salt = pwHasher.getSalt(storedPassword);
            // hash returns null only for an empty password, which the guard above rules out.
            String checkHash = pwHasher.hash(clearPassword, salt);
            // Example: a stored "{MD5}..." keeps the tag in checkHash; a stored value without '{'
            // has the first recognised tag removed so both strings have the same form.
            if (!storedPassword.startsWith("{"))
            {
                // RULE: Missing hash descriptor - strip them
                checkHash = checkHash.replaceFirst("\\{(SMD5|MD5|SSHA|SHA|SHA-512)\\}", "");
            }

            log.finer("Comparing password hashes using " + pwHasher.algorithm);
            // Exact comparison of the whole formatted string, including tag and salt where
            // present.
            return checkHash.equals(storedPassword);
        }
        return false;
    }

    public StringHasher(String name, String algorithm, HashStrategy hashStrategy, SaltStrategy saltStrategy, int iterations)
    {
        this.name = name;
        // setAlgorithm throws IllegalArgumentException for an unsupported name before either
        // strategy is set.
        setAlgorithm(algorithm);
        setHashStrategy(hashStrategy);
        setSaltStrategy(saltStrategy);
        setIterations(iterations);
    }

    public void setAlgorithm(String algorithm)
    {
        if ( ALGORITHM_SHA.equals(algorithm) || ALGORITHM_MD5.equals(algorithm) || ALGORITHM_SHA512.equals(algorithm) )
        {
            this.algorithm = algorithm ;    
        }
        else
        {
            throw new IllegalArgumentException("Algorithm is not currently supported: " + algorithm);
        }
        
    }
    
    public void setSaltStrategy(SaltStrategy strategy)
    {
        this.saltStrategy = strategy;
        // When hashStrategy is already present, the new salt strategy receives it at once; a null
        // strategy with a set hashStrategy throws NullPointerException here.
        if (hashStrategy != null)
        {
            saltStrategy.setHashStrategy(hashStrategy);
        }
    }
    
    public void setHashStrategy(HashStrategy strategy)
    {
        // Updates the current salt strategy before replacing the field, so StandardSaltStrategy
        // always sees the hash strategy in use.
        if (saltStrategy != null)
        {
            saltStrategy.setHashStrategy(strategy);
        }
        this.hashStrategy = strategy;
    }

    public byte[] getSalt(String hashSalt)
    {
        return saltStrategy.extractSalt(hashSalt);
    }

    public void setIterations(int iters)
    {
        this.iterations = iters;
    }
    
    public boolean isValidHash(String hashSalt)
    {
        // Shape detection is left entirely to the hash strategy; the salt strategy is not
        // consulted.
        return hashStrategy.isValidHash(hashSalt);
    }

    public String hashNoSalt(String password)
    {
        // Passes the shared empty array, bypassing the salt strategy's generateSalt.
        return hash(password, SaltStrategy.EMPTY_BYTE_ARRAY);
    }
    
    public String hash(String password)
    {
        // A fresh salt from the strategy on every call, random for the C42 and standard strategies
        // and empty for NoSaltStrategy.
        byte[] bSalt = saltStrategy.generateSalt();
        return hash(password, bSalt);
    }
    
    public String hash(String password, byte[] salt)
    {
        // Null is rejected with IllegalArgumentException, while an empty string returns null
        // below.
        if (password == null) throw new IllegalArgumentException("Unable to create password hash. The password is null.");
        // A null salt is treated the same as no salt.
        byte[] bSalt = SaltStrategy.EMPTY_BYTE_ARRAY;
        if (salt != null)
        {            
            bSalt = salt;
        }   
        try
        {
            if (!LangUtils.hasValue(password)) { return null; }
            // The password is encoded as UTF-8; finalize then turns the digest and the salt used
            // into the returned string.
            byte[] hash = hashStrategy.hash(password.getBytes("UTF-8"), bSalt, this.iterations);

            return hashStrategy.finalize(hash, bSalt);
        }
        catch (Throwable e)
        {
            // Any failure, including a missing digest provider, surfaces as a RuntimeException
            // naming the algorithm.
            throw new RuntimeException("Unable to get password hash for algorithm: " + algorithm, e);
        }
    }

    /**
     * Demonstration entry point: prints sample hashes of one password under each hasher, then runs
     * checkPassword on fixed stored values through compare.
     */
    public static void main(String[] args)
    {
        // SHA-512 has no shared instance, so one is built locally with no salt and zero
        // iterations.
        StringHasher SHA512_HASHER = new StringHasher("SHA-512 no salt hasher", StringHasher.ALGORITHM_SHA512, HashStrategy.SHA512, SaltStrategy.buildNoSalt(), 0);
        
        System.out.println("C42        salt exmaple: " + StringHasher.C42.hash("admin"));
        System.out.println("MD5        salt example: " + StringHasher.STANDARD_MD5.hash("admin"));
        System.out.println("MD5     no salt example: " + StringHasher.STANDARD_MD5.hashNoSalt("admin"));
        System.out.println("SHA        salt example: " + StringHasher.STANDARD_SHA.hash("admin"));
        System.out.println("SHA     no salt exmaple: " + StringHasher.STANDARD_SHA.hashNoSalt("admin"));
        System.out.println("SHA-512 no salt exmaple: " + SHA512_HASHER.hashNoSalt("admin"));
        
        compare("admin", "admin");
        compare("yomomma", "asdfdf");
        compare("yomomma", "V66qCJIE0qRoqP0aVIREJw==");
        compare("yomomma", "{MD5}V66qCJIE0qRoqP0aVIREJw==");
        compare("yomomma", "{SMD5}pD8QeaE5Iz96lTiYpUvlkq8WLG4=");
        compare("yomomma", "{SMD5}PMwKHExqc6ahkkIY/nlaPPgRJrTb7xhg");
        compare("yomomma", "{MD5}V66qCJIE0qRoqP0aVIREJw==");
        
        compare("yomomma", "{SSHA}A2KauZuQtGO0fTlhKBzMtcmOSxXtdwV6");
        compare("yomomma", "{SSHA}zbKEEGR133PwCQegYaflxQGd9y4KOR1XPfEL3g==");
        compare("yomomma", "ERa6r2bWbbLNtMQnDuhVAl6aV4s=");
        compare("yomomma", "{SHA}ERa6r2bWbbLNtMQnDuhVAl6aV4s=");
                
        // Checks a fixed stored value first, then one freshly produced by c42Hasher, so both an
        // existing and a new C42 value go through checkPassword.
        final StringHasher c42Hasher = C42;
        String storedPw = "/FkB31Sclr+awjyHLJzNv2kLThw=:eZ5iJTDcc10=";
        if (StringHasher.checkPassword("admin", storedPw))
        {
            System.out.println("C42 password compare with an existing generated password works.");
        }
        else
        {
            System.out.println("!!! Oops. C42 password compare failed!");
        }
        storedPw = c42Hasher.hash("yomomma");
        if (StringHasher.checkPassword("yomomma", storedPw))
        {
            System.out.println("C42 password generation and compare works.");
        }
        else
        {
            System.out.println("!!! Oops. C42 password generation and compare failed!");
        }

    }

    /**
     * Prints whether clearPassword matches hashedPassword under checkPassword's rules.
     */
    private static void compare(String clearPassword, String hashedPassword)
    {
        if (StringHasher.checkPassword(clearPassword, hashedPassword))
        {
            System.out.println(hashedPassword + " matches.");
        }
        else
        {
            System.out.println("!!! Oops. " + hashedPassword + " is not a hash for " + clearPassword);
        }

    }

    @Override
    public String toString()
    {
        // The display name given at construction, for example "C42 Hasher".
        return name;
    }
}
