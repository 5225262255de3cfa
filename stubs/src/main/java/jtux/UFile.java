/*
 * Stand-in for jtux's UFile (the jtux POSIX-for-Java library, which no package registry serves), with only the
 * members the program uses: stat/lstat into s_stat and statvfs into s_statvfs. It reads the real values through
 * java.nio.file's "unix:" attributes and FileStore, which the JDK fills from stat(2) and statvfs(3).
 */
package jtux;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class UFile {

    private static final String STAT_ATTRIBUTES = "unix:mode,uid,gid,size,lastModifiedTime,lastAccessTime,ctime";

    /** stat(2) fields; times in seconds since the epoch */
    public static class s_stat {
        public int st_mode;
        public long st_size;
        public long st_mtime;
        public long st_atime;
        public long st_ctime;
        public int st_uid;
        public int st_gid;
    }

    /** statvfs(3) fields, counted in blocks of f_frsize bytes */
    public static class s_statvfs {
        public long f_frsize;
        public long f_blocks;
        public long f_bfree;
        public long f_bavail;
    }

    /** stat(2): follows symbolic links */
    public static void stat(String path, s_stat buf) throws UErrorException {
        stat(path, buf, new LinkOption[0]);
    }

    /** lstat(2): a symbolic link is described itself, not its target */
    public static void lstat(String path, s_stat buf) throws UErrorException {
        stat(path, buf, new LinkOption[] { LinkOption.NOFOLLOW_LINKS });
    }

    private static void stat(String path, s_stat buf, LinkOption[] options) throws UErrorException {
        try {
            Map<String, Object> a = Files.readAttributes(Paths.get(path), STAT_ATTRIBUTES, options);
            buf.st_mode = ((Integer) a.get("mode")).intValue();
            buf.st_uid = ((Integer) a.get("uid")).intValue();
            buf.st_gid = ((Integer) a.get("gid")).intValue();
            buf.st_size = ((Long) a.get("size")).longValue();
            buf.st_mtime = seconds(a.get("lastModifiedTime"));
            buf.st_atime = seconds(a.get("lastAccessTime"));
            buf.st_ctime = seconds(a.get("ctime"));
        } catch (IOException e) {
            // The errno is always 0 in this stub, whereas jtux gives the errno of the failed call.
            throw new UErrorException("stat failed: " + path + ": " + e, 0, e);
        } catch (RuntimeException e) {
            throw new UErrorException("stat failed: " + path + ": " + e, 0, e);
        }
    }

    private static long seconds(Object time) {
        return time instanceof FileTime ? ((FileTime) time).to(TimeUnit.SECONDS) : 0L;
    }

    /** statvfs(3) for the file system holding the path */
    public static void statvfs(String path, s_statvfs buf) throws UErrorException {
        try {
            Path p = Paths.get(path);
            FileStore store = Files.getFileStore(p);
            long blockSize = store.getBlockSize();
            if (blockSize <= 0) {
                blockSize = 1;
            }
            buf.f_frsize = blockSize;
            // Counts are byte totals divided by the block size, so a part-block remainder is lost;
            // statvfs returns the block counts directly.
            buf.f_blocks = store.getTotalSpace() / blockSize;
            buf.f_bfree = store.getUnallocatedSpace() / blockSize;
            buf.f_bavail = store.getUsableSpace() / blockSize;
        } catch (IOException e) {
            throw new UErrorException("statvfs failed: " + path + ": " + e, 0, e);
        } catch (RuntimeException e) {
            throw new UErrorException("statvfs failed: " + path + ": " + e, 0, e);
        }
    }
}
