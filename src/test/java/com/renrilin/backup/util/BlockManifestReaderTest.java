/*
 * Exercises BlockManifestReader in both modes its second argument selects: false for a destination
 * archive built by TestArchive, true for a source cache built by makeSource. On the archive, dump
 * writes one CSV row per block record, and repair drops a block whose record was cut short in the
 * data file. On the source, search logs the removed block, and dump writes five columns in every
 * row.
 */
package com.renrilin.backup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.backup.manifest.BlockDataFile;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.MultiBlockArchive;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The block manifest tool on an archive (dump, repair) and on a source's block manifest (search).
 */
class BlockManifestReaderTest {

	@TempDir
	File tmp;

	@Test
	void dumpWritesEveryRecord() throws Exception {
		File archive = TestArchive.make(tmp);
		// false reads the archive's block manifest; the CSV lands in its block folder.
		new BlockManifestReader(archive.getPath(), false).dump();

		List<String> csv = TestArchive.lines(TestArchive.blockFolder(archive), ".csv");
		// Each position is the previous one plus the fixed record part plus the block's text:
		// 'first block' is 11 bytes and 'second block' 12, so the steps are 64 and 65.
		assertEquals(List.of("blockNumber,bdfPosition,state", "0,-1,-2", "1,256,1", "2,320,1", "3,385,1"), csv);
	}

	@Test
	void repairRemovesABlockWhoseDataIsCutOff() throws Exception {
		File archive = TestArchive.make(tmp);
		try (RandomAccessFile bdf = new RandomAccessFile(new File(TestArchive.blockFolder(archive), "cpbdf"), "rw")) {
			// 'third block' is only 11 bytes, so cutting BACKUP_FIXED_SIZE bytes removes all its
			// data and part of its fixed part too.
			bdf.setLength(bdf.length() - BlockDataFile.BACKUP_FIXED_SIZE); // into the header of block 3
		}

		new BlockManifestReader(archive.getPath(), false).repair();

		// Opened directly on the archive folder to read what repair left.
		MultiBlockArchive bmf = new MultiBlockArchive(archive.getPath());
		bmf.open();
		try {
			// Block 2 is intact and must survive the repair.
			assertTrue(bmf.containsBlock(2));
			assertFalse(bmf.containsBlock(3));
		}
		finally {
			bmf.close();
		}
	}

	@Test
	void searchReportsTheRemovedBlocksOfASource() throws Exception {
		File cache = makeSource();

		BlockManifestReader reader = new BlockManifestReader(cache.getPath(), true);
		// search runs inside logOf, so its report can be checked as text.
		String log = TestArchive.logOf(BlockManifestReader.class, reader::search);

		assertTrue(log.contains("DOESN'T CONTAIN blockNumber=2"), log);
		// Blocks 1 and 3 are still present, so neither is reported on a line of its own.
		assertFalse(log.contains("blockNumber=1\n") || log.contains("blockNumber=3\n"), log);
	}

	@Test
	void dumpOfASourceHasTheColumnsOfItsHeader() throws Exception {
		File cache = makeSource();
		new BlockManifestReader(cache.getPath(), true).dump();

		List<String> csv = TestArchive.lines(TestArchive.blockFolder(cache), ".csv");
		assertEquals("blockNumber,sourceLength,sourceWeak,sourceMD5,state", csv.get(0));
		assertEquals(5, csv.size()); // the header and records 0 to 3
		for (String line : csv) {
			// split without a limit drops trailing empty strings, so an empty last column would
			// fail this check.
			assertEquals(5, line.split(",").length, line);
		}
	}

	/** A source's block manifest with the blocks 1 to 3, block 2 removed. */
	private File makeSource() throws Exception {
		File cache = new File(tmp, "cache");
		ManifestManager mgr = ManifestManager.getInstance(new ManifestConfiguration(ManifestManager.class,
				cache.getPath(), 11L, 22L, true, false, 0L));
		Manifest manifest = mgr.openManifest();
		for (String text : new String[] { "one", "two", "three" }) {
			byte[] data = Utf8.getBytes(text);
			SourceBlock block = new SourceBlock(data.length, RollingChecksum.calculate(data),
					new MD5Value(MD5.generateChecksum(data)));
			// Each block takes the manifest's next free number, giving 1, 2 and 3.
			block.setBlockNumber(manifest.getSourceBlockManifest().getNewBlockNum());
			manifest.saveSourceBlock(block);
		}
		// Removed after saving, which leaves a gap at 2 for search to report.
		manifest.getSourceBlockManifest().removeBlock(2);
		// Closed and released before the reader opens the same folder.
		mgr.closeManifest(manifest);
		mgr.release();
		return cache;
	}
}
