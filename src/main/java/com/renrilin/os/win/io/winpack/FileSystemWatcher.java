/*
 * Runs a daemon thread that loops on blocking ReadDirectoryChangesW calls against a directory
 * handle opened in start. Each returned notification record becomes a FileSystemEvent with the
 * absolute path and is handed to every registered listener. start opens the handle and snapshots
 * the option filter. stop sets the stopping flag, cancels the pending read with CancelIoEx so the
 * loop wakes, waits up to five seconds and closes the handle. Renames arrive as an old-name record
 * followed by a new-name record, and the loop merges them into one event.
 */
package com.renrilin.os.win.io.winpack;

import com.jniwrapper.win32.io.FileInfo;
import com.jniwrapper.win32.io.FileSystemEvent;
import com.jniwrapper.win32.io.FileSystemEventListener;
import com.jniwrapper.win32.io.FileSystemException;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches one directory (and optionally its subtree) with ReadDirectoryChangesW on a thread of its
 * own, telling the listeners of each change with the absolute path of the file. A rename comes as
 * one event with action 4 that holds both the new and the old name.
 */
public class FileSystemWatcher {
	private static final Logger log = Logger.getLogger(FileSystemWatcher.class.getName());

	private static final int BUFFER_SIZE = 64 * 1024;
	private static final int ACTION_RENAMED = 4;

	/** CancelIoEx, which the platform mapping of kernel32 lacks; it ends a blocked read. */
	private interface Kernel32Cancel extends StdCallLibrary {
		boolean CancelIoEx(WinNT.HANDLE handle, Pointer overlapped);
	}

	private final String path;
	private final boolean watchSubtree;
	private final WatcherOptions options = new WatcherOptions();
	/**
	 * Copy-on-write, so listeners can be added from any thread while the watch thread iterates
	 * over them in fire without locking.
	 */
	private final List<FileSystemEventListener> listeners = new CopyOnWriteArrayList<FileSystemEventListener>();

	private WinNT.HANDLE directory;
	private Thread thread;
	/**
	 * Volatile so the watch thread sees stop's request. It also lets watch tell a read failed by
	 * cancellation apart from a real failure, which is the only kind it logs.
	 */
	private volatile boolean stopping;

	public FileSystemWatcher(String path, boolean watchSubtree) {
		this.path = new File(path).getAbsolutePath();
		this.watchSubtree = watchSubtree;
	}

	public void addFileSystemListener(FileSystemEventListener listener) {
		listeners.add(listener);
	}

	/** Options apply to the next start. */
	public WatcherOptions getOptions() {
		return options;
	}

