/*
 * Lazily creates one shared instance, which picks the platform's IMetadataHandler once, at
 * construction. Windows and Mac are detected by SystemProperties.getOs(), Solaris by the os.name
 * prefix, and anything else falls back to the Linux handler. getMetadataBytes asks the handler for
 * a file's AMetadata and serializes it, while buildMetadata deserializes stored bytes. If the
 * handler fails to construct, it stays null, and metadata capture is a no-op for the life of the
 * process.
 */
package com.renrilin.os.metadata;

import com.renrilin.io.Serializer;
import com.renrilin.os.linux.metadata.LinuxMetadataHandler;
import com.renrilin.os.mac.metadata.MacMetadataHandler;
import com.renrilin.os.solaris.metadata.SolarisMetadataHandler;
import com.renrilin.os.win.metadata.WindowsMetadataHandler;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gives the metadata handler of this operating system, and turns metadata into the bytes that are backed up and
 * back.
 */
public class MetadataServices {

    private static final Logger log = Logger.getLogger(MetadataServices.class.getName());

    private static MetadataServices instance;

    private final IMetadataHandler handler;

    /**
     * Synchronized so concurrent first calls create only one instance and therefore one handler.
     */
    public static synchronized MetadataServices getInstance() {
        if (instance == null) {
            instance = new MetadataServices();
        }
        return instance;
    }

    private MetadataServices() {
        this.handler = createHandler();
    }

    private static IMetadataHandler createHandler() {
        try {
            Os os = SystemProperties.getOs();
            if (os == Os.Windows) {
                return new WindowsMetadataHandler();
            }
            if (os == Os.Macintosh) {
                return new MacMetadataHandler();
            }
            String osName = System.getProperty("os.name", "");
            if (osName.startsWith("SunOS") || osName.startsWith("Solaris")) {
                return new SolarisMetadataHandler();
            }
            return new LinuxMetadataHandler();
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unable to create metadata handler, metadata will not be kept. " + e, e);
            return null;
        }
    }

    /**
     * @return the handler of this operating system, or null if none could be made
     */
    public IMetadataHandler getHandler() {
        return handler;
    }

    /**
     * @return the file's metadata as bytes, or null if it has none (or it could not be read)
     */
    public byte[] getMetadataBytes(File file) {
        if (handler == null) {
            return null;
        }
        try {
            AMetadata metadata = handler.getMetadata(file);
            // A handler that reports no metadata and any failure both give null, so callers cannot
            // tell them apart.
            return metadata != null ? Serializer.serialize(metadata) : null;
        } catch (Exception e) {
            log.log(Level.FINE, "Unable to get metadata for " + file + ", " + e, e);
            return null;
        }
    }

    /**
     * @return the metadata held in bytes made by {@link #getMetadataBytes(File)}
     */
    public AMetadata buildMetadata(ByteBuffer buffer) throws Exception {
        if (buffer == null || !buffer.hasRemaining()) {
            return null;
        }
        byte[] bytes = new byte[buffer.remaining()];
        // Reading through duplicate() leaves the caller's buffer position where it was.
        buffer.duplicate().get(bytes);
        return (AMetadata) Serializer.unserialize(bytes);
    }
}
