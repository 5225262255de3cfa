/*
 * Runs DumpFileManifest on a TestArchive, first repair and then dump as its main does, and then
 * dump alone. Cutting five bytes off the history file breaks b.txt's history, so repair must mark
 * b.txt removed while a.txt stays. The dump's rows are matched on the removed flag followed by the
 * file id.
 */
package com.renrilin.backup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.io.path.FileId;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file manifest tool as its main runs it: repair, then a dump to cpfmf.<time>.csv. A file whose
 * history is cut off is removed by the repair and dumped as removed; each row has the columns its
 * header names.
 */
class DumpFileManifestTest {

	@TempDir
	File tmp;

	@Test
	void repairRemovesAFileWithABrokenHistoryAndTheDumpShowsIt() throws Exception {
		File archive = TestArchive.make(tmp);
		try (RandomAccessFile hdf = new RandomAccessFile(new File(archive, "cphdf"), "rw")) {
			hdf.setLength(hdf.length() - 5); // the last history written: /home/u/b.txt
		}

		DumpFileManifest tool = new DumpFileManifest();
		tool.repair(archive);
		tool.dump(archive);

		List<String> csv = TestArchive.lines(archive, ".csv");
		// The removed column comes just before the file id, so ',false,' then the id finds a.txt's
		// row.
		assertTrue(csv.stream().anyMatch(l -> l.contains(",false," + FileId.getFileId("/home/u/a.txt") + ",")), csv::toString);
		assertTrue(csv.stream().anyMatch(l -> l.contains(",true," + FileId.getFileId("/home/u/b.txt") + ",")), csv::toString);
	}

	@Test
	void eachRowHasTheColumnsOfTheHeader() throws Exception {
		File archive = TestArchive.make(tmp);

		new DumpFileManifest().dump(archive);

		List<String> csv = TestArchive.lines(archive, ".csv");
		assertEquals("entryNumber,removed,fileId,parentFileId,fileType,path,version", csv.get(0));
		for (String line : csv) {
			// The limit -1 keeps trailing empty strings, so an empty last column still counts
			// toward the seven.
			assertEquals(7, line.split(",", -1).length, line);
		}
	}
}
