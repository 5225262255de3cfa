/*
 * Contract of a check-then-apply step, with both methods given the running CPService; run returns
 * nothing and reports no outcome.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;

/**
 * One upgrade step run by UpgradeManager. run is called only when isAlreadyApplied returns false.
 */
public interface IUpgrade {

    public boolean isAlreadyApplied(CPService cpS);

    public void run(CPService cpS);
}
