package com.renrilin.path.root;

import java.io.File;

/**
 * Finds the working root that root-relative paths are resolved against, and reads such paths.
 */
public interface RootProvider {

    /**
     * @return the root directory.
     */
    File find();

    /**
     * @return the path relative to the root, without the root prefix.
     */
    String parseRelativePath(String relativePath);

    /**
     * @return whether the path carries the root prefix.
     */
    boolean isRootPath(String optionalRelativePath);
}
