/*
 * Runs BlockManifestDiagnosticRunner over a folder holding one TestArchive, switched by system
 * properties. With verifyChecksums it must find the block whose data was overwritten; with
 * dumpToCSV it writes a CSV of the block records. Each property is cleared in a finally block, so
 * one test cannot leave a switch on for the others.
 */
package com.renrilin.backup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.backup.manifest.BlockDataFile;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The block manifest diagnostics over the archives under a folder, with checksums verified: an
 * archive with a damaged block is counted as having invalid blocks.
 */
class BlockManifestDiagnosticRunnerTest {

	@TempDir
	File tmp;

	@Test
	void findsTheArchiveWithABlockThatFailsItsChecksum() throws Exception {
		File archive = TestArchive.make(tmp);
		try (RandomAccessFile bdf = new RandomAccessFile(new File(TestArchive.blockFolder(archive), "cpbdf"), "rw")) {
			bdf.seek(BlockDataFile.BDF_HEADER_SIZE + BlockDataFile.BACKUP_FIXED_SIZE); // the data of block 1
			// One changed byte is enough for block 1's data to stop matching its stored checksum.
			bdf.write('X');
		}

		System.setProperty("verifyChecksums", "true");
		String log;
		try {
			log = TestArchive.logOf(BlockManifestDiagnosticRunner.class,
					() -> new BlockManifestDiagnosticRunner().execute(tmp, null));
		}
		finally {
			System.clearProperty("verifyChecksums");
		}

		// The counts are read from the tool's log, captured through TestArchive.logOf.
		assertTrue(log.contains("numDiagnosed = 1"), log);
		assertTrue(log.contains("numWithInvalidBlocks = 1"), log);
	}

	@Test
	void csvDumpHasTheColumnsOfItsHeader() throws Exception {
		File archive = TestArchive.make(tmp);

		System.setProperty("dumpToCSV", "true");
		try {
			new BlockManifestDiagnosticRunner().execute(tmp, null);
		}
		finally {
			System.clearProperty("dumpToCSV");
		}

		// the same lines as the block manifest's own dump (BlockManifestReader 4)
		assertEquals(List.of("blockNumber,bdfPosition,state", "0,-1,-2", "1,256,1", "2,320,1", "3,385,1"),
				TestArchive.lines(archive, ".csv"));
	}
}
