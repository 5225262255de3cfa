/*
 * Bundles a byte array, a source MD5 checksum and a block-type byte into a serializable value
 * whose fields are set once by the constructor and only read afterwards.
 */
package com.renrilin.backup.restore;

import com.renrilin.crypto.MD5Value;

import java.io.Serializable;

/**
 * The restore metadata.
 */
public class RestoreMetadata implements Serializable
{
	private static final long serialVersionUID = -7824222575154565349L;

	private final byte[] data;

	private final MD5Value sourceStrongChecksum;

	private final byte blockType;

	public RestoreMetadata(byte[] data, MD5Value sourceStrongChecksum, byte blockType)
	{
		// The array reference is kept as passed, not copied, so later changes to it by the caller
		// show through getData.
		this.data = data;
		this.sourceStrongChecksum = sourceStrongChecksum;
		this.blockType = blockType;
	}

	public byte[] getData()
	{
		return data;
	}

	public MD5Value getSourceStrongChecksum()
	{
		return sourceStrongChecksum;
	}

	public byte getBlockType()
	{
		return blockType;
	}

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append("RestoreMetadata[");

		// Reads data.length, so data must be non-null for toString to succeed.
		buffer.append(", data.length = ").append(data.length);
		buffer.append(", sourceStrongChecksum = ").append(sourceStrongChecksum);
		buffer.append(", blockType = ").append(blockType);

		buffer.append("]");
		return buffer.toString();
	}
}
