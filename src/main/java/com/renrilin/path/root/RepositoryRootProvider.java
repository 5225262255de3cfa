/*
 * Locates a repository root by climbing from the process working directory toward the filesystem
 * root, and maps "/repo/"-prefixed relative paths onto it. find walks up through parent
 * directories until one holds the indicator entry. parseRelativePath checks the prefix and then
 * strips it. isRootPath runs the same prefix test without throwing, so callers can test a path
 * first and parse it second.
 */
package com.renrilin.path.root;

import com.renrilin.exception.DebugRuntimeException;
import com.google.common.base.Preconditions;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * RepositoryRootProvider identifies the desired repository root by traversing up the working directory until it finds
 * the first matching relative path (by finding the ROOT_INDICATOR, .git/) and returns its directory as the root. If no
 * root indicator exists, RepositoryRootNotFoundException will be thrown.
 */
public class RepositoryRootProvider implements RootProvider {

    private static final String ROOT_INDICATOR = ".git/";
    private static final String REPOSITORY_PATH_PREFIX = "/repo/";

    @Override
    public File find() {
        return find(ROOT_INDICATOR);
    }

    File find(final String rootIndicator) {
        File workingDir = new File("").getAbsoluteFile();
        while (workingDir != null) {
            final File possibleFile = new File(workingDir, rootIndicator);
            if (possibleFile.exists()) {
                // Returns the directory that contains the indicator. For example, working dir
                // /a/b/c with /a/.git present yields /a after two climbs.
                return possibleFile.getParentFile();
            }
            // getParentFile returns null past the filesystem root, which ends the loop and leads
            // to the exception.
            workingDir = workingDir.getParentFile();
        }

        throw new RepositoryRootNotFoundException("Unable to find the repository root. indicator={}", rootIndicator);
    }

    @Override
    public String parseRelativePath(final String relativePath) {
        Preconditions.checkArgument(StringUtils.isNotBlank(relativePath), "Provided path element is blank.");
        Preconditions.checkArgument(StringUtils.startsWithIgnoreCase(relativePath, REPOSITORY_PATH_PREFIX),
                                    String.format("Repository path element is missing the required prefix. path=%s, prefix=%s",
                                                  relativePath,
                                                  REPOSITORY_PATH_PREFIX));

        // The prefix match is case-insensitive, and a fixed prefix length is cut, so "/REPO/src/x"
        // gives "src/x".
        return relativePath.substring(REPOSITORY_PATH_PREFIX.length());
    }

    @Override
    public boolean isRootPath(final String optionalRelativePath) {
        return StringUtils.isNotBlank(optionalRelativePath)
                && StringUtils.startsWithIgnoreCase(optionalRelativePath, REPOSITORY_PATH_PREFIX);
    }

    public static class RepositoryRootNotFoundException extends DebugRuntimeException {

        private static final long serialVersionUID = -6504204972060583394L;

        public RepositoryRootNotFoundException(final String message, final Object... objects) {
            super(message, objects);
        }
    }

}
