package com.ixlatra.jna.inotify;

import com.ixlatra.jna.LinuxPlatform;
import com.ixlatra.jna.PlatformFactory;
import com.ixlatra.jna.types.Utsname;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.TreeBidiMap;

/**
 * Owns one inotify descriptor and a two-way map from File to watch descriptor. TreeBidiMap needs
 * Comparable keys and values, and File and Integer both qualify. Every change to the map takes the
 * write lock.
 */
public class InotifyManager {
    
    private static final Logger log = Logger.getLogger(InotifyManager.class.getName());
    
    /** <p>Maps watched directories to the descriptors returned by
     * inotify_add_watch(), for lookup in both directions. */
    private final BidiMap watches = new TreeBidiMap();

    /** Synchronization for accesses to watches. */
    private final ReadWriteLock locks = new ReentrantReadWriteLock();

    private static LinuxPlatform platform = PlatformFactory.getLinuxPlatform();

    /** The inotify file descriptor. */
    private int fd;

    /**
     * Read without the lock in watch, unwatch and drainEventsToQueue, as a quick early exit.
     */
    private final AtomicBoolean startedFlag = new AtomicBoolean(false); 

    /**
     * The size of the buffer used to read inotify_events.
     */
    private final int buffSize = 2168;

    /** The buffer array. */
    private final Memory buff = new Memory(buffSize);

    /** The event mask to pass into inotify_add_watch: create, modify, delete, delete self, moved from and moved to. */
    private final int eventMask = 1986;

    /**
     * Captures the leading run of digits and dots. For example, "2.6.32-5-amd64" gives "2.6.32",
     * while a string starting with a letter does not match.
     */
    private final Pattern dottedNumberPattern = Pattern.compile("([\\d\\.]+).*");
    
    
    public String getGlibcVersion() {
    	return platform.getGlibcVersion();
    }
    
    public String getKernelVersion() {
    	Utsname uname = platform.uname();
    	// The "unknown" result fails dottedNumberPattern, so isSupportedPlatform returns false.
    	if (uname == null) {
    		log.info("Error trying to get uname struct, error: " + Native.getLastError());
    		return "unknown";
    	}
    	return uname.getRelease();
    }
    
    /**
     * Requires glibc 2.4 or later and kernel 2.6.13 or later. For example, kernel "2.6.12" is
     * rejected and "2.6.32" is accepted.
     */
    public boolean isSupportedPlatform() {
    	String glibcversion = platform.getGlibcVersion();
    	
    	// check glibc version
    	Matcher m = dottedNumberPattern.matcher(glibcversion);
    	if (!m.matches()) {
    		log.info("Couldn't extract version info from glibc version string: " + glibcversion);
    		return false;
    	}
    	
    	String versions[] = m.group(1).split("\\.");
    	if (versions.length < 2) {
    		log.info("Inadequate glibc version information: " + m.group(1));
    	}
    	try {
    		if (Integer.parseInt(versions[0]) < 2 || Integer.parseInt(versions[1]) < 4) {
    			log.info("Glibc version must be at least 2.4");
    			return false;
    		}
    	} catch (NumberFormatException nfe) {
    		log.log(Level.INFO, "Unable to parse glibc version string", nfe);
    		return false;
    	}
    	
    	// check kernel version
		String kernelversion = getKernelVersion();
    	m = dottedNumberPattern.matcher(kernelversion);
    	if (!m.matches()) {
    		log.info("Couldn't extract version info from kernel version string: " + kernelversion);
    		return false;
    	}
    	versions = m.group(1).split("\\.");
    	if (versions.length < 3) {
    		log.info("Inadequate kernel version information: " + m.group());
    	}
    	try {
    		int major = Integer.parseInt(versions[0]);
    		int minor = Integer.parseInt(versions[1]);
    		int patch = Integer.parseInt(versions[2]);
    		if (major < 2 || (major == 2 && (minor < 6 || (minor == 6 && patch < 13)))) {
    			log.info("Kernel version must be at least 2.6.13");
    			return false;
    		}
    	} catch (NumberFormatException nfe) {
    		log.log(Level.INFO, "Unable to parse kernel version string", nfe);
    		return false;
    	}
    	
    	// version ok
    	return true;
    }
    
