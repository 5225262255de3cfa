/*
 * Serializes a ValidateManifestMessage to bytes and reads it into an empty one, checking that each
 * field survives. A MD5Value.NULL properties checksum must come back as an empty value, not as an
 * error.
 */
package com.renrilin.backup.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.backup.message.manifest.ValidateManifestMessage;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;

import org.junit.jupiter.api.Test;

/**
 * The source's validate request crosses the wire as bytes; a checksum it has not got (all zero
 * bytes) must come through as "none" instead of failing the read and closing the session.
 */
class ValidateManifestMessageTest {

    @Test
    void missingPropertiesChecksumSurvivesTheWire() {
        // A checksum from a fresh MD5, to show that a real value comes back equal.
        MD5Value txLog = new MD5Value(new MD5().getValue());
        // Argument order: log checksum, last source block number, properties checksum, paths last
        // modified, selected for backup, as the getters below confirm.
        ValidateManifestMessage sent = new ValidateManifestMessage(txLog, 41L, new MD5Value(MD5Value.NULL), 7L, true);

        ValidateManifestMessage read = new ValidateManifestMessage();
        read.fromBytes(sent.toBytes());

        assertEquals(txLog, read.getTxLogChecksum());
        assertEquals(41L, read.getLastSourceBlockNum());
        // Either form of empty is accepted: a value equal to NULL or one with no backing array.
        assertTrue(MD5Value.isNull(read.getPropertiesChecksum()) || read.getPropertiesChecksum().array() == null);
        assertEquals(7L, read.getPathsLastModified());
        assertTrue(read.isSelectedForBackup());
    }
}
