/*
 * Static entry points that log a message through SystemOut and then pass stop and main calls on to
 * CPService.
 */
package com.ixlatra.service;

import com.renrilin.logging.SystemOut;

import java.util.logging.Level;

public class CrashPlanService { 

	public static void stop() {
		SystemOut.log(Level.INFO, CrashPlanService.class, "stop", "CrashPlanService wrapper stop() called");
		CPService.stop();
	}

	public static void main(String args[]) {
		SystemOut.log(Level.INFO, CrashPlanService.class, "main", "CrashPlanService wrapper main() called");
		CPService.main(args);
	}
}
