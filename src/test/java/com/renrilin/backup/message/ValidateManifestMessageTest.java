package com.renrilin.backup.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.backup.message.manifest.RelatedPathsDataMessage;
import com.renrilin.backup.message.manifest.ValidateManifestMessage;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.message.PeerFoundMessage;
import com.renrilin.peer.message.PeerRelayMessage;

import java.net.URI;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The source's validate request crosses the wire as bytes; a checksum it has not got (all zero
 * bytes) must come through as "none" instead of failing the read and closing the session.
 */
class ValidateManifestMessageTest {

    @Test
    void missingPropertiesChecksumSurvivesTheWire() {
        MD5Value txLog = new MD5Value(new MD5().getValue());
        ValidateManifestMessage sent = new ValidateManifestMessage(txLog, 41L, new MD5Value(MD5Value.NULL), 7L, true);

        ValidateManifestMessage read = new ValidateManifestMessage();
        read.fromBytes(sent.toBytes());

        assertEquals(txLog, read.getTxLogChecksum());
        assertEquals(41L, read.getLastSourceBlockNum());
        assertTrue(MD5Value.isNull(read.getPropertiesChecksum()) || read.getPropertiesChecksum().array() == null);
        assertEquals(7L, read.getPathsLastModified());
        assertTrue(read.isSelectedForBackup());
    }

    /**
     * A relay message read from its bytes gives back the message it carries; an object of a class outside the
     * program, java.lang, java.util and java.io.File (here a java.net.URI) is refused and leaves no message.
     */
    @Test
    @SuppressWarnings({ "rawtypes", "unchecked" })
    void relayMessageReadsItsMessageAndNoOtherClass() {
        PeerRelayMessage read = new PeerRelayMessage();
        read.fromBytes(new PeerRelayMessage(1L, 2L, new PeerFoundMessage(new PeerLocation(3L, "127.0.0.1", 4242))).toBytes());
        assertEquals(3L, ((PeerFoundMessage) read.getMessage()).getLocation().getPeerId());
        assertEquals(4242, ((PeerFoundMessage) read.getMessage()).getLocation().getPort());

        PeerRelayMessage refused = new PeerRelayMessage();
        refused.fromBytes(new PeerRelayMessage(1L, 2L,
            new RelatedPathsDataMessage((Collection) List.of(URI.create("a:b")), true, 1L)).toBytes());
        assertNull(refused.getMessage());
    }
}
