/*
 * Accumulates file and directory counts and total source size for one FileId, fed one
 * SecureFileVersion at a time.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

import java.io.Serializable;

public class FileContents implements Serializable {
	
    static final long		serialVersionUID	= 2756936193938758320L;
    
    private final FileId	fileId;
    
    private int				numFiles;
    
    private int				numDirectories;
    
    private long			size;
	

	public FileContents(FileId fileId) {
		this.fileId = fileId;
	}

	public FileId getFileId() {
		return fileId;
	}

	public int getNumFiles() {
		return numFiles;
	}

	public void setNumFiles(int numFiles) {
		this.numFiles = numFiles;
	}

	public int getNumDirectories() {
		return numDirectories;
	}

	public void setNumDirectories(int numDirectories) {
		this.numDirectories = numDirectories;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
	
	/**
	 * Each call adds one entry with no duplicate check, so adding the same version twice counts it
	 * twice. The version's source length is added for directories as well as files.
	 */
	public void addToContents(SecureFileVersion fileVersion) {
		if(fileVersion.getBackupFile().isDirectory()) {
			numDirectories++;
		} else {
			numFiles++;
		}
		size += fileVersion.getVersion().getSourceLength();
	}
	
	public boolean isEmpty() {
		// Looks only at the two counts, so a nonzero size alone does not make the contents
		// non-empty.
		return numDirectories + numFiles == 0;
	}

	public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("FileContents[");
        buffer.append("fileId = ").append(fileId);
        buffer.append(", numFiles = ").append(numFiles);
        buffer.append(", numDirectories = ").append(numDirectories);
        buffer.append(", size = ").append(size);
        buffer.append("]");
        return buffer.toString();
	}
}
