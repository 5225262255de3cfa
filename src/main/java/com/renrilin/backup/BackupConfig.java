/*
 * Holds the backup settings as ConfigItem fields, each keyed by its @ConfigId, with their
 * defaults. It also snaps a minute count onto the fixed interval ladder and builds a
 * LimitVersionOverTimeRetentionPolicy from the seven retention items plus
 * retentionPolicyLastModified. Once listenForChanges has run, a RetentionPolicyModifiedEvent from
 * any of those seven items reaches handleEvent. handleEvent then stamps
 * retentionPolicyLastModified and the backupPaths time. Edits made before that call leave both
 * timestamps as they were.
 */
package com.renrilin.backup;

import com.renrilin.backup.retention.LimitVersionOverTimeRetentionPolicy;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.annotation.ConfigSystem;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;

public class BackupConfig implements IConfigComponent {

    /**
     * Pattern for clock-time strings such as scanTime; getTimeFormat builds strings in this
     * two-digit hour and minute form.
     */
    public static final String TIME_FORMAT = "HH:mm";

    /**
     * Wraps this instance, so listenForChanges can subscribe the object itself and get
     * RetentionPolicyModifiedEvent delivered to handleEvent.
     */
    private final IListener    listener    = new Listener(this);

    /** The versions intervals to use for version history, in minutes. */
    public static final int[]  VERSION_INTERVALS = { 1, 5, 10, 15, 30, 60, 120, 180, 240, 360, 480, 720, 1440, 2880,
            5760, 10080, 20160, 43200, 129600, 262080, 525600 };

    /**
     * Given an interval, and knowing the full list of allowed intervals, find a valid interval from the list.
     *
     * @param oldInterval
     *            The interval to find.
     * @param preferMoreFrequent
     *            <code>true</code> if, when <arg>oldInterval</arg> is not in the list of acceptable intervals
     *            {@link #VERSION_INTERVALS}, a smaller, more-frequent interval is desired. Otherwise,
     *            <code>false</code> will find a less frequent backup.
     * @return The acceptable interval, found from the list of {@link #VERSION_INTERVALS}.
     */
    public static int getValidInterval(final int oldInterval, final boolean preferMoreFrequent) {
        // Both branches assume VERSION_INTERVALS is strictly ascending; a reordered or unsorted
        // array would make them return wrong neighbours.
        if (preferMoreFrequent) {
            // Zero and negative inputs land here as well, so the result is never below the first
            // entry of 1.
            if (oldInterval <= VERSION_INTERVALS[0])
                return VERSION_INTERVALS[0];

            // Scans upward and stops at the first entry above the input, then steps back one; for
            // 7 the scan reaches 10 and returns 5.
            for (int i = 1; i < VERSION_INTERVALS.length; i++) {
                int c = VERSION_INTERVALS[i];
                if (c == oldInterval)
                    return c;

                // An exact match was handled just above, so here the input lies strictly between
                // entries i-1 and i.
                if (oldInterval < c)
                    return VERSION_INTERVALS[i - 1];

            }
            // Reached only when the input exceeds every entry, for example 600000, so the largest
            // interval, 525600, is returned.
            return VERSION_INTERVALS[VERSION_INTERVALS.length - 1];
        }

        // Clamping here also guarantees that the downward loop below never indexes past the end
        // with i + 1.
        if (oldInterval >= VERSION_INTERVALS[VERSION_INTERVALS.length - 1])
            return VERSION_INTERVALS[VERSION_INTERVALS.length - 1];

        // Scans downward and stops at the first entry below the input, then steps up one; for 7
        // the scan reaches 5 and returns 10.
        for (int i = VERSION_INTERVALS.length - 1; i >= 0; i--) {
            int c = VERSION_INTERVALS[i];
            if (c == oldInterval)
                return c;

            // This cannot hold at the last index because of the clamp above, so i + 1 stays in
            // range.
            if (oldInterval > c)
                return VERSION_INTERVALS[i + 1];

        }
        // Reached only for inputs below 1, such as 0 or negative values, which round up to the
        // smallest interval.
        return VERSION_INTERVALS[0];
    }

    @ConfigId("cachePath")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String>                  cachePath                         = new ConfigItem<String>("cache");

    // config for manifests
    @ConfigId("manifestPath")
    @ConfigIgnoreDefaults
    public ConfigItem<String>                  manifestPath                      = new ConfigItem<String>("manifest");

