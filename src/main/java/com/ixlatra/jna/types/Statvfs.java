package com.ixlatra.jna.types;

/**
 * Immutable snapshot of filesystem capacity. Block counts are in frsize units. For example, with
 * frsize 4096 and blocks 1,000,000, the total is 4,096,000,000 bytes. A bavail of 250,000 gives
 * 1,024,000,000 bytes usable by unprivileged processes.
 */
public class Statvfs {
    // These two give the total size of a filesystem (frsize * blocks)
    private final long frsize;

    private final long blocks;

    // The bavail is number of blocks (multiply by frsize) available to unprivileged
    // processes.
    private final long bavail;

    // The bfree is the number of free blocks (in frsize units).
    // bfree >= bavail, and bfree - bavail = number of blocks which
    // are available only to a privileged process.
    private final long bfree;

    // maximum file name length
    private final long namemax;

    /**
     * Count of free inodes, not bytes.
     */
    private final long favail; // free inodes

    /**
     * Arguments are stored as given, with no check that bfree >= bavail.
     */
    public Statvfs(long frsize, long blocks, long bavail, long bfree,
                   long namemax, long favail) {
        this.frsize = frsize;
        this.blocks = blocks;
        this.bavail = bavail;
        this.bfree = bfree;
        this.namemax = namemax;
        this.favail = favail;
    }

    public long getFrsize() {
        return frsize;
    }

    public long getBlocks() {
        return blocks;
    }

    public long getBavail() {
        return bavail;
    }

    public long getBfree() {
        return bfree;
    }

    public long getNamemax() {
        return namemax;
    }

    public long getFavail() {
        return favail;
    }

}
