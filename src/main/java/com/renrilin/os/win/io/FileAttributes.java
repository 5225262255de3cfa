/*
 * Reads and writes a file's Win32 attribute flags through JNA's kernel32 binding and turns
 * failures into IOException carrying GetLastError. setReadOnly builds on both to toggle the
 * read-only bit with a read-modify-write.
 */
package com.renrilin.os.win.io;

import com.jniwrapper.win32.io.FileSystem;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and writes the Win32 attribute flags (FILE_ATTRIBUTE_*) of a file.
 */
public class FileAttributes {
	private static final Logger log = Logger.getLogger(FileAttributes.class.getName());

	private static final int INVALID_FILE_ATTRIBUTES = -1;

	private FileAttributes() {
	}

	public static long getFileAttributeFlags(File file) throws IOException {
		int flags = Kernel32.INSTANCE.GetFileAttributes(file.getAbsolutePath());
		// GetFileAttributes signals failure with all bits set, which as a Java int is -1.
		if (flags == INVALID_FILE_ATTRIBUTES) {
			throw new IOException("GetFileAttributes failed for " + file + ", error=" + Kernel32.INSTANCE.GetLastError());
		}
		// Masks to an unsigned 32-bit value so a flag word with the top bit set stays positive,
		// e.g. int 0x80000020 becomes long 2147483680 rather than a negative number.
		return flags & 0xFFFFFFFFL;
	}

	public static void setFileAttributes(File file, FileSystem.FileAttributes attributes) throws IOException {
		boolean ok = Kernel32.INSTANCE.SetFileAttributes(file.getAbsolutePath(), new WinDef.DWORD(attributes.getFlags()));
		if (!ok) {
			throw new IOException("SetFileAttributes failed for " + file + ", error=" + Kernel32.INSTANCE.GetLastError());
		}
	}

	/**
	 * Sets or clears the read-only flag, keeping the other flags.
	 *
	 * @return whether the file was read-only before the call; false too when the flags could not
	 *         be read or written (that failure is logged)
	 */
	public static boolean setReadOnly(File file, boolean readOnly) {
		try {
			FileSystem.FileAttributes attributes = new FileSystem.FileAttributes(getFileAttributeFlags(file));
			boolean wasReadOnly = attributes.isReadOnly();
			// Writes only when the state would change, so a file already in the requested state
			// costs one read and no write; the prior state is returned either way.
			if (wasReadOnly != readOnly) {
				if (readOnly) {
					attributes.add(WinNT.FILE_ATTRIBUTE_READONLY);
				} else {
					attributes.remove(WinNT.FILE_ATTRIBUTE_READONLY);
				}
				setFileAttributes(file, attributes);
			}
			return wasReadOnly;
		} catch (IOException e) {
			log.log(Level.WARNING, "Unable to set read-only=" + readOnly + " on " + file + ", " + e);
			return false;
		}
	}
}
