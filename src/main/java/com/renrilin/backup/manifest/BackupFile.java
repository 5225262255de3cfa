/*
 * Represents one backup-manifest entry: its file id, its parent's file id, a one-byte file type
 * and the source path, with the local File found only when needed. Entries can be built from a
 * FileStat, from a File, from raw fields, or from a byte record. toBytes and the ByteBuffer
 * constructor mirror each other: each writes or reads the id, the parent id, the type, a two-byte
 * length and the UTF-8 path bytes, in that order. compareTo sorts directories first, and the
 * static helpers turn collections into arrays of byte records and back.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.RestorePath;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Information about a source file in a backup manifest.
 *
 */
public class BackupFile implements IBackupFile, Comparable<BackupFile>, Serializable {

	private static final long serialVersionUID = -7884296551856496279L;
	// byte array fixed length elements
	private static final int FILE_ID_SIZE = 16;
	private static final int PARENT_FILE_ID_SIZE = 16;
	private static final int TYPE_SIZE = 1;
	private static final int PATH_LEN_SIZE = 2;
	/**
	 * Sum of the fixed-width fields, 16 + 16 + 1 + 2 = 35. A whole record is this plus the UTF-8
	 * path length, so "/tmp/a.b" gives 35 + 8 = 43 bytes.
	 */
	public static final int FIXED_SIZE = 35;

	private final FileId fileId;
	private final FileId parentFileId;
	private final byte fileType;
	private final String sourcePath;
	/**
	 * Not final, so it can be filled in later. The raw-field and byte-record constructors leave it
	 * null, and getSourceFile resolves it on first use.
	 */
	private File sourceFile;

	public BackupFile( FileId fileId, FileId parentFileId, FileStat fileStat ) {
		this.fileId = fileId;
		this.parentFileId = parentFileId;
		this.fileType = fileStat.getFileType();
		this.sourcePath = fileStat.getSafePath();
		this.sourceFile = fileStat.getFile();
	}

	public BackupFile( FileId fileId, FileId parentFileId, File sourceFile ) {
		this.fileId = fileId;
		this.parentFileId = parentFileId;
		this.fileType = FileStat.getFileType( sourceFile );
		this.sourcePath = FileUtility.getSafePath( sourceFile );
		this.sourceFile = sourceFile;
	}

	public BackupFile( FileId fileId, FileId parentFileId, byte fileType, String sourcePath ) {
		this.fileId = fileId;
		this.parentFileId = parentFileId;
		this.fileType = fileType;
		this.sourcePath = sourcePath;
	}

	public BackupFile( byte[] bytes ) {
		this( ByteBuffer.wrap( bytes ) );
	}

	/**
	 * Reads from the buffer's current position and advances it, so records written one after
	 * another into a buffer can be read back one after another. The field order must stay
	 * identical to the private toBytes.
	 */
	public BackupFile( ByteBuffer buf ) {
		fileId = new FileId( MD5Value.getMD5Bytes( buf ) );
		parentFileId = new FileId( MD5Value.getMD5Bytes( buf ) );
		fileType = buf.get();
		short pathLen = buf.getShort();
		byte[] pathBytes = new byte[pathLen];
		buf.get( pathBytes );
		sourcePath = Utf8.newString( pathBytes );
	}

	public FileId getFileId() {
		return fileId;
	}

	public FileId getParentFileId() {
		return parentFileId;
	}

	public byte getFileType() {
		return fileType;
	}

	public boolean isFile() {
		return FileStat.isFile( fileType );
	}

	public boolean isDirectory() {
		return FileStat.isDirectory( fileType );
	}

	public boolean isSymlink() {
		return FileStat.isSymlink( fileType );
	}

	public boolean isResourceFile() {
		return FileStat.isResourceFile( fileType );
	}

