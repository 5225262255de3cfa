/*
 * Lends out copies of MultiPoolable prototypes, keeping one stack of idle copies per key returned
 * by mpHashValue. All sub-pools share one limit: idle copies across every stack plus the
 * checkedOut count may not exceed maxSize. checkout pops from the requested stack, making a new
 * copy when the limit allows, otherwise evicting an idle copy from the fullest stack through
 * tryRelease, and otherwise waiting until checkin or grow calls notify. checkin pushes an item
 * back onto its key's stack, while retire only gives up its slot. Shared state is read and changed
 * while holding the instance monitor.
 */
package com.renrilin.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/** A pool for multiple Objects
 *
 * This class allows multiple objects to be checked out of one pool.
 * It is important to only pass sub pools of the same type to this
 * pool. In other words, pass a 'MySubObject', not a 'MySubObjectOne'
 * and a 'MySubObjectTwo'.
 */
public class MultiPool {
  private static final Logger log = Logger.getLogger(MultiPool.class.getName());
  
  /**
   * Pairs a prototype with its idle copies; the prototype itself is never pushed, only copied
   * through getCopy.
   */
  private class MultiPoolValue {
    public MultiPoolable item;
    public Stack pool;
    
    public MultiPoolValue(MultiPoolable item, Stack pool) {
      this.item = item;
      this.pool = pool;
    }    
  }
  
  /**
   * getCopy results must also implement MultiPoolable, since tryRelease casts pooled objects to
   * this type and checkin keys them by mpHashValue.
   */
  public interface MultiPoolable {
    public Object getCopy() throws Exception;
    public void release();
    public String mpHashValue();
  }
  
  private final Map pool = new HashMap();
  private final int maxSize;
  /**
   * Objects lent and not yet checked in or retired, counted across all sub-pools.
   */
  private int checkedOut;
  /**
   * Key of the constructor's prototype, used when checkout gets a null key and by grow(int).
   */
  private String defaultHash = null;

  public MultiPool(MultiPoolable item) {
    this(item, 1);
  }
  
  public MultiPool(MultiPoolable item, int initSize) {
    this(item, initSize, Integer.MAX_VALUE);
  }

  /**
   * initSize must lie in 1..maxSize; the constructor's item becomes the default sub-pool and gets
   * initSize copies at once.
   */
  public MultiPool(MultiPoolable item, int initSize, int maxSize) {
    if (initSize < 1) {
      throw new RuntimeException("Initial size must be AT LEAST 1!");
    }
    
    if (initSize > maxSize) {
      throw new RuntimeException("Initial size LARGER than maximum size!");
    }
    
    this.maxSize = maxSize;
    
    MultiPoolValue mpv = new MultiPoolValue(item, new Stack());
    this.defaultHash = mpv.item.mpHashValue();
    pool.put(defaultHash, mpv);
    
    grow(initSize);
  }
  
  /**
   * A key already present is ignored; the new sub-pool starts empty and is filled on demand by
   * checkout.
   */
  public void addSubPool(MultiPoolable item) {
    if (pool.containsKey(item.mpHashValue())) {
      return;
    }
    
    MultiPoolValue mpv = new MultiPoolValue(item, new Stack());
    pool.put(mpv.item.mpHashValue(), mpv);
  }
  
  /** Get the size of the pool */
  private int size() {
    // Counts idle copies only; callers add checkedOut before comparing against maxSize.
    int retval = 0;
    Iterator it = pool.keySet().iterator();
    while (it.hasNext()) {
      Object key = it.next();
      MultiPoolValue mpv = (MultiPoolValue) pool.get(key);
      retval += mpv.pool.size();
    }
    return retval;
  }

  /** Grow the pool size */
  public void grow(int number) {
    grow(number, defaultHash);
  }
  
