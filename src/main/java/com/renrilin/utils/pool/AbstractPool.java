/*
 * Keeps a bounded pool of Poolable items made by copying one template item. checkout pops an idle
 * item from a stack, applies a config and records it in a map keyed by keyHash. checkin removes it
 * from that map and pushes it back, or destroys it when the pool is at capacity. Apart from
 * construction, the stack and map change only while the pool object's lock is held, and notifyAll
 * wakes blocked borrowers whenever grow or checkin pushes an item. A state field gates the work:
 * grow and checkout throw outside GOOD_STATE, checkin and retire do nothing, and start or
 * setState(GOOD_STATE) must run before items are made.
 */
package com.renrilin.utils.pool;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractPool implements Serializable
{

    private static final Logger log = Logger.getLogger(AbstractPool.class.getName());
    public static final int BAD_STATE = -1;
    public static final int STOP_STATE = 0;
    public static final int GOOD_STATE = 1;
    /**
     * Template that grow copies with getCopy(defaultConfig); clean destroys it along with the
     * pooled items.
     */
    protected Poolable item;
    /**
     * Idle items, last in first out, so the most recently returned item is handed out next.
     */
    protected Stack pool = new Stack();
    /**
     * Borrowed items keyed by keyHash(); this map's size plus the stack's size is the total
     * counted against maxSize.
     */
    protected Map checkedOut = new HashMap();
    protected int minSize = 0;
    protected int maxSize = 1;
    protected int state = BAD_STATE;
    /**
     * Config reapplied by checkout when no config is given, so one borrower's settings do not
     * carry over to the next.
     */
    protected HashMap defaultConfig;

    /**
     * How many more items to add to the stack
     *
     * @param number
     * @throws ConnectionFailedException
     */
    public void grow(int number) throws ConnectionFailedException
    {
        synchronized (this)
        {
            if (state != GOOD_STATE || item == null)
            {
                throw new ConnectionFailedException();
            }

            // Caps the request at the free capacity: with maxSize 5, 1 idle and 2 checked out,
            // count is 2, so grow(4) adds at most 2. A zero or negative number runs no iterations.
            int total = pool.size() + checkedOut.size();
            int count = maxSize - total;
            if (number > count)
            {
                number = count;
            }

            if (log.isLoggable(Level.INFO))
            {
                log.info("grow(): number=" + number + ", total=" + total +
                         ", maxSize=" + maxSize + ", checkedOut=" +
                         checkedOut.size());
            }

            Object copy = null;
            for (int i = 0; i < number; i++)
            {
                copy = null;

                try
                {

                    copy = item.getCopy(defaultConfig);
                }
                catch (Exception e)
                {
                    log.log(Level.WARNING, "AbstractPool: Exception making a copy...ignoring: " + e, e);
                }

                // a failed copy is skipped; a later checkout grows again
                if (copy != null)
                {
                    pool.push(copy);
                    // Wakes threads blocked in checkout's wait loop so one of them can take the
                    // new item.
                    this.notifyAll();
                }
            }
        }
    }

    /**
     * Return an item back to the pool. If the item is not found in the
     * checked-out pool, a warning is logged and the item is ignored. If the
     * pool is already full, the item is set to an invalid state instead of
     * being pushed back.
     *
     * @param returnedItem
     */
    public void checkin(Poolable returnedItem)
    {
        synchronized (this)
        {
            // Outside GOOD_STATE the returned item is neither stored nor destroyed; stopping
            // already ran clean, which emptied checkedOut.
            if (state == GOOD_STATE)
            {
                if (checkedOut.size() <= 0)
                {
                    log.warning("More items added than were checked out!");
                }
                else
                {
                    if (log.isLoggable(Level.FINE))
                    {
                        log.fine("checkin(): checkedOut=" + checkedOut.size());
                    }

                    // Items are matched by keyHash, so an item not borrowed from this pool, or
                    // already checked in, is dropped with a warning and left in its current state.
                    String mkey = returnedItem.keyHash();
                    if (!checkedOut.containsKey(mkey))
                    {
                        log.warning("checkin: returnedItem not found in pool");
                        returnedItem = null;
                    }
                    else
                    {

                        checkedOut.remove(mkey);
                        // Capacity is rechecked because setMaxSize may have lowered the cap while
                        // the item was out: with maxSize lowered to 2 and 3 out, after removal 2
                        // out plus 0 idle is not below 2, so the item is destroyed.
                        if (checkedOut.size() + pool.size() < maxSize)
                        {
                            pool.push(returnedItem);
                            this.notifyAll();
                        }
                        else
                        {
                            returnedItem.setState(false); // destroy it.
                        }
                    }
                }
            }
        }
    }

    /**
     * Get an item out of the pool. If the pool is empty and the maximum size
     * has not been reached, the pool grows by 1 from the original <b>item</b>
     * copy. Otherwise the method blocks until an item is checked back in. Any
     * time an item is added back to the stack, we notifyAll, so a waiter can
     * get the new connection.
     *
     * @throws ConnectionFailedException if the pool is not in a good state
     * @throws MaxConnectionsReachedException if a timeout expires while waiting
     */
    public Poolable checkout() throws ConnectionFailedException,
            MaxConnectionsReachedException
    {
        // A timeout of 0 means waiting without limit when the pool is full.
        return checkout(defaultConfig, 0);
    }

    public Poolable checkout(HashMap config) throws ConnectionFailedException,
            MaxConnectionsReachedException
    {
        return checkout(config, 0);
    }

    public Poolable checkout(long timeout) throws ConnectionFailedException,
            MaxConnectionsReachedException
    {
        return checkout(defaultConfig, timeout);
    }

    public Poolable checkout(HashMap config, long timeout)
            throws ConnectionFailedException, MaxConnectionsReachedException
    {
        synchronized (this)
        {
            if (state != GOOD_STATE)
            {
                throw new ConnectionFailedException("Connection unavailable.");
            }

            if (pool.isEmpty())
            {
                // Below capacity one item is made on demand; if the copy fails grow adds nothing,
                // and the second isEmpty check turns that into ConnectionFailedException instead
                // of waiting.
                if (pool.size() + checkedOut.size() < maxSize)
                {
                    grow(1);
                    if (pool.isEmpty())
                    {
                        throw new ConnectionFailedException("Connection unavailable.");
                    }
                }
                else
                {
                    long maxTime = 0;
                    long currTime = System.currentTimeMillis();
                    if (timeout > 0)
                    {
                        maxTime = timeout + currTime;
                        // A deadline past Long.MAX_VALUE overflows to a negative number, so it is
                        // clamped to wait effectively forever.
                        if (maxTime < 0)
                        {
                            maxTime = Long.MAX_VALUE;
                        }
                    }

                    // The loop covers spurious wakeups and other waiters taking the item that
                    // triggered notifyAll; wait releases the lock so checkin can run meanwhile.
                    while (pool.isEmpty())
                    {
                        try
                        {
                            log.warning("\n\n\n ******* checkout(): empty...waiting!");
                            if (timeout > 0)
                            {
                                // Waits only the time left until the deadline; currTime is
                                // refreshed after each empty wake, so repeated wakeups never
                                // stretch the total wait past timeout.
                                this.wait(maxTime - currTime);
                                if (pool.isEmpty())
                                {
                                    currTime = System.currentTimeMillis();
                                    if (currTime >= maxTime)
                                    {
                                        log.warning("\n\n\n ******* checkout(): timeout expired, throwing MaxConnectionsReachedException");
                                        throw new MaxConnectionsReachedException("Timeout");
                                    }
                                }
                            }
                            else
                            {
                                this.wait();
                            }

                            // The state is rechecked after each wake, since setState or stop may
                            // have changed it while this thread waited.
                            if (state != GOOD_STATE)
                            {
                                throw new ConnectionFailedException("Connection unavailable.");
                            }
                        }
                        catch (InterruptedException ie)
                        {
                            // Interruption is swallowed: the flag is cleared and the thread keeps
                            // waiting.
                            Thread.interrupted();
                        }
                    }
                }
            }

            if (log.isLoggable(Level.FINE))
            {
                log.fine("checkout(): total=" +
                         (pool.size() + checkedOut.size()) + ", pool size=" +
                         pool.size() + ", maxSize=" + maxSize +
                         ", checkedOut=" + checkedOut.size());
            }

            Poolable c = (Poolable) pool.pop();

            if (config != null)
            {
                c.updateConfig(config);
            }
            else
            {
                // A null config resets the item to the defaults captured in init.
                c.updateConfig(defaultConfig); // restore defaults
            }

            // Recorded by keyHash so checkin and retire can find it; that key must stay the same
            // while the item is out.
            checkedOut.put(c.keyHash(), c);
            return c;
        }
    }

    /**
     * Removes the item from the checked out pool without returning it to the
     * pool.
     */
    public void retire(Poolable item)
    {
        synchronized (this)
        {
            if (state == GOOD_STATE)
            {
                if (checkedOut.size() <= 0)
                {
                    log.warning("No items to retire!");
                }
                else
                {
                    String mkey = item.keyHash();
                    if (checkedOut.containsKey(mkey))
                    {
                        // The item is only forgotten, neither destroyed nor pushed back; freeing
                        // its slot lets a later checkout grow a replacement.
                        checkedOut.remove(mkey);
                    }
                }
            }
        }
    }

    /**
     * Checked out connections will be gone!
     *
     * @param state
     */
    public void setState(int state) throws ConnectionFailedException
    {
        synchronized (this)
        {
            // Only a real change acts, so calling setState(GOOD_STATE) twice does not grow twice.
            if (this.state != state)
            {
                this.state = state;
                switch (this.state)
                {
                    // STOP_STATE falls through to BAD_STATE; both destroy every idle and borrowed
                    // item and the template.
                    case STOP_STATE:;
                    case BAD_STATE:
                    {
                        clean();
                        break;
                    }
                    case GOOD_STATE:
                    {
                        try
                        {
                            // grow adds up to minSize items on top of those already idle, capped
                            // by maxSize; a failure is ignored and the state stays GOOD_STATE.
                            grow(minSize);
                        }
                        catch (Exception e)
                        {
                        }
                        break;
                    }
                    default:
                    {
                        throw new RuntimeException("Unknown State " + state);
                    }
                }
            }
        }
    }

    public int getState()
    {
        return state;
    }

    public int getMinSize()
    {
        return minSize;
    }

    public void setMinSize(int sz)
    {
        minSize = sz;
        if (maxSize < minSize)
            maxSize = minSize;

        synchronized (this)
        {
            // Only the shortfall is grown: minSize 3 with 1 idle and none out grows 2. A failure
            // moves the pool to BAD_STATE, which destroys all items.
            if (state == GOOD_STATE && checkedOut.size() + pool.size() < minSize)
            {
                try
                {
                    grow(minSize - (checkedOut.size() + pool.size()));
                }
                catch (Exception e)
                {
                    log.warning("Exception growing Pool to " + minSize);
                    try
                    {
                        setState(BAD_STATE);
                    }
                    catch (Exception be)
                    {
                        log.log(Level.SEVERE, "Exception setting pool state to bad!!!", be);
                    }
                }
            }
        }
    }

    public int getMaxSize()
    {
        return maxSize;
    }

    public void setMaxSize(int sz)
    {
        maxSize = sz;

        if (maxSize < minSize)
            minSize = maxSize;

        synchronized (this)
        {
            if (state == GOOD_STATE)
            {
                // Only idle items are destroyed; if more are checked out than the new maximum, the
                // loop stops at an empty stack and checkin destroys the excess as it comes back.
                while (checkedOut.size() + pool.size() > maxSize &&
                       !pool.isEmpty())
                {
                    Poolable item = (Poolable) pool.pop();
                    item.setState(false); // irrevocable destruction
                }
            }
        }
    }

    public void start(Poolable poolItem, int min, int max)
    {
        synchronized (this)
        {
            item = poolItem;

            minSize = min;
            // min is raised to at least 1 and max to at least min, so the pool can always hold one
            // item.
            if (minSize < 1)
            {
                minSize = 1;
            }

            maxSize = max;
            if (maxSize < minSize)
            {
                maxSize = minSize;
            }

            try
            {
                // GOOD_STATE is set before grow because grow throws in any other state; a failure
                // reverts to BAD_STATE without cleaning.
                state = GOOD_STATE;
                grow(minSize);
            }
            catch (Exception e)
            {
                log.log(Level.WARNING, "Caught Exception growing Pool", e);
                state = BAD_STATE;
            }
        }
    }

    public void stop()
    {
        synchronized (this)
        {
            state = STOP_STATE;
            // Unlike setState(STOP_STATE), this cleans even when the pool is already stopped.
            clean();
        }
    }

    public void clean()
    {
        synchronized (this)
        {
            if (pool != null)
            {
                while (!pool.isEmpty())
                {
                    ((Poolable) pool.pop()).setState(false);
                }
            }

            if (checkedOut != null)
            {
                // Keys are copied to an array first so entries can be removed from the map while
                // looping over them.
                Object[] ary = checkedOut.keySet().toArray();
                for (int i = 0; i < ary.length; i++)
                {
                    String mkey = (String) ary[i];
                    Poolable conn = (Poolable) checkedOut.get(mkey);
                    conn.setState(false);
                    checkedOut.remove(mkey);
                }

                if (item != null)
                {
                    // The template is destroyed too; start replaces it with its poolItem argument.
                    this.item.setState(false);
                }
            }
        }
    }

    /**
     * Leaves item null and state BAD_STATE, so start must be called before any checkout.
     */
    protected AbstractPool()
    {
    }

    protected AbstractPool(Poolable item)
    {
        this(item, 1);
    }

    protected AbstractPool(Poolable item, int minSize)
    {
        // With Integer.MAX_VALUE as the maximum the pool is effectively unbounded.
        this(item, minSize, Integer.MAX_VALUE);
    }

    protected AbstractPool(Poolable item, int minSize, int maxSize)
    {
        init(item, minSize, maxSize);
    }

    protected void init(Poolable item, int minSize, int maxSize)
    {
        if (minSize < 1)
        {
            log.warning("Minimum size must be at least 1");
            this.minSize = 1;
        }

        if (minSize > maxSize)
        {
            log.warning("Minimum size LARGER than maximum size, setting min to max");
            this.minSize = this.maxSize;
        }

        this.item = item;
        // A shallow copy taken once, so later changes to the template's own config map do not
        // alter the defaults.
        this.defaultConfig = new HashMap(this.item.getConfig());

        this.minSize = minSize;
        this.maxSize = maxSize;

        // The template itself is pushed, so it can be checked out like any copy.
        pool.push(item);

        try
        {
            // Called from a constructor, state still holds BAD_STATE here, so grow throws and only
            // a warning is logged; copies are made once start or setState(GOOD_STATE) runs.
            grow(minSize);
        }
        catch (Exception e)
        {
            log.log(Level.WARNING, "Caught Exception growing pool to minSize: ", e);
        }
    }
}
