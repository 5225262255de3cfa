/*
 * Tests the inotify driver on Linux through a FileWatcher whose callbacks only turn each event
 * into text on a queue, which the tests poll with timeouts. The first test watches one of two new
 * folders, writes into both, deletes the watched file and expects the events for a.txt only, then
 * finished after the driver stops. The second test runs three rounds of attach, watch, unwatch and
 * stop, and compares the live ReaderThread count before and after.
 */
package com.ixlatra.jna.inotify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.io.filewatcher.FileChangePublisher;
import com.renrilin.io.filewatcher.FileWatcher;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

/**
 * On Linux the backup paths manager watches the backup folders through inotify; a change in a
 * watched folder reaches the FileWatcher.
 */
@EnabledOnOs(OS.LINUX)
class InotifyWatchTest {

	@TempDir
	File tmp;

	@Test
	void aChangeInAWatchedFolderReachesTheWatcher() throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		JNAInotifyFileWatcherDriver driver = new JNAInotifyFileWatcherDriver();
		// The anonymous watcher is built on the driver and is never referenced again; the test
		// sees it only through the events queue.
		new FileWatcher(driver) {
			public void fileCreated(File f) {
				events.add("created " + f.getName());
			}

			public void fileModified(File f) {
				events.add("modified " + f.getName());
			}

			public void fileDeleted(File f) {
				events.add("deleted " + f.getName());
			}

			public void finished() {
				events.add("finished");
			}
		};
		File unwatched = new File(tmp, "other");
		assertTrue(unwatched.mkdir());
		File watched = new File(tmp, "watched");
		assertTrue(watched.mkdir());
		try {
			driver.addBackupDirectory(watched);
			assertTrue(driver.hasBackupPaths());
			assertEquals(1, driver.getWatchCount());

			// The unwatched write comes first, so any event it raised would arrive before a.txt's
			// and fail the first check.
			Files.write(new File(unwatched, "ignored.txt").toPath(), new byte[] { 1 });
			File file = new File(watched, "a.txt");
			Files.write(file.toPath(), new byte[] { 1, 2, 3 });
			// The first event may be created or modified, so only the file name is checked.
			String first = events.poll(10, TimeUnit.SECONDS);
			assertTrue(first != null && first.endsWith(" a.txt"), String.valueOf(first));
			assertTrue(file.delete());
			String event;
			// Any number of events for a.txt are accepted until its deletion; an event for any
			// other file, or a 10-second silence, fails.
			do {
				event = events.poll(10, TimeUnit.SECONDS);
				assertTrue(event != null && event.endsWith(" a.txt"), String.valueOf(event));
			} while (!event.equals("deleted a.txt"));
		}
		finally {
			driver.stop();
		}
		// finished comes only after stop, which the finally block runs.
		assertEquals("finished", events.poll(5, TimeUnit.SECONDS));
	}

	/**
	 * Each rescan of the backup selection stops the watcher and starts it again: the reader of each
	 * inotify fd ends, rather than staying blocked in a read that keeps the closed fd's instance.
	 */
	@Test
	void stoppingTheWatcherEndsItsReaders() throws Exception {
		long readers = readers();
		JNAInotifyFileWatcherDriver driver = new JNAInotifyFileWatcherDriver();
		for (int i = 0; i < 3; i++) {
			// Each round attaches a new FileChangePublisher to the same driver before the folder
			// is watched.
			new FileChangePublisher(driver);
			driver.addBackupDirectory(tmp);
			driver.stopWatchingAll(List.of(tmp));
			driver.stop();
		}
		// getAllStackTraces lists only live threads, so an equal count means every reader started
		// in the three rounds has ended; for example 0 before and 0 after, not 3.
		assertEquals(readers, readers());
	}

	private static long readers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof ReaderThread).count();
	}
}
