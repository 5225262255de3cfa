package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

/**
 * <p>
 * An IFileVersion is a BackupFile at a versionable point in time.
 * </p>
 * <p>
 * This is basically just a combination of {@link BackupFile} and {@link Version}.
 * </p>
 */
public interface IFileVersion {

  /**
   * @return The unique {@link FileId} for the file represented
   */
  public FileId getFileId();

  /**
   * @return True if this is a directory, otherwise false
   */
  public boolean isDirectory();

  /**
   * @return true, if this is a symlink, otherwise false
   */
  public boolean isSymlink();

  /**
   * The Version's timestamp. FileHistory matches versions on this value.
   */
  public long getTimestamp();

  /**
   * Declared as IBackupFile. FileVersion returns its BackupFile here.
   */
  public IBackupFile getBackupFile();

  public Version getVersion();

  /**
   * Provide a byte array representation of this instance.
   * 
   * @return a byte array representing this instance
   */
  public byte[] toBytes();

  public String toFMFRecordString();

}