	public synchronized void start() throws FileSystemException {
		// A second start while running does nothing, and options changed since the first start are
		// not applied.
		if (thread != null) {
			return;
		}
		WinNT.HANDLE handle = Kernel32.INSTANCE.CreateFile(path, WinNT.FILE_LIST_DIRECTORY,
				WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE | WinNT.FILE_SHARE_DELETE, null, WinNT.OPEN_EXISTING,
				WinNT.FILE_FLAG_BACKUP_SEMANTICS, null);
		if (handle == null || WinBase.INVALID_HANDLE_VALUE.equals(handle)) {
			throw new FileSystemException("Unable to open directory " + path + ", error=" + Kernel32.INSTANCE.GetLastError());
		}
		directory = handle;
		stopping = false;
		final int filter = options.getFilter();
		thread = new Thread("FileSystemWatcher " + path) {
			public void run() {
				watch(filter);
			}
		};
		// Daemon, so a watcher that is never stopped does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() throws FileSystemException {
		if (thread == null) {
			return;
		}
		stopping = true;
		try {
			Kernel32Cancel cancel = Native.load("kernel32", Kernel32Cancel.class, W32APIOptions.DEFAULT_OPTIONS);
			// Cancels the outstanding ReadDirectoryChangesW on this handle; the watch thread's
			// call then returns false and, seeing stopping, exits without logging.
			cancel.CancelIoEx(directory, null);
			// Waits at most five seconds; the finally block closes the handle even if the thread
			// has not ended.
			thread.join(5000L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			// Clears the fields whether or not the close succeeded, so start can run again; a
			// failed close is reported only after that.
			boolean closed = Kernel32.INSTANCE.CloseHandle(directory);
			thread = null;
			directory = null;
			if (!closed) {
				throw new FileSystemException("Unable to close directory " + path);
			}
		}
	}

	private void watch(int filter) {
		WinNT.FILE_NOTIFY_INFORMATION info = new WinNT.FILE_NOTIFY_INFORMATION(BUFFER_SIZE);
		IntByReference returned = new IntByReference();
		// Carries an old-name record across loop iterations and across reads, because the matching
		// new-name record may come later. A new-name record with no preceding old name yields an
		// event whose old name is null.
		FileInfo oldName = null;
		while (!stopping) {
			boolean ok = Kernel32.INSTANCE.ReadDirectoryChangesW(directory, info, info.size(), watchSubtree, filter,
					returned, null, null);
			if (!ok) {
				if (!stopping) {
					log.warning("ReadDirectoryChangesW failed for " + path + ", error=" + Kernel32.INSTANCE.GetLastError());
				}
				return;
			}
			if (returned.getValue() == 0) {
				// the buffer overflowed and the changes were lost
				log.fine("Changes lost for " + path);
				continue;
			}
			// Walks the records chained in the buffer through each record's next offset. Names are
			// relative to the watched directory, so a change in the subtree gives a nested path.
			for (WinNT.FILE_NOTIFY_INFORMATION entry = info; entry != null; entry = entry.next()) {
				FileInfo fileInfo = new FileInfo(path + File.separator + entry.getFilename());
				switch (entry.Action) {
					case WinNT.FILE_ACTION_RENAMED_OLD_NAME:
						oldName = fileInfo;
						break;
					case WinNT.FILE_ACTION_RENAMED_NEW_NAME:
						fire(new FileSystemEvent(this, ACTION_RENAMED, fileInfo, oldName));
						oldName = null;
						break;
					default:
						fire(new FileSystemEvent(this, entry.Action, fileInfo, null));
						break;
				}
			}
		}
	}

	private void fire(FileSystemEvent event) {
		for (FileSystemEventListener listener : listeners) {
			try {
				// A listener's runtime failure is logged and the remaining listeners still get the
				// event.
				listener.handle(event);
			} catch (RuntimeException e) {
				log.log(Level.WARNING, "Listener failed for " + event.getFileInfo() + ", " + e, e);
			}
		}
	}

	/** Which changes are reported (the FILE_NOTIFY_CHANGE_* filter). */
	public static class WatcherOptions {
		private boolean changeFileName = true;
		private boolean changeDirName = true;
		private boolean changeAttributes;
		private boolean changeSize;
		private boolean lastModified = true;
		private boolean lastAccess;

		public void setNotifyChangeFileName(boolean notify) {
			changeFileName = notify;
		}

		public void setNotifyChangeDirName(boolean notify) {
			changeDirName = notify;
		}

		public void setNotifyChangeAttributes(boolean notify) {
			changeAttributes = notify;
		}

		public void setNotifyChangeSize(boolean notify) {
			changeSize = notify;
		}

		public void setNotifyLastModified(boolean notify) {
			lastModified = notify;
		}

		public void setNotifyLastAccess(boolean notify) {
			lastAccess = notify;
		}

		/**
		 * Builds the FILE_NOTIFY_CHANGE_* mask from the flags; with the defaults it covers file
		 * name, directory name and last write.
		 */
		int getFilter() {
			int filter = 0;
			if (changeFileName) filter |= WinNT.FILE_NOTIFY_CHANGE_FILE_NAME;
			if (changeDirName) filter |= WinNT.FILE_NOTIFY_CHANGE_DIR_NAME;
			if (changeAttributes) filter |= WinNT.FILE_NOTIFY_CHANGE_ATTRIBUTES;
			if (changeSize) filter |= WinNT.FILE_NOTIFY_CHANGE_SIZE;
			if (lastModified) filter |= WinNT.FILE_NOTIFY_CHANGE_LAST_WRITE;
			if (lastAccess) filter |= WinNT.FILE_NOTIFY_CHANGE_LAST_ACCESS;
			return filter;
		}
	}
}