    @ConfigId("softDeleteOfFiles")
    public ConfigItem<Boolean>                 softDeleteOfFiles                 = new ConfigItem<Boolean>(false);

    /**
     * Defaults in this group are 32768 for blockSize, 131072 for largeFileBlockSize and 8192 for
     * minimumBlockSize.
     */
    @ConfigId("blockSize")
    public ConfigItem<Integer>                 blockSize                         = new ConfigItem<Integer>(32 * 1024);

    @ConfigId("largeFileBlockSize")
    public ConfigItem<Integer>                 largeFileBlockSize                = new ConfigItem<Integer>(128 * 1024);

    @ConfigId("minimumBlockSize")
    public ConfigItem<Integer>                 minimumBlockSize                  = new ConfigItem<Integer>(8 * 1024);

    @ConfigId("numberOfBlockSizes")
    public ConfigItem<Integer>                 numberOfBlockSizes                = new ConfigItem<Integer>(3);

    /**
     * The null default leaves this deprecated item without a value; none of the methods in this
     * class read it.
     */
    @Deprecated
    @ConfigId("unlimitedVersions")
    public ConfigItem<Boolean>                 unlimitedVersions                 = new ConfigItem<Boolean>(null);

    @Deprecated
    @ConfigId("maxVersions")
    public ConfigItem<Integer>                 maxVersions                       = new ConfigItem<Integer>(null);

    /**
     * Milliseconds: 15 * 60 * 1000 = 900000. getVersionRetentionPolicy divides this value by
     * 60000, giving a backup frequency of 15 minutes.
     */
    @ConfigId("watcherNoActivityInterval")
    public ConfigItem<Long>                    watcherNoActivityInterval         = new ConfigItem<Long>(
                                                                                         15 * 60 * 1000L);             // 15 min

    @ConfigId("keepDeleted")
    public ConfigItem<Boolean>                 keepDeleted                       = new ConfigItem<Boolean>(true);

    /**
     * Minutes: 7 * 24 * 60 = 10080. Like the version intervals below, it is handed to the policy
     * unchanged, in minutes.
     */
    @ConfigId("keepDeletedMinutes")
    public ConfigItem<Integer>                 keepDeletedMinutes                = new ConfigItem<Integer>(7 * 24 * 60);           // 7 days

    /**
     * The version interval defaults are 15, 1440, 10080 and 43200 minutes, and each of them
     * appears in VERSION_INTERVALS.
     */
    @ConfigId("versionLastWeekInterval")
    public ConfigItem<Integer>                 versionLastWeekInterval           = new ConfigItem<Integer>(15);                   // 15 min

    @ConfigId("versionLastNinetyDaysInterval")
    public ConfigItem<Integer>                 versionLastNinetyDaysInterval     = new ConfigItem<Integer>(24 * 60);               // 24 hr

    @ConfigId("versionLastYearInterval")
    public ConfigItem<Integer>                 versionLastYearInterval           = new ConfigItem<Integer>(7 * 24 * 60);           // 7 days

    @ConfigId("versionPrevYearsInterval")
    public ConfigItem<Integer>                 versionPrevYearsInterval          = new ConfigItem<Integer>(30 * 24 * 60);          // 30 days

    /**
     * The default is the clock reading at the moment this object is built, not a fixed constant;
     * handleEvent later overwrites it.
     */
    @ConfigId("retentionPolicyLastModified")
    public ConfigItem<Long>                    retentionPolicyLastModified       = new ConfigItem<Long>(
                                                                                         System.currentTimeMillis());

    /**
     * Milliseconds: 24 * 60 * 60 * 1000 = 86400000, which is one day.
     */
    @ConfigId("scanInterval")
    public ConfigItem<Long>                    scanInterval                      = new ConfigItem<Long>(24 * 60 * 60
                                                                                         * 1000L);

    /**
     * Stored in the HH:mm form of TIME_FORMAT; getTimeFormat(3, 0) yields the same "03:00".
     */
    @ConfigId("scanTime")
    public ConfigItem<String>                  scanTime                          = new ConfigItem<String>("03:00");        // time is 3:00

    /**
     * 7 * 24 * 60 * 60 * 1000 = 604800000 ms. The trailing L makes the product long, so it is
     * computed without int overflow.
     */
    @ConfigId("maintenanceInterval")
    public ConfigItem<Long>                    maintenanceInterval               = new ConfigItem<Long>(
                                                                                         7 * 24 * 60 * 60 * 1000L);        // 1 week

