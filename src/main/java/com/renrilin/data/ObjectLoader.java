package com.renrilin.data;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Object that loads and caches objects, which it reloads when stale.
 * 
 * An instance of this class holds the <code>load()</code> method,
 * which returns an object, which it will cache.  After a specified
 * amount of time, it will reload the object.
 * 
 * The interval that it checks for expired items is specified by <code>REVIEW_INTERVAL</code>.
 * The default is 2 minutes.
 * 
 * When the object is reloaded that registered call-backs are notified, but not passed any parameters.
 * 
 * This class is useful when it is known that an object will change after a period of time 
 * and the underlying code that generates the object has no call-back.  It is recommended
 * to use the <code>ReloadListener</code> call-back and use the <code>clear()</code> method when appropriate
 * from the call-back to simulate the call-back from an object that generates the object (i.e.
 * when a certain value changes).
 *
 * A single timer reviews the registered <code>ObjectLoader</code> instances and clears stale objects.  If you
 * don't want an instance to be reviewed, subclass <code>ObjectLoader</code> and set the last boolean
 * parameter of the parent constructor to 'false' so the instance isn't stored for reviewing.
 *
 * @param <T> The type of object being loaded / cached.
 * 
 */
public abstract class ObjectLoader<T> {
    
	/** Logger */
	private static final Logger log = Logger.getLogger(ObjectLoader.class.getName());
	
    /** The instances of this class that have been instantiated. */
    public static final List<WeakReference<ObjectLoader>> INSTANCES = new LinkedList<WeakReference<ObjectLoader>>();

    /** The keyed instances of this class that have been instantiated. */
    public static final Map<String, WeakReference<ObjectLoader>> KEYED_INSTANCES = new HashMap<String, WeakReference<ObjectLoader>>();

    
    /**
     * The true argument makes this a daemon timer, so it does not keep the JVM alive. One timer
     * thread runs the review for every instance, so a slow review delays the next one.
     */
    public static final Timer TIMER = new Timer(true);
    
    /** The interval, when the instances will be reviewed for reloading. */
    public static final long REVIEW_INTERVAL = 1000 * 60 * 2;

    static {
        // The first review runs 120,000 ms (1000 * 60 * 2) after the class loads, and then every
        // 120,000 ms.
        TIMER.schedule(new ReviewTask(), REVIEW_INTERVAL, REVIEW_INTERVAL);
    }

    /** The last time this object was loaded. */
    private long lastLoadTime = 0L;
    
    /** The length of time to cache an object in milliseconds. */
    private long timeToLive;
    

    /** The loaded object. */
    private T loadedObject = null;
    
    
    /**
     * Constructor using the default time to live. This is the same as calling the {@link ObjectLoader#ObjectLoader(boolean)} constructor passing in true as the parameter.
     */
    public ObjectLoader() {
        this(true);
    }
    
    /**
     * Constructor using the default time to live that only remembers this instance for reloading if desired.
     * @param review If true, will be remembered for reloading in case it is stale.
     */
    public ObjectLoader(boolean review) {
        // The default time to live is 30,000 ms (30 seconds).
        this(1000 * 30, review);
    }
    
    /**
     * Constructor explicitly setting the time to live.
     * @param timeToLiveInMilliseconds The time in milliseconds that the data lives before it is reloaded.
     */
    public ObjectLoader(long timeToLiveInMilliseconds) {
        this(timeToLiveInMilliseconds, true);
    }
    
    /**
     * Constructor explicitly setting the time to live, specifying whether this instance should be remembered for reviewing
     * if the loaded items are stale.
     * @param timeToLiveInMilliseconds The time in milliseconds that the data lives before it is reloaded.
     * @param review If true, will be remembered for reviewing.
     */
    public ObjectLoader(long timeToLiveInMilliseconds, boolean review) {
        // A value of 0 makes the object stale once any millisecond has passed. A negative value
        // makes it always stale, so every get() reloads.
        timeToLive = timeToLiveInMilliseconds;
        
        // add the instance to static remembered list for reviewing
        if (review) {
            // Only a weak reference is kept, so registering does not stop the loader from being
            // garbage collected.
            addInstance(this);
        }
    }
    
