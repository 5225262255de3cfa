/*
 * Pairs an encrypted backup file entry with a version, and converts the pair to bytes and to its
 * decrypted FileVersion and back. Its record is the SecureBackupFile record followed directly by
 * the version bytes. The ByteBuffer constructor therefore reads the file part first and reads the
 * version from where that read stops. Ordering is by file id and then by version, which fromBytes
 * relies on when it collects records into a sorted set.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.TreeSet;

public class SecureFileVersion implements IFileVersion, Comparable<SecureFileVersion>, Serializable {
	private static final long serialVersionUID = -7837402115785234918L;

	private final SecureBackupFile backupFile;
	/**
	 * Part of the ordering key, so changing it through setVersion while the object sits in a
	 * TreeSet breaks that set's ordering.
	 */
	private Version version;
	
	public SecureFileVersion(SecureBackupFile backupFile, Version version) {
		this.backupFile = backupFile;
		this.version = version;
	}
	
	public SecureFileVersion(byte bytes[]) {
		this(ByteBuffer.wrap(bytes));
	}
	
	public SecureFileVersion(ByteBuffer buf) {
		// Order matters: this read advances buf past the file record, leaving it at the version
		// bytes.
		backupFile = new SecureBackupFile(buf);
		version = new Version(buf);
	}
	
	/**
	 * Encrypts the path of the given file version's backup file with the 128-bit cipher.
	 */
	public SecureFileVersion(FileVersion fileVersion, Blowfish128 cipher128Bit) throws CryptoException {
		backupFile = new SecureBackupFile(fileVersion.getBackupFile(), cipher128Bit);
		version = fileVersion.getVersion();
	}
	
	/**
	 * Decrypts through the entry's cached BackupFile, so repeated calls reuse one decryption.
	 */
	public FileVersion toFileVersion(Blowfish128 cipher128Bit) throws CryptoException {
		return new FileVersion(backupFile.toBackupFile(cipher128Bit), version);
	}
	
	public FileId getFileId() {
		return backupFile.getFileId();
	}
	
	public long getTimestamp() {
		return version.getTimestamp();
	}

	public SecureBackupFile getBackupFile() {
		return backupFile;
	}
	
	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}
	
	public boolean isFile() {
		return backupFile.isFile();
	}

	@Override
	public boolean isDirectory() {
		return backupFile.isDirectory();
	}
	
	@Override
	public boolean isSymlink() {
		return backupFile.isSymlink();
	}
	
	public boolean isResourceFile() {
		return backupFile.isResourceFile();
	}

	/**
	 * Two versions of one file are told apart only by the version comparison; equal ids with equal
	 * versions compare as 0.
	 */
	public int compareTo(SecureFileVersion another) {
		int compare = this.getBackupFile().compareTo(another.getBackupFile());
		if (compare == 0) {
			compare = getVersion().compareTo(another.getVersion());
		}
		return compare;
	}

	public int toBytesLength() {
		return backupFile.toBytesLength() + version.toVersionBytesLength();
	}

	public byte[] toBytes() {
		ByteBuffer buf = ByteBuffer.allocate(toBytesLength());
		toBytes(buf);
		return buf.array();
	}
	
	public final void toBytes(ByteBuffer buf) {
		backupFile.toBytes(buf);
		version.toVersionBytes(buf);
	}
	
	public static Object[] toBytes(Collection<SecureFileVersion> fileVersions) {
		Object byteArrays[] = new Object[(fileVersions == null) ? 0 : fileVersions.size()];
		if (fileVersions != null) {
			int i=0;
			for (SecureFileVersion fileVersion : fileVersions) {
				byteArrays[i] = fileVersion.toBytes();
				++i;
			}
		}
		return byteArrays;
	}
	
	/**
	 * A record that compares equal to one already added is dropped by the TreeSet, so the result
	 * can be smaller than the array.
	 */
	public static TreeSet<SecureFileVersion> fromBytes(Object byteArrays[]) {
		TreeSet<SecureFileVersion> fileVersions = new TreeSet<SecureFileVersion>();
		for (Object element : byteArrays) {
			byte byteArray[] = (byte[])element;
			fileVersions.add(new SecureFileVersion(byteArray));
		}
		return fileVersions;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
		b.append("backupFileEntry = ").append(backupFile);
		b.append(", version = ").append(version);
		b.append("]");
		return b.toString();
	}

	public String toFMFRecordString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(backupFile.toFMFRecordString());
		buffer.append(",").append(version.toFMFRecordString());
		return buffer.toString();
	}
}
