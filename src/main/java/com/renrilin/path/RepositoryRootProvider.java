/*
 * Finds the repository root by walking upward from the process working directory to the first
 * directory that contains ".git". It also converts "/repo/"-prefixed strings into paths relative
 * to that root. find() and parseRelativePath are meant to be used together: the second produces
 * the path that is joined to the directory the first returns.
 */
package com.renrilin.path;

import com.renrilin.exception.DebugRuntimeException;
import com.google.common.base.Preconditions;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class RepositoryRootProvider implements RootProvider {

    private static final String ROOT_INDICATOR = ".git/";
    private static final String REPOSITORY_PATH_PREFIX = "/repo/";

    @Override
    public File find() {
        return find(ROOT_INDICATOR);
    }

    File find(final String rootIndicator) {
        // An empty File made absolute is the JVM's current working directory, which is where the
        // search starts.
        File workingDir = new File("").getAbsoluteFile();
        // getParentFile returns null above the filesystem root, which ends the loop.
        while (workingDir != null) {
            final File possibleFile = new File(workingDir, rootIndicator);
            if (possibleFile.exists()) {
                // Returns the directory that holds the indicator, not the indicator itself.
                // Starting in /work/proj/sub with /work/proj/.git present gives /work/proj.
                return possibleFile.getParentFile();
            }
            workingDir = workingDir.getParentFile();
        }

        throw new RepositoryRootNotFoundException("Unable to find the repository root. indicator={}", rootIndicator);
    }

    @Override
    public String parseRelativePath(final String relativePath) {
        Preconditions.checkArgument(StringUtils.isNotBlank(relativePath), "Provided path element is blank.");
        // The prefix match here is case-sensitive.
        Preconditions.checkArgument(Strings.CS.startsWith(relativePath, REPOSITORY_PATH_PREFIX), String.format("Repository path element is missing the required prefix. path=%s, prefix=%s", relativePath, REPOSITORY_PATH_PREFIX));
        // "/repo/src/main" yields "src/main", and "/repo/" alone yields an empty string, which
        // resolves to the root itself.
        return relativePath.substring(REPOSITORY_PATH_PREFIX.length());
    }

    @Override
    public boolean isRootPath(final String optionalRelativePath){
        // Returns false for null or blank input. The prefix test here ignores case.
        return StringUtils.isNotBlank(optionalRelativePath) && Strings.CI.startsWith(optionalRelativePath, REPOSITORY_PATH_PREFIX);
    }

    public static class RepositoryRootNotFoundException extends DebugRuntimeException {
        private static final long serialVersionUID = -6504204972060583394L;

        public RepositoryRootNotFoundException(final String message, final Object... objects) {
            super(message, objects);
        }
    }
}
