package com.ixlatra.jna.inotify;

/**
 * A class to capture inotifications. See <code>inotify(7)</code> and
 * <code>inotify(2)</code> for reference and see
 * <code>linux/inotify.h</code> from the Linux kernel.
 */
public class JNAInotifyEvent {
    /**
     * The watch descriptor which this event relates to.
     */
    public int wd;
    /**
     * The mask indicating which event this is.
     */
    public int mask;
    /**
     * Keeps track of the related between two events caused by the same origin.
     */
    public int cookie;
    /**
     * The size in bytes of the name field which may be padded for alignment
     * purposes.
     */
    public int len;
    /**
     * The name of the file or directory the event is related to. This may be
     * null.
     */
    public String name;

    /**
     * Generalized representation of the event.
     */
    enum Type {CREATE, MODIFY, DELETE, DELETE_SELF, MOVED_FROM, MOVED_TO}

    /**
     * Stays null when the remaining mask is not exactly one of the six values below. HandlerThread
     * drops such events.
     */
    private Type type;
    private boolean dir;

    /**
     * An empty constructor.
     */
    public JNAInotifyEvent() {
        // blank
    }

    /**
     * A generic constructor.
     * 
     * @param wd
     *            The watch descriptor which this event relates to.
     * @param mask
     *            The mask indicating which event this is.
     * @param cookie
     *            Keeps track of the related between two events caused by the
     *            same origin.
     * @param len
     *            The size in bytes of the name field which may be padded for
     *            alignment purposes.
     */
    public JNAInotifyEvent(int wd, int mask, int cookie, int len) {
        // Used when len is 0, meaning the event concerns the watched directory itself rather than
        // an entry in it.
        this.wd = wd;
        this.mask = mask;
        this.cookie = cookie;
        this.len = len;
        this.name = null;
        // 0x40000000 is IN_ISDIR
        this.dir = (mask & 0x40000000) != 0;
        
        // strip IN_ISDIR, IN_UNMOUNT, IN_Q_OVERFLOW and IN_IGNORED
        int noextras = mask & 0xbfff1fff;
        // Only exact equality counts, so a mask with two event bits set gets no type. Example:
        // 0x40000100 leaves 256 after stripping, giving CREATE with dir true. A bare IN_IGNORED
        // leaves 0 and no type.
        if (noextras == 256) {
            this.type = Type.CREATE;
        } else if (noextras == 2) {
            this.type = Type.MODIFY;
        } else if (noextras == 512) {
            this.type = Type.DELETE;
        } else if (noextras == 1024) {
            this.type = Type.DELETE_SELF;
        } else if (noextras == 64) {
            this.type = Type.MOVED_FROM;
        } else if (noextras == 128) {
            this.type = Type.MOVED_TO;
        }
    }

    /**
     * A general constructor.
     * 
     * @param wd
     *            The watch descriptor which this event relates to.
     * @param mask
     *            The mask indicating which event this is.
     * @param cookie
     *            Keeps track of the related between two events caused by the
     *            same origin.
     * @param len
     *            The size in bytes of the name field which may be padded for
     *            alignment purposes.
     * @param name
     *            The name of the file or directory this event relates to. Only
     *            present for events related to a directory content.
     */
    public JNAInotifyEvent(int wd, int mask, int cookie, int len, String name) {
        this.wd = wd;
        this.mask = mask;
        this.cookie = cookie;
        this.len = len;
        this.name = name;
        // 0x40000000 is IN_ISDIR
        this.dir = (mask & 0x40000000) != 0;

        // strip IN_ISDIR, IN_UNMOUNT, IN_Q_OVERFLOW and IN_IGNORED
        int noextras = mask & 0xbfff1fff;
        // Same decoding as the four-argument constructor, and the two must be changed together.
        if (noextras == 256) {
            this.type = Type.CREATE;
        } else if (noextras == 2) {
            this.type = Type.MODIFY;
        } else if (noextras == 512) {
            this.type = Type.DELETE;
        } else if (noextras == 1024) {
            this.type = Type.DELETE_SELF;
        } else if (noextras == 64) {
            this.type = Type.MOVED_FROM;
        } else if (noextras == 128) {
            this.type = Type.MOVED_TO;
        }
    }

    /**
     * Gets the generalized type of event this is.
     * 
     * @return The generalized type of this event.
     */
    public Type getType() {
        return this.type;
    }

    /**
     * Checks to see if this event relates to a file or directory.
     * 
     * @return True if the event relates to a directory or False for a file.
     */
    public boolean isDir() {
        return this.dir;
    }

    /**
     * For debugging only.
     * 
     * @return A String representation of this event.
     */
    @Override
    public String toString() {
        // Prints "null name" whenever len is 0, whatever the name field holds.
        return "wd: " + wd + ", " + "mask: " + mask + ", " + "cookie: " + cookie
                + ", " + "len: " + len + ", " + "name: "
                + (len > 0 ? name : "null name") + ", " + "type: " + type;
    }
}
