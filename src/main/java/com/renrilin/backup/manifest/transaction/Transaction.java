/*
 * Builds the common header of every log record and turns records to and from bytes in one fixed
 * order, with writeCustom and the subclass constructor handling the custom part. The checksum is
 * the only mutable field: it starts from MD5Value.NULL and is replaced through setTxChecksum.
 * customString feeds both the CSV dump line and toString.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.backup.manifest.TransactionLog;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Base of the transaction log records. A record is TransactionLog.TX_RECORD_SIZE bytes: type (1),
 * chained checksum (16), timestamp (8), fileId (16) and TransactionLog.CUSTOM_SIZE bytes that each
 * subclass fills with its own fields (zeros when unused).
 * <p>
 * A subclass built from a record calls the ByteBuffer constructor, which leaves the buffer at the
 * custom bytes, and then reads its own fields.
 */
public abstract class Transaction implements ITransaction {

	private static final long serialVersionUID = -2983163071618412075L;

	private final byte txType;
	private final long timestamp;
	private final FileId fileId;
	private MD5Value txChecksum;

	protected Transaction(byte txType, long timestamp, FileId fileId) {
		this.txType = txType;
		this.timestamp = timestamp;
		// A null fileId becomes NULL_ID, so toByteBuffer and toString never meet a null.
		this.fileId = fileId != null ? fileId : FileId.NULL_ID;
		this.txChecksum = new MD5Value(MD5Value.NULL);
	}

	protected Transaction(ByteBuffer buf) {
		// Reads in record order, with the checksum before the timestamp, from a buffer at the
		// start of a record; the header takes 1 + 16 + 8 + 16 = 41 bytes.
		this.txType = buf.get();
		byte[] md5 = new byte[16];
		buf.get(md5);
		this.txChecksum = new MD5Value(md5);
		this.timestamp = buf.getLong();
		byte[] id = new byte[16];
		buf.get(id);
		this.fileId = new FileId(id);
	}

	public byte getTxType() {
		return txType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public FileId getFileId() {
		return fileId;
	}

	public MD5Value getTxChecksum() {
		return txChecksum;
	}

	public void setTxChecksum(MD5Value txChecksum) {
		this.txChecksum = txChecksum;
	}

	/**
	 * Records are only ever appended or cut off by truncation, never taken out of the chain one by
	 * one, so no stored transaction is removed.
	 */
	public boolean isRemoved() {
		return false;
	}

	public ByteBuffer toByteBuffer() {
		ByteBuffer buf = ByteBuffer.allocate(TransactionLog.TX_RECORD_SIZE);
		buf.put(txType);
		buf.put(txChecksum.array());
		buf.putLong(timestamp);
		buf.put(fileId.array());
		// A separate buffer of the full CUSTOM_SIZE keeps unwritten custom bytes at zero and every
		// record the same length; writing past CUSTOM_SIZE throws BufferOverflowException.
		ByteBuffer custom = ByteBuffer.allocate(TransactionLog.CUSTOM_SIZE);
		writeCustom(custom);
		buf.put(custom.array());
		// The flip sets the position back to 0, so the caller reads from the first byte.
		buf.flip();
		return buf;
	}

	/**
	 * Writes the subclass fields into the custom part (at most TransactionLog.CUSTOM_SIZE bytes).
	 */
	protected void writeCustom(ByteBuffer custom) {
	}

	/**
	 * @return the subclass fields for dumps, comma separated, or an empty string
	 */
	protected String customString() {
		return "";
	}

	/**
	 * One CSV line for transaction log dumps.
	 */
	public String toTLRecordString() {
		StringBuilder b = new StringBuilder();
		b.append(getClass().getSimpleName()).append(",").append(txChecksum).append(",").append(timestamp).append(",")
				.append(fileId);
		String custom = customString();
		// An empty string adds no trailing column; BlockRemoved ends its line with
		// ",blockNumber=7".
		if (custom.length() > 0) {
			b.append(",").append(custom);
		}
		return b.toString();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(getClass().getSimpleName());
		b.append("[timestamp=").append(timestamp);
		if (!FileId.NULL_ID.equals(fileId)) {
			b.append(", fileId=").append(fileId);
		}
		String custom = customString();
		if (custom.length() > 0) {
			b.append(", ").append(custom);
		}
		b.append(", txChecksum=").append(txChecksum);
		b.append("]");
		return b.toString();
	}
}
