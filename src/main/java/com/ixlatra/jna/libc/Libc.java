package com.ixlatra.jna.libc;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

/**
 * libc calls shared by all platforms. The int calls return 0 on success and -1 on failure, with
 * errno set.
 */
public interface Libc extends Library {

    /* File types and permissions for use with lstat(2) */
    public static final int S_IFMT 	 = 0170000; /* file mask */
    /**
     * The mode constants are octal because of the leading 0. The file type is the mode ANDed with
     * S_IFMT, compared against one of these; for example, (mode & S_IFMT) == S_IFLNK for a
     * symlink.
     */
    public static final int S_IFSOCK = 0140000; /* socket */
    public static final int S_IFLNK  = 0120000; /* symbolic link */
    public static final int S_IFREG  = 0100000; /* regular file */
    public static final int S_IFBLK  = 0060000; /* block special */
    public static final int S_IFDIR  = 0040000; /* directory */
    public static final int S_IFCHR  = 0020000; /* character special */
    public static final int S_IFIFO  = 0010000; /* FIFO */
    public static final int S_ISUID  = 0004000; /* set user id on execution */
    public static final int S_ISGID  = 0002000; /* set group id on execution */
    public static final int S_ISVTX  = 0001000; /* sticky bit */
    public static final int S_IRWXU  = 0000700; /* owner RWX mask */
    public static final int S_IRUSR  = 0000400; /* owner read permission */
    public static final int S_IWUSR  = 0000200; /* owner write permission */
    public static final int S_IXUSR  = 0000100; /* owner execute permission */
    public static final int S_IRWXG  = 0000070; /* group RWX mask */
    public static final int S_IRGRP  = 0000040; /* group read permission */
    public static final int S_IWGRP  = 0000020; /* group write permission */
    public static final int S_IXGRP  = 0000010; /* group execute permission */
    public static final int S_IRWXO  = 0000007; /* other RWX mask */
    public static final int S_IROTH  = 0000004; /* other read permission */
    public static final int S_IWOTH  = 0000002; /* other write permission */
    public static final int S_IXOTH  = 0000001; /* other execute permission */


    /**
     * Every bit except the file type: 04000|02000|01000|0700|070|07 = 07777, so mode & PERMISSIONS
     * is a value chmod accepts.
     */
    public static final int PERMISSIONS = S_ISUID | S_ISGID | S_ISVTX | S_IRWXU | S_IRWXG | S_IRWXO;

    public int getuid();

    public int getgid();

    public int getpid();

    public int chown(String path, int owner, int group);

    public int lchown(String path, int owner, int group);

    public int chmod(String path, int mode);

    /**
     * Returns the number of bytes written and does not add a terminating NUL.
     */
    public int readlink(String path, Memory buffer, int size);

    public int symlink(String oldPath, String newPath);

    public int link(String oldPath, String newPath);

    public int unlink(String path);

    /**
     * Returns the number of bytes read, 0 at end of file, or -1 on error.
     */
    public int read(int fd, Pointer buffer, int size);

    public int close(int fd);

    /**
     * Prints the given text followed by the description of the current errno to stderr.
     */
    public void perror(String paren);

}
