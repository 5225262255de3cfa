/*
 * Gathers the settings of the backup service as public ConfigItem fields. Each field is keyed by
 * its @ConfigId, not by its Java name, and is given its default at declaration. Some items use a
 * custom XmlTransformer, and others carry @ConfigIgnoreDefaults or @ConfigClientOnly. The nested
 * Events types identify modification events for specific settings, and toString lists every item
 * in declaration order.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.CPConstant;
import com.ixlatra.common.util.CPRule;
import com.renrilin.backup.BackupConfig;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.item.FileHandlerConfigItem;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.logging.FileHandlerParamsXmlTransformer;
import com.renrilin.net.TrafficClass;
import com.renrilin.utils.PatternListXmlTransformer;
import com.renrilin.xml.annotation.XmlTransformer;

/**
 * Configuration settings used by the backup service.
 */
public class ServiceBackupConfig implements IConfigComponent {

    /*
     * =========================================================================
     * Event Classes.
     * =========================================================================
     */
    public static interface Events {
        /**
         * Empty event classes that are told apart only by their type.
         */
        public static class BackupAlertSettingModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class HighBandwidthRateModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class LowBandwidthRateModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class BackupRunWindowModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    /*
     * =========================================================================
     * Public Constants
     * =========================================================================
     */
    public static final String BACKUP_FILES_LOG_NAME = "backup_files.log";
    /**
     * File names that get the "log/" prefix to form the default paths of the backup and restore
     * file logs.
     */
    public static final String RESTORE_FILES_LOG_NAME = "restore_files.log";

