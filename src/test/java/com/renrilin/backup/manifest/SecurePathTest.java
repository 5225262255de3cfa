/*
 * Checks that the archive can rebuild the secure compare path that the source's SecurePathSet
 * matches against, using only parent ids. Each saved entry names its own id and its parent's id,
 * with '/' getting FileId.ROOT_ID, so FileManifest.getSecureComparePath can walk up the chain. The
 * paths are matched against a selection of /home/u without /home/u/tmp. The optional cache map
 * shares resolved parents across calls and must not change the result. An entry whose parent was
 * never saved raises MissingParentException.
 */
package com.renrilin.backup.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.io.path.SecurePathSetBuilder;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The source sends its selection as a SecurePathSet; the archive, which cannot read the paths,
 * builds the secure compare path of each file from the parent ids in its file manifest. Both must
 * give the same ids for the archive to keep the selected files.
 */
class SecurePathTest {

	@TempDir
	File tmp;

	/**
	 * The 16-byte key handed to every SecureBackupFile built here.
	 */
	private final Blowfish128 cipher = new Blowfish128(Utf8.getBytes("0123456789abcdef"));

	/**
	 * Saves one version of a path; the parent id comes from the parent folder's path, and '/' has
	 * no parent, so it gets FileId.ROOT_ID.
	 */
	private SecureFileVersion save(FileManifest fm, String path, boolean dir) throws Exception {
		String parent = new File(path).getParent();
		FileId parentId = parent == null ? FileId.ROOT_ID : FileId.getFileId(parent);
		byte type = dir ? FileStat.Type.DIR : FileStat.Type.FILE;
		SecureFileVersion svf = new SecureFileVersion(new SecureBackupFile(new BackupFile(FileId.getFileId(path),
				parentId, type, path), cipher), new Version(1000L, 1000L, 0L, new MD5Value(MD5Value.NULL), type));
		// Once written, this id can be found as the parent of the entries saved after it.
		fm.saveSecureBackupFileVersionData(svf, new VersionData(svf.getVersion(), (short) 1, -1L, new long[0]));
		return svf;
	}

	@Test
	void theArchiveMatchesItsFilesAgainstTheSourcesSelection() throws Exception {
		PathSet pathSet = new PathSet();
		pathSet.addPath(new Path("/home/u", true));
		pathSet.removePath(new Path("/home/u/tmp", true));
		SecurePathSet selection = SecurePathSetBuilder.buildSecurePathSet(pathSet);

		// The file manifest and its history data file, both under the temporary folder.
		FileManifest fm = new FileManifest(new File(tmp, "cpfmf").getPath(), new File(tmp, "cphdf").getPath());
		fm.open();
		try {
			// Every folder from the root down is saved, so each file's chain of parent ids reaches
			// the root.
			save(fm, "/", true);
			SecureFileVersion home = save(fm, "/home", true);
			save(fm, "/home/u", true);
			save(fm, "/home/u/tmp", true);
			SecureFileVersion kept = save(fm, "/home/u/a.txt", false);
			SecureFileVersion dropped = save(fm, "/home/u/tmp/b.txt", false);
			// Never saved, and /x is never saved either, so its chain of parents breaks at the
			// first step.
			SecureFileVersion orphan = new SecureFileVersion(new SecureBackupFile(new BackupFile(
					FileId.getFileId("/x/y"), FileId.getFileId("/x"), FileStat.Type.FILE, "/x/y"), cipher), kept.getVersion());

			Map<FileId, String> cache = new HashMap<FileId, String>();
			// The same cache goes to later calls, so parents resolved here can be reused.
			String keptPath = fm.getSecureComparePath(kept.getBackupFile(), cache, null);
			assertTrue(selection.isSelectedOrParent(keptPath, false), keptPath);
			String droppedPath = fm.getSecureComparePath(dropped.getBackupFile(), cache, null);
			assertFalse(selection.isSelectedOrParent(droppedPath, false), droppedPath);
			// A folder above the selection is kept as a parent; the cache gives the same path.
			String homePath = fm.getSecureComparePath(home.getBackupFile(), null, null);
			assertEquals(homePath, fm.getSecureComparePath(home.getBackupFile(), cache, null));
			assertTrue(selection.isSelectedOrParent(homePath, true));
			// Without a cache the dropped file gets the same path, so the cache does not change
			// results.
			assertEquals(droppedPath, fm.getSecureComparePath(dropped.getBackupFile(), null, null));
			// No path can be built through an unknown parent, so the call throws.
			assertThrows(FileManifest.MissingParentException.class, () -> fm.getSecureComparePath(orphan.getBackupFile(), null, null));
		}
		finally {
			fm.close();
		}
	}
}
