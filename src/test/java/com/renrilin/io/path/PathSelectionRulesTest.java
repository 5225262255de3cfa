/*
 * Checks PathSelectionRules over a selection with an unselected folder and a folder selected again
 * below it, a user and a system exclude list, and the parent rule. It then pins FileId digests for
 * fixed paths so ids stay the same across runs.
 */
package com.renrilin.io.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.crypto.MD5Value;
import com.renrilin.utils.PatternList;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The backup selection: selected and unselected folders, the user's and the system's exclude
 * patterns, and the file ids that name paths the same on every platform.
 */
class PathSelectionRulesTest {

	@Test
	void excludesWinOverSelectionAndTheNearestFolderDecides() {
		PathSet pathSet = new PathSet();
		pathSet.addPath(new Path("/home/u", true));
		// tmp is unselected and tmp/keep selected again, so the nearest of these folders decides:
		// tmp/x.txt is not selected, tmp/keep/y.txt is.
		pathSet.removePath(new Path("/home/u/tmp", true));
		pathSet.addPath(new Path("/home/u/tmp/keep", true));
		PatternList user = new PatternList();
		// An escaped literal, matched without regard to case, as Song.MP3 is excluded below.
		user.addPattern(PatternList.escape(".mp3"));
		PatternList system = new PatternList(".*/\\.cache/.*,.*\\.sys");
		PathSelectionRules rules = new PathSelectionRules(pathSet, user, system);

		assertEquals(PathSelectionRules.SELECTED, rules.getSelectedCode(new Path("/home/u/docs/a.txt", false)));
		assertEquals(PathSelectionRules.NOT_SELECTED, rules.getSelectedCode(new Path("/home/u/tmp/x.txt", false)));
		assertTrue(rules.isSelected("/home/u/tmp/keep/y.txt", false));
		assertEquals(PathSelectionRules.NOT_SELECTED, rules.getSelectedCode(new Path("/etc/passwd", false)));
		assertEquals(PathSelectionRules.NOT_SELECTABLE_USER_EXCLUDE,
				rules.getSelectedCode(new Path("/home/u/Song.MP3", false)));
		// An escaped exclude also covers what lies below a folder of that name.
		assertTrue(rules.isExcluded(new Path("/home/u/album.mp3/cover.jpg", false)));
		// x.mp3 under .cache matches both lists, and the system code is the one reported.
		assertEquals(PathSelectionRules.NOT_SELECTABLE_SYSTEM_EXCLUDE,
				rules.getSelectedCode(new Path("/home/u/.cache/x.mp3", false)));
		assertTrue(rules.isExcluded(new Path("/home/u/page.sys", false)));

		// Folders above the selection are kept as parents, files there are not.
		assertTrue(rules.isSelectedOrParent("/home/", true));
		// "/home/" as a folder is an ancestor of the selection and kept; "/home" as a file and
		// "/var/" are not.
		assertFalse(rules.isSelectedOrParent("/home", false));
		assertFalse(rules.isSelectedOrParent("/var/", true));
		// One user pattern plus the two in the system list.
		assertEquals(3, rules.getAllExcludes().size());

		assertEquals(".mp3", PatternList.unescape(PatternList.escape(".mp3")));
		assertTrue(PatternList.isEscaped(PatternList.escape(".mp3")));
		assertFalse(PatternList.isEscaped(".*\\.sys"));
	}

	@Test
	void fileIdsAreTheSameOnEveryPlatform() {
		assertEquals(FileId.SLASH_ID, FileId.getFileId("/"));
		assertEquals(FileId.SLASH_ID_LEGACY, FileId.getFileIdLegacy("/"));
		// Fixed digests, so a change in how paths are hashed shows up; the second path checks
		// characters outside ASCII.
		assertEquals(new FileId(MD5Value.fromHex("1228fd698d9dff4e74e78987d8abb71a")), FileId.getFileId("/Users/testuser"));
		assertEquals(new FileId(MD5Value.fromHex("7b257b8a93e22aad4d8c6bef91cbac1e")),
				FileId.getFileId("D:/\u00aeasdf\u2014asdf\u00a5"));
		assertEquals(FileId.getFileId("/Users/testuser"), FileId.getFileId(new File("/Users/testuser")));
		assertEquals(FileId.getFileId("/Users"), FileId.getParentFileId(new File("/Users/testuser")));
		// / has no parent path, and gets ROOT_ID.
		assertEquals(FileId.ROOT_ID, FileId.getParentFileId(new File("/")));
	}
}
