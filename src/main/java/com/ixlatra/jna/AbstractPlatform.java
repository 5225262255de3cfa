/*
 * Classifies a Unix st_mode by masking its file-type bits with 0170000 and comparing the result to
 * fixed type codes; isSpecialFile accepts any of four codes, and every platform subclass shares
 * these checks.
 */
package com.ixlatra.jna;

public abstract class AbstractPlatform implements Platform {

	protected boolean isSpecialFile(int mode) {
		int i = mode & 0170000;
		return (i == 0140000) || (i == 0060000) || (i == 0020000)
				|| (i == 0010000);
	}

	@Override
	public boolean isRegularFile(int mode) {
		int i = mode & 0170000;
		return (i == 0100000);
	}

	@Override
	public boolean isDirectory(int mode) {
		int i = mode & 0170000;
		return (i == 0040000);
	}

	@Override
	public boolean isSymlink(int mode) {
		int i = mode & 0170000;
		return (i == 0120000);
	}
}
