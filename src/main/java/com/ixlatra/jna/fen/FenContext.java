package com.ixlatra.jna.fen;

import com.ixlatra.jna.fen.FenEvent.CookieFlags;
import com.ixlatra.jna.libc.OpenSolarisLibc;
import com.ixlatra.jna.libc.OpenSolarisLibc.Errno;
import com.ixlatra.jna.libc.OpenSolarisLibc.EventPortSource;
import com.ixlatra.jna.libc.OpenSolarisLibc.FileEvent;
import com.ixlatra.jna.libc.OpenSolarisLibc.file_obj_t;
import com.ixlatra.jna.libc.OpenSolarisLibc.port_event;
import com.ixlatra.jna.libc.OpenSolarisLibc.stat;
import com.ixlatra.jna.libc.OpenSolarisLibc.timespec_t;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.IntByReference;

import gnu.trove.TIntObjectHashMap;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is an implementation of a single context using the Solaris FEN API
 */
public class FenContext {
    private static final Logger log = Logger.getLogger(FenContext.class.getName());

    /**
     * Keyed by the absolute File's hashCode(). Each value is the file_obj_t handed to port_associate. Keeping it
     * referenced here keeps its native memory alive while the port can still return it.
     */
    private TIntObjectHashMap<file_obj_t> watches = new TIntObjectHashMap<file_obj_t>();
    /**
     * Only stop() takes this lock, so concurrent stop() calls close the port at most once.
     */
    private final ReadWriteLock locks = new ReentrantReadWriteLock();
    private OpenSolarisLibc libc = (OpenSolarisLibc) Native.loadLibrary("c", OpenSolarisLibc.class);
    /**
     * Event-port descriptor from port_create(). Used by every call between start() and stop().
     */
    private int port;
    private final AtomicBoolean runningFlag = new AtomicBoolean(false);

    /**
     * Default constructor.
     */
    public FenContext() {
    }

    /**
     * Must run before watch(), which does nothing while not running. If the port cannot be created
     * it throws with errno, and the context stays not running.
     */
    public void start() throws FenException {
        // Create the port that will deliver our file events
        port = libc.port_create();

        if (port == -1) {
            throw new FenException("Failed to initialize event port, error: " + Native.getLastError());
        }

        runningFlag.set(true);
    }

