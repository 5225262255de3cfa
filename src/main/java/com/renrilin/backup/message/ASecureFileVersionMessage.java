/*
 * Encodes a message payload as one SecureFileVersion: toBytes allocates exactly toBytesLength
 * bytes, and fromBytes decodes the whole array back.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.manifest.SecureFileVersion;

import java.nio.ByteBuffer;

/**
 * Base of the messages whose payload starts with one encrypted file version. Subclasses that add
 * fields write them after the file version and add their length to length().
 */
public abstract class ASecureFileVersionMessage extends ABackupMessage {

	private static final long serialVersionUID = 2316370153946557723L;

	protected SecureFileVersion fileVersion;

	/**
	 * Leaves fileVersion null until fromBytes runs; before that, length and toBytes throw
	 * NullPointerException.
	 */
	public ASecureFileVersionMessage() {
	}

	public ASecureFileVersionMessage(SecureFileVersion fileVersion) {
		this.fileVersion = fileVersion;
	}

	public SecureFileVersion getFileVersion() {
		return fileVersion;
	}

	@Override
	public void fromBytes(byte[] bytes) {
		fileVersion = new SecureFileVersion(ByteBuffer.wrap(bytes));
	}

	@Override
	public byte[] toBytes() {
		// A subclass that adds fields must also override this, since the buffer holds only the
		// file version.
		ByteBuffer buf = ByteBuffer.allocate(fileVersion.toBytesLength());
		fileVersion.toBytes(buf);
		return buf.array();
	}

	@Override
	public int length() {
		return fileVersion.toBytesLength();
	}

	@Override
	public String toString() {
		return super.toString() + fileVersion;
	}
}