    /**
     * Constructor using the given key for retreiving this instance back with the <code>getInstance()</code> method.  Calling this constructor
     * is the same as calling <code>ObjectLoader.putInstance(key, this)</code> after the instance is created.
     * This is a convenience mechanism for storing a key-based ObjectLoader
     * 
     * @param key The key for storing this instance.
     */
    public ObjectLoader(String key) {
        // Passes false because putInstance already registers the instance for review; passing true
        // would add it to INSTANCES twice.
        this(false);
        putInstance(key, this);
    }
    
    /**
     * Constructor using the given key for retreiving this instance back with
     * the <code>getInstance()</code> method, while setting the timeToLive.
     * This is the same as calling {@link #ObjectLoader(String)} and
     * {@link #setTimeToLive(long)}.
     * 
     * @param key
     *            The key for storing this instance.
     * @param timeToLiveInMilliseconds
     *            The time in milliseconds that the data lives before it is
     *            reloaded.
     */
    public ObjectLoader(String key, long timeToLiveInMilliseconds) {
        this(timeToLiveInMilliseconds, false);
        putInstance(key, this);
    }
    
    
    
    /**
     * Gets the object.  If this object has never been loaded or it is time to reload it, then
     * the {@link #load()} method will be invoked.
     *  
     * @return The object of type <code>T</code>. 
     */
    public synchronized T get() {
        // A null result from load() is never treated as cached, so the next get() calls load()
        // again.
        if (loadedObject == null || isStale()) {
            if (log.isLoggable(Level.FINEST)) log.finest("Reloading data for: " + this);
            
            loadedObject = load();
            
            // The timestamp is taken after load() returns, so the time to live counts from the end
            // of a slow load.
            lastLoadTime = System.currentTimeMillis();
            
            // Listeners run only when a load happened. They run while this loader's lock is held,
            // so a blocking listener also blocks other get() calls and the review task.
            notifyReload();
        }
        
        return loadedObject;
    }

    /**
     * The method that loads the underlying object.  This will be called by the {@link #get()}
     * method when the time to load again has passed.
     * @return The  object that this {@link ObjectLoader <T>} manages.
     */
    protected abstract T load();
    
    
    /**
     * @return True if the object has been cached longer than the time to live.
     */
    public boolean isStale() {
        // After clear() or before the first load, lastLoadTime is 0, so the elapsed time equals
        // the current epoch time and the object reads as stale for any realistic time to live.
        return (System.currentTimeMillis() - lastLoadTime) > timeToLive;
    }

    
    /**
     * Clears any cached data and ensures the {@link #load()} method is invoked on the next {@link #get()} call,
     * regardless if the data is stale or not.
     */
    public synchronized void clear() {
        lastLoadTime = 0L;
        loadedObject = null;
    }
    
    
    /**
     * Listeners are called in the order they were added; a listener added twice is called twice.
     */
    private List<ReloadListener> reloadListeners = new ArrayList<ReloadListener>();
    /**
     * Register a listener for object reload situations.
     */
    public static interface ReloadListener {
        /** Method called after the object is reloaded. */
        public void reloaded();
    }
    
    private void notifyReload() {
        for (ReloadListener rl : reloadListeners) {
            rl.reloaded();
        }
    }
    
    /**
     * Adds a call-back to be notified only after an object is reloaded.
     * @param rl The reload listener call-back.
     */
    public void addReloadListener(ReloadListener rl) {
        reloadListeners.add(rl);
    }
    
    /**
     * Sets the is time that last loaded object is available before it is reloaded again.
     * @param milliseconds The number of milliseconds that the last loaded value is available until the next reload.
     */
    public void setTimeToLive(long milliseconds) {
        timeToLive = milliseconds;
    }
    
    /**
     * @return The length of time in milliseconds that the object is cached before reloading.
     */
    public long getTimeToLive() {
        return timeToLive;
    }

    @Override
    public String toString() {
        return super.toString() + "[timeToLiveMs=" + timeToLive + "]";
    }
    
    
    private static void addInstance(ObjectLoader ol) {
        synchronized (INSTANCES) {
            // add a weak reference to ourself
            INSTANCES.add(new WeakReference(ol));
        }
    }
    
