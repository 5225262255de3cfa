/*
 * Measures wall-clock milliseconds from construction or reset until stop, and reports the running
 * time while the watch is not stopped.
 */
package com.renrilin.utils;

import java.io.Serializable;

public class Stopwatch implements Serializable {
	
	private static final long serialVersionUID = 7858948392265953213L;
	
    private long start;
	private long stop; 
	/**
	 * -1 marks a watch that has not been stopped since the last reset.
	 */
	private long elapsed = -1;

	public Stopwatch() {
		reset();
	}
	
	/**
	 * Restarts timing and returns the -1 running marker.
	 */
	public long reset() {
		start = System.currentTimeMillis();
		elapsed = -1;
		return elapsed;
	}
	
	/**
	 * Measures from the last reset, so calling stop again later gives a longer time.
	 */
	public long stop() {
		stop = System.currentTimeMillis();
		elapsed = stop - start; 
		return elapsed;
	}
	
	/**
	 * Returns the time elapsed in milliseconds.
	 * @return time elapsed in ms. If the current clock is never stopped, then returns the current elapsed time.
	 */
	public long getElapsed(){
		if (elapsed == -1) {
			return System.currentTimeMillis() - start;
		}
		return elapsed;
	}
	
    public String toString()
    {
        // Formatting is left to Time, applied to the elapsed value, whether live or stopped.
        return (Time.getLoggingElapsedTimeShortString(getElapsed()));
    }
	
	public static void main(String[] args) throws Exception {
		System.out.println("starting stop watch and sleeping for 1500ms");
		Stopwatch stopw = new Stopwatch();
		Thread.sleep(1500);
		System.out.println("Total elapsed time is " + stopw.stop() + "ms");
		System.out.println("Friendly name test " + stopw);
		stopw = new Stopwatch();
		System.out.println("starting stop watch and sleeping for 4500ms");
		Thread.sleep(4500);
		System.out.println("Total elapsed time is " + stopw.stop() + "ms");
		System.out.println("Friendly name test " + stopw);
	}
}
