package com.renrilin.watcher;

/**
 * A check that the SystemWatcher runs again and again.
 */
public interface ISystemCheck {

	/**
	 * @return the milliseconds to wait before the next run of the check.
	 */
	long getDelay();

	/**
	 * Runs the check.
	 * 
	 * @return false to be removed from the watcher, true to run again.
	 */
	boolean performCheck();
}
