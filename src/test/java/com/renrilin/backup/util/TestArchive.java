/*
 * Builds a small destination archive through ManifestManager and Manifest, and gives the tool
 * tests ways to read what tools leave behind. make saves blocks 1 to 3 first and then the folder
 * and the two files that list them. It always closes and releases the manager, so tools can open
 * the folder afterwards. blockFolder and lines pick the first matching file in a folder, and logOf
 * captures the messages a tool's logger publishes while a job runs.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.IArchiveFileNames;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A destination archive as the engine writes it (through ManifestManager and Manifest), in a
 * guid-named folder under a parent: the directory /home/u with the files /home/u/a.txt (blocks 1, 2)
 * and /home/u/b.txt (block 3). Also reads what a tool logs and the files it writes.
 */
final class TestArchive {

	/**
	 * Also the name of the archive folder under the parent.
	 */
	static final long GUID = 420000000000000042L;
	/**
	 * Block texts in block-number order: index 0 is block 1.
	 */
	static final String[] BLOCKS = { "first block", "second block", "third block" };

	private TestArchive() {
	}

	static ManifestConfiguration config(File archiveDir) {
		// The first false makes a destination archive; makeSource in BlockManifestReaderTest
		// passes true there for a source.
		return new ManifestConfiguration(ManifestManager.class, archiveDir.getAbsolutePath(), GUID, 7L, false, false,
				0L);
	}

	/** Writes the archive under parent and returns its folder. */
	static File make(File parent) throws Exception {
		File archiveDir = new File(parent, String.valueOf(GUID));
		Blowfish128 cipher = new Blowfish128(Utf8.getBytes("0123456789abcdef"));
		long ts = 1_700_000_000_000L;
		ManifestManager mgr = ManifestManager.getInstance(config(archiveDir));
		Manifest manifest = mgr.openManifest();
		try {
			for (int i = 0; i < BLOCKS.length; i++) {
				byte[] data = Utf8.getBytes(BLOCKS[i]);
				// Blocks are numbered from 1, matching the dump's records 1 to 3 after record 0.
				manifest.saveBackupData(new BackupData(i + 1, data.length, RollingChecksum.calculate(data),
						new MD5Value(MD5.generateChecksum(data)), BlockRecord.NO_KEEP, (byte) 0,
						new MD5Value(MD5.generateChecksum(data)), ByteBuffer.wrap(data)));
			}
			// /home/u gets ROOT_ID as its parent, so its chain ends there without /home or / being
			// saved.
			save(manifest, cipher, "/home/u", FileId.ROOT_ID, FileStat.Type.DIR, ts, new long[0]);
			FileId parentId = FileId.getFileId("/home/u");
			// a.txt lists blocks 1 and 2 and b.txt lists block 3, so every saved block belongs to
			// a file.
			save(manifest, cipher, "/home/u/a.txt", parentId, FileStat.Type.FILE, ts, new long[] { 1, 2 });
			save(manifest, cipher, "/home/u/b.txt", parentId, FileStat.Type.FILE, ts, new long[] { 3 });
		}
		finally {
			mgr.closeManifest(manifest);
			mgr.release();
		}
		return archiveDir;
	}

	private static void save(Manifest manifest, Blowfish128 cipher, String path, FileId parentId, byte type, long ts,
			long[] blocks) throws Exception {
		SecureFileVersion sfv = new SecureFileVersion(new SecureBackupFile(new BackupFile(FileId.getFileId(path),
				parentId, type, path), cipher), new Version(ts, ts - 1000, 11L * blocks.length,
				new MD5Value(MD5.generateChecksum(path)), type));
		// KEEP is passed as the block state, where the maintenance test passes the archive's own
		// keep state instead.
		manifest.saveBackupFile(sfv, new VersionData(sfv.getVersion(), (short) 1, -1L, blocks), BlockRecord.KEEP);
	}

	/** The archive's one block folder (cpbf + starting block number). */
	static File blockFolder(File archiveDir) {
		// Takes the first folder whose name starts with MULTI_FOLDER_PREFIX; with no match, the
		// [0] index throws ArrayIndexOutOfBoundsException.
		return archiveDir.listFiles((d, name) -> name.startsWith(IArchiveFileNames.MULTI_FOLDER_PREFIX))[0];
	}

	/** The lines of the one file in dir whose name ends with suffix (a tool's dump). */
	static List<String> lines(File dir, String suffix) throws IOException {
		// listFiles returns names in no set order, so this is only reliable when the folder holds
		// one such file.
		return Files.readAllLines(dir.listFiles((d, name) -> name.endsWith(suffix))[0].toPath());
	}

	/**
	 * Like Runnable, but allowed to throw checked exceptions, so tool calls can be passed as
	 * lambdas.
	 */
	interface Job {
		void run() throws Exception;
	}

	/** What the tool logs (its own logger, INFO and up) while the job runs. */
	static String logOf(Class<?> tool, Job job) throws Exception {
		// Logger.getLogger returns the one shared logger of that name, so the handler sees what is
		// logged under the tool's class name.
		Logger logger = Logger.getLogger(tool.getName());
		StringBuilder sb = new StringBuilder();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				// getMessage gives the raw message without filling in parameters, one per line, so
				// tests match on the message text.
				sb.append(record.getMessage()).append('\n');
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		logger.addHandler(handler);
		try {
			job.run();
		}
		finally {
			// Removed in finally, so a failing job does not leave the handler attached to a shared
			// logger for later tests.
			logger.removeHandler(handler);
		}
		return sb.toString();
	}
}
