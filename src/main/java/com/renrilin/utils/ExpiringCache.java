package com.renrilin.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides the ability to cache items by category/key and specifies an expiration time for those items.
 * After the expiration time, an internal timer will take care of removing them from the cache.
 *
 */
public class ExpiringCache {
    private static final Logger log = Logger.getLogger(ExpiringCache.class.getName());

    /**
     * Created at class load, so the sweep timer starts as soon as the class is first used.
     */
    private static final ExpiringCache self = new ExpiringCache();

    private static Timer internalTimer = null;
    private static final boolean timerIsDaemon = true;

    /**
     * Sweep period in ms, 60 s. An entry can stay in the map up to this long past its expiration,
     * while get already reports it as absent.
     */
    private static final long TASK_DELAY = 60 * 1000;

    /**
     * This is the cache.  It has the following structure:
     *
     *        Map(cacheKey -> category)
     *           Map(key -> ExpiringCacheEntry)
     */
    private final static Map expiringCache = new HashMap();

    /**
     * This is to prevent clients from performing outside instantiation of this class.
     */
    protected ExpiringCache() {
        // Daemon thread, so the timer does not keep the JVM alive. Each construction starts
        // another timer over the same static map and replaces internalTimer.
        internalTimer = new Timer(timerIsDaemon);
        // The first sweep runs immediately, then every TASK_DELAY.
        internalTimer.schedule(new ClearCacheTask(), 0L, TASK_DELAY);
    }

    /**
     * This method is for getting a reference to the ExpiringCache singleton.
     *
     * @return A reference to the ExpiringCache singleton.
     */
    public static ExpiringCache getInstance() {
        return self;
    }

    /**
     * This method will put the provided entry into the cache.  The entry will be valid until removed by a call to
     * remove(Object, Object) or until the default expiration period has passed.
     *
     * @param   cacheKey
     * @param   key
     * @param   entry An instance of the object to cache.  If using the expiredEvent method, the object must inherit
     *          from the interface: IExpiringCacheItem
     *
     * @throws  InvalidEntryException The entry is invalid because the object to store if null or because no
     *          expiration date has been set.
     */
    public void put(Object cacheKey, Object key, Object entry) throws InvalidEntryException {
        ExpiringCacheEntry cacheEntry;

        cacheEntry = new ExpiringCache.ExpiringCacheEntry(entry);
        put(cacheKey, key, cacheEntry);
    }

    /**
     * This method will put the provided entry into the cache.  The entry will be valid until removed by a call to
     * remove(Object, Object) or until it expires.
     *
     * @param   cacheKey
     * @param   key
     * @param   entry An instance of the object to cache.  If an expiration date is "exceeded" and the client wishes to
     *          use the expiredEvent method, the object must inherit from the interface: IExpiringCacheItem
     * @param   expirationDate The point in time, in milliseconds, at which this entry expires.
     *
     * @throws  InvalidEntryException The entry is invalid because the object to store if null or because no
     *          expiration date has been set.
     */
    public void put(Object cacheKey, Object key, Object entry, long expirationDate) throws InvalidEntryException {
        ExpiringCacheEntry cacheEntry;

        // expirationDate is an absolute time in epoch milliseconds, not a duration.
        cacheEntry = new ExpiringCache.ExpiringCacheEntry(entry, Long.valueOf(expirationDate));
        put(cacheKey, key, cacheEntry);
    }

    private void put(Object cacheKey, Object key, ExpiringCacheEntry entry) throws InvalidEntryException {
        Map cache;
        
        // Rejects a null entry or an expiration time of 0 or less, so put with expirationDate 0
        // throws.
        if (!entry.isValid()) {
            throw new InvalidEntryException("ExpiringCacheEntry is invalid. entry=" + entry);
        }

        // The category map is created on the first put under cacheKey. Emptied category maps are
        // never removed.
        synchronized (expiringCache) {
            cache = (Map) expiringCache.get(cacheKey);
            if (cache == null) {
                cache = new HashMap();
                expiringCache.put(cacheKey, cache);
            }

            // Replaces any earlier entry under the same key without running its expired callback.
            cache.put(key, entry);
        }
    }

    /**
     * This method retrieves an entry from the cache.
     *
     * @param cacheKey
     * @param key
     *
     * @return null if no object can be found or if the object's expiration time has been exceeded.
     */
    public Object get(Object cacheKey, Object key) {
        Map cache;
        ExpiringCacheEntry entry = null;

        synchronized (expiringCache) {
            cache = (Map) expiringCache.get(cacheKey);
            if (cache != null) {
                // Reading does not extend the entry's life. An expired entry reads as null but
                // stays until the next sweep.
                entry = (ExpiringCache.ExpiringCacheEntry) cache.get(key);
                // cannot get an expired entry.
                if (entry != null && !entry.isExpired()) {
                    return entry.getEntry();
                } else {
                    return null;
                }
            }
        }

        // Reached only when no category map exists, in which case entry is still null.
        return ((entry != null) ? entry.getEntry() : null);
    }

    /**
     * This method removes the requested item from the cache if it exists.  If it doesn't, then nothing happens.
     *
     * @param cacheKey
     * @param key
     */
    public void remove(Object cacheKey, Object key) {
        Map cache;

        synchronized (expiringCache) {
            cache = (Map) expiringCache.get(cacheKey);

            if (cache != null) {
                // Removes without running the expired callback.
                cache.remove(key);
            }
        }
    }

    public class ClearCacheTask extends TimerTask {
        
