/*
 * Checks the crypto classes by round trips and against the JDK: both Blowfish widths and the
 * buffer form of encryption, TripleDES with its copy, MD5 whole and in parts against
 * MessageDigest, and the password hashers with their stored formats. Wrong keys and wrong
 * passwords must fail, each in the way the callers rely on.
 */
package com.renrilin.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;
import com.renrilin.utils.Utf8;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CryptoTest {

	/**
	 * Makes a repeatable key whose byte i is seed + 7i cut to a byte, so key(16, 1) starts 1, 8,
	 * 15 and key(16, 2) differs from it in every byte, which is what the wrong-key cases need.
	 */
	private static byte[] key(int len, int seed) {
		byte[] k = new byte[len];
		for (int i = 0; i < len; i++) {
			k[i] = (byte) (seed + i * 7);
		}
		return k;
	}

	/**
	 * 42 ASCII bytes, not a multiple of the 8 byte cipher block, so the padding is always
	 * exercised.
	 */
	private static final byte[] DATA = Utf8.getBytes("block data of a backed up file, 0123456789");

	@Test
	void blowfishRoundTripsAndTheWrongKeyFailsOnPadding() throws Exception {
		byte[] key448 = key(56, 3);
		Blowfish448 c448 = new Blowfish448(key448);
		Blowfish128 c128 = new Blowfish128(key448);
		assertTrue(c448.is448());
		assertFalse(c128.is448());

		byte[] enc = c448.encrypt(DATA);
		// copyOf cuts the longer ciphertext to DATA's length, so this only checks that encryption
		// changed the leading bytes.
		assertFalse(Arrays.equals(DATA, Arrays.copyOf(enc, DATA.length)));
		assertArrayEquals(DATA, c448.decrypt(enc));
		// Blowfish128 uses only the first 16 bytes of a longer key.
		assertArrayEquals(new Blowfish448(Arrays.copyOf(key448, 16)).encrypt(DATA), c128.encrypt(DATA));
		// The restore retries with the 128 bit cipher on a padding failure of the 448 bit one.
		assertThrows(BlowfishCBCWithPadding.InvalidPaddingException.class, () -> c128.decrypt(enc));

		// Buffer form with offsets, as the backup handler encrypts into its buffers.
		byte[] out = new byte[c448.getEncryptOutputSize(10) + 4];
		// out has 4 spare bytes for the output offset; encrypt takes DATA[5..15) and returns the
		// number of bytes written, which decrypt then reads back from offset 4.
		int n = c448.encrypt(DATA, 5, 10, out, 4);
		assertArrayEquals(Arrays.copyOfRange(DATA, 5, 15), c448.decrypt(out, 4, n));
		// generateKey takes a width in bits: 448 gives 448 / 8 = 56 bytes, while 64 is refused
		// with a RuntimeException.
		assertThrows(RuntimeException.class, () -> Blowfish448.generateKey(64));
		assertEquals(56, Blowfish448.generateKey(448).length);
	}

	@Test
	void tripleDesRoundTripsAndTheWrongKeyFails() throws Exception {
		TripleDES des = new TripleDES(key(16, 1));
		byte[] enc = des.encrypt(DATA);
		assertArrayEquals(DATA, des.decrypt(enc));
		assertArrayEquals(DATA, ((TripleDES) des.getCopy()).decrypt(enc));
		// Unlike Blowfish, a wrong TripleDES key is reported as a CryptoException.
		assertThrows(CryptoException.class, () -> new TripleDES(key(16, 2)).decrypt(enc));
	}

	@Test
	void md5OfPartsEqualsMd5OfTheWhole() throws Exception {
		byte[] expected = MessageDigest.getInstance("MD5").digest(DATA);
		assertArrayEquals(expected, MD5.generateChecksum(DATA));
		assertArrayEquals(expected, MD5.generateChecksum(ByteBuffer.wrap(DATA)));
		MD5 md5 = new MD5();
		md5.update(DATA, 0, 10);
		// The digest state carries over between updates: 10 bytes from the array, then the other
		// 32 from a buffer, give the digest of all 42.
		md5.update(ByteBuffer.wrap(DATA, 10, DATA.length - 10));
		assertArrayEquals(expected, md5.getValue());
		// The arguments are offset and length: (1, 5) covers bytes 1 to 5, the same range as
		// copyOfRange(1, 6).
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(DATA, 1, 6)),
				MD5.generateChecksum(DATA, 1, 5));
	}

	@Test
	void passwordHashesCheckOnlyTheRightPassword() {
		String hash = PasswordHasher.createHash("secret pw");
		assertTrue(PasswordHasher.isValidHash(hash));
		assertTrue(PasswordHasher.isValid("secret pw", hash));
		assertFalse(PasswordHasher.isValid("secret px", hash));
		// A new salt every time.
		assertNotEquals(hash, PasswordHasher.createHash("secret pw"));

		for (StringHasher hasher : new StringHasher[] { StringHasher.C42, StringHasher.STANDARD_MD5,
				StringHasher.STANDARD_SHA }) {
			String stored = hasher.hash("secret pw");
			// The third argument is the failure message, so a failing hasher shows its stored
			// string; the check is case-sensitive, since "Secret pw" fails.
			assertEquals(hasher, StringHasher.getInstanceFromHash(stored), stored);
			assertTrue(StringHasher.checkPassword("secret pw", stored), stored);
			assertFalse(StringHasher.checkPassword("Secret pw", stored), stored);
		}
		// An unsalted hash stored without its {SHA} descriptor still matches.
		String stored = StringHasher.STANDARD_SHA.hashNoSalt("secret pw");
		assertTrue(stored.startsWith("{SHA}"), stored);
		assertTrue(StringHasher.checkPassword("secret pw", stored.substring("{SHA}".length())));
		assertFalse(StringHasher.checkPassword("secret", stored.substring("{SHA}".length())));
		// Not a hash: compared as stored, and not logged.
		assertTrue(StringHasher.checkPassword("plainpwd", "plainpwd"));
		assertEquals("****", StringHasher.logPassword("plainpwd"));
	}
}