    /*
     * =========================================================================
     * Public Fields
     * =========================================================================
     */
    @ConfigId("backupFilesLog")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    @XmlTransformer(FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem backupFilesLog = new FileHandlerConfigItem("log/" + ServiceBackupConfig.BACKUP_FILES_LOG_NAME,
        25 * 1024 * 1024, 2, true);
    /**
     * The integer arguments work out to 1024*1024*1024 = 1,073,741,824 here and 25*1024*1024 =
     * 26,214,400 for backupFilesLog. Both fit in an int, whose maximum is 2,147,483,647, but
     * doubling the first in int arithmetic would overflow.
     */
    @ConfigId("restoreFilesLog")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    @XmlTransformer(FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem restoreFilesLog = new FileHandlerConfigItem("log/" + ServiceBackupConfig.RESTORE_FILES_LOG_NAME,
        1024 * 1024 * 1024, 1, false);

    /**
     * Both bandwidth rates default to 0.0f. Any units and limits are set by whatever code reads
     * them.
     */
    @ConfigId("highBandwidthRate")
    public ConfigItem<Float> highBandwidthRate = new ConfigItem<Float>(Float.valueOf(0.0f));

    @ConfigId("lowBandwidthRate")
    public ConfigItem<Float> lowBandwidthRate = new ConfigItem<Float>(Float.valueOf(0.0f));

    /**
     * Stored through TrafficClassConfigItem with TrafficClass.NORMAL as the default.
     */
    @ConfigId("tcpTrafficClass")
    public TrafficClassConfigItem<String> tcpTrafficClass = new TrafficClassConfigItem<String>(TrafficClass.NORMAL);

    @ConfigId("tcpNoDelay")
    public ConfigItem<Boolean> tcpNoDelay = new ConfigItem<Boolean>(Boolean.TRUE);

    /**
     * ANY is both the default here and the value NotifyDeliveryTimeConfigItem.get falls back to
     * when the stored name cannot be parsed.
     */
    @ConfigId("notifyDeliveryTime")
    public NotifyDeliveryTimeConfigItem<String> notifyDeliveryTime = new NotifyDeliveryTimeConfigItem<String>(CPConstant.NotifyDeliveryTime.ANY);

    /**
     * The minute thresholds below are written as days times 1440 minutes per day. Warning: 3 *
     * 1440 = 4320 (3 days). Severe: 5 * 1440 = 7200 (5 days). Status email: 7 * 1440 = 10080 (7
     * days).
     */
    @ConfigId("warningEmailEnabled")
    public ConfigItem<Boolean> warningEmailEnabled = new ConfigItem<Boolean>(Boolean.FALSE);

    /** Number of minutes without backup before sending warning email */
    @ConfigId("minutesUntilWarning")
    public ConfigItem<Integer> minutesUntilWarning = new ConfigItem<Integer>(3 * 1440);

    /**
     * The severe email threshold of 7200 minutes (5 days) is larger than the warning one of 4320.
     */
    @ConfigId("severeEmailEnabled")
    public ConfigItem<Boolean> severeEmailEnabled = new ConfigItem<Boolean>(Boolean.FALSE);

    /** Number of minutes without backup before sending severe warning email */
    @ConfigId("minutesUntilSevere")
    public ConfigItem<Integer> minutesUntilSevere = new ConfigItem<Integer>(5 * 1440);

    /**
     * The status email default of 10080 minutes (7 days) is the largest of the frequency defaults.
     */
    @ConfigId("backupStatusEmailEnabled")
    public ConfigItem<Boolean> backupStatusEmailEnabled = new ConfigItem<Boolean>(Boolean.FALSE);

    /** Number of minutes between sending out backup status emails */
    @ConfigId("backupStatusEmailFreqInMinutes")
    public ConfigItem<Integer> backupStatusEmailFreqInMinutes = new ConfigItem<Integer>(7 * 1440);

    /**
     * The Twitter thresholds mirror the email ones: 4320 minutes for a warning and 7200 for
     * severe.
     */
    @ConfigId("warningTwitterEnabled")
    public ConfigItem<Boolean> warningTwitterEnabled = new ConfigItem<Boolean>(Boolean.FALSE);

    /** Number of minutes without backup before sending warning tweet */
    @ConfigId("warningTwitterAfterMinutes")
    public ConfigItem<Integer> warningTwitterAfterMinutes = new ConfigItem<Integer>(3 * 1440);

    @ConfigId("severeTwitterEnabled")
    public ConfigItem<Boolean> severeTwitterEnabled = new ConfigItem<Boolean>(Boolean.FALSE);

    /** # of minutes without backup before sending severe warning tweet */
    @ConfigId("severeTwitterAfterMinutes")
    public ConfigItem<Integer> severeTwitterAfterMinutes = new ConfigItem<Integer>(5 * 1440);

    /**
     * The status tweet frequency is written as 24 * 60 = 1440 minutes (one day), shorter than the
     * 7-day email default.
     */
    @ConfigId("backupStatusTwitterEnabled")
    public ConfigItem<Boolean> backupStatusTwitterEnabled = new ConfigItem<Boolean>(Boolean.FALSE);

    /** # of minutes between sending backup status tweets */
    @ConfigId("backupStatusTwitterFreqInMinutes")
    public ConfigItem<Integer> backupStatusTwitterFreqInMinutes = new ConfigItem<Integer>(24 * 60);

    @ConfigId("twitterStatusUpdateOptIn")
    @ConfigIgnoreDefaults
    public ConfigItem<Boolean> twitterStatusUpdateOptIn = new ConfigItem<Boolean>(Boolean.FALSE);

    @ConfigId("twitterFollowersOptIn")
    @ConfigIgnoreDefaults
    public ConfigItem<Boolean> twitterFollowersOptIn = new ConfigItem<Boolean>(Boolean.FALSE);

    /**
     * By default the window always runs, with times "01:00" to "06:00". Changes should go through
     * RunWindowConfigItem's setters so the overwritten flag is set.
     */
    @ConfigId("backupRunWindow")
    @XmlTransformer(RunWindowXmlTransformer.class)
    public RunWindowConfigItem backupRunWindow = new RunWindowConfigItem(true, "01:00", "06:00");

    /**
     * The pattern list is read and written through PatternListXmlTransformer. It starts out as
     * constructed by PatternListConfigItem's no-argument constructor.
     */
    @ConfigId("hiddenFiles")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem hiddenFiles = new PatternListConfigItem();

    @ConfigId("backupStatus")
    @ConfigIgnoreDefaults
    public BackupStatusConfigItem<String> backupStatus = new BackupStatusConfigItem<String>(CPRule.BackupStatus.SAFE);

    /** Deprecated */
    @ConfigId("backupStatusSent")
    @ConfigIgnoreDefaults
    @Deprecated
    public ConfigItem<Boolean> backupStatusSent = new ConfigItem<Boolean>(Boolean.FALSE);

    /**
     * Defaults to FALSE.
     */
    @ConfigId("disableDataPassword")
    public ConfigItem<Boolean> disableDataPassword = new ConfigItem<Boolean>(Boolean.FALSE);

    /**
     * A whole BackupConfig nested under the id "backupConfig", although the field is named backup.
     */
    @ConfigId("backupConfig")
    public BackupConfig backup = new BackupConfig();

    /**
     * Constructor
     */
    public ServiceBackupConfig() {
    }

    @Override
    public String toString() {
        // Fields are appended in declaration order by hand, so a new field appears in the output
        // only if a line is added here.
        final StringBuilder b = new StringBuilder();
        b.append("ServiceBackupConfig[");
        b.append("backupFilesLog = ").append(backupFilesLog);
        b.append(", restoreFilesLog = ").append(restoreFilesLog);
        b.append(", highBandwidthRate = ").append(highBandwidthRate);
        b.append(", lowBandwidthRate = ").append(lowBandwidthRate);

        b.append(", tcpTrafficClass = ").append(tcpTrafficClass);
        b.append(", tcpNoDelay = ").append(tcpNoDelay);

        b.append(", notifyDeliveryTime = ").append(notifyDeliveryTime);
        b.append(", warningEmailEnabled = ").append(warningEmailEnabled);
        b.append(", minutesUntilWarning = ").append(minutesUntilWarning);
        b.append(", severeEmailEnabled = ").append(severeEmailEnabled);
        b.append(", minutesUntilSevere = ").append(minutesUntilSevere);
        b.append(", backupStatusEmailEnabled = ").append(backupStatusEmailEnabled);
        b.append(", backupStatusEmailFreqInMinutes = ").append(backupStatusEmailFreqInMinutes);
        b.append(", warningTwitterEnabled = ").append(warningTwitterEnabled);
        b.append(", warningTwitterAfterMinutes = ").append(warningTwitterAfterMinutes);
        b.append(", severeTwitterEnabled = ").append(severeTwitterEnabled);
        b.append(", severeTwitterAfterMinutes = ").append(severeTwitterAfterMinutes);
        b.append(", backupStatusTwitterEnabled = ").append(backupStatusTwitterEnabled);
        b.append(", backupStatusTwitterFreqInMinutes = ").append(backupStatusTwitterFreqInMinutes);
        b.append(", twitterStatusUpdateOptIn = ").append(twitterStatusUpdateOptIn);
        b.append(", twitterFollowersOptIn = ").append(twitterFollowersOptIn);

        b.append(", backupRunWindow = ").append(backupRunWindow);
        b.append(", hiddenFiles = ").append(hiddenFiles);
        b.append(", backupStatus = ").append(backupStatus);
        // The deprecated backupStatusSent item is still printed along with the rest.
        b.append(", backupStatusSent = ").append(backupStatusSent);
        b.append(", disableDataPassword = ").append(disableDataPassword);
        b.append(", backup = ").append(backup);
        b.append("]");
        return b.toString();
    }

}
