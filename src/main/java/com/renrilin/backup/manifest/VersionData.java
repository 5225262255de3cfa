/*
 * Extends a version record with a handler id, a metadata block number and a list of block record
 * numbers. It is serialized as the 41-byte version record followed by these fields and 8 bytes per
 * block. Reading and writing keep the same field order, which VersionHistory.build also relies on
 * when it skips over these trailing fields.
 */
package com.renrilin.backup.manifest;

import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * A version object which also includes the handler id, the metadata block number and the block record numbers, to put
 * a version object together with its block records.
 */
public class VersionData
    extends Version
    implements Serializable
{
    private static final long serialVersionUID = -7498979818024073975L;

    // version record + handlerId (short) + metadataBlockNumber (long) + block count (int)
    static final int FIXED_PORTION_SIZE = 55;

    public static final int NO_METADATA = -1;

    /*
     * Order and types of all following fields matter!
     */
    private short handlerId = -1;
    private long metadataBlockNumber = -1; // -1 - no metadata
    /**
     * Stored by reference: the constructor keeps the caller's array and getBlockInfo returns that
     * same array, so a change made through either one shows in both.
     */
    private final long[] blockInfo; // list of block record numbers

    public VersionData( Version version, short handlerId, long metadataBlockNumber, long[] blockInfo )
    {
        super( version );
        this.handlerId = handlerId;
        this.metadataBlockNumber = metadataBlockNumber;
        this.blockInfo = blockInfo;
    }

    public VersionData( ByteBuffer buf )
    {
        this( 1, buf );
    }

    public VersionData( int dataFormatVersion, ByteBuffer buf )
    {
        super( dataFormatVersion, buf );
        this.handlerId = buf.getShort();
        // Format 0 records carry no metadata block number, so for them the field keeps its initial
        // -1, the NO_METADATA value.
        if ( dataFormatVersion > 0 )
        {
            this.metadataBlockNumber = buf.getLong();
        }
        // The count is followed by that many longs; a count of zero gives an empty array, not
        // null.
        int num = buf.getInt();
        this.blockInfo = new long[num];
        for ( int i = 0; i < blockInfo.length; i++ )
        {
            blockInfo[i] = buf.getLong();
        }
    }

    public short getHandlerId()
    {
        return handlerId;
    }

    void setHandlerId( short handlerId )
    {
        this.handlerId = handlerId;
    }

    public void setMetadataBlockNumber( long metadataBlockNumber )
    {
        this.metadataBlockNumber = metadataBlockNumber;
    }

    public long getMetadataBlockNumber()
    {
        return metadataBlockNumber;
    }

    public long[] getBlockInfo()
    {
        return this.blockInfo;
    }

    public boolean isEmpty()
    {
        // A null array and an empty array both mean no blocks.
        return blockInfo == null ? true : blockInfo.length == 0;
    }

    public int toVersionDataBytesLength()
    {
        int num = blockInfo != null ? blockInfo.length : 0;
        // The fixed part is 41 + 2 + 8 + 4 = 55 bytes; e.g. three block numbers give 55 + 3 * 8 =
        // 79 bytes, and a null array counts as none.
        return FIXED_PORTION_SIZE + num * 8;
    }

    final byte[] toVersionDataBytes()
    {
        final ByteBuffer buf = ByteBuffer.allocate( toVersionDataBytesLength() );
        toVersionDataBytes( buf );
        buf.flip();
        return buf.array();
    }

    public final void toVersionDataBytes( ByteBuffer buf )
    {
        super.toVersionBytes( buf );
        buf.putShort( handlerId );
        // The metadata block number is always written, so these bytes must be read back with a
        // format above 0, which is what the ByteBuffer constructor uses by default.
        buf.putLong( metadataBlockNumber );
        buf.putInt( blockInfo != null ? blockInfo.length : 0 );
        if ( ( blockInfo != null ) && ( blockInfo.length > 0 ) )
        {
            for ( long element : blockInfo )
            {
                buf.putLong( element );
            }
        }
    }

    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append( "VersionData[" );
        b.append( super.toString() );
        b.append( ", handlerId = " ).append( handlerId );
        b.append( ", metadataBlockNumber = " ).append( metadataBlockNumber );
        b.append( ", #blockInfo = " ).append( blockInfo != null ? blockInfo.length : 0 );
        b.append( "]" );
        return b.toString();
    }

    public String toDebugString()
    {
        StringBuilder b = new StringBuilder();
        b.append( "VersionData[" );
        b.append( super.toString() );
        b.append( ", handlerId = " ).append( handlerId );
        b.append( ", metadataBlockNumber = " ).append( metadataBlockNumber );
        // Unlike toString, which shows only the block count, this passes the whole array to
        // LangUtils.toString.
        b.append( ", blockInfo = " ).append( LangUtils.toString( blockInfo ) );
        b.append( "]" );
        return b.toString();
    }
}