    /**
     * Store an instance so it can be retrieved if necessary.
     * Note that this will also add the instance to the list of instances for periodic
     * reviewing, which could lead to adding a given instance twice
     * for reviewing.  This means it could be checked twice, but it should be a
     * pretty small penalty.
     *  
     * @param key The instance key.
     * @param ol The ObjectLoader instance.
     */
    public static void putInstance(String key, ObjectLoader ol) {
        addInstance(ol);
        
        synchronized (KEYED_INSTANCES) {
            // Putting under an existing key replaces the older entry, but the older loader stays
            // in INSTANCES until it is collected.
            KEYED_INSTANCES.put(key, new WeakReference(ol));
        }
    }
    
    /**
     * @param key A previously used key in a {@link #ObjectLoader(String)} instance creation or a key
     * when called {@link #putInstance(String, ObjectLoader)}. 
     * @return The instance associated with this key or null if the key is not recognized.
     */
    public static ObjectLoader getInstance(String key) {
        WeakReference<ObjectLoader> weakRef = null;
        ObjectLoader instance = null;
        
        synchronized (KEYED_INSTANCES) {
            weakRef = KEYED_INSTANCES.get(key);
        }
        
        // Returns null for an unknown key and also for a loader that was collected but not yet
        // pruned by the review task.
        if (weakRef != null) {
            instance = weakRef.get();
        }
        
        return instance;
    }
    
    
    /**
     * TimerTask that reviews a list of ObjectLoader instances and removes / clears
     * them if they are stale.
     */
    public static class ReviewTask extends TimerTask {
        /**
         * Implementing run() - call-back to review ObjectLoader instance.
         */
        public void run() {
            // Catches Throwable because an exception escaping a TimerTask ends the Timer thread,
            // which would stop all later reviews.
            try {
                synchronized (INSTANCES) {
                    int numRemoved = 0, numCleared = 0;
                    int numInstances = INSTANCES.size();
                    
                    Iterator<WeakReference<ObjectLoader>> iter = INSTANCES.iterator();
                    while (iter.hasNext()) {
                        WeakReference<ObjectLoader> wr = iter.next();
                        
                        ObjectLoader objLoader = wr.get();
                        
                        // the object loader has been released somewhere else
                        if (objLoader == null) {
                            iter.remove();
                            numRemoved++;
                        } else {
                            // Locks are taken in the order INSTANCES, then the loader. Code run
                            // under a loader's lock, such as load() or a listener, that takes
                            // INSTANCES (for example by constructing a reviewed ObjectLoader)
                            // would take them in the opposite order.
                            synchronized (objLoader) {
                                // check for object expiration
                                if (objLoader.loadedObject != null && objLoader.isStale()) {
                                    objLoader.clear();
                                    numCleared++;
                                }
                            }
                        }
                    }
                    
                    if (log.isLoggable(Level.FINER)) log.finer("Reviewed "+ numInstances + " ObjectLoaders.  Removed " + numRemoved + " and cleared " + numCleared);
                }
                
                // Loaders that are also in INSTANCES are checked a second time here; by then they
                // are already cleared, so nothing more happens.
                synchronized (KEYED_INSTANCES) {

                    Iterator<Map.Entry<String, WeakReference<ObjectLoader>>> iter = KEYED_INSTANCES.entrySet().iterator();
                    while(iter.hasNext()) {
                        Map.Entry<String, WeakReference<ObjectLoader>> entry = iter.next();
                        WeakReference<ObjectLoader> weakRef = entry.getValue();
                        ObjectLoader objLoader = weakRef.get();

                        // the object loader has been released somewhere else
                        if (objLoader == null) {
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException.
                            iter.remove();
                        } else {
                            synchronized (objLoader) {
                                // check for object expiration
                                if (objLoader.loadedObject != null && objLoader.isStale()) {
                                    objLoader.clear();
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Unexpected exception while checking list of ObjectLoader instances for stale items.", t);
                t.printStackTrace();
            }
        }
    }
    
}
