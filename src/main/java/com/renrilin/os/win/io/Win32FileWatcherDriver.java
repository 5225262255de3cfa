/*
 * Bridges Windows directory change notifications to a FileWatcher. Each watched directory gets its
 * own FileSystemWatcher with this object as listener, and handle turns each native event into
 * fileCreated, fileDeleted or fileModified calls. setFileWatcher must come first, since handle and
 * stop use the field without a null check. The watcher map is guarded by this object's monitor,
 * and stop tears down every watcher before telling the FileWatcher it has finished.
 */
package com.renrilin.os.win.io;

import com.renrilin.event.Event;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.io.filewatcher.FileChangePublisher;
import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.filewatcher.events.FileEvent;
import com.renrilin.logging.Format42;
import com.renrilin.os.win.io.winpack.FileSystemWatcher;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.win32.io.FileInfo;
import com.jniwrapper.win32.io.FileSystemEvent;
import com.jniwrapper.win32.io.FileSystemEventListener;
import com.jniwrapper.win32.io.FileSystemException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Win32FileWatcherDriver implements IFileWatcherDriver, FileSystemEventListener {
	private static final Logger log = Logger.getLogger(Win32FileWatcherDriver.class.getName());

	/**
	 * <p>The implementation of that should be notified of file added or -modified events. This must be set before a
	 * call to {@link #startWatching} and may never change until all watching has stopped.</p>
	 */
	private FileWatcher fileWatcher;

	/** Active watchers, keyed by the watched directory. */
	private final HashMap<File, FileSystemWatcher> fileSystemWatchers = new HashMap<File, FileSystemWatcher>();

	/**
	 * Building a throwaway watcher on the current directory makes native library failures show up
	 * here, wrapped in a RuntimeException, rather than at the first real watch. The assert checks
	 * the OS only when assertions are enabled.
	 */
	public Win32FileWatcherDriver() {
		assert SystemProperties.isOs(Os.Windows);
		try {
			// test run to start up the FileSystemWatcher libraries
			new FileSystemWatcher(".", false);
		}
		catch (Throwable t) {
			throw new RuntimeException("Exception constructing Win32 file watcher driver - t=" + t, t);
		}
	}

	public void setFileWatcher(FileWatcher fileWatcher) {
		this.fileWatcher = fileWatcher;
	}

	public synchronized void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception {
		for (File path : paths) {
			startWatching(path, watchSubDirs);
		}
	}

	/**
	 * Missing paths and plain files are logged and skipped. A directory already in the map is left
	 * alone, so there is at most one watcher per key, and watchSubDirs takes effect only on the
	 * first call for a path.
	 */
	public synchronized void startWatching(File path, boolean watchSubDirs) throws Exception {
		if (path.exists()) {
			if (path.isDirectory()) {
				if (!fileSystemWatchers.containsKey(path)) {
					try {
						FileSystemWatcher fileSystemWatcher = new FileSystemWatcher(path.getAbsolutePath(), watchSubDirs);
						fileSystemWatcher.addFileSystemListener(this);

						// Attribute and last-access changes are switched off, so reads and
						// attribute edits raise no events.
						FileSystemWatcher.WatcherOptions options = fileSystemWatcher.getOptions();
						options.setNotifyChangeFileName(true);
						options.setNotifyChangeDirName(true);
						options.setNotifyChangeAttributes(false);
						options.setNotifyChangeSize(true);
						options.setNotifyLastModified(true);
						options.setNotifyLastAccess(false);
						fileSystemWatcher.start();
						// The watcher enters the map only after start succeeds, so a failure
						// leaves no entry and the call can be retried.
						fileSystemWatchers.put(path, fileSystemWatcher);
					}
					catch (Throwable t) {
						throw new Exception("Exception starting watching path=" + path + ", " + t, t);
					}
				}
			} else {
				log.fine("Path is not a directory...not watching - path=" + path);
			}
		} else {
			log.fine("Path does not exist - path=" + path);
		}
	}

	public void stopWatchingAll(Collection<File> paths) {
		for (File path : paths) {
			stopWatching(path);
		}
	}

	public synchronized void stopWatching(File path) {
		// The entry is removed first, so the path counts as unwatched even if stop fails and the
		// failure is only logged.
		FileSystemWatcher fileSystemWatcher = fileSystemWatchers.remove(path);
		if (fileSystemWatcher != null) {
			try {
				fileSystemWatcher.stop();
			}
			catch (FileSystemException e1) {
				log.log(Level.WARNING, "", e1);
			}
		}
	}

	public synchronized void stop() {
		// The keys are copied because stopWatching removes entries from the map being looped over.
		Collection<File> copy = new ArrayList<File>(fileSystemWatchers.keySet());
		for (File path : copy) {
			stopWatching(path);
		}
		fileWatcher.finished();
	}

	/** Noop. */
	public synchronized void wakeup() {
	}

	/**
	 * Actions 1 to 4 follow the Windows added, removed, modified and renamed codes, and other
	 * codes are dropped. The ignore check uses the new name, so a rename to an ignored name
	 * reports no deletion of the old name either.
	 */
	public void handle(FileSystemEvent event) {
		int action = event.getAction();
		FileInfo fileInfo = event.getFileInfo();
		File file = new File(fileInfo.getFileName());
		if (!fileWatcher.ignore(file)) {
			switch (action) {
				case 1: // added
					fileWatcher.fileCreated(file);
					break;
				case 2: // removed
					fileWatcher.fileDeleted(file);
					break;
				case 3: // modified
					fileWatcher.fileModified(file);
					break;
				// A rename becomes a deletion of the old name, when one is given and not ignored,
				// followed by a creation of the new name.
				case 4: { // renamed
					// need to examine the old file ASAP
					FileInfo oldFileInfo = event.getOldFileInfo();
					File oldFile = oldFileInfo != null ? new File(oldFileInfo.getFileName()) : null;
					if (oldFile != null && !fileWatcher.ignore(oldFile)) {
						fileWatcher.fileDeleted(oldFile);
					}

					// need to examine the new file!
					fileWatcher.fileCreated(file);
					break;
				}
				default:
					break;
			} // end switch
		} else if (log.isLoggable(Level.FINEST)) {
			log.finest("Win32FileWatcher: Ignored " + file);
		}
	}

	public static void main(String[] args) throws Exception {
		TestLibPath.addTestDir();
		Format42.start(Level.FINER);
		Logger log = Logger.getLogger(FileChangePublisher.class.getName());

		File rootPath = new File("c:/temp");
		// Each step waits for a line on standard input, covering a second path, a single stop, a
		// full stop and a restart after stop.
		FileChangePublisher fw = new FileChangePublisher(new Win32FileWatcherDriver());

		// add a listener to the FileChangePublisher so we can see when the underlying watcher gets events
		IListener listener = new Listener(new DemoListener());
		fw.addListener(listener, Event.class);

		log.info("start watching " + rootPath);
		fw.startWatching(rootPath);
		waitForInput();

		File path2 = new File("c:/temp2");
		log.info("start watching " + path2);
		fw.startWatching(path2);
		waitForInput();

		log.info("stop watching " + rootPath);
		fw.stopWatching(rootPath);
		waitForInput();

		log.info("stop watching all");
		fw.stop();
		waitForInput();

		log.info("start watching " + rootPath);
		fw.startWatching(rootPath);
		waitForInput();

		// test all stopping
		log.info("stop watching all");
		fw.stop();
		waitForInput();
	}

	private static void waitForInput() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		in.readLine();
	}

	public static class DemoListener {
		public void handleFileEvent(FileEvent fileEvent) {
			log.info("Heard fileEvent=" + fileEvent);
		}

		public void handleEvent(Event event) {
			log.info("Heard event=" + event);
		}
	}
}
