/*
 * Runs a JFace Action on a display's UI thread, either queued with asyncExec so the caller returns
 * at once, or with syncExec so the caller waits until it finishes.
 */
package com.renrilin.swt.util;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

/**
 * Utility class to manage SWT events synchronously and asynchronously.
 * 
 * 
 */
public class ActionManager {

	/**
	 * Display.getCurrent() is null off a UI thread, so the one-argument forms need to be called
	 * from one.
	 */
	public static void run(Action action) {
		ActionManager.run(Display.getCurrent(), action);
	}

	public static void run(Display display, final Action action) {
		display.asyncExec(new Runnable() {
			public void run() {
				action.run();
			}
		});
	}

	public static void runSynch(Action action) {
		ActionManager.runSynch(Display.getCurrent(), action);
	}

	public static void runSynch(Display display, final Action action) {
		display.syncExec(new Runnable() {
			public void run() {
				action.run();
			}
		});
	}
}
