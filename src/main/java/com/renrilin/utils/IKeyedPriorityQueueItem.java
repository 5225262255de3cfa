/*
 * Queue items are ordered by compareTo and looked up by getKey.
 */
package com.renrilin.utils;

/**
 * An item of a KeyedPriorityQueue: ordered by its natural ordering and found by its key.
 */
public interface IKeyedPriorityQueueItem extends Comparable<IKeyedPriorityQueueItem> {

    String getKey();
}
