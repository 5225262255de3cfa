package com.renrilin.backup.manifest;

/**
 * Maps int weak values to block numbers. getBlockNumbers returns Object because a weak can map
 * either to a single block number or to an array of them.
 */
public interface WeakIndex
{
    long ARRAY_INDICATOR = -1;

    void clear();

    void index( long blockNumber, int weak );

    /**
     * Also removes from array if there are more than one weakIds in the index for the same block.
     * 
     * @param recordNumber to remove
     * @param weak to remove
     */
    void removeFromIndex( long recordNumber, int weak );

    boolean containsWeak( int weak );

    Object getBlockNumbers( int weak );

    boolean persist( String path );

    boolean load( String path );

    int size();

    int numMultipleWeaks();
}
