/*
 * Gives subclasses a read-only Win32 handle to an existing file or directory, opened with
 * CreateFileW through a kernel32 binding held by each instance, and a way to close it. Each
 * createFile call must be paired with closeHandle. The handle shares read, write and delete, so
 * other processes can keep using the file while it is open.
 */
package com.renrilin.os.win.io;

import com.jniwrapper.Bool;
import com.jniwrapper.Function;
import com.jniwrapper.Library;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt32;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.Handle;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Opens and closes Win32 file handles through kernel32 for the native file queries of subclasses.
 */
public abstract class AbstractFileIo {

	private static final long GENERIC_READ = 0x80000000L;
	private static final long FILE_SHARE_ALL = 0x00000001L | 0x00000002L | 0x00000004L; // read, write, delete
	private static final long OPEN_EXISTING = 3;
	private static final long FILE_FLAG_BACKUP_SEMANTICS = 0x02000000L; // lets directories be opened too
	private static final long INVALID_HANDLE_VALUE = -1L;

	private final Library kernel32 = new Library("kernel32");

	/**
	 * Opens the existing file for reading, sharing it fully with other openers. The handle must be
	 * released with closeHandle.
	 */
	protected Handle createFile(File file) throws FileNotFoundException {
		Function createFile = kernel32.getFunction("CreateFileW");
		Handle handle = new Handle();
		createFile.invoke(handle, new WideString(file.getAbsolutePath()), new UInt32(GENERIC_READ),
				new UInt32(FILE_SHARE_ALL), new Pointer(null, true), new UInt32(OPEN_EXISTING),
				new UInt32(FILE_FLAG_BACKUP_SEMANTICS), new Handle());
		// CreateFileW reports failure as INVALID_HANDLE_VALUE (-1), so that value and a null
		// handle both become FileNotFoundException, whatever the underlying error was.
		if (handle.isNull() || handle.getValue() == INVALID_HANDLE_VALUE) {
			throw new FileNotFoundException("Unable to open " + file.getAbsolutePath());
		}
		return handle;
	}

	protected void closeHandle(Handle handle) {
		if (handle != null && !handle.isNull()) {
			kernel32.getFunction("CloseHandle").invoke(new Bool(), handle);
		}
	}
}