	/*
	* (non-Javadoc)
	* 
	* @see com.renrilin.backup.manifest.IBackupFile#isDirectoryAndNotBundle()
	*/
	public boolean isDirectoryAndNotBundle() {
		// If not a directory, then return false.
		if( !this.isDirectory() ) {
			return false;
		}

		// Return true if not a bundle.
		String path = Path.getComparePath( this.getSourcePath(), this.isDirectory() );
		boolean bundle = FileUtility.isBundle( path );
		return !bundle;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public File getSourceFile() {
		return getSourceFile( 0 );
	}

	public Path getPath() {
		return new Path( sourcePath, isDirectory() );
	}

	/* (non-Javadoc)
	 * @see com.renrilin.backup.manifest.IBackupFile#getRestorePath()
	 */
	public RestorePath getRestorePath() {
		return new RestorePath( sourcePath, isDirectory(), fileId );
	}

	/**
	 * Synchronized so that concurrent callers create the File only once. After the first call the
	 * cached File is returned and any later fileLength is ignored; getSourceFile() passes 0.
	 */
	public synchronized File getSourceFile( long fileLength ) {
		if( sourceFile == null ) {
			sourceFile = FileStat.getFile( fileType, sourcePath, fileLength );
		}
		return sourceFile;
	}

	public synchronized void setSourceFile( File sourceFile ) {
		this.sourceFile = sourceFile;
	}

	public String getName() {
		return getPath().getName();
	}

	/**
	 * True if the source path of <code>backupFile</code> starts with this instance's source path.
	 */
	public boolean contains( BackupFile backupFile ) {
		// A plain string-prefix test with no separator check, so an entry at "/a/b" also contains
		// one at "/a/bc".
		return backupFile.sourcePath.startsWith( sourcePath );
	}

	public File getFile( String path, long fileLength ) {
		return FileStat.getFile( fileType, path, fileLength );
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo( BackupFile another ) {
		String thisSourcePath = sourcePath;
		String anotherSourcePath = another.sourcePath;
		boolean thisIsDir = isDirectory();
		boolean anotherIsDir = another.isDirectory();
		// directories first, then by source path, then by file id
		int compare = ( thisIsDir == anotherIsDir ) ? 0 : ( thisIsDir && !anotherIsDir ) ? -1 : 1;

		if( compare == 0 ) {
			compare = thisSourcePath.compareTo( anotherSourcePath );
			if( compare == 0 ) {
				compare = getFileId().compareTo( another.getFileId() );
			}
		}
		return compare;
	}

	@SuppressWarnings( "boxing" )
	public byte[] toBytes() {
		byte[] pathBytes = Utf8.getBytes( sourcePath );
		// Sized exactly to FIXED_SIZE plus the path bytes, so array() returns the full record with
		// no spare bytes.
		ByteBuffer buf = ByteBuffer.allocate( FIXED_SIZE + pathBytes.length );
		toBytes( buf, pathBytes );
		return buf.array();
	}

	@SuppressWarnings( "boxing" )
	public void toBytes( ByteBuffer buf ) {
		byte[] pathBytes = Utf8.getBytes( sourcePath );
		toBytes( buf, pathBytes );
	}

	private void toBytes( ByteBuffer buf, byte[] pathBytes ) {
		// The path length is stored as a short, the same two bytes that the ByteBuffer constructor
		// reads with getShort.
		short pathLen = (short)pathBytes.length;
		buf.put( fileId.array() );
		buf.put( parentFileId.array() );
		buf.put( fileType );
		buf.putShort( pathLen );
		buf.put( pathBytes );
	}

	public static Object[] toBytes( Collection<BackupFile> backupFiles ) {
		// A null collection gives an empty array. Otherwise slot i holds the i-th record in the
		// collection's iteration order.
		Object[] byteArrays = new Object[backupFiles == null ? 0 : backupFiles.size()];
		if( backupFiles != null ) {
			int i = 0;
			for( BackupFile backupFile : backupFiles ) {
				byteArrays[i] = backupFile.toBytes();
				++i;
			}
		}

		return byteArrays;
	}

	@SuppressWarnings( "null" )
	public static List<BackupFile> fromBytes( Object[] byteArrays ) {
		List<BackupFile> backupFiles = new ArrayList<BackupFile>( byteArrays.length );
		fromBytesToTarget( byteArrays, backupFiles );
		return backupFiles;
	}

	public static void fromBytesToTarget( Object[] byteArrays, Collection<BackupFile> target ) {
		for( Object element : byteArrays ) {
			// Each element must be a byte[] record as made by toBytes; any other element type
			// throws ClassCastException.
			final byte[] byteArray = (byte[])element;
			target.add( new BackupFile( byteArray ) );
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder( "BackupFile[" );
		sb.append( fileId );
		sb.append( ", parent=" ).append( parentFileId );
		sb.append( ", type=" ).append( fileType );
		sb.append( ", sourcePath = " ).append( sourcePath );
		sb.append( "]" );
		return sb.toString();
	}
	
	/**
	 * Same four fields as toString, in the same order, joined by bare commas with no labels or
	 * escaping.
	 */
	public String toFMFRecordString(){
		StringBuffer buffer =new StringBuffer();
		buffer.append(fileId);
		buffer.append(",").append(parentFileId);
		buffer.append(",").append(fileType);
		buffer.append(",").append(sourcePath);
		return buffer.toString();
	}

}
