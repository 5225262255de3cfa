/*
 * Keeps, separately for each thread, a tree of named timers that add up run counts and total,
 * minimum and maximum durations in milliseconds. start either resumes a top-level timer of that
 * name or goes into a named child of the running timer, creating it if it is absent. stop must
 * name the running timer; it folds the elapsed time into that timer's stats and makes the parent
 * current again. reset drops the calling thread's tree, and SubTimer.toString prints a subtree as
 * indented lines.
 */
package com.renrilin.stats;

import com.renrilin.lang.ThreadUtils;
import com.renrilin.utils.Formatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NestedTimer {

	/**
	 * Each thread lazily gets its own NestedTimer, so threads never share a current pointer or a
	 * tree.
	 */
	private static final ThreadLocal<NestedTimer> TIMERS = new ThreadLocal<NestedTimer>() {

		@Override
		protected NestedTimer initialValue() {
			return new NestedTimer();
		}

	};

	/**
	 * This is the deepest running timer; null means nothing is running, so the next start looks in
	 * topLevel.
	 */
	private SubTimer current;
	private Map<String, SubTimer> topLevel = new HashMap<String, SubTimer>();

	public static void start(String name) {
		NestedTimer timer = TIMERS.get();
		if (timer.current == null) {
			SubTimer subTimer = timer.topLevel.get(name);
			if (subTimer == null) {
				timer.current = new SubTimer(name, 0);
				timer.topLevel.put(name, timer.current);
			} else {
				timer.current = subTimer;
				timer.current.restart();
			}
		} else {
			// A nested start reuses the existing child of that name, so repeated calls in a loop
			// add up in one node.
			timer.current = timer.current.startChild(name);
		}
	}

	public static SubTimer stop(String name) {
		NestedTimer timer = TIMERS.get();
		// Calls must nest strictly: stopping "op-1" while "op-2" is current throws and leaves
		// current unchanged.
		if (!timer.current.getName().equals(name)) {
			throw new IllegalStateException("Error, " + name + " is not the current timer: " + timer.current.getName());
		}
		SubTimer temp = timer.current;
		temp.stop();
		// Top-level timers have a null parent, so stopping one makes the next start look in
		// topLevel again.
		timer.current = temp.parent;
		return temp;
	}

	public static void reset() {
		NestedTimer timer = TIMERS.get();
		timer.current = null;
		timer.topLevel.clear();
	}

	public static class SubTimer {

		private int level;
		private String name;
		private long startTime;
		private long duration = 0;
		private long maxDuration = 0;
		/**
		 * It starts at Long.MAX_VALUE so that the first stop always lowers it.
		 */
		private long minDuration = Long.MAX_VALUE;
		private long runCount = 0;

		public SubTimer getParent() {
			return parent;
		}

		private SubTimer parent;
		private List<SubTimer> children = new ArrayList<SubTimer>();

		protected SubTimer(String name, int level) {
			this.startTime = System.currentTimeMillis();
			this.name = name;
			this.level = level;
		}

		protected void restart() {
			startTime = System.currentTimeMillis();
		}

		protected SubTimer startChild(String name) {
			for (SubTimer child : children) {
				if (child.getName().equals(name)) {
					// Only the start time is reset; duration, run count, min and max carry over
					// across runs.
					child.startTime = System.currentTimeMillis();
					return child;
				}
			}
			SubTimer child = new SubTimer(name, level + 1);
			children.add(child);
			child.parent = this;
			return child;
		}

		protected void stop() {
			long millis = System.currentTimeMillis() - startTime;

			if (millis > maxDuration) {
				maxDuration = millis;
			}
			if (millis < minDuration) {
				minDuration = millis;
			}
			duration += millis;
			// A zero start time is what isStopped reads as stopped.
			startTime = 0;
			runCount++;
		}

		public boolean isStopped() {
			return startTime == 0;
		}

		public long getElapsed() {
			// While running for the first time, report the time since start
			if (startTime > 0 && duration < 1) {
				return System.currentTimeMillis() - startTime;
			} else {
				return duration;
			}
		}

		@Override
		public String toString() {
			StringBuilder str = new StringBuilder();
			toString(str);
			return str.toString();
		}

		public void toString(StringBuilder str) {
			int i = 0;
			// A top-level timer (level 0) gets no indent, and each deeper level adds two spaces.
			while (i++ < level) {
				str.append("  ");
			}
			String displayName = Formatter.padRight(name, 30);
			// Names longer than 30 characters are cut to 30 so that the run-count column lines up.
			if (displayName.length() > 30) {
				displayName = displayName.substring(0, 30);
			}
			String runCountString = Formatter.padLeft(String.valueOf(runCount), 4);
			str.append(displayName).append(runCountString);
			if (runCount > 1) {
				// This is integer division, so 3 runs totalling 100 ms print as 33ms.
				long avgDuration = (duration / runCount);
				str.append(" runs, time: ").append(avgDuration).append("ms (avg)");
				str.append(", max: ").append(maxDuration).append("ms");
				str.append(", min: ").append(minDuration).append("ms\n");
			} else {
				str.append(" run  ").append(duration).append("ms\n");
			}
			for (SubTimer child : children) {
				child.toString(str);
			}
		}

		public String getName() {
			return name;
		}

	}

	public static void main(String[] args) {
		int i = 0;
		// i runs from 1 to 10, and the reset at i == 5 discards earlier stats, so the last
		// printout shows "total" with 6 runs and "op-2-1" with 60.
		while (i++ < 10) {
			if (i == 5) {
				reset();
			}
			start("total");
			ThreadUtils.delay(10);
			start("op-1");
			ThreadUtils.delay(10);
			stop("op-1");
			start("op-2");
			ThreadUtils.delay(10);
			int j = 0;
			while (j++ < 10) {
				start("op-2-1");
				ThreadUtils.delay(10);
				stop("op-2-1");
				start("op-2-2");
				ThreadUtils.delay(10);
				stop("op-2-2");
			}
			stop("op-2");
			System.out.println(stop("total"));
		}

		start("top");
		try {
			// A wrong name while "top" is current must throw IllegalStateException; reset then
			// clears the leftover "top" timer.
			stop("BOGUS");
			throw new IllegalArgumentException("Oops, IllegalStateException was not thrown");
		} catch (IllegalStateException e) {
			reset();
			System.out.println("Expected exception: " + e.getMessage());
		}

	}
}
