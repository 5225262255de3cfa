/*
 * Holds the metadata of one backed-up version of a file: capture timestamp, source modification
 * time, length, checksum and file-type byte. It converts that metadata to and from a fixed 41-byte
 * binary record. The ByteBuffer constructor reads the fields in exactly the order toVersionBytes
 * writes them, so the two must change together. A version is marked deleted by replacing its
 * checksum with the DELETED sentinel, which isDeleted tests for. Versions sort by timestamp, then
 * by checksum, and the static helpers turn collections into arrays of records and back.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.os.file.FileStat;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Meta data for a particular version of a file. Represents each version in the VersionHistory.
 */
public class Version
    implements Comparable<Version>, Serializable
{
    private static final long serialVersionUID = -5949771809843897284L;

    /**
     * Sentinel checksum that deleted() stores in place of a real source checksum and that
     * isDeleted() compares against with equals.
     */
    public static final MD5Value DELETED = new MD5Value( new byte[]
    { (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1,
        (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1 } );

    // timestamp + lastModified + length (longs) + 16 byte checksum + fileType byte
    public static final int RECORD_LENGTH = 41;

    /*
     * Order and types of all following fields matter!
     */
    private long timestamp = -1;
    private long sourceLastModified;
    private long sourceLength;
    private MD5Value sourceChecksum;
    private byte fileType;

    /**
     * Full constructor for when all fields are already known; no field is checked and the checksum
     * reference is stored as given.
     */
    public Version( long timestamp, long sourceLastMod, long sourceLength, MD5Value sourceMD5, byte fileType )
    {
        this.timestamp = timestamp;
        this.sourceLastModified = sourceLastMod;
        this.sourceLength = sourceLength;
        this.sourceChecksum = sourceMD5;
        this.fileType = fileType;
    }

    /**
     * Takes the modification time and type from the file on disk. The length is read only for
     * regular or resource files, so other types keep length 0, and the checksum stays null until
     * setSourceChecksum is called.
     */
    public Version( long timestamp, File sourceFile )
    {
        this.timestamp = timestamp;
        this.sourceLastModified = sourceFile.lastModified();
        this.fileType = FileStat.getFileType( sourceFile );
        if ( FileStat.isFile( this.fileType ) || FileStat.isResourceFile( this.fileType ) )
        {
            this.sourceLength = sourceFile.length();
        }
    }

    /**
     * Same rules as the File constructor, with values taken from a FileStat: the length is set
     * only for regular or resource files and the checksum is left null.
     */
    public Version( long timestamp, FileStat fileStat )
    {
        this.timestamp = timestamp;
        this.sourceLastModified = fileStat.lastModified();
        this.fileType = fileStat.getFileType();
        if ( fileStat.isFile() || fileStat.isResourceFile() )
        {
            this.sourceLength = fileStat.length();
        }
    }

    /**
     * Creates a version with only a timestamp.
     * 
     * @param timestamp
     */
    Version( long timestamp )
    {
        // Only the timestamp is set; the other fields keep their defaults of zero and a null
        // checksum, so isDeleted() is false for such a version.
        this.timestamp = timestamp;
    }

    /**
     * Copy constructor.
     * 
     * @param another
     */
    public Version( Version another )
    {
        this.timestamp = another.timestamp;
        this.sourceLastModified = another.sourceLastModified;
        this.sourceLength = another.sourceLength;
        this.sourceChecksum = another.sourceChecksum;
        this.fileType = another.fileType;
    }

    public Version( byte[] bytes )
    {
        this( ByteBuffer.wrap( bytes ) );
    }

    public Version( ByteBuffer buf )
    {
        // Buffers read without an explicit data format are treated as format 1.
        this( 1, buf );
    }

    public Version( int dataFormatVersion, ByteBuffer buf )
    {
        // Reads the 41-byte layout in the order toVersionBytes writes it and advances the buffer
        // past it, so VersionData and VersionHistory.build can go on reading their trailing fields
        // from the same position.
        this.timestamp = buf.getLong();
        this.sourceLastModified = buf.getLong();
        this.sourceLength = buf.getLong();
        this.sourceChecksum = MD5Value.newMD5Value( MD5Value.getMD5Bytes( buf, true ) );
        this.fileType = buf.get();
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }

    public void setSourceLastModified( long sourceLastModified )
    {
        this.sourceLastModified = sourceLastModified;
    }

    public long getSourceLastModified()
    {
        return this.sourceLastModified;
    }

    public long getSourceLength()
    {
        return this.sourceLength;
    }

    public MD5Value getSourceChecksum()
    {
        return this.sourceChecksum;
    }

    public void setSourceChecksum( MD5Value sourceChecksum )
    {
        this.sourceChecksum = sourceChecksum;
    }

    public boolean isDeleted()
    {
        // True only when the checksum equals DELETED; a null checksum counts as not deleted.
        return is( sourceChecksum, DELETED );
    }

    protected boolean is( MD5Value value, MD5Value type )
    {
        return value == null ? false : value.equals( type );
    }

    public void deleted( long timestamp )
    {
        // Turns this version into a deletion marker at the given time: the checksum becomes
        // DELETED, the length 0, and the modification time equals the deletion time.
        this.timestamp = timestamp;
        this.sourceChecksum = DELETED;
        this.sourceLength = 0;
        this.sourceLastModified = timestamp;
    }

    public byte getFileType()
    {
        return fileType;
    }

    void setFileType( byte fileType )
    {
        this.fileType = fileType;
    }

    public boolean isFile()
    {
        return FileStat.isFile( this.fileType );
    }

    public boolean isDirectory()
    {
        return FileStat.isDirectory( this.fileType );
    }

    public boolean isSymlink()
    {
        return FileStat.isSymlink( this.fileType );
    }

    /*
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo( Version another )
    {
        long tz1 = getTimestamp();
        long tz2 = another.getTimestamp();
        // Orders ascending by timestamp, e.g. timestamps 5 and 9 give -1. Equal timestamps fall
        // back to the checksum order, so two versions at the same time still get a fixed order.
        int compare = tz1 < tz2 ? -1 : ( tz1 == tz2 ? 0 : 1 );
        if ( compare == 0 ) // the same timestamp
        {
            compare = getSourceChecksum().compareTo( another.getSourceChecksum() );
        }
        return compare;
    }

    final void toVersionBytes( ByteBuffer buf )
    {
        // order matters
        buf.putLong( timestamp );
        buf.putLong( sourceLastModified );
        buf.putLong( sourceLength );
        buf.put( MD5Value.toNullBytes( sourceChecksum ) );
        buf.put( fileType );
    }

    public int toVersionBytesLength()
    {
        return RECORD_LENGTH;
    }

    public final byte[] toVersionBytes()
    {
        // The buffer is sized to exactly RECORD_LENGTH: 8 + 8 + 8 bytes for the three longs, plus
        // 16 for the checksum and 1 for the type, is 41 bytes, so the backing array is the whole
        // record.
        final ByteBuffer buf = ByteBuffer.allocate( RECORD_LENGTH );
        toVersionBytes( buf );
        return buf.array();
    }

    public static Object[] toBytes( Collection<Version> versions )
    {
        // A null collection yields an empty array rather than null; each element is one record
        // byte array held as an Object.
        Object[] byteArrays = new Object[versions == null ? 0 : versions.size()];
        if ( versions != null )
        {
            int i = 0;
            for ( Version info : versions )
            {
                byteArrays[i++] = info.toVersionBytes();
            }
        }
        return byteArrays;
    }

    public static List<Version> fromBytes( Object[] byteArrays )
    {
        List<Version> versions = new ArrayList<Version>( byteArrays.length );
        fromBytesToTarget( byteArrays, versions );
        return versions;
    }

    public static void fromBytesToTarget( Object[] byteArrays, Collection<Version> target )
    {
        for ( Object element : byteArrays )
        {
            // Each element must be a byte array holding one record, as produced by toBytes;
            // versions are appended to target in array order.
            byte[] byteArray = (byte[]) element;
            target.add( new Version( byteArray ) );
        }
    }

    /**
     * This prints out all field values.
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append( "Version[" );
        buffer.append( "timestamp = " ).append( timestamp );
        buffer.append( ", sourceLastModified = " ).append( sourceLastModified );
        buffer.append( ", sourceLength = " ).append( sourceLength );
        buffer.append( ", sourceChecksum = " ).append( sourceChecksum );
        buffer.append( ", fileType = " ).append( fileType );
        buffer.append( "]" );
        return buffer.toString();
    }

    /**
     * This prints out the fields as a comma-separated FMF record line.
     * 
     * @return formatted FMF record string
     */
    public String toFMFRecordString()
    {
        // Same fields as toString, in record order and comma-separated without names.
        StringBuffer buffer = new StringBuffer();
        buffer.append( timestamp );
        buffer.append( "," ).append( sourceLastModified );
        buffer.append( "," ).append( sourceLength );
        buffer.append( "," ).append( sourceChecksum );
        buffer.append( "," ).append( fileType );
        return buffer.toString();
    }
}
