package com.renrilin.os.win.io;

import com.renrilin.os.metadata.ResourceFile;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * The path has the form "file:stream". The length is fixed when constructed and is not read from
 * disk; constructors without it leave it at 0.
 */
public class NamedStreamFile extends ResourceFile {
	static final long serialVersionUID = 6085167818120286058L;
	
	private final static char COLON = ':';
	private final static char UNDERSCORE = '_';
	
	private long length;

	public NamedStreamFile(String pathname, long length) {
		super(pathname);
		this.length = length;
	}

	public NamedStreamFile(File parent, String child) {
		super(parent, child);
	}

	public NamedStreamFile(String parent, String child) {
		super(parent, child);
	}

	public NamedStreamFile(String pathname) {
		super(pathname);
	}

	public NamedStreamFile(URI uri) {
		super(uri);
	}

	public File getCanonicalFile() throws IOException {
		return new NamedStreamFile(getCanonicalPath(), length);
	}

	/**
	 * Splits at the last colon so a drive colon such as "C:" stays in the file part. Only the file
	 * part is canonicalized. For example, C:\a\..\b.txt:foo becomes C:\b.txt:foo. With no colon at
	 * all, substring throws StringIndexOutOfBoundsException.
	 */
	public String getCanonicalPath() throws IOException {
		String absPath = super.getAbsolutePath();
		int colonInd = absPath.lastIndexOf(COLON);

		// strip off the stream name
		String namePart = absPath.substring(0, colonInd);
		String streamPart = absPath.substring(colonInd);

		// compute the canonical name of just this file
		namePart = new File(namePart).getCanonicalPath();

		// now put the streamname at the end again and return
		return namePart + streamPart;
	}

	/**
	 * Returns a NamedStreamFile, not a plain File, so the stream length is kept.
	 */
	public File getAbsoluteFile() {
		return new NamedStreamFile(super.getAbsolutePath(), length);
	}

	/**
	 * The same last-colon split as getCanonicalPath, yielding the host file without the stream
	 * suffix.
	 */
	public File getActualFile() {
		String absPath = super.getAbsolutePath();
		int colonInd = absPath.lastIndexOf(COLON);

		// strip off the stream name
		String namePart = absPath.substring(0, colonInd);

		// compute the file of just the name of this file
		return new File(namePart);
	}

	public File getSafeOutputFile() {
		// replace ':' with '_' so the path names a plain file
		String newPath = getPath().replace(COLON, UNDERSCORE);
		return new File(newPath);
	}

	public long length() {
		return length;
	}
}
