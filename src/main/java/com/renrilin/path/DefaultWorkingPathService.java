/*
 * Resolves prefixed relative path strings against a working root directory supplied by a
 * RootProvider and returns either File objects or canonical path strings. Each public method asks
 * the provider for the root, then passes the root and path to the private findFile or findPath.
 * Those helpers let the provider validate and strip the prefix, and optionally require the element
 * to exist. Problems surface as the unchecked PathElementNotFoundException, or as whatever the
 * provider throws while parsing. The only state is the provider, which is fixed at construction.
 */
package com.renrilin.path;

import com.renrilin.exception.DebugRuntimeException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class DefaultWorkingPathService implements WorkingPathService {

    /**
     * Supplies both the root directory and the rules for turning a prefixed path into a
     * root-relative one.
     */
    private final RootProvider rootProvider;

    /**
     * Package-private, so instances are created only within com.renrilin.path.
     */
    DefaultWorkingPathService(final RootProvider rootProvider) {
        this.rootProvider = rootProvider;
    }

    /**
     * With RepositoryRootProvider as the provider, "/repo/src/a.txt" becomes "src/a.txt" under the
     * repository directory. Existence is checked only when pathMayNotExist is false, so optional
     * expansions may name files that do not exist yet.
     */
    private File findFile(final File rootWorkingFile, final String relativePath, final boolean pathMayNotExist) {
        // A blank or unprefixed path fails here, before any File is built.
        final String validatedRelativePath = rootProvider.parseRelativePath(relativePath);
        final File possibleFile = new File(rootWorkingFile, validatedRelativePath);

        if (!pathMayNotExist && !possibleFile.exists()) {
            throw new PathElementNotFoundException("Unable to find the requested path element. relativePath={}, expandedPath={}", relativePath, validatedRelativePath);
        }

        return possibleFile;
    }

    /**
     * getCanonicalPath makes the result absolute and resolves "." and ".." segments, so callers
     * get one stable spelling of each location.
     */
    private String findPath(final File rootWorkingFile, final String relativePath, final boolean pathMayNotExist) {
        final File file = findFile(rootWorkingFile, relativePath, pathMayNotExist);
        try {
            return file.getCanonicalPath();
        }
        catch(final IOException e) {
            // The checked IOException is rethrown unchecked, so callers of the public API never
            // have to catch it.
            throw new PathElementNotFoundException("Failed to determine the canonical path of the provided element. root={}, path={}", rootWorkingFile.getAbsolutePath(), relativePath);
        }
    }

    @Override
    public File findFile(final String relativePath) {
        // The root is looked up on every call and never cached; with RepositoryRootProvider this
        // repeats the upward directory walk each time.
        return findFile(rootProvider.find(), relativePath, false);
    }

    @Override
    public List<File> findFiles(final List<String> relativePaths) {
        final File root = rootProvider.find();
        // Every element is resolved against the same root, found once. The first missing element
        // throws and aborts the whole list.
        return relativePaths.stream().map(rp -> findFile(root, rp, false)).collect(Collectors.toList());
    }

    @Override
    public String findPath(final String relativePath){
        return findPath(rootProvider.find(), relativePath, false);
    }

    @Override
    public List<String> findPaths(final List<String> relativePaths) {
        final File root = rootProvider.find();
        // Same single-root lookup as findFiles. Results keep the input order, and any failure
        // discards the partial list.
        return relativePaths.stream().map(rp -> findPath(root, rp, false)).collect(Collectors.toList());
    }

    @Override
    public String expandOptionalPath(final String optionalRelativePath) {
        // Only paths the provider recognises as prefixed are expanded, and without an existence
        // check. Any other value, including null or blank, is returned as given.
        if (rootProvider.isRootPath(optionalRelativePath)) {
            return findPath(rootProvider.find(), optionalRelativePath, true);
        }
        return optionalRelativePath;
    }

    @Override
    @NotNull
    public String getWorkingPathRoot() {
        try {
            return rootProvider.find().getCanonicalPath();
        }
        catch(final IOException e){
            // The handler calls find() again to build its message, so the root lookup runs a
            // second time on this path.
            throw new PathElementNotFoundException("Failed to determine the canonical path of working root. root={}", rootProvider.find());
        }
    }

    /**
     * Thrown for missing path elements and for canonicalisation failures of an element or of the
     * root.
     */
    public static class PathElementNotFoundException extends DebugRuntimeException {
        private static final long serialVersionUID = -1314234037800913081L;

        public PathElementNotFoundException(final String message, final Object... objects) {
            super(message, objects);
        }
    }
}
