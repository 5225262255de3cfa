/*
 * Single-method hook that is given the running CPService; any exception it throws passes to the
 * caller.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;

/**
 * Optional class named by "preflightClassname" in a downloaded upgrade's upgrade.properties. PatchManager loads it
 * from the upgrade folder and executes it before the patch is applied.
 */
public interface IPreflight {

    public void execute(CPService app) throws Exception;
}
