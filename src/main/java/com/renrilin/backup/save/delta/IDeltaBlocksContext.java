/*
 * Because it extends Control, a context can be passed wherever a Control is expected; the four
 * Duration getters give separate timers for reading, delta, compression and encryption.
 */
package com.renrilin.backup.save.delta;

import com.renrilin.backup.save.Duration;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;

/**
 * What a delta block stream needs from the backup that drives it: the object being backed up, a
 * check that stops or throttles the work, and the timers of the stages.
 */
public interface IDeltaBlocksContext extends Control {

	/**
	 * @return the object being backed up (the file to-do)
	 */
	Object getData();

	/**
	 * @throws ControlException when the backup must stop
	 */
	void check() throws ControlException;

	Duration getReadDuration();

	Duration getDeltaDuration();

	Duration getCompressDuration();

	Duration getEncryptDuration();
}
