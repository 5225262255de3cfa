/*
 * Declares a JNA mapping of C library calls for process identity, file ownership and mode, hard
 * and symbolic links, raw descriptor I/O, pipes, load average, FIFOs and device nodes, and user
 * lookup by name. It also defines the POSIX st_mode bit constants as Java octal literals. Each
 * call returns the C function's result unchanged. The passwd structure maps the leading members of
 * the record that getpwnam returns.
 */
package com.renrilin.jna.libc;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public interface Libc extends Library {
    /**
     * S_IFMT masks the file-type bits of a mode, so mode & S_IFMT is compared with the S_IF*
     * values below; for example 0100644 & 0170000 gives 0100000, a regular file.
     */
    int S_IFMT = 0170000;

    int S_IFSOCK = 0140000;

    int S_IFLNK = 0120000;

    int S_IFREG = 0100000;

    int S_IFBLK = 0060000;

    int S_IFDIR = 0040000;

    int S_IFCHR = 0020000;

    int S_IFIFO = 0010000;

    int S_ISUID = 0004000;

    int S_ISGID = 0002000;

    int S_ISVTX = 0001000;

    int S_IRWXU = 00700;

    int S_IRUSR = 00400;

    int S_IWUSR = 00200;

    int S_IXUSR = 00100;

    int S_IRWXG = 00070;

    int S_IRGRP = 00040;

    int S_IWGRP = 00020;

    int S_IXGRP = 00010;

    int S_IRWXO = 00007;

    int S_IROTH = 00004;

    int S_IWOTH = 00002;

    int S_IXOTH = 00001;

    /**
     * Covers the set-id, sticky and rwx bits and drops the type: 0104755 & 07777 gives 04755.
     */
    int PERMISSIONS = 07777;

    int getuid();

    int getgid();

    int getpid();

    int chown(String path, int user, int group);

    int lchown(String path, int user, int group);

    int chmod(String path, int mode);

    /**
     * Fills buffer with up to bufferLength bytes of the link target, without a terminating NUL,
     * and returns the byte count or -1.
     */
    int readlink(String path, Memory buffer, int bufferLength);

    int symlink(String oldpath, String linkpath);

    int link(String path, String linkPath);

    int unlink(String path);

    int read(int fileDescriptor, Pointer buffer, int length);

    int write(int fileDescriptor, Pointer buffer, int length);

    int close(int fileDescriptor);

    /**
     * The array needs room for two ints: pipe stores the read end at index 0 and the write end at
     * index 1.
     */
    int pipe(int[] fileDescriptors);

    void perror(String s);

    int getloadavg(double[] loadavg, int nelem);

    int mkfifo(String path, short mode);

    int mknod(String path, short mode, int dev);

    passwd getpwnam(String name);

    /**
     * Maps only pw_name, pw_passwd, pw_uid and pw_gid of the C passwd record; the String members
     * are read through C string pointers.
     */
    public static class passwd extends Structure {
        public String pw_name = new String();

        public String pw_passwd = new String();

        public int pw_uid;

        public int pw_gid;

        public passwd(Pointer p) {
            super(p);
        }

        public passwd(passwd org) {
            // copy objects into this so they stay on java heap
            pw_name = new String(org.pw_name);
            pw_passwd = new String(org.pw_passwd);
            pw_uid = org.pw_uid;
            pw_gid = org.pw_gid;
        }

        @Override
        protected List<String> getFieldOrder() {
            // The order must match the native member order, because JNA lays out the memory in the
            // listed sequence.
            return Arrays.asList(new String[] { "pw_name", "pw_passwd", "pw_uid", "pw_gid" });
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("pw_name: ").append(pw_name);
            stringBuilder.append("pw_passwd: ").append(pw_passwd);
            stringBuilder.append("pw_uid: ").append(pw_uid);
            stringBuilder.append("pw_gid: ").append(pw_gid);
            return stringBuilder.toString();
        }
    }
}