        /**
         * This method simply calls expiredEvent within the object for notification.  If the notification is expensive,
         * the client should consider starting a separate thread.
         */
        private void executelTimeoutCallback(ExpiringCacheEntry entry) {
            if (entry != null && entry.getEntry() != null) {
                // Catching Throwable keeps one failing callback from stopping the sweep of the
                // remaining entries.
                try {
                    if (entry.getEntry() instanceof IExpiringCacheItem) {
                        IExpiringCacheItem e = (IExpiringCacheItem) entry.getEntry();
                        // Runs on the timer thread while the sweep holds the cache lock, so other
                        // threads' cache calls wait for it. A put or remove on the same category
                        // map from here makes the sweep's iterator throw
                        // ConcurrentModificationException, ending that sweep.
                        e.expiredEvent();
                    }
                } catch (Throwable t) {
                    log.log(Level.SEVERE,
                            "Unexpected exception while running cached item expired event.",
                            t);
                }
            }

            return;
        }
        
        // CHECKSTYLE:OFF
        public void run() {
            // Catching Throwable keeps the Timer alive. An exception escaping run would cancel the
            // timer and stop all later sweeps.
            try {
                log.fine("Checking cache for expired entries...");
                long now = System.currentTimeMillis();
                synchronized (expiringCache) {
                    // Keys and values of the same HashMap iterate in the same order, so
                    // keys.next() names the category of cache. This holds only while expiringCache
                    // is unchanged during the loop, which the lock ensures against other threads.
                    Iterator keys = expiringCache.keySet().iterator();
                    Map cache;

                    // Iterate over every top level Map.
                    for (Iterator i = expiringCache.values().iterator(); i.hasNext();) {
                        cache = (Map) i.next();
                        Object key = keys.next();
                        log.fine("Cache Category: " + key
                                + "; size: " + cache.values().size());
                        for (Iterator j = cache.values().iterator(); j.hasNext();) {
                            ExpiringCacheEntry entry = (ExpiringCacheEntry) j.next();

                            // The callback runs before removal, so the item is still in the map
                            // while it is notified.
                            if (entry.isExpired(now)) {
                                // run the call back
                                executelTimeoutCallback(entry);
                                // remove the expired entry.
                                j.remove();
                            }
                        }
                        log.fine("Cache Category: " + key
                                + "; size: " + cache.values().size());
                    }
                }
            } catch (Throwable t) {
                log.log(Level.SEVERE,
                        "Unexpected exception while checking cache for expired items.",
                        t);
            }
        }
        // CHECKSTYLE:ON
    }

    /**
     * This class holds a cached item together with its expiration time.
     */
    private class ExpiringCacheEntry {
        private long expirationTime = 0;
        private Object entry;

        /**
         * 90,000 ms, i.e. 90 s after creation or the last reset.
         */
        public static final long DEFAULT_EXPIRATION_ADJUSTMENT = 60000 + 30000;

        private ExpiringCacheEntry() {
            // set the default expiration time.
            this.resetExpirationTime();
        }

        /**
         * Creates an ExpiringCacheEntry with the expiration time set to now plus DEFAULT_EXPIRATION_ADJUSTMENT.
         * For puts the entry will be added to the cache.  For gets, this item will be returned from the cache.
         *
         * @param entry
         */
        public ExpiringCacheEntry(Object entry) {
            this();
            this.entry = entry;
        }

        /**
         * Creates an ExpiringCacheEntry with the expiration time set to the provided expiration time.  For puts the
         * entry will be added to the cache.  For gets, this item will be returned from the cache.
         *
         * @param entry
         * @param expirationTime
         */
        public ExpiringCacheEntry(Object entry, Long expirationTime) {
            if (expirationTime != null) {
                this.expirationTime = expirationTime.longValue();
            } else {
                // fall back to the default expiration time.
                this.resetExpirationTime();
            }
            this.entry = entry;
        }
        
        /**
         * The entry is valid if has an expiration time greater than 0 and an entry to cache.
         * @return True if valid, false otherwise.
         */
        public boolean isValid() {
            return (expirationTime > 0) && (entry != null);
        }

        /**
         * The current time will be used to determine if the entry is expired.
         * @return True if expired, false otherwise.
         */
        public boolean isExpired() {
            return isExpired(System.currentTimeMillis());
        }
        
        /**
         * @param time The time against which to compare the expiration time of this cached item.
         * @return True if the expiration time for this cached item has passed against 'time'.
         */
        public boolean isExpired(long time) {
            // Strict comparison: the entry is still live at exactly its expiration millisecond.
            return expirationTime < time;
        }
        
        /**
         * Resets the expiration time for this cached item to the default expiration time.
         * 
         */
        public void resetExpirationTime() {
            expirationTime = System.currentTimeMillis() + DEFAULT_EXPIRATION_ADJUSTMENT;
        }
        
        /**
         * Returns the cached item stored in this record but does not reset the expiration time.
         * 
         * @return The entry object.
         */
        public Object getEntry() {
            return entry;
        }
        /**
         * Returns the cached item stored in this record but also resets the expiration time. 
         * 
         * @return The entry object.
         */
        public Object getEntryAndResetExpiration() {
            // Sets the life to 90 s from now, replacing any explicit expiration time.
            resetExpirationTime();
			return entry;
		}
		
        /**
         * @param entry The entry object to set.
         */
        public void setEntry(Object entry) {
            this.entry = entry;
        }
        /**
         * @param entry The entry object to set.
         */
        public void setEntryAndResetExpiration(Object entry) {
            this.entry = entry;
            resetExpirationTime();
        }
		
        /**
         * @return The expirationTime as a Date object.
         */
        public Date getExpirationTime() {
            // long->Date conversion...
            return new Date(expirationTime);
        }

        /**
         * Does nothing; the expiration time is only changed through the constructors or resetExpirationTime().
         */
        public void setExpirationTime(Date expirationTime) {
        }
        


    }
}
