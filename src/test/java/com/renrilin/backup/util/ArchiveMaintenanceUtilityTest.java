/*
 * Runs ArchiveMaintenanceUtility on an archive built through ManifestManager and checks that it
 * prunes by the source's selection. The archive holds /, /home, /home/u and /home/u/tmp as
 * folders, plus a.txt with block 1 and tmp/b.txt with block 2. The saved selection is /home/u
 * without /home/u/tmp, and a retention policy is saved too. After the manager is released, the
 * tool works on the folder alone. Reopening then shows b.txt and its block gone, a.txt, /home and
 * block 1 kept, and the reduce state OFF.
 */
package com.renrilin.backup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.retention.LimitVersionOverTimeRetentionPolicy;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.SecurePathSetBuilder;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The maintenance tool run on an archive the engine wrote: files that the source no longer selects
 * are pruned, selected ones are kept.
 */
class ArchiveMaintenanceUtilityTest {

	/**
	 * Names the archive folder and is passed into the configuration as well.
	 */
	private static final long GUID = 12345678L;

	@TempDir
	File tmp;

	/**
	 * Cipher handed to every SecureBackupFile.
	 */
	private final Blowfish128 cipher = new Blowfish128(Utf8.getBytes("0123456789abcdef"));

	/** As the archive (BackupSource.saveBackupFile) saves a file version: with its keep block state. */
	private void save(ManifestManager mgr, Manifest manifest, String path, boolean dir, long blockNumber)
			throws Exception {
		String parent = new File(path).getParent();
		FileId parentId = parent == null ? FileId.ROOT_ID : FileId.getFileId(parent);
		byte type = dir ? FileStat.Type.DIR : FileStat.Type.FILE;
		long ts = System.currentTimeMillis() - 60_000L;
		long[] blocks = new long[0];
		// A block number of 0 means no block: no data is written and the version lists no blocks.
		if (blockNumber > 0) {
			byte[] data = Utf8.getBytes("data of " + path);
			// The block goes in as NO_KEEP; the keep state comes only with the file entry saved
			// below, taken from the archive's properties.
			manifest.saveBackupData(new BackupData(blockNumber, data.length, RollingChecksum.calculate(data),
					new MD5Value(MD5.generateChecksum(data)), BlockRecord.NO_KEEP, (byte) 0,
					new MD5Value(MD5.generateChecksum(data)), ByteBuffer.wrap(data)));
			blocks = new long[] { blockNumber };
		}
		SecureFileVersion svf = new SecureFileVersion(new SecureBackupFile(new BackupFile(FileId.getFileId(path),
				parentId, type, path), cipher), new Version(ts, ts, blocks.length, new MD5Value(MD5Value.NULL), type));
		manifest.saveBackupFile(svf, new VersionData(svf.getVersion(), (short) 1, -1L, blocks),
				mgr.getProperties().getKeepBlockState());
	}

	@Test
	void filesNoLongerSelectedArePruned() throws Exception {
		File archive = new File(tmp, String.valueOf(GUID));
		// The first false makes this a destination archive; makeSource in BlockManifestReaderTest
		// passes true there for a source.
		ManifestConfiguration config = new ManifestConfiguration(ManifestManager.class, archive.getAbsolutePath(),
				GUID, 42L, false, false, 4242538496L);
		ManifestManager mgr = ManifestManager.getInstance(config);
		Manifest manifest = mgr.openManifest();
		assertNotNull(manifest);
		save(mgr, manifest, "/", true, 0);
		save(mgr, manifest, "/home", true, 0);
		save(mgr, manifest, "/home/u", true, 0);
		save(mgr, manifest, "/home/u/tmp", true, 0);
		save(mgr, manifest, "/home/u/a.txt", false, 1);
		save(mgr, manifest, "/home/u/tmp/b.txt", false, 2);
		PathSet selection = new PathSet();
		selection.addPath(new Path("/home/u", true));
		selection.removePath(new Path("/home/u/tmp", true));
		// The selection is stored in secure form, the form the archive compares its own paths
		// against.
		mgr.saveRemoteBackupPaths(SecurePathSetBuilder.buildSecurePathSet(selection));
		mgr.saveRemoteRetentionPolicy(new LimitVersionOverTimeRetentionPolicy());
		// The manifest is closed and the manager released before the tool opens the archive from
		// its folder.
		mgr.closeManifest(manifest);
		mgr.release();

		new ArchiveMaintenanceUtility().maintainArchive(archive, false);

		mgr = ManifestManager.getInstance(config);
		manifest = mgr.openManifest();
		try {
			assertNotNull(manifest.getLastVersion(FileId.getFileId("/home/u/a.txt")));
			// b.txt lies under the removed /home/u/tmp, so its versions are gone.
			assertNull(manifest.getLastVersion(FileId.getFileId("/home/u/tmp/b.txt")));
			// /home lies above the selected folder and stays as a parent.
			assertNotNull(manifest.getLastVersion(FileId.getFileId("/home")));
			assertTrue(manifest.getBlockManifest().containsBlock(1));
			// Block 2 belonged only to the pruned file and goes with it.
			assertFalse(manifest.getBlockManifest().containsBlock(2));
			// The tool leaves the reduce state OFF when it is done.
			assertEquals(BackupArchiveProperties.ReduceState.OFF, mgr.getProperties().getReduceState());
		}
		finally {
			mgr.closeManifest(manifest);
			mgr.release();
		}
	}
}
