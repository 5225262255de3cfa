/*
 * Checks FileTodoSet, the backup's list of files still to send. Each add compares the entry with
 * what is stored for the same file: unchanged entries are skipped, changed ones replace the old,
 * and the counts of entries and source bytes follow. Walking with getNextFileTodo from null visits
 * the newest modification time first. The entries are committed, closed and reopened. After both
 * index files are deleted, opening gives the same order and membership from the data file.
 */
package com.renrilin.backup.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The backup's to-do list: entries kept in a data file with two B+ tree indexes (compare key and
 * file id) that survive a reopen, and that are rebuilt from the data file when they are lost.
 */
class FileTodoSetTest {

	private static final long HOUR = 3600_000L;
	private static final long NOW = 1_700_000_000_000L;

	@TempDir
	File tmp;

	/**
	 * Every entry has parent /d; only path, length and modification time vary.
	 */
	private static FileTodoIndex todo(String path, long length, long lastMod) {
		BackupFile bf = new BackupFile(FileId.getFileId(path), FileId.getFileId("/d"), FileStat.Type.FILE, path);
		return FileTodoIndex.newIndex(bf, true, length, lastMod);
	}

	private static List<String> paths(FileTodoSet set) throws Exception {
		List<String> paths = new ArrayList<String>();
		// Cursor-style walk: null starts at the first entry, each call takes the previous entry to
		// find the next, and null ends it.
		for (FileTodoIndex t = set.getNextFileTodo(null); t != null; t = set.getNextFileTodo(t)) {
			paths.add(t.getBackupFile().getSourcePath());
		}
		return paths;
	}

	@Test
	void todosKeepTheirOrderAcrossReopenAndIndexRebuild() throws Exception {
		String path = new File(tmp, "todo").getPath();
		FileTodoSet set = new FileTodoSet(path).open();
		// A file not yet in the set returns null.
		assertNull(set.addFileTodoIndex(todo("/d/old", 10, NOW - 48 * HOUR)));
		assertNull(set.addFileTodoIndex(todo("/d/new", 20, NOW)));
		assertNull(set.addFileTodoIndex(todo("/d/mid", 30, NOW - 5 * HOUR)));
		assertNull(set.addFileTodoIndex(todo("/d/gone", 40, NOW - 6 * HOUR)));
		// Unchanged: nothing written, the argument comes back.
		FileTodoIndex same = todo("/d/mid", 30, NOW - 5 * HOUR);
		assertSame(same, set.addFileTodoIndex(same));
		// Changed: the old entry comes back and is replaced.
		assertEquals(10, set.addFileTodoIndex(todo("/d/old", 15, NOW - 48 * HOUR)).getSourceLength());
		assertTrue(set.removeFileTodoIndex(FileId.getFileId("/d/gone")));
		// A second remove finds nothing and returns false.
		assertFalse(set.removeFileTodoIndex(FileId.getFileId("/d/gone")));
		assertEquals(3, set.getNumTodos());
		// 15 (replacing 10) plus 20 and 30 gives 65; the removed 40 bytes no longer count.
		assertEquals(65, set.getNumSourceBytes());
		// Newest modification first: NOW, then 5 hours ago, then 48 hours ago.
		List<String> newestFirst = List.of("/d/new", "/d/mid", "/d/old");
		assertEquals(newestFirst, paths(set));
		set.commit();
		set.close();

		set = new FileTodoSet(path).open();
		assertEquals(3, set.getNumTodos());
		assertEquals(newestFirst, paths(set));
		// The replacement length was stored, not the original.
		assertEquals(15, set.getFileTodoIndex(FileId.getFileId("/d/old")).getSourceLength());
		assertFalse(set.containsFileTodoIndex(FileId.getFileId("/d/gone")));
		set.close();

		// Lost indexes are rebuilt from the data file.
		assertTrue(new File(path + FileTodoSet.KEY_INDEX_EXT).delete());
		assertTrue(new File(path + FileTodoSet.ID_INDEX_EXT).delete());
		// Opening without either index must rebuild both before any read.
		set = new FileTodoSet(path).open();
		try {
			assertEquals(newestFirst, paths(set));
			assertTrue(set.containsFileTodoIndex(FileId.getFileId("/d/new")));
			assertFalse(set.containsFileTodoIndex(FileId.getFileId("/d/gone")));
		}
		finally {
			set.close();
		}
	}
}
