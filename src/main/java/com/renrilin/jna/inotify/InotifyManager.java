package com.renrilin.jna.inotify;

import com.renrilin.jna.LinuxPlatform;
import com.renrilin.jna.PlatformException;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.jna.libc.LinuxLibc;
import com.renrilin.jna.types.Utsname;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.TreeBidiMap;

/**
 * <p>
 * Set of methods to ease the usage of <code>inotify_*</code> on Linux
 * through JNA.
 * <p>
 * Note that glibc 2.4 or higher and kernel 2.6.13 or higher are required.
 * 
 */
public class InotifyManager {

    private static final Logger log = LoggerFactory.getLogger(InotifyManager.class);

    /**
     * Maps File to Integer watch descriptor in both directions, so getFile can look up by
     * descriptor. Each File and each descriptor appears at most once.
     */
    private final BidiMap watches = new TreeBidiMap();

    /**
     * Every mutation takes the write lock. Only getFile takes the read lock.
     */
    private final ReadWriteLock locks = new ReentrantReadWriteLock();

    private static final LinuxPlatform platform = PlatformFactory.getLinuxPlatform();

    private int fd;

    private final AtomicBoolean startedFlag = new AtomicBoolean(false);

    /**
     * 4 * 542 = 2168 bytes per read. One read can return several records, which are walked by
     * their own lengths below.
     */
    private static final int BUFFER_SIZE = 4 * 542;

    private final Memory buff = new Memory(BUFFER_SIZE);

    // IN_MODIFY | IN_ATTRIB | IN_MOVED_FROM | IN_MOVED_TO | IN_CREATE | IN_DELETE | IN_DELETE_SELF
    private static final int EVENT_MASK = 1990;

    /**
     * Takes the leading run of digits and dots and ignores any suffix, e.g. "2.6.32-5-amd64" gives
     * "2.6.32".
     */
    private static final Pattern dottedNumberPattern = Pattern.compile("([\\d\\.]+).*");


    public String getGlibcVersion() {
        try {
            return platform.getGlibcVersion();
        } catch (PlatformException pe) {
            log.info("Problem extracting glibc version", pe);
        }
        // "unknown" fails the version pattern, so an unreadable version counts as unsupported.
        return "unknown";
    }


    public String getKernelVersion() {
        try {
            Utsname uname = platform.uname();
            if (uname != null) {
                return uname.getRelease();
            }
            log.info("Unexpected null value for uname struct, returning unknown");
        } catch (PlatformException pe) {
            log.info("Problem extracting glibc version", pe);
        }

        return "unknown";
    }

    /**
     * Checks if the glibc and kernel versions of this platform are supported.
     * 
     * @return true if supported, false otherwise
     */
    public boolean isSupportedPlatform() {
        // Both checks must pass.
        return isGlibcSupported(getGlibcVersion()) && isKernelSupported(getKernelVersion());
    }


    /**
     * Checks that the provided version string is supported by JNA inotify. Glibc must be 2.4 or greater.
     *
     * @param glibcversion the version string to check
     */
    public static boolean isGlibcSupported(String glibcversion) {

        Matcher m = dottedNumberPattern.matcher(glibcversion);

        if (!m.matches()) {
            log.info("Couldn't extract version info from glibc version string: {}", glibcversion);
            return false;
        }

        // "2" alone has one part and is rejected. "2..4" splits into "2", "" and "4", and the
        // empty part throws NumberFormatException, giving false.
        String[] versions = m.group(1).split("\\.");

        if (versions.length < 2) {
            log.info("Inadequate glibc version information: " + m.group(1));
            return false;
        }
        try {
            int majorVersion = Integer.parseInt(versions[0]);
            // Any major version above 2 passes without looking at the minor, e.g. "3.0".
            if (majorVersion > 2) {
                return true;
            } else if (majorVersion < 2) {
                log.info("Glibc version must be at least 2.4");
                return false;
            }
            // The comparison is numeric: "2.17" passes and "2.3" fails.
            if (Integer.parseInt(versions[1]) >= 4) {
                return true;
            }
            log.info("Glibc version must be at least 2.4");
            return false;
        } catch (NumberFormatException nfe) {
            log.info("Unable to parse glibc version string", nfe);
        }
        return false;
    }


    /**
     * Checks that the provided version string is supported by JNA inotify. Kernel version must be 2.6.13 or greater.
     * 
     * @param kernelversion
     * @return true if kernel version information is supported
     */
    public static boolean isKernelSupported(String kernelversion) {

        Matcher m = dottedNumberPattern.matcher(kernelversion);

        if (!m.matches()) {
            log.info("Couldn't extract version info from kernel version string: {}", kernelversion);
            return false;
        }

        String[] versions = m.group(1).split("\\.");

        // Three parts are required even for newer kernels, so "3.10" is rejected here while
        // "3.10.0" passes.
        if (versions.length < 3) {
            log.info("Inadequate kernel version information: {}", m.group());
            return false;
        }

        try {

            int kernelVersion = Integer.parseInt(versions[0]);
            if (kernelVersion > 2) {
                return true;

            } else if (kernelVersion < 2) {
                log.info("Kernel version must be at least 2.6.13");
                return false;
            }

            int kernelMajorRevision = Integer.parseInt(versions[1]);
            // "2.6.9" fails, "2.6.13" passes, "2.7.0" passes and "2.4.40" fails.
            if (kernelMajorRevision > 6) {
                return true;

            } else if (kernelMajorRevision < 6) {
                log.info("Kernel version must be at least 2.6.13");
                return false;
            }

            int kernelMinorRevision = Integer.parseInt(versions[2]);
            if (kernelMinorRevision >= 13) {
                return true;

            }

            log.info("Kernel version must be at least 2.6.13");
            return false;

        } catch (NumberFormatException nfe) {
            log.info("Unable to parse kernel version string", nfe);
        }

        return false;
    }


