/*
 * Pairs one BackupFile with one Version and moves that pair to and from bytes. toBytes writes the
 * backup file's bytes followed by the version's bytes, and the ByteBuffer constructor reads them
 * back in the same order. The static helpers convert a whole collection to an array of byte arrays
 * and back into a set sorted by compareTo.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.TreeSet;

public class FileVersion implements IFileVersion, Comparable<FileVersion>, Serializable {

  /** serialVersionUID */
  private static final long serialVersionUID = -6347171424551070558L;

  private final BackupFile backupFile;
  private final Version version;

  public FileVersion(BackupFile backupFile, Version version) {
    this.backupFile = backupFile;
    this.version = version;
  }

  public FileVersion(byte[] bytes) {
    this(ByteBuffer.wrap(bytes));
  }

  /**
   * The backup file must be read before the version because toBytes writes it first; each read
   * moves the buffer's position forward for the next one.
   */
  public FileVersion(ByteBuffer buf) {
    this.backupFile = new BackupFile(buf);
    this.version = new Version(buf);
  }

  public FileId getFileId() {
    return backupFile.getFileId();
  }

  public boolean isDirectory() {
    return backupFile.isDirectory();
  }

  public boolean isSymlink() {
    return backupFile.isSymlink();
  }

  public boolean isResourceFile() {
    return backupFile.isResourceFile();
  }
  
  public boolean isDirectoryAndNotBundle() {
    return backupFile.isDirectoryAndNotBundle();
  }

  public long getTimestamp() {
    return version.getTimestamp();
  }

  public BackupFile getBackupFile() {
    return backupFile;
  }

  public Version getVersion() {
    return version;
  }

  public boolean isDeleted() {
    // A FileVersion built with a null Version counts as not deleted instead of throwing.
    if (getVersion() != null) return getVersion().isDeleted();
    return false;
  }

  /**
   * The version's source length goes along with the path, so the resulting File depends on both
   * halves of the pair.
   */
  public File getFile(String path) {
    return backupFile.getFile(path, version.getSourceLength());
  }

  public byte[] toBytes() {
    byte bfBytes[] = backupFile.toBytes();
    byte verBytes[] = version.toVersionBytes();

    // The buffer holds exactly the two arrays, so array() returns just their concatenation with
    // nothing left over.
    ByteBuffer buf = ByteBuffer.allocate(bfBytes.length + verBytes.length);
    buf.put(bfBytes).put(verBytes);

    return buf.array();
  }

  public static Object[] toBytes(Collection<FileVersion> fileVersions) {
    // A null collection gives an empty array, not an exception.
    Object[] byteArrays = new Object[fileVersions == null ? 0 : fileVersions.size()];
    if (fileVersions != null) {
      int i = 0;
      for (FileVersion fileVersion : fileVersions) {
        byteArrays[i] = fileVersion.toBytes();
        i++;
      }
    }
    return byteArrays;
  }

  public static TreeSet<FileVersion> fromBytes(Object[] byteArrays) {
    // Because this is a TreeSet, two records that compare as equal keep only the first one, and
    // each element must be a byte[] or the cast fails.
    TreeSet<FileVersion> fileVersions = new TreeSet<FileVersion>();
    for (Object element : byteArrays) {
      byte byteArray[] = (byte[]) element;
      fileVersions.add(new FileVersion(byteArray));
    }
    return fileVersions;
  }

  /**
   * Compares this object with the specified object for order.
   *
   * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or
   *          greater than the specified object.
   */
  public int compareTo(FileVersion another) {
    // The version is compared only when the backup files compare as equal.
    int compare = getBackupFile().compareTo(another.getBackupFile());
    if (compare == 0) {
      compare = getVersion().compareTo(another.getVersion());
    }
    return compare;
  }

  public String toFMFRecordString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(backupFile.toFMFRecordString());
    buffer.append(",").append(version.toFMFRecordString());
    return buffer.toString();
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("FileVersion[");
    buffer.append("backupFile = ").append(backupFile);
    buffer.append(", version = ").append(version);
    buffer.append("]");
    return buffer.toString();
  }

}
