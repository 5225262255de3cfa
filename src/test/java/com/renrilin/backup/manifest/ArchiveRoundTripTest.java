/*
 * Checks the archive manifest on disk. One test saves two data blocks and three file versions
 * through a ManifestManager, closes and releases it, and reads everything back from a new instance
 * with the same configuration. It then runs ManifestChecker over the temp folder to find the
 * version whose parent was never saved. The second test uses an in-memory FileHistory alone,
 * removing sets of versions and checking the block lists that remain. The helpers build blocks and
 * versions and read buffers without moving their position.
 */
package com.renrilin.backup.manifest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.util.ManifestChecker;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The archive side of a backup: blocks and file versions saved through the manifest as the archive
 * (BackupSource) saves them, read back after the files are closed and reopened, then read by a tool.
 */
class ArchiveRoundTripTest {

	/**
	 * Also names the archive folder under tmp, which the checker's output file is read from.
	 */
	private static final long SOURCE_GUID = 420000000000000042L;

	@TempDir
	File tmp;

	/**
	 * The block's type has the compress flag set, which the reopen test asserts. Both MD5
	 * arguments come from the same data, and the block is saved NO_KEEP.
	 */
	private static BackupData block(long blockNumber, String text) {
		byte[] data = Utf8.getBytes(text);
		return new BackupData(blockNumber, data.length, RollingChecksum.calculate(data),
				new MD5Value(MD5.generateChecksum(data)), BlockRecord.NO_KEEP, BlockType.setCompress((byte) 0),
				new MD5Value(MD5.generateChecksum(data)), ByteBuffer.wrap(data));
	}

	private static SecureFileVersion fileVersion(Blowfish128 cipher, String path, String parentPath, long ts)
			throws Exception {
		BackupFile bf = new BackupFile(FileId.getFileId(path), FileId.getFileId(parentPath), FileStat.Type.FILE, path);
		// The version's checksum is taken over the path string, not over file content, and its
		// second time is 1000 ms before ts.
		Version v = new Version(ts, ts - 1000, 11L, new MD5Value(MD5.generateChecksum(path)), FileStat.Type.FILE);
		return new SecureFileVersion(new SecureBackupFile(bf, cipher), v);
	}

	/**
	 * Reads from a duplicate, so the returned buffer's position and the bytes it reports remaining
	 * are left untouched.
	 */
	private static String text(ByteBuffer buf) {
		byte[] b = new byte[buf.remaining()];
		buf.duplicate().get(b);
		return Utf8.newString(b);
	}

