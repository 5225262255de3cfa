/*
 * Carries one MD5Value checksum from source to target, written by toBytes as a fixed 16-byte
 * buffer and read back by fromBytes from the start of the array.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

/**
 * Private key changed message sent from source to target.
 */
public final class PrivateKeyChangedMessage extends ABackupMessage implements IBackupSourceMessage {
    private static final long serialVersionUID = 2137151537995274671L;
    private MD5Value privateKeyChecksum;

    public PrivateKeyChangedMessage() {
    }

    public PrivateKeyChangedMessage(final MD5Value privateKeyChecksum) {
        this.privateKeyChecksum = privateKeyChecksum;
    }

    public MD5Value getPrivateKeyChecksum() {
        return privateKeyChecksum;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        final var buf = ByteBuffer.wrap(bytes);
        // Reads the checksum from the start of the buffer, the position where toBytes writes it.
        privateKeyChecksum = new MD5Value(MD5Value.getMD5Bytes(buf, true));
    }

    @Override
    public byte[] toBytes() {
        // The buffer is sized for exactly one 16-byte checksum; if toNullBytes returned more
        // bytes, put would throw BufferOverflowException.
        final var buf = ByteBuffer.allocate(16);
        buf.put(MD5Value.toNullBytes(privateKeyChecksum));
        return buf.array();
    }

    public long getRemoteId() {
        return 2137151537995274671L;
    }
}
