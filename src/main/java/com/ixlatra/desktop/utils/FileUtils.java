/*
 * Turns paths into display strings and icons. Path strings may use either separator. For folder
 * icons, both the path and the user's home go through trim, which normalizes them to the
 * platform's separator before they are compared. getIcon routes a Path or a string to the folder
 * or file icon and marks aliases with link icons.
 */
package com.ixlatra.desktop.utils;

import com.renrilin.io.path.Path;
import com.renrilin.os.CommonFolders;
import com.renrilin.os.file.RemotePath;
import com.renrilin.utils.LangUtils;

import java.io.File;

import org.eclipse.swt.graphics.Image;

/**
 * Display helpers for file paths: short forms of long paths, names, and the icons of files and
 * folders (with their own icons for the user's home folders and for drives).
 */
public class FileUtils {

    /**
     * Paths longer than this are shortened in the middle.
     */
    private static final int MAX_PATH_LENGTH = 60;
    private static final String ELLIPSIS = "...";

    private FileUtils() {
    }

    /**
     * The path, or for a long one its start and end around "...", keeping whole folder names at
     * the end where it can. "/a/very/long/path/to/a/file.txt" stays whole; a path of 100
     * characters becomes its first folder, "..." and as many last parts as fit.
     */
    public static String getAbbreviatedPath(final String path) {
        // Null and paths of at most 60 characters are returned unchanged.
        if (path == null || path.length() <= MAX_PATH_LENGTH) {
            return path;
        }
        // Backslash is taken as the separator only when the path has backslashes and no slashes,
        // so mixed paths are split on '/'.
        final char sep = path.indexOf('\\') >= 0 && path.indexOf('/') < 0 ? '\\' : '/';
        // Searching from index 1 skips a leading separator, so for "/home/..." the head is
        // "/home/". A first folder that ends at or past 30 characters gives no head.
        final int firstSep = path.indexOf(sep, 1);
        final String head = firstSep > 0 && firstSep < MAX_PATH_LENGTH / 2 ? path.substring(0, firstSep + 1) : "";
        // The tail fills what is left of 60: with the head "/home/" (6 characters) it takes the
        // last 51 characters, so the result is at most 60 long.
        final int room = MAX_PATH_LENGTH - head.length() - ELLIPSIS.length();
        String tail = path.substring(path.length() - room);
        // Cutting at the first separator in the tail drops a partial folder name, so the tail
        // starts with a separator. A tail with no separator, or with one only at its end, is kept
        // as cut.
        final int tailSep = tail.indexOf(sep);
        if (tailSep >= 0 && tailSep < tail.length() - 1) {
            tail = tail.substring(tailSep);
        }
        return head + ELLIPSIS + tail;
    }

    /**
     * The last part of the path; a root such as "/" or "C:\" is returned whole.
     */
    public static String getFileName(final String path) {
        if (!LangUtils.hasValue(path)) {
            return path;
        }
        String p = path;
        // Trailing separators are dropped, but one character always remains, so "/" stays "/" and
        // "docs/" becomes "docs".
        while (p.length() > 1 && (p.endsWith("/") || p.endsWith("\\"))) {
            p = p.substring(0, p.length() - 1);
        }
        final int index = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
        // With no separator left, or a lone separator, the argument is returned as given, so "C:\"
        // and "docs/" come back with their trailing separators.
        if (index < 0 || index == p.length() - 1) {
            return path;
        }
        final String name = p.substring(index + 1);
        // "C:" of "C:\" stays a root
        return (name.length() == 2 && name.charAt(1) == ':') ? path : name;
    }

    /**
     * The icon depends only on the symlink flag; the path is not examined.
     */
    public static Image getFileIcon(final String path, final boolean symlink) {
        return CPImage.getImage(symlink ? CPImage.FileIcon.FILE_LINK : CPImage.FileIcon.FILE);
    }

    /**
     * Drives and the user's home, desktop, documents, music, pictures and videos folders have
     * their own icons.
     */
    public static Image getFolderIcon(final String path, final boolean symlink) {
        if (symlink) {
            return CPImage.getImage(CPImage.FolderIcon.FOLDER_LINK);
        }
        return CPImage.getImage(getFolderIconName(path));
    }

    private static String getFolderIconName(final String path) {
        if (!LangUtils.hasValue(path)) {
            return CPImage.FolderIcon.FOLDER;
        }
        final String p = trim(path);
        // Roots get the drive icon: a path with no parent, "/", or a drive letter with an optional
        // separator, such as "C:" or "D:\".
        if (Path.getParentPath(p) == null || "/".equals(p) || p.matches("^[A-Za-z]:[\\\\/]?$")) {
            return CPImage.FolderIcon.DRIVE;
        }
        // Home goes through the same trim, so separator style and trailing separators do not
        // defeat the match, which ignores case.
        final String home = trim(CommonFolders.getUserHome());
        if (home != null && p.equalsIgnoreCase(home)) {
            return CPImage.FolderIcon.USER_HOME;
        }
        // Only a direct child of home, whose remainder has no separator, can get a named icon.
        // These names compare without case, except "Library", which must match exactly.
        if (home != null && p.length() > home.length() && p.substring(0, home.length()).equalsIgnoreCase(home)) {
            final String rest = p.substring(home.length() + 1);
            if (rest.indexOf('/') < 0 && rest.indexOf('\\') < 0) {
                if ("Desktop".equalsIgnoreCase(rest)) {
                    return CPImage.FolderIcon.DESKTOP;
                } else if ("Documents".equalsIgnoreCase(rest) || "My Documents".equalsIgnoreCase(rest)) {
                    return CPImage.FolderIcon.DOCUMENTS;
                } else if ("Music".equalsIgnoreCase(rest)) {
                    return CPImage.FolderIcon.MUSIC;
                } else if ("Pictures".equalsIgnoreCase(rest)) {
                    return CPImage.FolderIcon.PICTURES;
                } else if ("Videos".equalsIgnoreCase(rest) || "Movies".equalsIgnoreCase(rest)) {
                    return CPImage.FolderIcon.VIDEOS;
                } else if ("Library".equals(rest)) {
                    return CPImage.FolderIcon.LIBRARY;
                }
            }
        }
        return CPImage.FolderIcon.FOLDER;
    }

    private static String trim(final String path) {
        if (path == null) {
            return null;
        }
        // Separators become the platform's own: where the separator is a backslash, '/' turns into
        // '\'; elsewhere '\' turns into '/'.
        String p = path.replace(File.separatorChar == '\\' ? '/' : '\\', File.separatorChar == '\\' ? '\\' : '/');
        // Trailing separators are then stripped, except that a one-character path and a drive root
        // such as "C:\" keep theirs.
        while (p.length() > 1 && (p.endsWith("/") || p.endsWith("\\")) && !p.matches("^[A-Za-z]:[\\\\/]$")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /**
     * The icon of a path: a folder or file icon, a link icon for aliases.
     */
    public static Image getIcon(final Path path) {
        // Only a RemotePath can be an alias; any other Path always gets the non-link icons.
        final boolean alias = (path instanceof RemotePath) && ((RemotePath) path).isAlias();
        return getIcon(path.getSafePath(), path.isDirectory(), alias);
    }

    public static Image getIcon(final String path, final boolean directory, final boolean alias) {
        return directory ? getFolderIcon(path, alias) : getFileIcon(path, alias);
    }
}
