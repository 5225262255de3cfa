package com.renrilin.queue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A first-in first-out queue that QueueWorkers take items from. removeFirst waits for an item;
 * after close it returns null and the workers stop.
 */
public class Queue<T> {

	private final LinkedList<T> items = new LinkedList<T>();

	private boolean closed = false;

	/**
	 * Adds the item at the end, or at the front when top is true.
	 * 
	 * @throws IllegalStateException if the queue is closed.
	 */
	public synchronized void add(T item, boolean top) {
		if (closed)
			throw new IllegalStateException("Queue is closed");
		if (top)
			items.addFirst(item);
		else
			items.addLast(item);
		notifyAll();
	}

	/**
	 * Waits until there is an item and removes it.
	 * 
	 * @return the first item, or null once the queue is closed (or the waiting thread is
	 *         interrupted).
	 */
	public synchronized T removeFirst() {
		while (items.isEmpty() && !closed) {
			try {
				wait();
			} catch (InterruptedException e) {
				// the interrupt is taken here: a worker that loops back waits again instead of spinning
				return null;
			}
		}
		if (closed)
			return null;
		return items.removeFirst();
	}

	public synchronized boolean remove(T item) {
		return items.remove(item);
	}

	public synchronized boolean contains(T item) {
		return items.contains(item);
	}

	public synchronized int size() {
		return items.size();
	}

	/**
	 * @return a copy of the items, first first.
	 */
	public synchronized List<T> getCopy() {
		return new ArrayList<T>(items);
	}

	/**
	 * @return a copy of at most num items from the front.
	 */
	public synchronized List<T> getCopy(int num) {
		return new ArrayList<T>(items.subList(0, Math.max(0, Math.min(num, items.size()))));
	}

	/**
	 * Empties the queue and wakes the waiting workers, which then stop.
	 */
	public synchronized void close() {
		closed = true;
		items.clear();
		notifyAll();
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	@Override
	public synchronized String toString() {
		return getClass().getSimpleName() + "[size=" + items.size() + ", closed=" + closed + "]";
	}
}
