package com.renrilin.utils;

import java.util.AbstractQueue;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Simple priority queue with key updates. The priority/sorting order of the items in the queue
 * cannot be modified once the item is in the queue. However entries can be removed using
 * {@link #remove(String)}. Items implement {@link IKeyedPriorityQueueItem}.
 *
 * @param <T> the queue item type
 */
public class KeyedPriorityQueue<T extends IKeyedPriorityQueueItem> extends AbstractQueue<T> {

    /**
     * Both structures hold the same items, and every change goes through offer and remove(String)
     * to keep them in step. Order comes from the items' natural ordering.
     */
    private final Map<String, T> queueItems = new HashMap<String, T>();
    private final SortedSet<T> prioritySet = new TreeSet<T>();


    public KeyedPriorityQueue() {
    }

    /**
     * An item whose key is already queued replaces the old one; this is how a priority is updated.
     */
    public boolean offer(T item) {
        remove(item.getKey());
        queueItems.put(item.getKey(), item);
        prioritySet.add(item);
        return true;
    }

    public T poll() {
        if(size() == 0) {
            return null;
        }

        T first = prioritySet.first();
        remove(first.getKey());
        return first;
    }

    public T peek() {
        if(size() == 0) {
            return null;
        }

        return prioritySet.first();
    }

    public T remove(String key) {
        if(queueItems.containsKey(key)) {
            T removed = queueItems.remove(key);
            prioritySet.remove(removed);
            return removed;
        }

        return null;
    }

    public T get(String key) {
        if(queueItems.containsKey(key)) {
            T item = queueItems.get(key);
            return item;
        }

        return null;
    }

    public Iterator<T> iterator() {
        // Iterates a copy in hash order, not priority order. Removing through it also removes the
        // item from the queue.
        Set<T> clonedPrioritySet = new HashSet<T>(prioritySet);
        final Iterator<T> copyIterator = clonedPrioritySet.iterator();
        return new Iterator<T>() {
            private T current;

            public boolean hasNext() {
                return copyIterator.hasNext();
            }

            public T next() {
                current = copyIterator.next();
                return current;
            }

            public void remove() {
                copyIterator.remove();
                KeyedPriorityQueue.this.remove(current.getKey());
            }
        };
    }

    /**
     * Counts distinct keys.
     */
    public int size() {
        return queueItems.size();
    }

    public String toString() {
        return "KeyedPriorityQueue [queueItems=" + queueItems + ", prioritySet=" + prioritySet + "]";
    }
}
