package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.renrilin.backup.BackupConfig;
import com.renrilin.backup.retention.LimitVersionOverTimeRetentionPolicy;

import java.util.logging.Logger;

/**
 * Replaces the old unlimitedVersions/maxVersions settings with the four per-period intervals of a
 * LimitVersionOverTimeRetentionPolicy, then nulls the old items.
 */
public class UpgradeM23RetentionPolicy implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM23RetentionPolicy.class.getName());
    private static final String NAME = UpgradeM23RetentionPolicy.class.getSimpleName();

    @Override
    public boolean isAlreadyApplied(CPService app) {
        BackupConfig bc = app.getConfig().serviceBackup.backup;
        
        boolean oldExists = bc.unlimitedVersions.getValue() != null;
        oldExists |= bc.maxVersions.getValue() != null;
        // Compared against a freshly built policy. Any non-default intervals count as already
        // migrated, even if the old items remain.
        boolean defaultRetention = new LimitVersionOverTimeRetentionPolicy().equals(bc.getVersionRetentionPolicy());
        
        // not applied while the old items exist and the policy is still default retention
        boolean applied =  !oldExists || !defaultRetention;
        
        log.info(NAME + ".isAlreadyApplied - applied=" + applied);

        return applied;
    }

    @Override
    public void run(CPService app) {
        log.info("Applying " + NAME);
        boolean proClient = app.getConfig().channelPartner.getValue();
        BackupConfig bc = app.getConfig().serviceBackup.backup;
        
        // A null value counts as not unlimited and avoids unboxing a null Boolean.
        boolean unlimited = bc.unlimitedVersions.getValue() != null && bc.unlimitedVersions.getValue();
        
        // init a new retention policy
        LimitVersionOverTimeRetentionPolicy policy = new LimitVersionOverTimeRetentionPolicy();
        
        // a pro client uses the first version interval for every period
        if (proClient) {
            policy.setLastWeekInterval(BackupConfig.VERSION_INTERVALS[0]);
            policy.setLastNinetyDaysInterval(BackupConfig.VERSION_INTERVALS[0]);
            policy.setLastYearInterval(BackupConfig.VERSION_INTERVALS[0]);
            policy.setPrevYearInterval(BackupConfig.VERSION_INTERVALS[0]);
        }
        
        // if the old prefs were not "unlimited" the maxVersions is converted to a last week interval,
        // otherwise the intervals set above are kept
        if (!unlimited) {
            // we calc an interval based on the max versions, if maxVersions is null the interval is 1
            int weekInterval = convertMaxVersionsToInterval(bc.maxVersions.getValue());
            // This overrides the pro-client week interval set above. The other three periods keep
            // their values.
            policy.setLastWeekInterval(weekInterval);
        }
        
        // finally set the policy and null out the old items
        setVersionRetentionPolicy(bc, policy);
        // Must run after the new intervals are stored. With both old items null, isAlreadyApplied
        // reports applied on the next check.
        nullOutOldConfigItems(bc);
        app.getConfig().save();
        
        log.info("DONE Applying " + NAME);
    }
    
    private void setVersionRetentionPolicy(BackupConfig bc, LimitVersionOverTimeRetentionPolicy p) {
        bc.versionLastWeekInterval.setValue(p.getLastWeekInterval());
        bc.versionLastNinetyDaysInterval.setValue(p.getLastNinetyDaysInterval());
        bc.versionLastYearInterval.setValue(p.getLastYearInterval());
        bc.versionPrevYearsInterval.setValue(p.getPrevYearInterval());
    }
    
    private void nullOutOldConfigItems(BackupConfig bc) {
      bc.unlimitedVersions.setValue(null);
      bc.maxVersions.setValue(null);
    }
    
    /**
     * Spreads max versions evenly over one week of minutes. For example, 70 gives 10080 / 70 = 144
     * before snapping to a valid interval.
     */
    private int convertMaxVersionsToInterval(Integer max) {
        if (max == null) {
            return 1;
        }
        // Minutes in Week divided by max versions
        int interval = (60 * 24 * 7) / max;
        int validInterval = BackupConfig.getValidInterval(interval, true);
        return validInterval;
    }

}
