/*
 * Source-side message pairing a SecureFileVersion with its VersionData, serialized as the file
 * version's bytes immediately followed by the version data's bytes.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.message.ASecureFileVersionMessage;
import com.renrilin.backup.message.IBackupSourceMessage;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Carries a file version together with its VersionData.
 */
public final class SaveBackupFileMessage extends ASecureFileVersionMessage implements IBackupSourceMessage {

    private static final long serialVersionUID = 6529207436614857631L;

    private VersionData versionData;

    public SaveBackupFileMessage() {

    }

    public SaveBackupFileMessage(final SecureFileVersion fileVersion, final VersionData versionData) throws IOException {
        super(fileVersion);
        this.versionData = versionData;
    }

    public VersionData getVersionData() {
        return this.versionData;
    }

    /**
     * VersionData continues reading from where SecureFileVersion stopped, so the two must be read
     * in the same order toBytes writes them.
     */
    public void fromBytes(final byte[] bytes) {
        final ByteBuffer buf = ByteBuffer.wrap(bytes);
        this.fileVersion = new SecureFileVersion(buf);
        this.versionData = new VersionData(buf);
    }

    public byte[] toBytes() {
        final int fvLen = this.fileVersion.toBytesLength();
        final int vdLen = this.versionData.toVersionDataBytesLength();
        // Sized exactly from the two length methods; flip() leaves array() unchanged, so the full
        // backing array is returned.
        final ByteBuffer buf = ByteBuffer.allocate(fvLen + vdLen);
        this.fileVersion.toBytes(buf);
        this.versionData.toVersionDataBytes(buf);
        buf.flip();
        return buf.array();
    }

    @Override
    public int length() {
        // Adds the version data's length to the length ASecureFileVersionMessage reports for the
        // file version, so it matches the buffer size toBytes allocates.
        return super.length() + this.versionData.toVersionDataBytesLength();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
