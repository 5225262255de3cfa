package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.backup.manifest.transaction.CorruptionDetected;
import com.renrilin.backup.manifest.transaction.FileRemoved;
import com.renrilin.backup.manifest.transaction.FileTruncated;
import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.manifest.transaction.ManifestValidated;
import com.renrilin.backup.manifest.transaction.MissingParent;
import com.renrilin.backup.manifest.transaction.Transaction;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted;
import com.renrilin.backup.manifest.transaction.VersionReductionPoint;
import com.renrilin.backup.manifest.transaction.VersionReductionStarted;
import com.renrilin.backup.manifest.transaction.VersionRemoved;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.RecordFile;
import com.renrilin.utils.ByteArray;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A transaction log stored as fixed-size records, where each transaction's checksum is chained to the checksum of the
 * previous transaction.
 */
public class TransactionLog
    extends RecordFile
{
    /**
     * All readers and writers below are synchronized on this log, and the cached lastTransaction
     * depends on that.
     */
    private static final Logger log = Logger.getLogger( TransactionLog.class.getName() );

    private static final int TX_TYPE_SIZE = 1;
    private static final int TX_MD5_SIZE = 16;
    private static final int TIMESTAMP_SIZE = 8;
    private static final int FILE_ID_SIZE = 16;
    public static final int CUSTOM_SIZE = 12;
    /**
     * Every record is exactly 53 bytes: 1 type + 16 checksum + 8 timestamp + 16 fileId + 12
     * custom. Changing any size makes existing files unreadable.
     */
    public static final int TX_RECORD_SIZE = TX_TYPE_SIZE + TX_MD5_SIZE + TIMESTAMP_SIZE + FILE_ID_SIZE + CUSTOM_SIZE;

    private static final int TX_TYPE_COL = 0;
    private static final int TX_MD5_COL = TX_TYPE_COL + TX_TYPE_SIZE;
    private static final int TIMESTAMP_COL = TX_MD5_COL + TX_MD5_SIZE;
    private static final int FILE_ID_COL = TIMESTAMP_COL + TIMESTAMP_SIZE;
    /**
     * Column offsets within a record: type 0, checksum 1, timestamp 17, fileId 25, custom 41.
     */
    static final int CUSTOM_COL = FILE_ID_COL + FILE_ID_SIZE;

    private static final String CSV_EXT = ".csv";

    /**
     * Cache for getLastTransaction(); null means it has to be read from the file again.
     */
    private ITransaction lastTransaction;

    public TransactionLog( String path )
        throws FileNotFoundException, IOException
    {
        super( path, TX_RECORD_SIZE );
    }

    @Override
    protected void init()
        throws IOException
    {
        super.init();
        resetLastTx();
    }

    @Override
    public synchronized long getNumRecords()
    {
        return super.getNumRecords();
    }

    @Override
    protected void cleanup()
    {
        super.cleanup();
    }

    @Override
    public synchronized void clear()
        throws IOException
    {
        super.clear();
    }

    @Override
    public synchronized void truncate( long dataSize )
        throws IOException
    {
        super.truncate( dataSize );
        // The cached last transaction may lie in the cut-off part, so it is dropped and re-read on
        // demand.
        resetLastTx();
    }

    /**
     * Resets the last transaction so it can be re-read.
     */
    public synchronized void resetLastTx()
    {
        lastTransaction = null;
    }

    /**
     * Returns the last non-removed transaction.
     * 
     * @return last non-removed transaction
     * @throws IOException
     */
    public synchronized ITransaction getLastTransaction()
        throws IOException
    {
        // Scans from the newest record backwards and skips removed ones. The result stays null
        // when the log is empty or every record is removed.
        if ( lastTransaction == null )
        {
            try
            {
                for ( long recordNum = getNumRecords() - 1; recordNum >= 0; recordNum-- )
                {
                    long position = getRecordPosition( recordNum );
                    ITransaction tx = getTransactionAtPosition( position );
                    if ( !tx.isRemoved() )
                    {
                        lastTransaction = tx;
                        break;
                    }
                }
            }
            catch ( UnknownTransactionException e )
            {
                // One record of unknown type makes the whole log unusable, so it is cleared and
                // null is returned.
                DebugException d = new DebugException( "Unknown TX. Clearing." + e, e );
                log.log( Level.WARNING, d.getMessage(), d );
                clear();
            }
        }

        return lastTransaction;
    }

    /**
     * Adds a transaction efficiently.
     * 
     * @param tx
     * @throws IOException
     */
    public synchronized void commitTransaction( ITransaction tx )
        throws IOException
    {
        // The new checksum is chained to the last non-removed transaction. The very first
        // transaction is hashed without a predecessor.
        ITransaction lastTransaction = getLastTransaction();
        MD5Value txChecksum = generateTxChecksum( tx, lastTransaction != null ? lastTransaction.getTxChecksum() : null );
        // The checksum is set before writing so that the stored record carries it, and so that the
        // next commit can chain to it through lastTransaction.
        tx.setTxChecksum( txChecksum );
        addTransaction( tx );
    }

    /**
     * MD5( lastTxChecksum + txType + timestamp + fileId )
     */
    public static MD5Value generateTxChecksum( ITransaction tx, MD5Value lastTxChecksum )
    {
        MD5 md5 = new MD5();
        if ( lastTxChecksum != null )
        {
            md5.update( lastTxChecksum );
        }
        md5.update( tx.getTxType() );
        // The timestamp is hashed as an int, so only its low 32 bits count. Changing this width
        // would change every checksum in existing chains.
        md5.update( (int) tx.getTimestamp() );
        md5.update( tx.getFileId() );
        return new MD5Value( md5.getValue() );
    }

    /**
     * Adds a transaction to the end of the log. A transaction is efficiently added.
     * 
     * @param tx
     * @throws IOException
     */
    private synchronized void addTransaction( ITransaction tx )
        throws IOException
    {
        final long position = getEmptyPosition();
        writeTransaction( tx, position );
        // Keeps the cache valid without re-reading the file on the next commit.
        lastTransaction = tx;
    }

    private synchronized void writeTransaction( ITransaction tx, long position )
        throws IOException
    {
        ByteBuffer byteBuffer = tx.toByteBuffer();
        // The buffer must hold exactly recordSize bytes (53). Otherwise nothing is written and a
        // runtime exception is thrown.
        if ( byteBuffer.remaining() != recordSize )
        {
            throw new DebugRuntimeException( "Invalid record size! tx=" + tx + ", byteBuffer=" + byteBuffer + ", "
                + this );
        }
        super.write( byteBuffer, position );
    }

    /**
     * Note that each transaction contains a TX checksum of the previous TX checksum (aka the history checksum chain).
     * This method quickly loops thru the TL backwards and returns early as soon as it finds the correct transaction. It
     * does not read in any other records but the records it is going through to find the right one.
     * 
     * @param txChecksumToFind tx checksum to find
     * @return position
     * @throws IOException
     */
    private long getRecordPositionForTxChecksum( MD5Value txChecksumToFind )
        throws IOException
    {
        // Only the 16 checksum bytes of each record are read, newest first, so the latest match
        // wins. Removed records match too. Returns -1 when nothing matches.
        byte[] checksumToFind = txChecksumToFind.array();
        ByteBuffer buf = ByteBuffer.allocate( TX_MD5_SIZE );
        for ( long recordNum = getNumRecords() - 1; recordNum >= 0; recordNum-- )
        {
            buf.clear(); // reuse the buffer
            long position = getRecordPosition( recordNum );
            get( buf, position + TX_MD5_COL );
            if ( ByteArray.equals( buf.array(), checksumToFind ) )
            {
                return position;
            }
        }
        return -1;
    }

    /**
     * Returns the list of transactions in the current manifest file. Only transactions that are not removed will be
     * returned.
     * 
     * @return list of transactions in the current manifest file
     * @throws IOException
     */
    public synchronized ArrayList<Transaction> getTransactions()
        throws IOException
    {
        ArrayList<Transaction> txs = new ArrayList<Transaction>();
        try
        {
            long numRecords = getNumRecords();
            for ( long recordNum = 0; recordNum < numRecords; recordNum++ )
            {
                long position = getRecordPosition( recordNum );
                Transaction tx = getTransactionAtPosition( position );
                if ( !tx.isRemoved() )
                {
                    txs.add( tx );
                }
            }
        }
        catch ( UnknownTransactionException e )
        {
            DebugException d = new DebugException( "Unknown TX. Clearing." + e, e );
            log.log( Level.WARNING, d.getMessage(), d );
            // On an unknown type the log is cleared and an empty list is returned, not the partial
            // one.
            clear();
            txs.clear();
        }
        return txs;
    }

    /**
     * Returns the transaction at the given position.
     * 
     * @param position
     * @return transaction found at position
     * @throws UnknownTransactionException
     * @throws IOException
     */
    private Transaction getTransactionAtPosition( long position )
        throws UnknownTransactionException, IOException
    {
        return newInstance( getRecordAtPosition( position ) );
    }

    /**
     * @param txChecksumToFind
     * @return the matching transaction for the tx checksum, null if none exists
     * @throws IOException
     */
    public synchronized ITransaction getMatchingTransaction( MD5Value txChecksumToFind )
        throws IOException
    {
        // Returns null both when no record matches and when the match has an unknown type. In the
        // second case the log is also cleared.
        final long pos = getRecordPositionForTxChecksum( txChecksumToFind );
        if ( pos > -1 )
        {
            try
            {
                return getTransactionAtPosition( pos );
            }
            catch ( UnknownTransactionException e )
            {
                DebugException d = new DebugException( "Unknown TX. Clearing." + e, e );
                log.log( Level.WARNING, d.getMessage(), d );
                clear();
            }
        }
        return null;
    }

    /**
     * Rolling back transactions can be done in batches, or if needed all at one shot.
     * 
     * @param lastTxChecksum tx checksum of the last transaction to exclude
     * @param handler rollback handler
     * @param batchSize transactions rollback batch size
     * @throws Exception to stop the rollback
     */
    public synchronized void rollbackTransactionsAfterTxChecksum( MD5Value lastTxChecksum, IRollbackHandler handler,
        int batchSize )
        throws Exception
    {
        final int defaultSize = 100;
        ArrayList<ITransaction> txs = new ArrayList<ITransaction>( defaultSize );
        try
        {
            final long position = getRecordPositionForTxChecksum( lastTxChecksum );
            if ( position > -1 )
            {
                final long dataSize = super.getDataSize();
                // Counts every record after the matched one, removed ones included. For example, a
                // match starting 4 records before the end gives 4*53/53 - 1 = 3.
                long numToRollback = ( dataSize - position ) / getRecordSize() - 1;
                handler.init( numToRollback );
                long pos = position;
                // pos is advanced before the first read, so the matched transaction itself is
                // never rolled back.
                while ( ( pos += getRecordSize() ) < dataSize ) // skip the last tx
                {
                    Transaction tx = getTransactionAtPosition( pos );
                    if ( !tx.isRemoved() )
                    {
                        txs.add( tx );

                        // Batches hold transactions in log order, oldest first. A batchSize of 0
                        // or less sends one transaction per batch.
                        if ( txs.size() >= batchSize )
                        {
                            handler.rollback( txs, false );
                            txs = new ArrayList<ITransaction>( defaultSize );
                        }
                    }
                }
            }
        }
        catch ( UnknownTransactionException e )
        {
            DebugException d = new DebugException( "Unknown TX. Clearing." + e, e );
            log.log( Level.WARNING, d.getMessage(), d );
            // Batches already handed to the handler stay handed over. The final call then receives
            // an empty list.
            clear();
            txs = new ArrayList<ITransaction>( defaultSize );
        }
        // flush last batch
        handler.rollback( txs, true );
    }

    public synchronized MD5Value getChecksum()
        throws IOException
    {
        ITransaction lastTx = getLastTransaction();
        // An empty log yields the digest of no input, so callers never receive null.
        return lastTx != null ? lastTx.getTxChecksum() : new MD5Value( new MD5().getValue() );
    }

    /**
     * Prints a formatted TL to TL#.csv file.
     * 
     * @param timestamp
     */
    public synchronized void dumpTL( long timestamp )
    {
        // For example, timestamp 5 writes to the log path plus ".5.csv".
        dumpTL( "." + timestamp + CSV_EXT );
    }

    public synchronized void dumpTL( String ext )
    {
        try
        {
            FileOutputStream out = new FileOutputStream( getPath() + ext );
            dumpTL( null, out ); // logger can be null so don't force it here
            out.flush();
            out.close();
        }
        catch ( IOException e )
        {
            // Write errors are only printed, never propagated to the caller.
            e.printStackTrace();
        }
    }

    /**
     * Prints a formatted TL to the output stream. Either log or out can be null and will be ignored.
     * 
     * @param log
     * @param out nullable
     * @throws IOException
     */
    public synchronized void dumpTL( Logger log, OutputStream out )
        throws IOException
    {
        try
        {
            dumpHeader( log, out );
            for ( long i = 0; i < getNumRecords(); i++ )
            {
                dumpRecord( log, out, i );
            }
        }
        catch ( UnknownTransactionException e )
        {
            DebugException d = new DebugException( "Unknown TX. Clearing." + e, e );
            // The log parameter shadows the static logger, so the class logger is named explicitly
            // here. Lines dumped before the unknown record remain in the output.
            TransactionLog.log.log( Level.WARNING, d.getMessage(), d );
            clear();
        }
    }

    private void dumpHeader( Logger log, OutputStream out )
        throws IOException
    {
        dump( log, out, "txType,txMd5,timestamp,fileId,sourceLastMod,sourceLen,sourceMD5,fileType" );
    }

    private void dumpRecord( Logger log, OutputStream out, long recordNum )
        throws UnknownTransactionException, IOException
    {
        Transaction tx = getTransactionAtPosition( getRecordPosition( recordNum ) );
        dump( log, out, tx.toTLRecordString() );
    }

    private void dump( Logger log, OutputStream out, String line )
        throws IOException
    {
        if ( log != null )
        {
            log.info( line );
        }
        if ( out != null )
        {
            out.write( ( line + "\n" ).getBytes() );
        }
    }

    private Transaction newInstance( ByteBuffer buf )
        throws UnknownTransactionException
    {
        // The type is the first byte of the record. The rewind lets each constructor parse the
        // whole record, type included.
        final byte txType = buf.get();
        buf.rewind();
        switch ( txType )
        {
            // These codes are stored on disk. Renumbering them breaks reading of existing logs.
            case 0:
                return new VersionAdded( buf );
            case 1:
                return new FileTruncated( buf );
            case 2:
                return new VersionReductionPoint( buf );
            case 3:
                return new VersionReductionCompleted( buf );
            case 4:
                return new ManifestValidated( buf );
            case 5:
                return new BlockRemoved( buf );
            case 6:
                return new MissingParent( buf );
            case 7:
                return new VersionRemoved( buf );
            case 8:
                return new CorruptionDetected( buf );
            case 9:
                return new VersionReductionStarted( buf );
            case 10:
                return new FileRemoved( buf );
            default:
                throw new UnknownTransactionException( "Unknown txType=" + txType );
        }
    }

    public static final class UnknownTransactionException
        extends Exception
    {
        private static final long serialVersionUID = 1646636239187654220L;

        public UnknownTransactionException( String s )
        {
            super( s );
        }
    }

    public interface IRollbackHandler
    {
        /**
         * Number of transactions that will be rolled back.
         * 
         * @param numToRollback
         * @throws Exception to stop rollback
         */
        void init( long numToRollback )
            throws Exception;

        /**
         * Rollback the list of transactions (in reverse order).
         * 
         * @param txs transactions to rollback
         * @param finalRollback final rollback
         * @throws Exception to stop rollback
         */
        public void rollback( List<ITransaction> txs, boolean finalRollback )
            throws Exception;
    }
}