    /**
     * Initializes the fd variable.
     * 
     * @throws IOException
     *             If the native inotifyInit call fails, this will be thrown.
     */
    public void start() throws IOException {
        // Does nothing if already started. If inotifyInit returns -1, the flag stays false and the
        // manager remains stopped.
        locks.writeLock().lock();
        try {
            if (startedFlag.get()) {
                return;
            }
            fd = platform.inotifyInit();
            if (fd == -1) {
                throw new IOException("Failed to initialize event port, error: " + Native.getLastError());
            }
            // Descriptors in the map belong to an earlier fd and mean nothing for the new one.
            watches.clear();
            startedFlag.set(true);
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * Close the event port.
     */
    public void stop() {
        locks.writeLock().lock();
        try {
            if (!startedFlag.get()) {
                return;
            }
            startedFlag.set(false);
            // Closing the inotify fd releases all of its watches in the kernel, so the map is
            // cleared to match.
            platform.close(fd);
            watches.clear();
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * Makes a blocked read on the fd return: removing a watch queues an IN_IGNORED event, which
     * drainEventsToQueue reads and the handler drops. A watch on "/" is added and removed for it, so
     * this is for a manager about to be stopped or restarted.
     */
    public void wakeup() {
        locks.writeLock().lock();
        try {
            if (startedFlag.get()) {
                platform.inotifyRemoveWatch(fd, platform.inotifyAddWatch(fd, new File("/"), eventMask));
            }
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * Stop and restart the inotify manager. Also clear out the watches.
     * 
     * @throws IOException
     */
    public void restart() throws IOException {
        // The reentrant write lock lets stop() and start() take it again on this thread. Other
        // threads cannot see the stopped state in between.
        locks.writeLock().lock();
        try {
            stop();
            start();
        } finally {
            locks.writeLock().unlock();
        }
    }

    public boolean isStarted() {
        return startedFlag.get();
    }
    
    /**
     * Associates the given file with an inotify_add_watch descriptor, adding 
     * it to the set of watched files if it is a directory and not already 
     * being watched. Stores active watches in the watches map in the form 
     * {@literal{File, Integer}}.
     * 
     * @param file
     *            The file to potentially watch.
     * @return false if the manager isn't running, the given file is not a
     *         directory or it is already watched; true otherwise.
     */
    public boolean watch(File file) {
        if (!startedFlag.get()) {
            return false;
        }
        locks.writeLock().lock();
        try {
            if (!file.isDirectory()) {
                if (log.isLoggable(Level.FINER))
                    log.finer("Path " + file.getAbsolutePath() + " is not a directory, ignoring");
                return false;
            }
            if (watches.containsKey(file)) {
                if (log.isLoggable(Level.FINER))
                    log.finer("Already watching directory " + file.getAbsolutePath() + ", ignoring");
                return false;
            }
            // eventMask 1986 = 2+64+128+256+512+1024. These are the values JNAInotifyEvent maps to
            // MODIFY, MOVED_FROM, MOVED_TO, CREATE, DELETE and DELETE_SELF.
            int rv = platform.inotifyAddWatch(fd, file, eventMask); // returns -1 on failure
            if (rv == -1) {
                log.log(Level.WARNING,"Unable to add watch for path " + file.getAbsolutePath() + ", errno: " + Native.getLastError());
            } else {
                if (log.isLoggable(Level.FINER))
                    log.finer("Watching directory: " + file.getAbsolutePath() + ", wd: " + rv);
                // A BidiMap keeps values unique. inotify returns the existing wd when the same
                // inode is added again, so adding it under another path replaces the earlier File
                // key.
                watches.put(file, new Integer(rv));
            }
            // Returns true even if inotifyAddWatch failed. Only a non-directory or an
            // already-watched path gives false.
            return true;
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * Stop watching the deleted directory if this is the entity that was deleted.
     * @param file The deleted file.
     * @param event The inotify event that fired.
     * @return True if the file was removed; false otherwise.
     */
    public boolean unwatch(File file, JNAInotifyEvent event) {
        // 0x40000000 is IN_ISDIR
        boolean isdir = ((event.mask & 0x40000000) == 0x40000000); 
        return isdir ? unwatch(file) : false;
    }

    /**
     * Remove a file from the set of watched files, by calling the
     * inotify_rm_watch.
     * 
     * @param file
     *            The file to potentially remove.
     * @return True if the file was removed; False otherwise. 
     */
    public boolean unwatch(File file) {
        if (!startedFlag.get()) {
            return false;
        }
        locks.writeLock().lock();
        try {
            // A deleted directory no longer passes isDirectory(). The exists() test lets its map
            // entry still be removed.
            if (file.exists() && !file.isDirectory()) {
                if (log.isLoggable(Level.FINER))
                    log.finer("Path " + file.getAbsolutePath() + " is not a directory, ignoring");
                return false;
            }
            if (!watches.containsKey(file)) {
                if (log.isLoggable(Level.FINER))
                    log.finer("Watches map contains no entry for directory " + file.getAbsolutePath() + ", ignoring");
                return false;
            }
            // The entry leaves the map before the kernel call, so it is gone even if
            // inotifyRemoveWatch returns -1.
            Integer wd = (Integer) watches.remove(file);
            int rv = platform.inotifyRemoveWatch(fd, wd);
            if (rv == -1) {
                log.log(Level.WARNING, "Unable to remove watch for path " + file.getAbsolutePath() + ", errno: " + Native.getLastError());
            } else {
                if (log.isLoggable(Level.FINER))
                    log.finer("No longer watching directory: " + file.getAbsolutePath());
            }
            return true;
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * Makes an inotify read call to drain all available events into 
     * the given queue. The JNA inotify_events are placed in the given queue.
     * 
     * @param queue
     *            The queue to place JNAInotifyEvents.
     */
    public void drainEventsToQueue(BlockingQueue<JNAInotifyEvent> queue) {
        if (!startedFlag.get()) {
            return;
        }
        // Reads without the lock. A count of 0 adds nothing, and a negative count is logged and
        // ignored.
        int cnt = platform.read(fd, buff, buffSize);
        if (cnt < 0) {
            log.log(Level.WARNING, "Error while reading into buffer, errno: " + Native.getLastError());
            return;
        }
        
        // For each of the events read, construct a Java object to represent it
        int offset = 0; // used to move along the buffer
        while (offset < cnt) {

            // Inotify writes events in the form
            // struct inotify_event {
            //   offset 0       int wd;
            //   offset 4       int mask;
            //   offset 8       int cookie;
            //   offset 12      int len;
            //   offset 16      char name[0]; (length = len)
            // };
            JNAInotifyEvent event = null;
            int wd = buff.getInt(offset);
            int mask = buff.getInt(offset+4);
            int cookie = buff.getInt(offset+8);
            int len = buff.getInt(offset+12);
            if (len > 0) {  // if len is non-zero, construct event with null-padded name
                // getString stops at the first NUL, so the padding counted in len is not part of
                // the name.
                String name = buff.getString(offset+16).trim();
                event = new JNAInotifyEvent(wd, mask, cookie, len, name);
            } else {         // construct new event without a name
                event = new JNAInotifyEvent(wd, mask, cookie, len);
            }
            // Records are packed back to back. For example, a record at offset 0 with len 16 is
            // followed by one at offset 32.
            offset += 16 + len; // stride ahead to next wd
            try {
                // Blocks while the queue is full, so reading stalls until the handler catches up.
                // If interrupted, this event is lost and the loop moves on.
                queue.put(event);
            } catch (InterruptedException ie) {
                log.log(Level.INFO, "Exception while waiting to add new event to queue", ie);
            }
        }
    }

    /**
     * Gets the watched directory for a watch descriptor.
     * 
     * @param wd
     *            The watch descriptor to be looked up.
     * @return The File object associated with the given watch descriptor, or null if none.
     */
    public File getFile(int wd) {
        File rv = null;
        locks.readLock().lock();
        try {
            Integer key = new Integer(wd);
            // Returns null for a wd that is not in the map, for example one already unwatched.
            if (watches.containsValue(key)) {
                rv = (File)watches.getKey(key);
            }
        } catch (Exception e) {
            log.log(Level.INFO, "Exception creating file from inotify event", e);
        } finally {
            locks.readLock().unlock();
        }
        return rv;
    }

    /**
     * Returns the number of active watches.
     * 
     * @return Number of watched directories.
     */
    public int getWatchCount() {
        return watches.size();
    }

}