    @Deprecated
    @ConfigId("verifyInterval")
    public ConfigItem<Long>                    verifyInterval                    = new ConfigItem<Long>(
                                                                                         7 * 24 * 60 * 60 * 1000L);

    @ConfigId("verifyBlocksEnabled")
    public ConfigItem<Boolean>                 verifyBlocksEnabled               = new ConfigItem<Boolean>(true);

    /**
     * 28 * 24 * 60 * 60 * 1000 = 2419200000 ms, which is larger than Integer.MAX_VALUE. It only
     * fits because the 1000L literal forces long arithmetic.
     */
    @ConfigId("verifyBlocksInterval")
    public ConfigItem<Long>                    verifyBlocksInterval              = new ConfigItem<Long>(
                                                                                         28 * 24 * 60 * 60 * 1000L);       // 4 weeks

    @ConfigId("checksumBlocksEnabled")
    public ConfigItem<Boolean>                 checksumBlocksEnabled             = new ConfigItem<Boolean>(true);

    @ConfigId("reduceEnabled")
    public ConfigItem<Boolean>                 reduceEnabled                     = new ConfigItem<Boolean>(true);

    @ConfigId("scrapPercentAllowed")
    public ConfigItem<Integer>                 scrapPercentAllowed               = new ConfigItem<Integer>(10);

    @ConfigId("watchFiles")
    public ConfigItem<Boolean>                 watchFiles                        = new ConfigItem<Boolean>(true);

    @ConfigId("backupOpenFiles")
    public ConfigItem<Boolean>                 backupOpenFiles                   = new ConfigItem<Boolean>(true);

    @ConfigId("fileChangeCheckInterval")
    public ConfigItem<Long>                    fileChangeCheckInterval           = new ConfigItem<Long>(30 * 1000L);

    @ConfigId("manualFileChangeCheckInterval")
    public ConfigItem<Long>                    manualFileChangeCheckInterval     = new ConfigItem<Long>(30 * 1000L);

    @ConfigId("numBackupWorkers")
    public ConfigItem<Integer>                 numBackupWorkers                  = new ConfigItem<Integer>(4);

    @ConfigId("numReplaceWorkers")
    public ConfigItem<Integer>                 numReplaceWorkers                 = new ConfigItem<Integer>(2);

    @ConfigId("handlerFile")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String>                  handlerFile                       = new ConfigItem<String>(
                                                                                         "conf/default.handlers");

    @ConfigId("idleThrottleRate")
    public ConfigItem<Integer>                 idleThrottleRate                  = new ConfigItem<Integer>(80);

    @ConfigId("activeThrottleRate")
    public ConfigItem<Integer>                 activeThrottleRate                = new ConfigItem<Integer>(20);

    @ConfigId("dataDeDuplication")
    public DataDeDuplicationConfigItem<String> dataDeDuplication                 = new DataDeDuplicationConfigItem<String>(
                                                                                         DataDeDuplication.AUTOMATIC);

    /**
     * 1024 * 1024 * 1024 = 1073741824, kept as a long through the 1024L factor.
     */
    @ConfigId("dataDeDupAutoMaxFileSize")
    public ConfigItem<Long>                    dataDeDupAutoMaxFileSize          = new ConfigItem<Long>(1024 * 1024
                                                                                         * 1024L);

    @ConfigId("dataDeDupAutoMaxFileSizeForWan")
    public ConfigItem<Long>                    dataDeDupAutoMaxFileSizeForWan    = new ConfigItem<Long>(0l);

    @ConfigId("compression")
    public CompressionConfigItem<String>       compression                       = new CompressionConfigItem<String>(
                                                                                         Compression.ON);

    @ConfigId("encryptionEnabled")
    public ConfigItem<Boolean>                 encryptionEnabled                 = new ConfigItem<Boolean>(true);
    
    @ConfigId("checksumIncomingBackupData")
    public ConfigItem<Boolean>                 checksumIncomingBackupData        = new ConfigItem<Boolean>(false);
    
    @ConfigId("blockArchiveDataFileSize")
    public ConfigItem<Long>                    blockArchiveDataFileSize          = new ConfigItem<Long>(4242538496L); //stored in bytes

    @ConfigId("forceFileChannelDuringClose")
    @ConfigSystem("com.renrilin.io.forceFileChannelDuringClose")
    public ConfigItem<Boolean>                 forceFileChannelDuringClose       = new ConfigItem<Boolean>(false);

