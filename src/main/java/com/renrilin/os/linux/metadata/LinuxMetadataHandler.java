/*
 * Captures a file's owner, group and mode through lstat into a LinuxMetadataV1, and applyMetadata
 * later restores them with lchown and chmod. Mac metadata given to applyMetadata is instead stored
 * as Finder info in an AppleDouble companion file through MacMetadataHandler.
 */
package com.renrilin.os.linux.metadata;

import com.renrilin.os.mac.metadata.MacMetadataHandler;
import com.renrilin.os.mac.metadata.MacMetadataV1;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.posix.PosixFileCommands;

import java.io.File;
import java.util.logging.Logger;

import jtux.UFile;

public class LinuxMetadataHandler implements IMetadataHandler {

    private static final Logger log = Logger.getLogger(LinuxMetadataHandler.class.getName());

    /**
     * Always returns null; no resource files are reported by this handler.
     */
    public ResourceFile[] getResourceFiles(File file) {
        return null;
    }

    public AMetadata getMetadata(File file) throws Exception {
        LinuxMetadataV1 meta = new LinuxMetadataV1();

        // Use lstat to determine the file mode; do NOT resolve symlinks and get
        // the mode of the file that resolves.
        UFile.s_stat stat = PosixFileCommands.lstat(file);
        if (stat == null) {
            return null;
        }

        meta.setUid(stat.st_uid);
        meta.setGid(stat.st_gid);
        meta.setMode(stat.st_mode);

        return meta;
    }

    public boolean applyMetadata(File file, byte fileType, AMetadata metadata, boolean originalLocation)
        throws Exception {

        // Only the LinuxMetadataV1 branch sets this, so the Mac branch reports false even though
        // it writes data.
        boolean applied = false;
        if (metadata instanceof LinuxMetadataV1) {
            applied = true;
            LinuxMetadataV1 linuxMetadata = (LinuxMetadataV1) metadata;
            // lchown changes a symlink itself rather than its target, matching the lstat used when
            // capturing.
            PosixFileCommands.lchown(file, linuxMetadata.getUid(), linuxMetadata.getGid());
            if (fileType != 4) {
                PosixFileCommands.chmod(file, linuxMetadata.getMode());
            }
        } else if (metadata instanceof MacMetadataV1) {
            // Handle restoring a Mac file to a Linux target
            MacMetadataV1 macMetadata = (MacMetadataV1) metadata;
            MacMetadataHandler.addFinderInfoToAppleDouble(file, macMetadata);
        } else {
            log.finer("Unsupported metadata type for file=" + file + ", metadata=" + metadata);
        }

        return applied;
    }

}
