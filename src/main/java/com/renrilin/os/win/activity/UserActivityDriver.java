/*
 * Reports when the Windows user last gave input, by calling User32's GetLastInputInfo through
 * JNIWrapper into one reused LASTINPUTINFO structure. A UserActivityWatcher polls
 * getLastActivityTimeInMs to report active and idle changes, and main runs such a watcher with
 * logging listeners and never returns.
 */
package com.renrilin.os.win.activity;

import com.renrilin.activity.IUserActivityDriver;
import com.renrilin.activity.IUserActivityListener;
import com.renrilin.activity.UserActivityWatcher;
import com.renrilin.logging.Format42;
import com.renrilin.test.TestLibPath;
import com.jniwrapper.Bool;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.ui.User32;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UserActivityDriver implements IUserActivityDriver {
	// LASTINPUTINFO data structure
	private final LastInputInfoStructure lastInput = new LastInputInfoStructure();

	/**
	 * Mirrors LASTINPUTINFO: a 4-byte size field that must hold the structure's total size, 8,
	 * followed by a 4-byte tick count of the last input.
	 */
	private class LastInputInfoStructure extends Structure {
		private final UInt size = new UInt(8);
		private final UInt32 time = new UInt32();

		public LastInputInfoStructure() {
			init(new Parameter[] { size, time });
		}

		public long getTime() {
			return time.getValue();
		}
	}

	public static boolean isAvailable() {
		UserActivityDriver uad = new UserActivityDriver();
		// A zero tick count is taken to mean the call does not work on this system.
		boolean available = uad.getLastActivityTimeInMs() > 0L;
		return available;
	}

	public long getLastActivityTimeInMs() {
		Pointer ptr = new Pointer(lastInput);
		Bool result = new Bool();
		// The Bool result is not examined; the time is read from the structure the call filled in.
		User32.getInstance().getFunction("GetLastInputInfo").invoke(result, ptr);
		// The value is the system tick count in milliseconds at the last input, not a wall-clock
		// time.
		long time = lastInput.getTime();
		return time;
	}

	public static void main(String[] args) {
		TestLibPath.addTestDir();
		Format42.start(Level.FINER);
		final Logger log = Logger.getLogger(UserActivityDriver.class.getName());

		UserActivityWatcher test = new UserActivityWatcher(new UserActivityDriver());
		test.addListener(new IUserActivityListener() {
			public void active() {
				log.info("User is ACTIVE");
			}

			public void idle() {
				log.info("User is IDLE");
			}
		});
		long idleDelay = 5000;
		long idleSampleRate = 100;
		long activeSampleRate = 1000;
		test.start(idleDelay, idleSampleRate, activeSampleRate);
		// The monitor is local and never notified, so the main thread blocks here while the
		// watcher's callbacks log state changes.
		Object[] monitor = new Object[] {};
		synchronized (monitor) {
			try {
				monitor.wait();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
