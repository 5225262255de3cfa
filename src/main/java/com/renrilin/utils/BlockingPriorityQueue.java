package com.renrilin.utils;

import java.util.logging.Logger;

/**
 * BlockingQueue with priority support for enqueuing.
 */
public class BlockingPriorityQueue extends BlockingQueue {
	protected static final Logger log = Logger.getLogger(BlockingPriorityQueue.class.getName());


	/**
	 * The index of the last item in the list considered to be high priority.
	 */
	private int lastPriorityIndex = 0;


	public BlockingPriorityQueue() {
		super();
	}


	/**
	 * @param maxC
	 */
	public BlockingPriorityQueue(int maxC) {
		super(maxC);
	}


	/**
	 * Enqueue newItem at the front of the queue, after any earlier priority items.
	 * 
	 * (instead of the back by calling the normal enqueue method)
	 * 
	 * @param newItem
	 * @throws ClosedException
	 */
	public void enqueuePriority(Object newItem) throws ClosedException {
		this.enqueuePriority(newItem, 0);
	}


	/**
	 * Enqueue newItem at the front of the queue if room allows; otherwise it waits like {@link #enqueue(Object, long)}.
	 * 
	 * @param newItem
	 * @see #enqueue(Object, long)
	 * @throws ClosedException
	 */
	public void enqueuePriority(Object newItem, long waitTime) throws ClosedException {
		synchronized (this.monitor) {
			// The monitor lock is reentrant, so enqueue taking it again inside this block does not
			// block.
			this.enqueue(new PriorityItem(newItem), waitTime);
		}
	}


	/**
	 * @see com.renrilin.utils.BlockingQueue#addToList(java.lang.Object)
	 */
	protected final boolean addToList(Object newItem) {
		boolean added = false;
		int index = -1;

		// If the item is a priority item, record the index and unwrap
		if (newItem instanceof PriorityItem) {
			// An empty list holds no priority items, as after dequeueAll.
			if (this.items.isEmpty()) {
				this.lastPriorityIndex = 0;
			}
			// Capture the current value and then increment to the next index.
			// Thus consecutive priority items in the list will be in FIFO order.
			index = this.lastPriorityIndex;

			// Get the actual item
			newItem = ((PriorityItem)newItem).item;
		}

		if (this.hasRoom(newItem)) {
			this.incrementQueueSize(newItem);

			// Add the item to the list at the appropriate index
			if (index > -1) {
				// E.g. with priority items at 0 and 1 and normal items after them, the next
				// priority item goes to index 2, ahead of every normal item.
				this.items.add(index, newItem);
				this.lastPriorityIndex++;
			}
			else {
				this.items.add(newItem);
			}

			added = true;
		}

		return added;
	}

	/**
	 * Wrapper class for items to be inserted in priority order.
	 */
	public static class PriorityItem {
		public Object item;


		public PriorityItem(Object item) {
			this.item = item;
		}
	}


	/**
	 * Called right after the front item is removed and before a waiting item is added, so the
	 * boundary moves back by the one item removed.
	 * 
	 * @see com.renrilin.utils.BlockingQueue#decrementQueueSize(java.lang.Object)
	 */
	protected void decrementQueueSize(Object queued) {
		super.decrementQueueSize(queued);
		if (this.lastPriorityIndex > 0) {
			this.lastPriorityIndex--;
		}
	}
}
