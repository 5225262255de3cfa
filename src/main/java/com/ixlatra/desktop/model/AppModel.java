/*
 * Builds and owns the desktop sub-models (license, restore queue, history, alerts, config, social,
 * backup stats, scan stats, system) plus a ModelNotifyPoller registered with SystemWatcher, and
 * hands them out through getters. Field initializers run before the constructor body, so creating
 * an AppModel also constructs AlertsListModel and BackupStatsCollection, whose constructors set
 * their own static instances. A few methods combine sub-models: getTargetStatus feeds stats,
 * computer, license and config thresholds into CPRule, and isLoggedInAndAuthorized merges license
 * state with the auto-login setting. log() writes its own flags and then asks each sub-model to
 * log.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.poller.ModelNotifyPoller;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.utils.LangUtils;
import com.renrilin.watcher.SystemWatcher;

import java.util.Properties;
import java.util.logging.Logger;

public class AppModel {

    private static final Logger log = Logger.getLogger(AppModel.class.getName());

    private boolean proClient;
    private boolean firstInstall;
    private final LicenseModel licenseModel = new LicenseModel();
    private final RestoreJobQueueModel restoreJobQueueModel = new RestoreJobQueueModel();
    private final HistoryModel historyModel = new HistoryModel();
    private final AlertsListModel alerts = new AlertsListModel();
    private final ConfigModel configModel = new ConfigModel();
    private final DesktopProperties desktopProperties;

    private final SocialNetworkModel social = new SocialNetworkModel();

    private final BackupStatsCollection backupStats = new BackupStatsCollection();

    private final ScanStatsModel scanStats = new ScanStatsModel();

    private final SystemModel system = new SystemModel();

    private final ModelNotifyPoller modelNotifyPoller;

    private boolean browserAvailable;

    private static AppModel self;

    public AppModel() {
        this(new Properties());
    }

    public AppModel(Properties cmdlineProps) {
        modelNotifyPoller = new ModelNotifyPoller();
        // The poller is handed to SystemWatcher as a system check before the desktop properties
        // are built.
        SystemWatcher.addSystemCheck(modelNotifyPoller);
        desktopProperties = new DesktopProperties(cmdlineProps);
        // getInstance returns the most recently constructed AppModel; the no-arg constructor comes
        // through here with empty Properties.
        self = this;
    }

    public static AppModel getInstance() {
        assert self != null : "Unable to get AppModel, instance not created yet.";
        return self;
    }

    public DesktopProperties getDesktopProperties() {
        return desktopProperties;
    }

    public SocialNetworkModel getSocial() {
        return social;
    }

    public ModelNotifyPoller getModelNotifyPoller() {
        return modelNotifyPoller;
    }

    /*
     * Public methods for a subset of the model...
     */

    public boolean isProClient() {
        return proClient;
    }

    public void setProClient(boolean pro) {
        log.config(getClass().getSimpleName() + ".proClient=" + pro);
        this.proClient = pro;
        // The pro flag is mirrored into the config model as the channel-partner setting, so the
        // two agree only when the flag is set through this method.
        this.configModel.setChannelPartner(pro);
    }

    public ConfigModel getConfigModel() {
        return configModel;
    }

    public BackupStatsCollection getBackupStats() {
        return backupStats;
    }

    public RestoreJobQueueModel getRestoreJobQueueModel() {
        return restoreJobQueueModel;
    }

    public HistoryModel getHistoryModel() {
        return historyModel;
    }

    public AlertsListModel getAlertsListModel() {
        return alerts;
    }

    public LicenseModel getLicenseModel() {
        return licenseModel;
    }

    public ScanStatsModel getScanStats() {
        return scanStats;
    }

    public SystemModel getSystem() {
        return system;
    }

    public UserModel getUser() {
        return getUsers().getMyUser();
    }

    public UserListModel getUsers() {
        return social.getUsers();
    }

    public ComputerListModel getComputers() {
        return social.getComputers();
    }

    public ComputerModel getComputer(long uid) {
        return getComputers().getComputer(uid);
    }

    public AuthorityLocation getAuthority() {
        return getConfigModel().getConfig().servicePeer.authority.getValue();
    }

    public CPRule.BackupStatus getTargetStatus(long guid) {
        // getTargetBackupStats creates an empty entry for an unknown guid, so bs is null when no
        // stats have been stored for that target yet.
        BackupStats bs = backupStats.getTargetBackupStats(guid).getStats();

        final ComputerModel cm = social.getComputers().getComputer(guid);
        // A guid unknown to the social computer list leaves computer null for CPRule.
        final Computer computer = (cm != null ? cm.getComputerObject() : null);
        final ServiceBackupConfig conf = configModel.getConfig().serviceBackup;

        // The warning and severe thresholds come from the backup config in minutes and are
        // narrowed to int; whether a scan is running is passed as well.
        return CPRule.getComputerBackupStatus(computer, bs, licenseModel.getLicense(),
                                              conf.minutesUntilWarning.getValue().intValue(),
                                              conf.minutesUntilSevere.getValue().intValue(), scanStats.isScanning());
    }

    public boolean isLoggedInAndAuthorized() {
        boolean loggedIn = getLicenseModel().isLoggedIn();

        // Auto-login is consulted only when the license is not already logged in; it counts as
        // logged in when the configured password hash passes LangUtils.hasValue and equals the
        // license's password.
        if (!loggedIn) {
            // Check the autoLogin password
            boolean autoLogin = this.configModel.getConfig().serviceUI.autoLogin.getValue().booleanValue();
            if (autoLogin) {
                String configPassword = this.configModel.getConfig().serviceUI.autoLoginPasswordHash.getValue();
                String licensePassword = getLicenseModel().getPassword();
                loggedIn = LangUtils.hasValue(configPassword) && configPassword.equals(licensePassword);
            }
        }
        boolean authorized = getLicenseModel().isAuthorized();
        // Authorization is required in every case, so a matching auto-login hash still returns
        // false when the license is not authorized.
        return (loggedIn && authorized);
    }

    public void setFirstInstall(boolean firstInstall) {
        this.firstInstall = firstInstall;
    }

    public boolean isFirstInstall() {
        return firstInstall;
    }

    public boolean isBrowserAvailable() {
        return browserAvailable;
    }

    public void setBrowserAvailable(boolean b) {
        this.browserAvailable = b;
    }

    public void log() {
        String cls = getClass().getSimpleName();
        log.config(cls + ".proClient=" + proClient);
        log.config(cls + ".firstInstall=" + this.firstInstall);
        log.config(cls + ".browserAvailable=" + browserAvailable);
        // Sub-models log in this fixed order after this object's own flags.
        this.licenseModel.log();
        this.restoreJobQueueModel.log();
        this.historyModel.log();
        this.alerts.log();
        this.configModel.log();
        this.social.log();
        this.backupStats.log();
        this.scanStats.log();
        this.system.log();
    }
}