    /**
     * handleEvent moves this object's last-modified time along with retentionPolicyLastModified.
     */
    @ConfigId("backupPaths")
    public BackupPathsConfig                   backupPaths                       = new BackupPathsConfig();

    /**
     * Creates a RetentionPolicy based on the current configuration settings for the parameters that affect the
     * policy.
     *
     * @return An instance of RetentionPolicy based on the current configuration settings.
     */
    public LimitVersionOverTimeRetentionPolicy getVersionRetentionPolicy() {
        // Builds a fresh policy on every call from the current item values, so later config edits
        // never change a policy that was already returned.
        LimitVersionOverTimeRetentionPolicy policy = new LimitVersionOverTimeRetentionPolicy();
        policy.setLastModified(retentionPolicyLastModified.getValue());
        // Long division truncates before the cast to int: 900000 gives 15, but 90000 gives 1
        // rather than 1.5.
        policy.setBackupFrequency((int) (watcherNoActivityInterval.getValue() / 60000)); // The watcherNoActivityInterval is
                                                                                        // expressed in
        // milliseconds, but we need the backupFrequency
        // in minutes.
        policy.setKeepDeleted(keepDeleted.getValue());
        // The remaining values are passed through in minutes with no conversion or rounding, and
        // no snapping onto VERSION_INTERVALS.
        policy.setKeepDeletedInterval(keepDeletedMinutes.getValue());
        policy.setLastWeekInterval(versionLastWeekInterval.getValue());
        policy.setLastNinetyDaysInterval(versionLastNinetyDaysInterval.getValue());
        policy.setLastYearInterval(versionLastYearInterval.getValue());
        policy.setPrevYearInterval(versionPrevYearsInterval.getValue());
        return policy;
    }

    /**
     * Begins listening for changes to each of the parameters used to generate the retention policy on the object
     * <code>listener</code>.
     *
     * @param listener
     *            The listener that will listen for changes to each of the parameters used to generate the retention
     *            policy.
     */
    public void listenForRetentionPolicyChanges(IListener listener) {
        // retentionPolicyLastModified is deliberately absent from this list, so the setValue in
        // handleEvent cannot trigger another RetentionPolicyModifiedEvent and loop.
        watcherNoActivityInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        keepDeleted.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        keepDeletedMinutes.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        versionLastWeekInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        versionLastNinetyDaysInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        versionLastYearInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        versionPrevYearsInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
    }

    /**
     * From now on a change of an item of the retention policy moves retentionPolicyLastModified, so
     * the maintenance applies the policy again.
     */
    public void listenForChanges() {
        // Calling this more than once passes the same listener to addListener again for each of
        // the seven items.
        listenForRetentionPolicyChanges(listener);
    }

    /**
     * The policy travels with the backup paths (SyncHandler.syncBackupPaths), and a destination
     * compares only their time, so that moves too.
     */
    public void handleEvent(Events.RetentionPolicyModifiedEvent event) {
        // A change to any one of the seven subscribed items gives this timestamp a new value,
        // which getVersionRetentionPolicy then copies into the next policy it builds.
        retentionPolicyLastModified.setValue(Long.valueOf(System.currentTimeMillis()));
        // Runs after the policy stamp, so both times move on the same event even though they are
        // two separate clock readings.
        backupPaths.setLastModifiedToNow();
    }

    /**
     * Removes a listener for the parameters used to generate the retention policy.
     *
     * @param listener
     *            The object to be removed from the list of objects listening for changes to each of the parameters used
     *            to generate the retention policy.
     */
    public void stopListeningForRetentionPolicyChanges(IListener listener) {
        // Must name the same seven items as listenForRetentionPolicyChanges; an item added there
        // but not here stays subscribed after this call.
        watcherNoActivityInterval.removeListener(listener);
        keepDeleted.removeListener(listener);
        keepDeletedMinutes.removeListener(listener);
        versionLastWeekInterval.removeListener(listener);
        versionLastNinetyDaysInterval.removeListener(listener);
        versionLastYearInterval.removeListener(listener);
        versionPrevYearsInterval.removeListener(listener);
    }

    /**
     * Empty marker types that are passed as event classes to ConfigItem.addListener. In this file
     * only RetentionPolicyModifiedEvent is subscribed.
     */
    public interface Events {

        public static class ManifestPathModifiedEvent extends AConfigItemModifiedEvent {

        }

        public static class UnlimitedVersionsModifiedEvent extends AConfigItemModifiedEvent {

        }

