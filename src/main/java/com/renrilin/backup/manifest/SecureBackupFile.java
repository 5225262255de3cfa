/*
 * Keeps a backup file entry with its source path encrypted, and converts it between object form, a
 * compact byte record and the decrypted BackupFile. A record is the 16-byte file id, the 16-byte
 * parent id, one type byte, a 2-byte path length and then the path ciphertext. toBytes writes a
 * record and the ByteBuffer constructor reads one back. The constructor taking a BackupFile and a
 * cipher encrypts the path, and toBackupFile decrypts it again, caching the result in a transient
 * field. Static helpers turn collections into arrays of records and back, and compareTo orders
 * entries by file id alone.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Utf8;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SecureBackupFile implements IBackupFile, Comparable<SecureBackupFile>, Serializable {
	private static final long serialVersionUID = -1133841568946205930L;

	private static final int FILE_ID_SIZE = 16;
	private static final int PARENT_FILE_ID_SIZE = 16;
	private static final int TYPE_SIZE = 1;
	private static final int PATH_BYTES_SIZE = 2;
	/**
	 * Bytes of a record that come before the path ciphertext: 16 + 16 + 1 + 2 = 35.
	 */
	public static final int FIXED_SIZE = FILE_ID_SIZE + PARENT_FILE_ID_SIZE + TYPE_SIZE + PATH_BYTES_SIZE;
	
	private FileId fileId;
	private final FileId parentFileId;
	private final byte fileType;
	/**
	 * Ciphertext of the UTF-8 source path; its length must fit the signed 2-byte length field of
	 * the record.
	 */
	private final byte encPathBytes[];
	
	/**
	 * Decrypted form, set by the encrypting constructor or on the first toBackupFile call; being
	 * transient, a deserialized entry has none until it is decrypted again.
	 */
	private transient BackupFile backupFile;

	public SecureBackupFile(FileId fileId, FileId parentFileId, byte fileType, byte[] encPathBytes) {
		this.fileId = fileId;
		this.parentFileId = parentFileId;
		this.fileType = fileType;
		this.encPathBytes = encPathBytes;
	}
	
	public SecureBackupFile(byte bytes[]) {
		this(ByteBuffer.wrap(bytes));
	}
	
	/**
	 * Reads the fields in the order toBytes writes them and leaves the buffer just past this
	 * record, so several records can be read back to back from one buffer.
	 */
	public SecureBackupFile(ByteBuffer buf) {
		this.fileId = new FileId(MD5Value.getMD5Bytes(buf));
		this.parentFileId = new FileId(MD5Value.getMD5Bytes(buf));
		this.fileType = buf.get();
		// A negative length here makes the array allocation below throw.
		short pathLen = buf.getShort();
		this.encPathBytes = new byte[pathLen];
		buf.get(encPathBytes);
	}
	
	public SecureBackupFile(BackupFile backupFile, Blowfish128 cipher) throws CryptoException {
		try {
			this.backupFile = backupFile;
			this.fileId = backupFile.getFileId();
			this.parentFileId = backupFile.getParentFileId();
			this.fileType = backupFile.getFileType();
			this.encPathBytes = cipher.encrypt(Utf8.getBytes(backupFile.getSourcePath()));
		} catch (CryptoException t) {
			throw new CryptoException("BackupFileEntry(): CryptoException " + this + ", " + t, t);
		}
	}

	/**
	 * Synchronized so concurrent callers share one decrypted BackupFile; an empty ciphertext maps
	 * to an empty path without calling the cipher.
	 */
	public synchronized BackupFile toBackupFile(Blowfish128 cipher) throws CryptoException {
		if (backupFile == null) {
			try {
				String sourcePath = encPathBytes.length > 0 ? Utf8.newString(cipher.decrypt(encPathBytes)) : "";
				backupFile = new BackupFile(fileId, parentFileId, fileType, sourcePath);
			} catch (CryptoException t) {
				throw new CryptoException("toBackupFile(): CryptoException " + this + ", " + t, t);
			}
		}
		return backupFile;
	}

	/**
	 * Returns the file id's text, not the decrypted path; the plaintext path is reached through
	 * toBackupFile.
	 */
	@Override
	public String getSourcePath() {
		return fileId.toString();
	}

	@Override
	public FileId getFileId() {
		return fileId;
	}

	@Override
	public FileId getParentFileId() {
		return parentFileId;
	}

	@Override
	public byte getFileType() {
		return fileType;
	}
	
	@Override
	public boolean isFile() {
		return FileStat.isFile(fileType);
	}

	@Override
	public boolean isDirectory() {
		return FileStat.isDirectory(fileType);
	}
	
	@Override
	public boolean isSymlink() {
		return FileStat.isSymlink(fileType);
	}

	@Override
	public boolean isResourceFile() {
		return FileStat.isResourceFile(fileType);
	}

	public byte[] getEncPathBytes() {
		return encPathBytes;
	}

	/**
	 * Example: a 24-byte ciphertext gives 35 + 24 = 59 bytes.
	 */
	public int toBytesLength() {
		return FIXED_SIZE + encPathBytes.length;
	}
	
	public byte[] toBytes() {
		ByteBuffer buf = ByteBuffer.allocate(toBytesLength());
		toBytes(buf, encPathBytes);
		return buf.array();
	}
	
	public void toBytes(ByteBuffer buf) {
		toBytes(buf, encPathBytes);
	}

	private void toBytes(ByteBuffer buf, byte encPathBytes[]) {
		// Cast to short, so a ciphertext longer than 32767 bytes would wrap to a negative length.
		short pathLen = (short)encPathBytes.length;
		buf.put(fileId.array());
		buf.put(parentFileId.array());
		buf.put(fileType);
		buf.putShort(pathLen);
		buf.put(encPathBytes);
	}
	
	/**
	 * Orders by file id alone, so two entries with the same id compare equal.
	 */
	public int compareTo(SecureBackupFile another) {
		return this.getFileId().compareTo(another.getFileId());
	}

	public static Object[] toBytes(Collection<SecureBackupFile> backupFilesEntries) {
		// A null collection yields an empty array; otherwise each slot holds one record from
		// toBytes().
		Object byteArrays[] = new Object[(backupFilesEntries == null) ? 0 : backupFilesEntries.size()];
		if (backupFilesEntries != null) {
			int i=0;
			for (SecureBackupFile entry : backupFilesEntries) {
				byteArrays[i] = entry.toBytes();
				++i;
			}
		}
		return byteArrays;
	}
	
	public static List<SecureBackupFile> fromBytes(Object byteArrays[]) {
		List<SecureBackupFile> backupFiles = new ArrayList<SecureBackupFile>(byteArrays.length);
		fromBytesToTarget(byteArrays, backupFiles);
		return backupFiles;
	}
	
	/**
	 * Each element must be a byte[] record, else the cast throws; entries are added to target in
	 * array order.
	 */
	public static void fromBytesToTarget(Object byteArrays[], Collection<SecureBackupFile> target) {
		for (Object element : byteArrays) {
			byte byteArray[] = (byte[])element;
			target.add(new SecureBackupFile(byteArray));
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("SecureBackupFile[");
		sb.append(fileId);
		sb.append(", parent=").append(parentFileId);
		sb.append(", type=").append(fileType);
		sb.append(", encPathBytes.length=").append(encPathBytes != null ? encPathBytes.length : -1);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Comma-separated id, parent id, type and ciphertext length, with -1 marking a missing
	 * ciphertext.
	 */
	public String toFMFRecordString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(fileId);
		buffer.append(",").append(parentFileId);
		buffer.append(",").append(fileType);
		buffer.append(",").append(encPathBytes != null ? encPathBytes.length : -1);
		return buffer.toString();
	}
}
