package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * The stored description of one backed-up file, returned by IFileVersion.getBackupFile.
 * toBytes(ByteBuffer) writes at the buffer's current position instead of returning a new array.
 */
public interface IBackupFile {

  /**
   * Gets the path of the file as it was when backed up. This is in the backup code space.
   * 
   * @return the file's path
   */
  public String getSourcePath();

  /**
   * Gets the unique identifier for the file
   * 
   * @return a {@link FileId}
   */
  public FileId getFileId();

  /**
   * Gets the unique identifier for the file's parent
   * 
   * @return a {@link FileId}
   */
  public FileId getParentFileId();

  /**
   * Describes the type of the file
   * 
   * @return The file type
   */
  public byte getFileType();

  /**
   * @return true, if this is a file, otherwise false
   */
  public boolean isFile();

  /**
   * @return true, if this is a directory, otherwise false
   */
  public boolean isDirectory();

  /**
   * @return true, if this is a symlink, otherwise false
   */
  public boolean isSymlink();

  /**
   * @return true, if this is a resource file, otherwise false
   */
  public boolean isResourceFile();

  /**
   * Provides a byte array representation of this instance.
   * 
   * @see #toBytes(ByteBuffer)
   * @return a byte array representing this instance
   */
  public byte[] toBytes();

  /**
   * Writes this instance into the supplied {@link ByteBuffer} using the {@link ByteBuffer#position()}.
   * 
   * @param buf a {@link ByteBuffer}
   */
  public void toBytes(ByteBuffer buf);

  /**
   * Provides a string format for writing to a File Manifest File (FMF)
   * 
   * @return a string in the format for writing to a File Manifest file.
   */
  public String toFMFRecordString();

}