    /**
     * Repeat calls return without closing again. The flag is cleared and the map emptied before
     * close, so a failed close still leaves the context stopped.
     */
    public void stop() throws FenException {
        locks.writeLock().lock();
        try {
            if (!runningFlag.get()) {
                return;
            }

            runningFlag.set(false);

            //clean up here
            watches.clear();
            int rv = libc.close(port);
            if (rv != 0) {
                throw new FenException("Failed to close event port, error: " + Native.getLastError());
            }
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * Attempt to add a new filesystem object to the context.
     *
     * @param file
     *            file or directory to start watching
     * @throws FenException
     *             if the watch operation results in an error
     */
    public void watch(File file) throws FenException {
        // Before start() or after stop(), watching is silently skipped.
        if (!runningFlag.get()) {
            return;
        }

        // A second watch for the same path does not associate again.
        if (watches.containsKey(file.getAbsoluteFile().hashCode())) {
            log.finer("Context already contains a watch for path: " + file.getAbsolutePath() + ", returning");
            return;
        }

        // First, fill in a stat struct so we can get the last change times
        stat fileStat = new stat();
        // lstat on the resolved path records the times of the link's target. port_associate compares these
        // times with the file's current ones, so a change made after this stat is still reported.
        String statPath;
        try {
            statPath = file.getCanonicalPath();
        } catch (IOException e) {
            throw new FenException("Error resolving path " + file.getAbsolutePath() + ": " + e);
        }
        int rv = libc.lstat(statPath, fileStat);
        if (rv != 0) {
            throw new FenException("Error in stat() on path " + file.getAbsolutePath() + ", errno: "
                    + Native.getLastError());
        }

        // We re-use the file_obj to map events to files
        file_obj_t obj = new file_obj_t();
        obj.fo_atime = fileStat.st_atim;
        obj.fo_ctime = fileStat.st_ctim;
        obj.fo_mtime = fileStat.st_mtim;
        obj.fo_name = file.getAbsolutePath();

        // Directories are watched for FILE_ATTRIB and files for FILE_MODIFIED. The cookie comes
        // back as portev_user, so FenEvent.isDirectory() can tell the two apart.
        rv = libc.port_associate(port,
                EventPortSource.PORT_SOURCE_FILE.getValue(),
                obj,
                file.isDirectory() ? FileEvent.FILE_ATTRIB.getValue() : FileEvent.FILE_MODIFIED.getValue(),
                file.isDirectory() ? CookieFlags.IS_DIRECTORY.getValue() : CookieFlags.IS_FILE.getValue());
        if (rv != 0) {
            int errno = Native.getLastError();
            // ENOENT gets its own subtype so callers can tell a vanished path from other failures.
            if (errno == Errno.ENOENT.getValue()) {
                throw new FenNoEntryException("Could not find file " + obj.fo_name + " when attempting to setup watch");
            }

            throw new FenException("Error in port_associate() on path " + file.getAbsolutePath() + ", errno: "
                    + Native.getLastError());
        }

        // Recorded only after a successful association, so a failed watch leaves no entry.
        watches.put(file.getAbsoluteFile().hashCode(), obj);

        log.finer((file.isDirectory() ? "Watching directory: " : "Watching file: ") + file.getAbsolutePath());
    }

    /**
     * Attempt to remove an existing filesystem object from the context.
     *
     * @param file
     *            file or directory to stop watching
     * @throws FenException
     *             if the unwatch operation results in an error
     */
    public void unwatch(File file) throws FenException {
        // Unwatching a path with no watch is logged and ignored.
        if (!watches.containsKey(file.getAbsoluteFile().hashCode())) {
            log.info("Context contains no watch for path: " + file.getAbsolutePath() + ", returning");
            return;
        }

        // The entry is removed before port_dissociate. If dissociate fails, the path is already
        // untracked even though this throws.
        file_obj_t obj = watches.remove(file.getAbsoluteFile().hashCode());

        int rv = libc.port_dissociate(port, EventPortSource.PORT_SOURCE_FILE.getValue(), obj);
        if (rv != 0) {
            throw new FenException("Unable to remove watch for path " + file.getAbsolutePath() + ", errno: "
                    + Native.getLastError());
        }

        log.finer("No longer watching " + (file.isDirectory() ? "directory: " : "file: ") + file.getAbsolutePath());
    }

    /**
     * Get the next event for this context, re-register for this event.
     *
     * @param timeout
     *            timeout value in seconds
     * @return FenEvent object
     * @throws FenTimeoutException
     *             if the timeout occurs
     * @throws FenException
     *             on error
     */
    public FenEvent get(int timeout) throws FenException {
        return get(timeout, true);
    }

    /**
     * Get the next event for this context.
     *
     * @param timeout
     *            timeout value in seconds
     * @param reregister
     *            if the event should be re-registered
     * @return FenEvent object
     * @throws FenTimeoutException
     *             if the timeout occurs
     * @throws FenException
     *             on error
     */
    public FenEvent get(int timeout, boolean reregister) throws FenException {
        // The timeout is whole seconds with zero nanoseconds, e.g. 5 waits up to five seconds.
        // ETIME becomes FenTimeoutException.
        timespec_t timeout_struct = new timespec_t();
        timeout_struct.tv_sec = new NativeLong(timeout);
        timeout_struct.tv_nsec = new NativeLong(0);

        port_event event = new port_event();
        int rv = libc.port_get(port, event, timeout_struct);
        if (rv != 0) {
            int errno = Native.getLastError();
            if (errno == Errno.ETIME.getValue()) {
                throw new FenTimeoutException("Timeout occurred");
            }

            throw new FenException("Error in port_get(), errno: " + Native.getLastError());
        }

        // The name is read back from the file_obj_t that the port returns with the event.
        String path = event.portev_object.fo_name;
        if (path == null) {
            throw new FenException("Unable to retrieve path from FEN event");
        }

        // errno is always 0 here because failures throw. portev_user carries the cookie given to
        // port_associate.
        FenEvent result = new FenEvent(event.portev_events, path, 0, event.portev_user);
        File pathFile = new File(path);

        // We have definitely removed it from the event port, get rid of the reference
        watches.remove(pathFile.hashCode());

        // A fired association is no longer active on the port. Re-watching stats the path again,
        // so only later changes raise a new event.
        if (reregister) {
            // There are certain events we don't re-register for...
            if (result.containsEvent(FileEvent.FILE_DELETE)) {
                // For FILE_DELETE we don't want to re-register because there is no file to watch...
                log.info("Re-registration NOT performed for deleted file: " + pathFile.getAbsolutePath());
            } else if (result.containsEvent(FileEvent.FILE_RENAME_FROM)) {
                // For FILE_RENAME_FROM we don't re-register either
                log.info("Re-registration NOT performed for move/rename of file: " + pathFile.getAbsolutePath());
            } else {
                // Just don't let re-registration issues cause shutdown
                // This will re-register for FILE_RENAME_TO and FILE_ATTRIB events as well
                try {
                    watch(pathFile);
                } catch (FenException fe) {
                    log.log(Level.WARNING, "Unable to re-register watch for path: " + path, fe);
                }
            }
        }

        return result;
    }

    /**
     * Get all of the next available events for this context, re-register for each event.
     *
     * @param timeout
     *            timeout value in seconds
     * @return list of FenEvent objects or an empty list if timeout occurs first
     * @throws FenException
     *             on error
     */
    public List<FenEvent> getAll(int timeout) throws FenException {
        return getAll(timeout, true);
    }

    /**
     * Get all of the next available events for this context.
     *
     * @param timeout
     *            timeout value in seconds
     * @param reregister
     *            if the events should be re-registered
     * @return list of FenEvent objects or an empty list if timeout occurs first
     * @throws FenException
     *             on error
     */
    public List<FenEvent> getAll(int timeout, boolean reregister) throws FenException {
        // Two steps: first ask how many events are pending, then fetch them.
        List<FenEvent> rlist = new LinkedList<FenEvent>();

        timespec_t timeout_struct = new timespec_t();
        timeout_struct.tv_sec = new NativeLong(timeout);
        timeout_struct.tv_nsec = new NativeLong(0);

        IntByReference nget = new IntByReference();

        // A max of zero only asks for the count of available events
        int rv = libc.port_getn(port, new port_event[1], 0, nget, timeout_struct);
        if (rv != 0) {
            throw new FenException("Error in determining count of available events, errno: " + Native.getLastError());
        }

        int eventcnt = nget.getValue();
        log.finer("Number of events: " + eventcnt);

        // Nothing pending gives an empty list.
        if (eventcnt == 0) {
            return rlist;
        }

        // Just add some extra room
        int events_size = 2 * eventcnt;
        // For example, 3 pending events allocate room for 6.
        port_event[] events = new port_event[events_size];

        // nget still holds the count from the first call, and port_getn waits for at least that
        // many events. ETIME gives an empty list.
        rv = libc.port_getn(port, events, events_size, nget, timeout_struct);
        if (rv != 0) {
            int errno = Native.getLastError();
            if (errno == Errno.ETIME.getValue()) {
                return rlist;
            }

            throw new FenException("Error retrieving multiple events, errno: " + Native.getLastError());
        }

        log.info("Retieved " + nget.getValue() + " events");

        for (int i = 0; i < nget.getValue(); i++) {
            port_event event = events[i];
            log.info("Retreived event: " + event.toString());

            String path = event.portev_object.fo_name;
            if (path == null) {
                log.warning("Unable to retrieve path from FEN event, ignoring");
                continue;
            }

            FenEvent result = new FenEvent(event.portev_events, path, 0, event.portev_user);
            File pathFile = new File(path);

            // We have definitely removed it from the event port, get rid of the reference
            watches.remove(pathFile.hashCode());

            if (reregister) {
                // There are certain events we don't re-register for...
                if (result.containsEvent(FileEvent.FILE_DELETE)) {
                    // For FILE_DELETE we don't want to re-register because there is no file to watch...
                    log.info("Re-registration NOT performed for deleted file: " + pathFile.getAbsolutePath());
                } else if (result.containsEvent(FileEvent.FILE_RENAME_FROM)) {
                    // For FILE_RENAME_FROM we don't re-register either
                    log.info("Re-registration NOT performed for move/rename of file: " + pathFile.getAbsolutePath());
                } else {
                    // Just don't let re-registration issues cause shutdown
                    // This will re-register for FILE_RENAME_TO and FILE_ATTRIB events as well
                    try {
                        watch(pathFile);
                    } catch (FenException fe) {
                        log.log(Level.WARNING, "Unable to re-register watch for path: " + path, fe);
                    }
                }
            }

            rlist.add(result);
        }

        return rlist;
    }

    /**
     * Checks whether a file is watched by this context, not thread safe.
     *
     * @param file
     *            file to check for watch
     * @return if file is being watched by this context
     */
    public boolean containsWatch(File file) {
        // Uses the same hashCode key as watch(), so a File for the same path matches.
        return watches.containsKey(file.getAbsoluteFile().hashCode());
    }

    public boolean isRunning() {
        return runningFlag.get();
    }
}
