/*
 * Checks the block type byte, which records whether a block's stored bytes were deflated and which
 * Blowfish cipher encrypted them. A save helper deflates, keeps the result only when it is
 * smaller, always encrypts, and records both steps in the type. A restore helper reads the type to
 * undo them in reverse order, decrypting before inflating. The second test pins the bit layout:
 * compress is 0x10, and the encryption code below it is 1 for 128-bit and 2 for 448-bit.
 */
package com.renrilin.backup.manifest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.io.CompressUtility;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Block data compressed and encrypted as BackupHandler.processBackupDataTask does it, with the steps
 * recorded in the type byte, and undone as BackupHandler.restoreData reads that byte.
 */
class BlockTypeTest {

	/**
	 * The string is 56 ASCII bytes, 448 bits, the longest key Blowfish takes; the same bytes are
	 * also given to the 128-bit cipher.
	 */
	private static final byte[] KEY = "a key of fifty six bytes for the 448 bit blowfish cipher".getBytes();

	/**
	 * Copies the remaining bytes through a duplicate, so the caller's buffer keeps its position.
	 */
	private static byte[] bytes(ByteBuffer buf) {
		byte[] b = new byte[buf.remaining()];
		buf.duplicate().get(b);
		return b;
	}

	/**
	 * Returns the stored bytes and writes the type into typeOut[0], a one-element array used as an
	 * out parameter.
	 */
	private static byte[] save(byte[] source, Blowfish448 cipher, byte[] typeOut) throws Exception {
		byte type = 0;
		byte[] data = source;
		byte[] compressed = bytes(CompressUtility.deflateWithBestSpeed(ByteBuffer.wrap(source)));
		// Compression is kept only when strictly smaller: 5000 'x' bytes shrink, but three bytes
		// grow with deflate's overhead, so they stay raw and the compress flag stays clear.
		if (compressed.length < source.length) {
			data = compressed;
			type = BlockType.setCompress(type);
		}
		// Encryption always runs, so the type always carries the cipher code taken from the cipher
		// object.
		data = cipher.encrypt(data);
		type = BlockType.setEncryptionCode(type, BlockType.getEncryptionCode(cipher));
		typeOut[0] = type;
		return data;
	}

	private static byte[] restore(byte[] data, byte type, Blowfish448 c448, Blowfish128 c128) throws Exception {
		// Decryption comes first because save encrypted the already compressed bytes; the flag
		// picks which of the two ciphers to use.
		if (BlockType.isEncryptionEnabled(type)) {
			data = (BlockType.isBlowfish448(type) ? c448 : c128).decrypt(data);
		}
		if (BlockType.isCompressSet(type)) {
			ByteBuffer in = ByteBuffer.wrap(data);
			// The data decides the format: a gzip header goes to uncompress, anything else to
			// inflate, so one compress flag covers both kinds of block.
			data = CompressUtility.isGzip(in) ? CompressUtility.uncompress(data) : bytes(CompressUtility.inflate(in));
		}
		return data;
	}

	@Test
	void blocksRoundTripThroughTheFlagsOfTheirType() throws Exception {
		Blowfish448 c448 = new Blowfish448(KEY);
		Blowfish128 c128 = new Blowfish128(KEY);
		byte[] repetitive = new byte[5000];
		Arrays.fill(repetitive, (byte) 'x');
		byte[] tiny = { 1, 2, 3 };

		byte[] type = new byte[1];
		byte[] stored = save(repetitive, c448, type);
		assertTrue(BlockType.isCompressSet(type[0]));
		assertTrue(BlockType.isBlowfish448(type[0]));
		// Identical bytes deflate to very little, and the bound leaves room for what the cipher
		// adds.
		assertTrue(stored.length < 200);
		assertArrayEquals(repetitive, restore(stored, type[0], c448, c128));

		// Data that does not get smaller is stored uncompressed.
		stored = save(tiny, c128, type);
		assertFalse(BlockType.isCompressSet(type[0]));
		assertTrue(BlockType.isBlowfish128(type[0]));
		assertEquals(BlockType.EncryptionCode.BLOWFISH_128, BlockType.getEncryptionCode(type[0]));
		assertArrayEquals(tiny, restore(stored, type[0], c448, c128));

		// Older blocks were gzipped; restore detects that from the data.
		byte gz = BlockType.setCompress((byte) 0);
		// This type has the compress flag but no encryption code, so restore skips decryption and
		// reaches the format check with the raw compressed bytes.
		assertArrayEquals(repetitive, restore(CompressUtility.compress(repetitive), gz, c448, c128));
	}

	@Test
	void flagsAndEncryptionCodeAreIndependentAndANegativeTypeHasNone() {
		byte type = BlockType.setEncryptionCode(BlockType.setCompress((byte) 0), BlockType.EncryptionCode.BLOWFISH_448);
		// Compress flag 0x10 plus code 2 for BLOWFISH_448.
		assertEquals(0x12, type);
		type = BlockType.setEncryptionCode(type, BlockType.EncryptionCode.BLOWFISH_128);
		// Changing the code replaces it and leaves the compress flag: 0x10 plus 1 for
		// BLOWFISH_128.
		assertEquals(0x11, type);
		type = BlockType.clearFlag(type, BlockType.COMPRESS);
		assertEquals(0x01, type);
		assertFalse(BlockType.isCompressSet(type));
		assertTrue(BlockType.isEncryptionEnabled(type));
		// NO_ENCRYPTION is code 0, so with compress already cleared the whole byte becomes zero.
		assertEquals(0, BlockType.setEncryptionCode(type, BlockType.EncryptionCode.NO_ENCRYPTION));

		// UNKNOWN_TYPE must answer false to both flag checks.
		assertFalse(BlockType.isCompressSet(BlockType.UNKNOWN_TYPE));
		assertFalse(BlockType.isEncryptionEnabled(BlockType.UNKNOWN_TYPE));
	}
}
