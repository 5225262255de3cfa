package com.renrilin.path;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.util.List;

/**
 * Turns root-relative path strings into files or canonical paths under the working root.
 */
public interface WorkingPathService {
    File findFile(final String relativePath);

    List<File> findFiles(final List<String> relativePaths);

    String findPath(final String relativePath);

    List<String> findPaths(final List<String> relativePaths);

    /**
     * Test the path for the root path prefix.  If found, perform the expansion and return
     * the result.  Otherwise just return the provided path.
     */
    String expandOptionalPath(final String optionalRelativePath);

    /**
     * Canonical path of the working root itself.
     */
    @Nonnull
    String getWorkingPathRoot();

}