  public void grow(int number, String hash) {
    synchronized (this) {
      // An unknown key is ignored; a null key means one copy for each sub-pool in turn.
      if ((hash != null) && !pool.containsKey(hash)) {
        return;
      }
      
      int total = size() + checkedOut;
      
      // The request is cut to the room left, e.g. maxSize 2 with one idle copy and none lent turns
      // grow(3) into one copy; at the limit it becomes zero.
      if (total + number > maxSize) {
        number = maxSize - total;
      }

      if (log.isLoggable(Level.INFO)) {
        log.info("grow(): number=" + number +
               ", total=" + total + ", maxSize=" + maxSize +
               ", checkedOut=" + checkedOut);
      }
      
      if (hash == null) {
        Iterator it = pool.keySet().iterator();
        // The loop also ends when the keys run out, so at most one copy is added per sub-pool.
        for (int i = 0; i < number && it.hasNext(); i ++) {
          if (!it.hasNext()) {
            it = pool.keySet().iterator();
          }
          MultiPoolValue mpv = (MultiPoolValue) pool.get(it.next());
          Object copy = null;
          try {
              log.log(Level.INFO, "mpv:"+mpv);
            copy = mpv.item.getCopy();
          } catch (Exception e) {
            log.log(Level.WARNING, "Pool: Exception making a copy...ignoring" + e, e);
            continue;
          }
          if (copy != null) {
            mpv.pool.push(copy);
            notify();
          }
        }
      } else {
        MultiPoolValue mpv = (MultiPoolValue) pool.get(hash);
        for (int i = 0; i < number; i ++) {
          Object copy = null;
          try {
            copy = mpv.item.getCopy();
          } catch (Exception e) {
            log.log(Level.WARNING, "Pool: Exception making a copy...ignoring" + e, e);
            // A failed copy still uses up one of the requested number.
            continue;
          }
          if (copy != null) {
            mpv.pool.push(copy);
            notify();
          }
        }
      }
    }
  }

  /** Checkin an object that has been checked out */
  public synchronized void checkin(MultiPoolable returnedItem) {
    checkedOut--;
    
    if (checkedOut < 0) {
      throw new RuntimeException("More items added than were checked out!");
    }
    
    if (log.isLoggable(Level.FINE)) {
      log.fine("checkin(): checkedOut=" + checkedOut);
    }
    
    MultiPoolValue mpv = (MultiPoolValue) pool.get(returnedItem.mpHashValue());
    
    if (mpv == null) {
      throw new RuntimeException("I don't know about the item you tried to check in!");
    }
    
    mpv.pool.push(returnedItem);
        
    // The lock is already held, so this block only re-enters it to call notify, waking one waiter
    // in checkout.
    synchronized (this) {
      notify();
    }
  }

  /** Checkout an object to use in the pool */
  public Object checkout() {
    return checkout(null);
  }
  
  public Object checkout(String hash) {
    synchronized (this) {
      // A null key means the default sub-pool; an unknown key yields null without lending
      // anything.
      if (hash == null) {
        hash = defaultHash;
      }
      
      if (!pool.containsKey(hash)) {
        return null;
      }
      
      MultiPoolValue mpv = (MultiPoolValue) pool.get(hash);
                  
      if (mpv.pool.isEmpty()) {
        if (size() + checkedOut >= maxSize) {
          // At the limit, room is made by evicting an idle copy from another, fuller stack, then
          // one copy of this key's prototype is made.
          if (tryRelease()) {
            grow(1,hash);
          } else {
            while (mpv.pool.isEmpty()) {
              try {
                  log.warning("\n\n\n ******* checkout(): empty...waiting!");                  
                  // wait releases the monitor until checkin or grow notifies; if the stack is
                  // still empty on waking, eviction is tried again, since the freed object may
                  // belong to another key.
                  wait();
                  if (mpv.pool.isEmpty()) {
                      if (tryRelease()) {
                          grow(1,hash); // TODO add notify in release code? Is deadlock possible if all items are in use by others?
                          break;
                      }                  
                  }
              } catch (InterruptedException ie) {
                // An interrupt is swallowed and the thread keeps waiting.
                Thread.interrupted();
              }              
            }
          }
        } else {
          grow(1,hash);
        }
      }
      
      if (log.isLoggable(Level.FINE)) {
        log.fine("checkout(): total=" + (size() + checkedOut) + ", pool size=" + size() + ", maxSize="
            + maxSize + ", checkedOut=" + checkedOut);
      }
      
      Object popped = mpv.pool.pop();
      // Only a pop counts as lent; copies made by grow stay idle until popped.
      checkedOut++;
      
      return popped;
    }
  }
    
