/*
 * Reads and writes Windows file metadata. Resource files come from a file's alternate named
 * streams, and metadata records the file's attribute flags. Applying metadata writes those flags
 * back, or passes Mac metadata to MacMetadataHandler.addFinderInfoToAppleDouble. The FileStreams
 * helper is built once in the constructor, and only on Windows; without it, no named streams are
 * reported.
 */
package com.renrilin.os.win.metadata;

import com.renrilin.os.mac.metadata.MacMetadataHandler;
import com.renrilin.os.mac.metadata.MacMetadataV1;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.win.io.FileAttributes;
import com.renrilin.os.win.io.FileStreams;
import com.renrilin.os.win.io.NamedStreamFile;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.win32.io.FileSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WindowsMetadataHandler implements IMetadataHandler {

    private static final Logger log = Logger.getLogger(WindowsMetadataHandler.class.getName());
    /**
     * Stays null off Windows or when construction threw, and getNamedStreams checks it before
     * every lookup.
     */
    private FileStreams fileStreams;

    public WindowsMetadataHandler() {
        if (SystemProperties.isOs(Os.Windows)) {
            try {
                fileStreams = new FileStreams();
            } catch (Exception e) {
                log.log(Level.WARNING, "Exception initializing FileStreams - e=" + e, e);
            }
        }
    }

    public ResourceFile[] getResourceFiles(File file) {
        // Null rather than an empty array when the file has no named streams, so callers must
        // check for null.
        ResourceFile[] metadataFiles = null;

        NamedStreamFile[] namedStreams = getNamedStreams(file);
        if (namedStreams != null && namedStreams.length > 0) {
            metadataFiles = namedStreams;
        }
        return metadataFiles;
    }

    private NamedStreamFile[] getNamedStreams(File file) {
        NamedStreamFile[] namedStreams = null;
        // Directories and missing paths are skipped, as is every file when fileStreams is null.
        if (fileStreams != null && file.isFile()) {
            try {
                namedStreams = fileStreams.getNamedStreams(file);
            } catch (FileNotFoundException e) {
                // The exception is logged and the method returns null instead of propagating it.
                log.warning("Problem getting named streams for file=" + file + ", e=" + e);
            }
        }
        return namedStreams;
    }

    public AMetadata getMetadata(File file) throws Exception {
        // A named stream gets no metadata of its own, so null is returned for it.
        if (file instanceof NamedStreamFile) {
            // TODO get security info for main stream?
            return null;
        } else {
            WindowsMetadataV1 meta = new WindowsMetadataV1();
            long flags = FileAttributes.getFileAttributeFlags(file);
            meta.setFileAttributeFlags(flags);
            // TODO get security info?
            return meta;
        }
    }

    public boolean applyMetadata(File file, byte fileType, AMetadata metadata, boolean originalLocation) throws Exception {
        boolean applied = false;
        if (metadata instanceof WindowsMetadataV1) {
            applied = true;
            WindowsMetadataV1 winMetadata = (WindowsMetadataV1) metadata;

            // set file attributes
            FileSystem.FileAttributes attrs = new FileSystem.FileAttributes(winMetadata.getFileAttributeFlags());
            // For example, flags with HIDDEN and ARCHIVE set keep only ARCHIVE when restored
            // elsewhere.
            if (!originalLocation) {
                // remove the HIDDEN and SYSTEM attributes in non-original locations
                if (attrs.isSystem()) {
                    attrs.remove(FileSystem.FileAttributes.FILE_ATTRIBUTE_SYSTEM);
                }
                if (attrs.isHidden()) {
                    attrs.remove(FileSystem.FileAttributes.FILE_ATTRIBUTE_HIDDEN);
                }
            }
            FileAttributes.setFileAttributes(file, attrs);

            // TODO set security info?
        } else if (metadata instanceof MacMetadataV1) {
            // This branch leaves applied false, so the caller gets false even after the Finder
            // info is added.
            MacMetadataV1 macMetadata = (MacMetadataV1) metadata;
            MacMetadataHandler.addFinderInfoToAppleDouble(file, macMetadata);
        } else {
            log.finer("Unsupported metadata type for file=" + file + ", metadata=" + metadata);
        }
        // True only when WindowsMetadataV1 attributes were written.
        return applied;
    }

}