	@Test
	void savedBlocksAndFilesSurviveReopenAndTheCheckerFindsMissingParents() throws Exception {
		File archiveDir = new File(tmp, String.valueOf(SOURCE_GUID));
		ManifestConfiguration config = new ManifestConfiguration(ManifestManager.class, archiveDir.getPath(), SOURCE_GUID,
				7L, false, false, 0L);
		Blowfish128 cipher = new Blowfish128(Utf8.getBytes("0123456789abcdef"));
		// One fixed timestamp for every version, so versions can be looked up by exact ts.
		long ts = 1_700_000_000_000L;

		ManifestManager mgr = ManifestManager.getInstance(config);
		Manifest manifest = mgr.openManifest();
		assertNotNull(manifest);
		// The first block number comes from the manifest at open, so the test does not assume
		// where numbering starts.
		long first = manifest.getBlockManifest().getNextBlockNum();
		manifest.saveBackupData(block(first, "first block"));
		manifest.saveBackupData(block(first + 1, "second block"));

		// /home/u is saved with the root as its parent, and it is the parent of a.txt, so only the
		// orphan lacks a saved parent.
		SecureFileVersion dir = new SecureFileVersion(new SecureBackupFile(new BackupFile(FileId.getFileId("/home/u"),
				FileId.ROOT_ID, FileStat.Type.DIR, "/home/u"), cipher), new Version(ts, ts, 0L,
				new MD5Value(MD5Value.NULL), FileStat.Type.DIR));
		manifest.saveBackupFile(dir, new VersionData(dir.getVersion(), (short) 1, -1L, new long[0]), BlockRecord.NO_KEEP);
		SecureFileVersion a = fileVersion(cipher, "/home/u/a.txt", "/home/u", ts);
		manifest.saveBackupFile(a, new VersionData(a.getVersion(), (short) 1, -1L, new long[] { first, first + 1 }),
				BlockRecord.KEEP);
		// Its parent /gone is never saved; it shares the block first with a.txt.
		SecureFileVersion orphan = fileVersion(cipher, "/gone/b.txt", "/gone", ts);
		manifest.saveBackupFile(orphan, new VersionData(orphan.getVersion(), (short) 1, -1L, new long[] { first }),
				BlockRecord.KEEP);
		// The manager is released before getInstance is called again, so the reads below come from
		// a reopened manifest.
		mgr.closeManifest(manifest);
		mgr.release();

		mgr = ManifestManager.getInstance(config);
		manifest = mgr.openManifest();
		try {
			// Two blocks were saved, so the next number is first + 2, and asking for that block
			// returns null.
			assertEquals(first + 2, manifest.getBlockManifest().getNextBlockNum());
			assertEquals("first block", text(manifest.getBackupData(first).getDataBuffer()));
			BackupData second = manifest.getBackupData(first + 1);
			assertEquals("second block", text(second.getDataBuffer()));
			assertTrue(BlockType.isCompressSet(second.getType()));
			assertEquals(RollingChecksum.calculate(Utf8.getBytes("second block")), second.getSourceWeakChecksum());
			assertNull(manifest.getBackupData(first + 2));

			FileId aId = FileId.getFileId("/home/u/a.txt");
			assertEquals(ts, manifest.getLastVersion(aId).getTimestamp());
			assertArrayEquals(new long[] { first, first + 1 },
					manifest.getFileManifest().getFileHistory(aId).getBlockList(ts));
			SecureFileVersion read = manifest.getFileVersion(aId, ts);
			// The stored path is decrypted with the same cipher it was saved with.
			assertEquals("/home/u/a.txt", read.getBackupFile().toBackupFile(cipher).getSourcePath());
			assertNull(manifest.getLastVersion(FileId.getFileId("/home/u/none.txt")));
		}
		finally {
			mgr.closeManifest(manifest);
			mgr.release();
		}

		// The checker writes missing-parents.txt into the archive folder, one "file id|parent id"
		// line per orphan; exactly the /gone line is expected.
		new ManifestChecker(10).execute(tmp, null);
		List<String> missing = Files.readAllLines(new File(archiveDir, "missing-parents.txt").toPath());
		assertEquals(List.of(FileId.getFileId("/gone/b.txt") + "|" + FileId.getFileId("/gone")), missing);
		assertFalse(missing.contains(FileId.getFileId("/home/u/a.txt") + "|" + FileId.getFileId("/home/u")));
	}

	/**
	 * Versions removed as the maintenance thins them (the first, a middle, the last, two in a row): the versions kept
	 * decode to the block lists they had.
	 */
	@Test
	void removingVersionsKeepsTheBlockListsOfTheOthers() throws Exception {
		// Versions at 1000, 2000, 3000 and 4000, each list one block longer than the one before,
		// so ts / 1000 - 1 indexes the expected list; for example, ts 3000 gives lists[2], 10 to
		// 15.
		long[][] lists = { { 10, 11, 12, 13 }, { 10, 11, 12, 13, 14 }, { 10, 11, 12, 13, 14, 15 },
				{ 10, 11, 12, 13, 14, 15, 16 } };
		// Removal sets: first, a middle one, last, the first two together, and two adjacent middle
		// ones. The history is rebuilt for each set.
		for (long[] removed : new long[][] { { 1000 }, { 2000 }, { 4000 }, { 1000, 2000 }, { 2000, 3000 } }) {
			FileHistory fh = new FileHistory(FileId.getFileId("/home/u/a.txt"));
			for (int i = 0; i < lists.length; i++) {
				fh.addVersionData(new Version(1000L * (i + 1), 0L, lists[i].length, new MD5Value(MD5Value.NULL),
						FileStat.Type.FILE), (short) 1, -1L, lists[i]);
			}
			List<VersionData> toRemove = new ArrayList<>();
			for (long ts : removed) {
				// The VersionData objects are looked up before any removal.
				toRemove.add(fh.getVersionData(ts));
			}
			fh.removeVersionDatas(toRemove);
			assertEquals(lists.length - removed.length, fh.getNumVersions());
			for (VersionData vd : fh.getAllVersionDatas()) {
				assertArrayEquals(lists[(int) (vd.getTimestamp() / 1000) - 1], fh.getBlockList(vd.getTimestamp()));
			}
		}
	}
}
