/*
 * Each file needs two decisions: which versions of its history go, and whether a file whose last
 * version is a deletion goes entirely. A subclass keeps its settings in serializable fields so the
 * whole policy can be carried as one object.
 */
package com.renrilin.backup.retention;

import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;

import java.io.Serializable;
import java.util.Collection;

/**
 * Decides which versions archive maintenance removes. Sent from source to target, so it is
 * serializable.
 */
public abstract class RetentionPolicy implements Serializable {

    private static final long serialVersionUID = 4766452151002271802L;

    /**
     * @return the versions of the history that the policy no longer keeps; never the last one
     */
    public abstract Collection<VersionData> getVersionsToRemove(FileHistory fileHistory);

    /**
     * @param fileVersion the last version of a file, which is a deleted version
     * @return true when the deleted file has been kept long enough and can be removed entirely
     */
    public abstract boolean shouldRemovedDeletedFile(SecureFileVersion fileVersion);
}
