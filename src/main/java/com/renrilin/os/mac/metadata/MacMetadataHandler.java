/*
 * Reads a Mac file's native catalog info and ACL text into a MacMetadataV2, and writes such
 * metadata back onto a file. getMetadata fills the base fields through
 * MacMetadataV1.fromFSCatalogInfo, then adds the ACL text. applyMetadata reverses this through
 * MacMetadataV1.toFSCatalogInfo and the FileManager and ACLUtil singletons. getResourceFiles
 * exposes a regular file's non-empty resource fork, and addFinderInfoToAppleDouble stores the
 * packed Finder fields as an AppleDouble entry.
 */
package com.renrilin.os.mac.metadata;

import com.renrilin.os.mac.acl.ACLUtil;
import com.renrilin.os.mac.appledouble.AppleDouble;
import com.renrilin.os.mac.io.FileManager;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.posix.PosixFileCommands;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class MacMetadataHandler implements IMetadataHandler {

    private static final Logger log = Logger.getLogger(MacMetadataHandler.class.getName());

    public MacMetadataHandler() {
    }

    public ResourceFile[] getResourceFiles(File file) {
        // Stays null, not an empty array, for directories and for files whose fork has length 0.
        ResourceFile[] metadataFiles = null;
        if (!file.isDirectory()) {
            ResourceForkFile resourceForkFile = ResourceForkFile.getInstance(file);
            if (resourceForkFile.length() > 0) {
                metadataFiles = new ResourceFile[] { resourceForkFile };
            }
        }
        return metadataFiles;
    }

    public AMetadata getMetadata(File file) throws Exception {

        /*
         * Do native getCatalogInfo
         */
        FileManager.FSCatalogInfo info = FileManager.getInstance().getCatalogInfo(file);

        // A null catalog info makes the method return null instead of empty metadata.
        if (info != null) {
            /*
             * v1 includes standard posix metadata
             */
            MacMetadataV2 meta = new MacMetadataV2();
            MacMetadataV1.fromFSCatalogInfo(meta, info);

            /*
             * v2 adds ACLs
             */
            String aclText = ACLUtil.getInstance().getACLAsText(file);
            // With no ACL text the field stays null, and applyMetadata later skips the ACL step
            // for it.
            if (aclText != null) {
                meta.setAclText(aclText);
            }

            return meta;
        }
        return null;
    }

    public boolean applyMetadata(File file, byte fileType, AMetadata metadata, boolean originalLocation) throws Exception {
        boolean applied = false;

        if (metadata instanceof MacMetadataV1) {

            /*
             * File type 4 is a symlink; leave symlinks with absolute targets untouched.
             */
            if (fileType == 4) {
                // If readlink throws, the error is swallowed and the link is handled like any
                // other file. An empty or relative target also falls through to be applied.
                try {
                    String linkContents = PosixFileCommands.readlink(file);
                    if (linkContents.length() > 0 && linkContents.charAt(0) == '/') {
                        return false;
                    }
                } catch (Throwable ignore) {
                }
            }

            // From here the result is true even when the mode is 0 and no ACL is stored. So true
            // means the metadata type was accepted, not that anything on disk changed.
            applied = true;
            MacMetadataV1 macMetadata = (MacMetadataV1) metadata;

            if (macMetadata.getMode() > 0) {
                FileManager fm = FileManager.getInstance();
                FileManager.FSCatalogInfo info = MacMetadataV1.toFSCatalogInfo(macMetadata);
                fm.setCatalogInfoOwnership(file, info);
                fm.setCatalogInfo(file, info);
            } else {
                log.fine("Permission mode is 0, not setting for " + file);
            }

            if (metadata instanceof MacMetadataV2) {
                MacMetadataV2 macMetadata2 = (MacMetadataV2) metadata;

                /*
                 * Set ACL text only if something was saved into metadata
                 */
                String aclText = macMetadata2.getAclText();
                if (aclText != null) {
                    ACLUtil.getInstance().setACLFromText(file, aclText);
                }
            }
        } else {
            log.finer("Unsupported metadata type for file=" + file + ", metadata=" + metadata);
        }

        return applied;
    }

    public static void addFinderInfoToAppleDouble(File file, MacMetadataV1 macMetadata) throws Exception {
        // toFinderInfo writes 10 bytes (two ints and a short). The other 22 of the 32 zero-filled
        // bytes stay 0, and array() hands the whole 32-byte backing array to the entry with id
        // 0x9.
        ByteBuffer buf = ByteBuffer.allocate(32);
        macMetadata.toFinderInfo(buf);
        AppleDouble.addEntry(file, 0x9, buf.array());
    }

}
