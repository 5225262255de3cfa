/*
 * A Path that carries a file id supplied at construction and prefers it to the one Path would
 * compute from the source path.
 */
package com.renrilin.io.path;

/**
 * A path chosen for a restore. It carries the backed up file's own id, which is used rather than one computed from
 * the path (files backed up under older ids keep them).
 */
public class RestorePath extends Path {

    private static final long serialVersionUID = 1L;

    private final FileId fileId;

    public RestorePath(String sourcePath, boolean directory, FileId fileId) {
        super(sourcePath, directory);
        this.fileId = fileId;
    }

    @Override
    public FileId getFileId() {
        // With no id supplied, this falls back to the id that Path derives from the path.
        return fileId != null ? fileId : super.getFileId();
    }
}
