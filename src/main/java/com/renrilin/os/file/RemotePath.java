/*
 * Extends Path with three extra facts: whether the path was a symlink when built from a File, the
 * local operating system at construction, and an exists flag callers set later. isVolume uses the
 * stored operating system to decide whether a directory path names a volume.
 */
package com.renrilin.os.file;

import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;

public class RemotePath extends Path {

    private static final long serialVersionUID = 1349633091292915450L;

    private final boolean       alias;
    private final Os            os;
    private boolean             exists         = false;

    public RemotePath(File file) {
        super(file);
        this.alias = FileStat.isSymlink(file);
        this.os = SystemProperties.getOs();
    }

    /**
     * This constructor never touches the file system, so alias is always false.
     */
    public RemotePath(String safePath, boolean directory) {
        super(safePath, directory);
        this.alias = false;
        this.os = SystemProperties.getOs();
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public boolean isAlias() {
        return alias;
    }

    public Os getOs() {
        return os;
    }

    public boolean exists() {
        return exists;
    }

    /**
     * A path with no parent counts as a volume even if it is not a directory. Files never do, and
     * other directories are judged from the compare path under the stored operating system.
     */
    public boolean isVolume() {
        if (getParentPath() == null) {
            return true;
        }
        if (!isDirectory()) {
            return false;
        }
        return (FileUtility.isSafePathAVolume(getComparePath(), os));
    }

    @Override
    public String toString() {
        return super.toString() + ",exists=" + exists + ",alias=" + alias + ",os=" + os;
    }

}
