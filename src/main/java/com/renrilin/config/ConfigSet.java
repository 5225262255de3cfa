package com.renrilin.config;

import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Sorted set of config components. Items must implement ConfigComparable.
 */
public class ConfigSet<E extends IConfigComponent> {

	private static final long serialVersionUID = -5548463403047066332L;

	/**
	 * Ordered and de-duplicated by the elements' compareTo, not equals.
	 */
	protected final TreeSet<E> set = new TreeSet<E>();

	public synchronized boolean add(E o) {
		// Make sure we add objects that comply to the ConfigComparable interface
		assert o instanceof ConfigComparable<?> : "ConfigSet item must be ConfigComparable - o=" + o;
		return set.add(o);
	}

	public synchronized boolean remove(E o) {
		// Make sure we remove objects that comply to the ConfigComparable interface
		assert o instanceof ConfigComparable<?> : "ConfigSet item must be ConfigComparable - o=" + o;
		return set.remove(o);
	}

	public synchronized void clear() {
		set.clear();
	}

    public synchronized void replace(E o) {
        // Replace the element that compares equal to this one
        ConfigComparable<?> c = (ConfigComparable<?>)o;
        if (c.isComparableValid()) {
            // TreeSet.add keeps an element that compares equal, so it must be removed first for
            // the new one to take its place. Nothing is changed when isComparableValid is false.
            set.remove(o);
            set.add(o);
        }
    }

	public synchronized int size() {
		return set.size();
	}

	public synchronized List<IConfigComponent> list() {
		// Copy taken under the lock, so later changes to the set do not affect it.
		return new ArrayList<IConfigComponent>(set);
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
		buffer.append("set = ").append(set);
		buffer.append("]");
		return buffer.toString();
	}
}