    /**
     * Causes the subsystem to initialize itself. Throws IOException if this fails.
     * 
     * @throws IOException
     */
    public void start() throws IOException {
        // If already started, this returns and keeps the existing descriptor.
        if (startedFlag.get()) {
            return;
        }

        locks.writeLock().lock();

        try {
            // 2048 = IN_NONBLOCK
            fd = platform.inotifyInit1(2048);
            // The descriptor is non-blocking, so read() in drainEventsToQueue returns -1 instead
            // of blocking when empty. poll() does the waiting.
            if (fd == -1) {
                throw new IOException("Failed to initialize event port, error: " + Native.getLastError());
            }

            // Descriptors from an earlier instance mean nothing on the new fd.
            watches.clear();

            startedFlag.set(true);
        } finally {
            locks.writeLock().unlock();
        }
    }


    /**
     * Stops the port, releases the descriptor, clears the monitors list.
     */
    public void stop() {
        if (!startedFlag.get()) {
            return;
        }

        locks.writeLock().lock();

        try {
            // The flag is cleared first, so callers that check it without the lock stop early. The
            // map is cleared because closing the fd discards all of its watches.
            startedFlag.set(false);
            platform.close(fd);
            watches.clear();

        } finally {
            locks.writeLock().unlock();
        }
    }


    /**
     * Rapidly toggles the port from off and on. Throws IOException if this time the start phase fails
     * 
     * @throws IOException
     */
    public void restart() throws IOException {
        // The write lock is reentrant, so the nested stop() and start() can take it again. Holding
        // it across both keeps watch and unwatch out in between.
        locks.writeLock().lock();
        try {
            stop();
            start();

        } finally {
            locks.writeLock().unlock();
        }
    }


    /**
     * Indicates if the manager's port has been activated via start().
     * 
     * @return true if started
     */
    public boolean isStarted() {
        return startedFlag.get();
    }


    /**
     * Adds a new listen point for directory watching.
     * 
     * @param file The file to watch. If not a directory, will be ignored.
     * @return true if the file can be watched, false if it can't be watched or there's an internal problem.
     */
    public boolean watch(File file) {

        if (!startedFlag.get()) {
            return false;
        }

        locks.writeLock().lock();

        try {

            // Only directories are watched. Plain files are reported through their parent's watch.
            if (!file.isDirectory()) {
                log.trace("Path {} is not a directory, ignoring", file.getAbsolutePath());
                return false;
            }

            if (watches.containsKey(file)) {
                log.trace("Already watching directory {}, ignoring", file.getAbsolutePath());
                return false;

            } else {
                int rv = platform.inotifyAddWatch(fd, file, EVENT_MASK);
                if (rv == -1) {
                    log.warn("Unable to add watch for path {}, errno: ", file.getAbsolutePath(), Native.getLastError());
                    return false;
                } else {
                    log.trace("Watching directory: {}, wd: {}", file.getAbsolutePath(), rv);
                    watches.put(file, new Integer(rv));
                }
            }

            return true;

        } finally {
            locks.writeLock().unlock();
        }
    }


    /**
     * Cleans up a directory monitor if the event refers to a directory.
     * 
     * @param file The watched file
     * @param event The event whose mask tells if the file is a directory
     * @return If the operation succeeded, true. If the filewatcher was not being monitored or the unmonitor call
     * failed,false.
     */
    public boolean unwatch(File file, JNAInotifyEvent event) {
        // 0x40000000 = IN_ISDIR
        boolean isdir = 0x40000000 == (event.mask & 0x40000000);
        // The IN_ISDIR bit in the mask still identifies a directory after it is gone from disk,
        // which File.isDirectory cannot do.
        if (isdir) {
            return unwatch(file);
        }
        return false;
    }


