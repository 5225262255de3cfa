package com.renrilin.config;

/**
 * A config component that a ConfigSet keeps in order and tells apart by compareTo.
 */
public interface ConfigComparable<T> extends Comparable<T> {

	/**
	 * @return true when the component holds the values compareTo needs.
	 */
	boolean isComparableValid();
}