  private boolean tryRelease() {
      boolean retval = false;
    // Keys are negated stack sizes so the first entry is the fullest stack; equal sizes overwrite,
    // keeping the one seen last. E.g. sizes 0 and 3 give keys 0 and -3, so the stack of 3 loses
    // its top copy.
    TreeMap pmap = new TreeMap();
    Iterator it = pool.keySet().iterator();
    while (it.hasNext()) {
        MultiPoolValue mpv = (MultiPoolValue) pool.get(it.next());
        Integer cnt = new Integer(-mpv.pool.size());
        pmap.put(cnt, mpv);
    }
    // A first key of zero means every stack is empty, so nothing is freed and false is returned.
    if (((Integer)pmap.firstKey()).intValue() < 0) {
        // release the last element of the MP with maximum size
        MultiPoolValue retpool = (MultiPoolValue)pmap.get(pmap.firstKey());
        // Index size-1 is the top of a Stack, the copy pushed most recently.
        MultiPoolable mpo = (MultiPoolable)retpool.pool.get(retpool.pool.size()-1);
        mpo.release();
        retpool.pool.removeElementAt(retpool.pool.size()-1);
        retval = true;
    }
      return retval;
  }

  /** Retire an item that is checked out
   *  Note: This is very different from a checkin. Using this function will
   *  decrease the pool size for good. Use only when you receive something
   *  inherently broken from the pool.
   */
  public void retire() {
    synchronized (this) {
      // Only the lent count drops; the retired object is not pooled again, so its slot is free for
      // a later grow.
      checkedOut--;
      if (checkedOut < 0) {
        throw new RuntimeException("No items to retire!");
      }
    }
  }  
  
  /**
   * Demo worker: checks out from its key, where null means the default, holds the object until a
   * line is read from standard input, then checks it in.
   */
  private static class TestThread implements Runnable {
    private final String name;
    private final MultiPool pool;
    private final String hash;
    
    public TestThread(String name, MultiPool pool) {
      this(name, pool, null);
    }
    
    public TestThread(String name, MultiPool pool, String hash) {
      this.name = name;
      this.pool = pool;
      this.hash = hash;
    }
    
    public void run() {
      try {
        TestItem item = (TestItem) pool.checkout(hash);
        System.out.println("Thread[" + name + "]: got an item from the pool - item=" + item);
        System.out.println("Thread[" + name + "]: Hit enter to check item in...");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        in.readLine();
        System.out.println("Thread[" + name + "]: Checking item into pool"); 
        pool.checkin(item);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }    
  }
  
  /**
   * Demo prototype keyed by its data string; release clears data.
   */
  private static class TestItem implements MultiPoolable {
    public String data;
    
    public Object getCopy() {
      TestItem copy = new TestItem();
      copy.data = data;
      return copy;
    }
    
    public String toString() {
      return "" + this.hashCode();
    }
    
    public String mpHashValue() {
      return data;
    }
    
    public void release() {
      data = null;
    }
  }
 
  public static void main(String[] args) {
    TestItem item = new TestItem();
    TestItem item2 = new TestItem();
    item.data = "data";
    item2.data = "other data";
    // A limit of two is shared by both sub-pools, so of the six threads at most two hold objects
    // at once; the rest wait in checkout until an Enter press leads to a checkin.
    MultiPool pool = new MultiPool(item, 1, 2);
    pool.addSubPool(item2);
        
    new Thread(new TestThread("test1", pool)).start();
    new Thread(new TestThread("test1a", pool, item2.mpHashValue())).start();
    
    new Thread(new TestThread("test2", pool)).start();
    new Thread(new TestThread("test2a", pool, item2.mpHashValue())).start();
    
    new Thread(new TestThread("test3", pool)).start();
    new Thread(new TestThread("test3a", pool, item2.mpHashValue())).start();
  }
}
