/*
 * Defines what the log needs from each record: type, timestamp, file, a checksum that is set after
 * construction, a removed flag, and the fixed-size byte form.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * One record of the transaction log. Every transaction carries a checksum chained to the one
 * before it (see TransactionLog.generateTxChecksum).
 */
public interface ITransaction extends Serializable {

	byte getTxType();

	long getTimestamp();

	/**
	 * @return the file the transaction is about; FileId.NULL_ID for transactions about no file
	 */
	FileId getFileId();

	MD5Value getTxChecksum();

	void setTxChecksum(MD5Value txChecksum);

	boolean isRemoved();

	/**
	 * @return the record of exactly TransactionLog.TX_RECORD_SIZE bytes, ready to be read
	 */
	ByteBuffer toByteBuffer();
}
