/*
 * Runs FileManifestDiagnosticRunner over a folder holding one TestArchive and reads its log: one
 * computer, two files and one directory, and one version in each of the size buckets 4 and 5.
 */
package com.renrilin.backup.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file manifest diagnostics over the archives under a folder: entries counted by kind, and file
 * versions by file size (a.txt 22 bytes, bucket 5; b.txt 11 bytes, bucket 4).
 */
class FileManifestDiagnosticRunnerTest {

	@TempDir
	File tmp;

	@Test
	void countsTheEntriesOfEachArchive() throws Exception {
		TestArchive.make(tmp);

		String log = TestArchive.logOf(FileManifestDiagnosticRunner.class,
				() -> new FileManifestDiagnosticRunner().execute(tmp, null));

		assertTrue(log.contains("numComputers = 1, numDiagnosed = 1"), log);
		assertTrue(log.contains("numFiles = 2, numDirs = 1"), log);
		// TestArchive gives each version 11 bytes per block, so b.txt's 11 bytes land in the row
		// for 16 and a.txt's 22 in the row for 32.
		assertTrue(log.contains("\n4, 16, 1, 1, 1.00,") && log.contains("\n5, 32, 1, 1, 1.00,"), log);
	}
}
