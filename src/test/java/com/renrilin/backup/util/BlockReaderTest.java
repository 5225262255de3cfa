/*
 * Checks that BlockReader.md5Block logs the MD5 of the bytes it reads: starting just past block
 * 1's fixed record part and running for the length of its text, the logged checksum must equal the
 * MD5 of that text.
 */
package com.renrilin.backup.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.backup.manifest.BlockDataFile;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.utils.Utf8;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The block reader logs the MD5 of a byte range of a block data file: here the data of the first
 * block, which follows its record header.
 */
class BlockReaderTest {

	@TempDir
	File tmp;

	@Test
	void logsTheChecksumOfTheBytesAtAPosition() throws Exception {
		File folder = TestArchive.blockFolder(TestArchive.make(tmp));
		// The text of block 1; its byte length is how much md5Block reads.
		byte[] data = Utf8.getBytes(TestArchive.BLOCKS[0]);

		BlockReader reader = new BlockReader(folder.getPath());
		String log = TestArchive.logOf(BlockReader.class,
				() -> reader.md5Block(BlockDataFile.BDF_HEADER_SIZE + BlockDataFile.BACKUP_FIXED_SIZE, data.length));

		assertTrue(log.contains("checksum: " + new MD5Value(MD5.generateChecksum(data))), log);
	}
}
