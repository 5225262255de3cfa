/*
 * Base for file history records stored compressed. init decompresses the bytes, detects an
 * optional header that carries a data format version, and reads the leading MD5 as the file id.
 * The buffer, left just past that id, goes to subclasses together with the version through Init.
 * initVersion0 reads GZIP data with no header check.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.path.FileId;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class AFileHistory implements Serializable
{
	private static final long serialVersionUID = -3858083264177927227L;

	private static final Logger log = Logger.getLogger(AFileHistory.class.getName());

	/**
	 * Marks a record that begins with a header. When it is absent, init treats the data as format
	 * version 0.
	 */
	protected static final short RECORD_INDICATOR = 0x1092;

	static final short DATA_FORMAT_VERSION = 1;

	private FileId fileId;

	protected AFileHistory(FileId fileId)
	{
		this.fileId = fileId;
	}

	/**
	 * Uses GZIP only when the bytes look like GZIP. It falls back to inflate when they do not, or
	 * when GZIP decompression throws CompressionIOException, which is logged and not rethrown.
	 */
	protected Init init(byte[] bytes) throws IOException
	{
		ByteBuffer buf = null;
		if (CompressUtility.isGzip(bytes))
		{
			try
			{
				buf = ByteBuffer.wrap(CompressUtility.uncompress(bytes));
			}
			catch (CompressionIOException e)
			{
				log.warning("CompressionIOException using GZIP unzip, trying inflate! " + e.getCause());
			}
		}

		if (buf == null)
		{
			buf = CompressUtility.inflate(ByteBuffer.wrap(bytes));
		}

		short dataFormatVersion = AFileHistory.DATA_FORMAT_VERSION;
		int originalPos = buf.position();
		short indicator = buf.getShort();
		// Without the indicator, the position is restored so that the two bytes just read become
		// the start of the file id.
		if (indicator == AFileHistory.RECORD_INDICATOR)
		{
			dataFormatVersion = buf.getShort();
		}
		else
		{
			dataFormatVersion = 0;
			buf.position(originalPos);
		}
		this.fileId = new FileId(MD5Value.getMD5Bytes(buf));
		return new Init(buf, dataFormatVersion);
	}

	/**
	 * Assumes GZIP data and reads no header, so the reported version is always 0.
	 */
	protected Init initVersion0(byte[] bytes) throws IOException
	{
		ByteBuffer buf = ByteBuffer.wrap(CompressUtility.uncompress(bytes));
		this.fileId = new FileId(MD5Value.getMD5Bytes(buf));
		return new Init(buf, (short) 0);
	}

	public FileId getFileId()
	{
		return this.fileId;
	}

	public AFileHistory()
	{
		super();
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("AFileHistory[");
		buffer.append(", fileId = ").append(fileId);
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Hands a subclass the buffer, positioned after the file id, together with the detected format
	 * version so it can keep reading.
	 */
	protected class Init
	{

		protected ByteBuffer buf;
		protected short dataFormatVersion = DATA_FORMAT_VERSION;

		public Init(ByteBuffer buf, short dataFormatVersion)
		{
			this.buf = buf;
			this.dataFormatVersion = dataFormatVersion;
		}

		public String toString()
		{
			return "Init:dataFormatVersion=" + this.dataFormatVersion;
		}
	}
}