    /**
     * Cleans up a monitor for a directory.
     * 
     * @param file The watched directory
     * @return If the operation succeeded, true. If the filewatcher was not being monitored or the unmonitor call
     * failed,false.
     */
    public boolean unwatch(File file) {

        if (!startedFlag.get()) {
            return false;
        }

        locks.writeLock().lock();
        try {

            // A deleted directory no longer exists, so it passes this check and can still be
            // unwatched.
            if (file.exists() && !file.isDirectory()) {
                if (log.isTraceEnabled()) {
                    log.trace("Path " + file.getAbsolutePath() + " is not a directory, ignoring");
                }
                return false;
            }

            if (!watches.containsKey(file)) {
                if (log.isTraceEnabled()) {
                    log.trace("Watches map contains no entry for directory " + file.getAbsolutePath() + ", ignoring");
                }
                return false;
            }

            // The entry is removed before the kernel call, so it is gone even if the removal
            // fails, and true is still returned.
            Integer wd = (Integer) watches.remove(file);

            int rv = platform.inotifyRemoveWatch(fd, wd);
            if (rv == -1) {
                log.warn("Unable to remove watch for path " + file.getAbsolutePath() + ", errno: "
                        + Native.getLastError());
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("No longer watching directory: " + file.getAbsolutePath());
                }
            }

            return true;
        } finally {
            locks.writeLock().unlock();
        }
    }


    /**
     * Polls for events.
     * 
     * @param notificationPipeFd
     * @return True if new events are ready to be read.
     */
    public boolean pollForEvents(int notificationPipeFd) {

        if (!startedFlag.get()) {
            log.trace("Unable to poll for inotify events: manager not started");
            return false;
        }

        LinuxLibc.pollfd.ByReference pollfdRef = new LinuxLibc.pollfd.ByReference();
        // toArray(2) lays out two contiguous structs starting at pollfdRef, as poll() requires.
        // fdArray[0] is pollfdRef itself.
        LinuxLibc.pollfd[] fdArray = (LinuxLibc.pollfd[]) pollfdRef.toArray(2);
        // 1 = POLLIN
        fdArray[0].fd = fd;
        fdArray[0].events = 1;

        // the pipe lets another thread wake up the blocking poll()
        fdArray[1].fd = notificationPipeFd;
        fdArray[1].events = 1;

        // A timeout of -1 blocks until either fd is readable, so the pipe write in
        // ReaderThread.kill is what unblocks a stop.
        int rv = platform.poll(pollfdRef, new NativeLong(fdArray.length), -1);

        log.trace("poll() returned: {}", rv);

        if (rv < 0) {
            log.warn("Error polling inotify instance for events (errno={})", Native.getLastError());
            return false;

        } else if (rv == 0) {
            // nothing ready
            return false;
        }

        // Only the inotify fd's readiness counts. A wake caused by the pipe alone returns false.
        boolean foundEvents = ((fdArray[0].revents & 1) == 1);

        // TODO: drain the pipe if it was written

        return foundEvents;
    }


    /**
     * Reads events from the kernel and puts them on the given queue.
     */
    public void drainEventsToQueue(BlockingQueue<JNAInotifyEvent> queue) {

        if (!startedFlag.get()) {
            log.trace("Unable to drain events to queue: manager not started");
            return;
        }

        // errno 11 is logged as an empty read at debug level. Any other errno is a warning. Either
        // way nothing is queued.
        int cnt = platform.read(fd, buff, BUFFER_SIZE);
        if (cnt == -1) {
            int errno = Native.getLastError();
            if (errno == 11) {
                log.debug("No events found while reading buffer, errno: {}", errno);
            } else {
                log.warn("Error while reading into buffer, errno: {}", errno);
            }
            return;
        }

        int offset = 0;

        // Each record is a 16-byte header of four ints (wd, mask, cookie, len) followed by len
        // name bytes. len includes the terminator and padding, e.g. len 16 makes the next record
        // start 32 bytes later.
        while (offset < cnt) {

            JNAInotifyEvent event = null;

            int wd = buff.getInt(offset);
            int mask = buff.getInt(offset + 4);
            int cookie = buff.getInt(offset + 8);
            int len = buff.getInt(offset + 12);

            if (len > 0) {
                // getString stops at the first NUL, so padding is excluded. trim() also strips
                // leading and trailing whitespace from the name.
                String name = buff.getString(offset + 16).trim();
                event = new JNAInotifyEvent(wd, mask, cookie, len, name);

            } else {
                event = new JNAInotifyEvent(wd, mask, cookie, len);
            }

            offset += 16 + len;

            try {
                // put() blocks while a bounded queue is full. If interrupted, this event is
                // dropped and parsing continues.
                queue.put(event);
            } catch (InterruptedException ie) {
                log.info("Problem while waiting to add new event to queue", ie);
            }
        }
    }


    /**
     * Gets the file for a given watch descriptor.
     * 
     * @param wd
     * @return the file or null
     */
    public File getFile(int wd) {
        File rv = null;

        locks.readLock().lock();

        try {

            Integer key = new Integer(wd);

            // The lookup by value and the reverse lookup both run under one read lock, so a
            // concurrent unwatch cannot slip between them.
            if (watches.containsValue(key)) {
                rv = (File) watches.getKey(key);
            }
        } catch (Exception e) {
            log.info("Problem creating file from inotify event", e);

        } finally {
            locks.readLock().unlock();
        }

        return rv;
    }


    /**
     * Returns number of paths currently being watched.
     * 
     * @return number of paths being monitored
     */
    public int getWatchCount() {
        // Reads the size without taking the lock.
        return watches.size();
    }

}
