/*
 * Models a file's resource fork as its path with the "/..namedfork/rsrc" suffix appended. Name,
 * parent and existence are computed from the underlying file. getActualFile strips the suffix,
 * getSafeOutputFile maps the fork to a sibling path ending in ".namedfork_rsrc", and
 * getActualFileFromSafeOutputFile reverses that mapping.
 */
package com.renrilin.os.mac.metadata;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Format42;
import com.renrilin.os.metadata.ResourceFile;

import java.io.File;
import java.net.URI;
import java.util.logging.Level;

/**
 * ResourceFile for Mac.
 */
public class ResourceForkFile extends ResourceFile {
    private static final long serialVersionUID = 3387516965270544955L;

    private static final String PSEUDOPATH = "/..namedfork/rsrc";
    private static final String PSEUDOPATH_EXT = ".namedfork_rsrc";

    public ResourceForkFile(File parent, String child) {
        super(parent, child);
    }

    public ResourceForkFile(String parent, String child) {
        super(parent, child);
    }

    public ResourceForkFile(String pathname) {
        super(pathname);
    }

    public ResourceForkFile(URI uri) {
        super(uri);
    }

    /**
     * For "/a/b.txt/..namedfork/rsrc" this gives "b.txt/..namedfork/rsrc".
     */
    public String getName() {
        return getActualFile().getName() + PSEUDOPATH;
    }

    public String getParent() {
        return getActualFile().getParent();
    }

    public File getParentFile() {
        return getActualFile().getParentFile();
    }

    public File getActualFile() {
        String path = super.getPath();
        path = FileUtility.fixSeparators(path);

        // Cuts at the first occurrence of the suffix once separators are normalised. A path
        // without the suffix is returned unchanged.
        int ind = path.indexOf(PSEUDOPATH);
        if (ind > -1) {
            path = path.substring(0, ind);
        }

        return new File(path);
    }

    public File getSafeOutputFile() {
        String actualPath = getActualFile().getPath();
        // "/a/b.txt/..namedfork/rsrc" maps to "/a/b.txt.namedfork_rsrc", a plain path beside the
        // file.
        String newPath = actualPath + PSEUDOPATH_EXT;
        return new File(newPath);
    }

    public static File getActualFileFromSafeOutputFile(File outputFile) {
        String path = outputFile.getAbsolutePath();
        // Works on the absolute path and cuts at the last occurrence of the suffix, so a relative
        // name resolves against the working directory. Returns null when the suffix is absent.
        int lastInd = path.lastIndexOf(PSEUDOPATH_EXT);
        if (lastInd > -1) {
            return new File(path.substring(0, lastInd));
        }
        return null;
    }

    public boolean exists() {
        // True only if the underlying file exists and the inherited length() of the fork path is
        // above 0.
        return getActualFile().exists() && length() > 0;
    }

    public static ResourceForkFile getInstance(File file) {
        return new ResourceForkFile(file.getPath() + PSEUDOPATH);
    }

    public static void main(String[] args) {
        // Starts logging at FINE, then logs the fork instance built for "/test.txt".
        Format42.start(Level.FINE);

        ResourceForkFile test = ResourceForkFile.getInstance(new File("/test.txt"));
        FileUtility.log(test);
    }

}
