/*
 * Holds one process-wide SHA1PRNG generator, created in the static initializer, and hands out
 * random bytes from it or new generator instances. When the system property c42.seed.random is
 * true, 1024 bytes drawn once from a default SecureRandom become seedBytes, and every nextBytes
 * call and every new instance is seeded with them. A missing SHA1PRNG provider fails class
 * initialization with a RuntimeException; verifyAlgorithm checks the same algorithm without
 * touching that state.
 */
package com.renrilin.crypto;

import com.renrilin.utils.SystemProperties;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.logging.Logger;

/**
 * A helper class that encapsulates {@link SecureRandom} seeding.
 * 
 * The property c42.seed.random enables seeding SecureRandom with bytes generated once at startup.
 */
public final class SecureRandomUtil {

	private static final Logger log = Logger.getLogger(SecureRandomUtil.class.getName()); 
	private static final int SEED_LEN = 1024;

	private static final SecureRandom INSTANCE;
	/**
	 * Stays null unless seeding was enabled at class load; never changed afterwards.
	 */
	private static byte[] seedBytes;

	static {
		try {
			INSTANCE = SecureRandom.getInstance("SHA1PRNG");
			
			// Read once when the class loads; changing the property later has no effect.
			boolean seed = SystemProperties.getOptionalBoolean("c42.seed.random", false);
			if (seed) {
				Random r = new SecureRandom();
				seedBytes = new byte[SEED_LEN];
				r.nextBytes(seedBytes);
			} else {
				seedBytes = null;
			}
			log.info("SecureRandom instance CREATED." + (seed ? " SEED=true":"")); // May want in logfile, to debug entropy issues
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Return true if the System Information indicates that this class is available and valid.
	 */
	public static boolean verifyAlgorithm()
	{
		try
		{
			SecureRandom.getInstance("SHA1PRNG");
			return true;
		}
		catch (NoSuchAlgorithmException e)
		{
			return false;
		}
	}

	/**
	 * synchronized so the reseed and the draw happen as one step on the shared INSTANCE.
	 */
	public static synchronized void nextBytes(byte[] bytes) {
		if (seedBytes != null) {
			INSTANCE.setSeed(seedBytes);
		}
		INSTANCE.nextBytes(bytes);
	}

	/**
	 * Each call builds a separate generator that the caller owns; it does not share state with
	 * INSTANCE.
	 */
	public static SecureRandom getNewInstance() throws NoSuchAlgorithmException {
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
		if (seedBytes != null) {
			// Drawing one byte first makes the generator seed itself before setSeed adds
			// seedBytes.
			sr.nextBytes(new byte[1]);
			sr.setSeed(seedBytes);
		}
		return sr;
	}
}
