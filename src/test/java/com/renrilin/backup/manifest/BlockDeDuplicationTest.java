/*
 * Replays, against a real manifest in a temp cache folder, the lookup the backup handler makes
 * before storing a block. save first asks the BlockLookupCache by weak checksum, then by strong
 * checksum and length. Only on a miss does it take a new block number, save a SourceBlock and add
 * it to the cache. The test saves blocks, repeats them, reopens the manifest and counts records,
 * so each distinct block is stored once.
 */
package com.renrilin.backup.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.utils.Utf8;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The source's block lookup, as the backup handler saves a block: a block whose weak checksum,
 * strong checksum and length match a saved one is not stored again, also after a reopen.
 */
class BlockDeDuplicationTest {

	@TempDir
	File tmp;

	/** The steps of BackupHandler.saveSpecialData / addNewBlock / processBackupDataTask. */
	private static long save(Manifest manifest, byte[] data) throws Exception {
		// The weak checksum is the first filter, and containsWeak skips the full match when no
		// saved block shares it.
		int weak = RollingChecksum.calculate(data);
		MD5Value strong = new MD5Value(MD5.generateChecksum(data));
		BlockLookupCache cache = manifest.getBlockLookupCache();
		if (cache.containsWeak(weak)) {
			long found = cache.getMatchingBlock(weak, strong, data.length);
			// -1 means no block matched; any other value is the saved block's number, which is
			// reused.
			if (found > -1) {
				return found;
			}
		}
		SourceBlock block = new SourceBlock(data.length, weak, strong);
		// The number is set on the block before it is saved.
		long blockNumber = manifest.getSourceBlockManifest().getNewBlockNum();
		block.setBlockNumber(blockNumber);
		manifest.saveSourceBlock(block);
		// Added to the cache after the save, so identical data saved next in the same session
		// matches without a reopen.
		cache.addToCache(blockNumber, data.length, weak, strong);
		return blockNumber;
	}

	@Test
	void theSameBlockIsStoredOnce() throws Exception {
		ManifestConfiguration config = new ManifestConfiguration(ManifestManager.class,
				new File(tmp, "cache").getPath(), 11L, 22L, true, false, 0L);
		byte[] a = Utf8.getBytes("same block contents");
		byte[] b = Utf8.getBytes("other block contents");

		ManifestManager mgr = ManifestManager.getInstance(config);
		Manifest manifest = mgr.openManifest();
		assertNotNull(manifest);
		long na = save(manifest, a);
		long nb = save(manifest, b);
		assertNotEquals(na, nb);
		// a clone has equal contents in a different array, so the match is by content: it returns
		// na, and the record count stays 2.
		assertEquals(na, save(manifest, a.clone()));
		assertEquals(2, manifest.getSourceBlockManifest().getNumberOfNonRemovedRecords());

		// A weak hit alone is no match: the strong checksum and the length must agree too.
		BlockLookupCache cache = manifest.getBlockLookupCache();
		int weakA = RollingChecksum.calculate(a);
		// A's weak checksum with b's strong one gives -1, and the right strong checksum with
		// length + 1 also gives -1.
		assertEquals(-1, cache.getMatchingBlock(weakA, new MD5Value(MD5.generateChecksum(b)), a.length));
		assertEquals(-1, cache.getMatchingBlock(weakA, new MD5Value(MD5.generateChecksum(a)), a.length + 1));
		assertFalse(cache.containsWeak(RollingChecksum.calculate(Utf8.getBytes("never saved"))));
		mgr.closeManifest(manifest);
		mgr.release();

		mgr = ManifestManager.getInstance(config);
		manifest = mgr.openManifest();
		try {
			// The reopened manifest's cache already holds a's weak checksum before any save in
			// this session.
			assertTrue(manifest.getBlockLookupCache().containsWeak(weakA));
			assertEquals(na, save(manifest, a));
			assertEquals(nb, save(manifest, b));
			long nc = save(manifest, Utf8.getBytes("new block"));
			// The new block gets a number above both earlier ones, bringing the count of
			// non-removed records to 3.
			assertTrue(nc > Math.max(na, nb));
			assertEquals(a.length, manifest.getSourceBlockManifest().getSourceBlock(na).getSourceLength());
			assertEquals(3, manifest.getSourceBlockManifest().getNumberOfNonRemovedRecords());
		}
		finally {
			mgr.closeManifest(manifest);
			mgr.release();
		}
	}
}