        public static class MaxVersionsModifiedEvent extends AConfigItemModifiedEvent {

        }

        public static class KeepDeletedModifiedEvent extends AConfigItemModifiedEvent {

        }

        public static class KeepDeletedMinutesModifiedEvent extends AConfigItemModifiedEvent {

        }

        public static class ScanModifiedEvent extends AConfigItemModifiedEvent {

        }

        public static class VerifyIntervalModifiedEvent extends AConfigItemModifiedEvent {

        }

        public static class WatchFilesModifiedEvent extends AConfigItemModifiedEvent {

        }

        public static class WatcherNoActivityIntervalModifiedEvent extends AConfigItemModifiedEvent {

        }

        public static class IdleThrottleRateModifiedEvent extends AConfigItemModifiedEvent {

        }

        public static class ActiveThrottleRateModifiedEvent extends AConfigItemModifiedEvent {

        }

        /**
         * Sent by each of the seven retention items to listeners registered through
         * listenForRetentionPolicyChanges.
         */
        public static class RetentionPolicyModifiedEvent extends AConfigItemModifiedEvent {

        }
    }

    public static String getTimeFormat(int hours, int minutes) {
        // Pads each value to at least two digits, so (3, 0) gives "03:00" and (14, 5) gives
        // "14:05".
        return String.format("%02d:%02d", hours, minutes);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // Each item is appended through its own toString. retentionPolicyLastModified,
        // verifyBlocksInterval and the deprecated items are not printed, and any new field has to
        // be added here by hand.
        builder.append("BackupConfig [activeThrottleRate=").append(activeThrottleRate).append(", backupOpenFiles=")
                .append(backupOpenFiles).append(", backupPaths=").append(backupPaths).append(", blockArchiveDataFileSize=")
                .append(blockArchiveDataFileSize).append(", blockSize=").append(blockSize).append(", cachePath=")
                .append(cachePath).append(", checksumBlocksEnabled=").append(checksumBlocksEnabled)
                .append(", checksumIncomingBackupData=").append(checksumIncomingBackupData).append(", compression=")
                .append(compression).append(", dataDeDupAutoMaxFileSize=").append(dataDeDupAutoMaxFileSize)
                .append(", dataDeDupAutoMaxFileSizeForWan=").append(dataDeDupAutoMaxFileSizeForWan)
                .append(", dataDeDuplication=").append(dataDeDuplication).append(", encryptionEnabled=")
                .append(encryptionEnabled).append(", fileChangeCheckInterval=").append(fileChangeCheckInterval)
                .append(", forceFileChannelDuringClose=").append(forceFileChannelDuringClose).append(", handlerFile=")
                .append(handlerFile).append(", idleThrottleRate=").append(idleThrottleRate)
                .append(", largeFileBlockSize=").append(largeFileBlockSize).append(", maintenanceInterval=")
                .append(maintenanceInterval).append(", manifestPath=").append(manifestPath)
                .append(", manualFileChangeCheckInterval=").append(manualFileChangeCheckInterval)
                .append(", minimumBlockSize=").append(minimumBlockSize).append(", numBackupWorkers=")
                .append(numBackupWorkers).append(", numReplaceWorkers=").append(numReplaceWorkers)
                .append(", numberOfBlockSizes=").append(numberOfBlockSizes).append(", reduceEnabled=")
                .append(reduceEnabled).append(", scanInterval=").append(scanInterval).append(", scanTime=")
                .append(scanTime).append(", scrapPercentAllowed=").append(scrapPercentAllowed)
                .append(", softDeleteOfFiles=").append(softDeleteOfFiles).append(", verifyBlocksEnabled=")
                .append(verifyBlocksEnabled).append(", keepDeleted=").append(keepDeleted)
                .append(", keepDeletedMinutes=").append(keepDeletedMinutes).append(", versionLastNinetyDaysInterval=")
                .append(versionLastNinetyDaysInterval).append(", versionLastWeekInterval=")
                .append(versionLastWeekInterval).append(", versionLastYearInterval=").append(versionLastYearInterval)
                .append(", versionPrevYearsInterval=").append(versionPrevYearsInterval).append(", watchFiles=")
                .append(watchFiles).append(", watcherNoActivityInterval=").append(watcherNoActivityInterval)
                .append("]");
        // The output starts with "BackupConfig [" and ends with "]", with the entries separated by
        // ", ".
        return builder.toString();
    }
}
