package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Contains a list of versions for a file identified by the fileId.
 */
public class VersionHistory
    extends AFileHistory
{
    private static final Logger log = Logger.getLogger( VersionHistory.class.getName() );

    private static final long serialVersionUID = -698101937888719913L;

    private final ArrayList<Version> versions = new ArrayList<Version>();

    public VersionHistory( FileId fileId )
    {
        super( fileId );
    }

    /**
     * Expects byte[] to have 1 fileId with ZERO or more versions.
     * 
     * @param bytes
     * @throws IOException
     * @throws Exception
     */
    public VersionHistory( byte[] bytes )
        throws Exception
    {
        try
        {
            build( super.init( bytes ) );
        }
        catch ( IOException e )
        {
            // I/O failures are passed on. Any other failure, Errors included, falls back to
            // parsing the bytes as version 0.
            throw e;
        }
        catch ( Throwable e )
        {
            log.finer( "Exception building VersionHistory, build as version 0! e=" + e );
            versions.clear();
            build( super.initVersion0( bytes ) );
        }
    }

    private void build( Init init )
        throws Exception
    {
        ByteBuffer buf = init.buf;
        while ( buf.hasRemaining() )
        {
            addVersion( new Version( init.dataFormatVersion, buf ) );
            // Each entry is a full VersionData record. Its tail after the version is skipped in
            // the order VersionData reads it: short handlerId, a long only when the format is
            // above 0, an int count, then count longs.
            buf.getShort(); // just to move the buffer's position up to account for the handlerId
            if ( init.dataFormatVersion > 0 )
            {
                buf.getLong();
            }
            int num = buf.getInt();
            buf.position( buf.position() + ( num * 8 ) ); // to account for the blockInfo, move
                                                          // the buffer's position up
        }
    }

    public synchronized void addVersion( Version version )
    {
        this.versions.add( version );
    }

    public synchronized Version getVersion( long timestamp )
    {
        for ( Version version : versions )
        {
            if ( version.getTimestamp() == timestamp )
            {
                return version;
            }
        }
        return null;
    }

    public synchronized Version getLastVersion()
    {
        if ( this.versions.size() > 0 )
        {
            try
            {
                // Returns the last version added, which is not necessarily the one with the newest
                // timestamp.
                return this.versions.get( versions.size() - 1 ); // to avoid out of index issues
            }
            catch ( Exception e )
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the closest version to the timestamp passed in. The timestamp passed in can be zero to return the latest.
     * 
     * @param timestamp
     * @return exact or closest version, could be null if none found.
     */
    public synchronized Version getClosestVersion( long timestamp )
    {
        return getClosest( timestamp, false );
    }

    /**
     * Finds the closest non-deleted version less than or equal to the timestamp passed in.
     * 
     * @param timestamp
     * @return closest non-deleted version to the timestamp, could be null if none found
     */
    public synchronized Version getClosestNonDeletedVersion( long timestamp )
    {
        return getClosest( timestamp, true );
    }

    private Version getClosest( long timestamp, boolean nonDeleted )
    {
        List<Version> sortedCopy = getAllVersions();
        // Sorted newest first. Equal timestamps are ordered by descending checksum, which must
        // then be non-null.
        Collections.sort( sortedCopy, new ReverseVersionComparator() );
        // find the first occurrence of a version that matchs the timestamp requirements
        for ( Iterator<Version> it = sortedCopy.iterator(); it.hasNext(); )
        {
            Version version = it.next();
            // Deleted versions are skipped only when nonDeleted is set.
            if ( nonDeleted && ( !nonDeleted || version.isDeleted() ) )
            {
                continue;
            }
            // A timestamp of 0 means no upper bound, so the newest version is returned.
            if ( timestamp != 0 && version.getTimestamp() > timestamp )
            {
                continue;
            }
            return version;
        }
        return null;
    }

    /**
     * @return a copy of all versions for the fileId in no particular order.
     */
    synchronized public ArrayList<Version> getAllVersions()
    {
        return new ArrayList<Version>( versions );
    }

    /**
     * @return total source size of all versions
     */
    synchronized public long getTotalSourceSize()
    {
        long sourceSize = 0;
        for ( Version version : versions )
        {
            // Deleted versions created through deleted() have length 0 and add nothing.
            sourceSize += version.getSourceLength();
        }
        return sourceSize;
    }

    /**
     * This only prints out the fields of this class.
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append( "VersionHistory[" );
        buffer.append( super.toString() );
        buffer.append( ", #versions = " ).append( versions.size() );
        buffer.append( "]" );
        return buffer.toString();
    }

    private static final class ReverseVersionComparator
        implements Comparator<Version>
    {
        public int compare( Version o1, Version o2 )
        {
            long tz1 = o1.getTimestamp();
            long tz2 = o2.getTimestamp();
            // Exact reverse of Version.compareTo, checksum tie-break included.
            int compare = tz1 < tz2 ? 1 : ( tz1 == tz2 ? 0 : -1 );
            if ( compare == 0 )
            {
                compare = o2.getSourceChecksum().compareTo( o1.getSourceChecksum() );
            }
            return compare;
        }
    }
}
