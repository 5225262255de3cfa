/*
 * Connects the desktop main window and its task panels to the background service. It turns panel
 * events into service requests and service responses into updates of the shared AppModel. One
 * UIListener, built from this controller and the window's shell, is registered with the window,
 * its panels and the service, and the handleEvent overloads each take one event or message type.
 * The constructor creates three stats pollers, then either loads the model or opens the login
 * window. loadModel sends the model requests followed by a MODEL_LOADED ping, and the window is
 * opened when that ping's response comes back.
 */
package com.ixlatra.desktop.controllers;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.CPDesktop;
import com.ixlatra.desktop.DesktopCommand;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.events.AlertMessageEvent;
import com.ixlatra.desktop.events.service.BackupStatsEvent;
import com.ixlatra.desktop.events.service.BackupStatsSummaryEvent;
import com.ixlatra.desktop.events.service.DisconnectedEvent;
import com.ixlatra.desktop.events.service.RestoreStatsEvent;
import com.ixlatra.desktop.messageitems.FriendInviteRequestMessage;
import com.ixlatra.desktop.messageitems.FriendSpaceRequestMessage;
import com.ixlatra.desktop.messageitems.MissingDataPasswordMessage;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.poller.BackupStatsPoller;
import com.ixlatra.desktop.poller.RestoreStatsPoller;
import com.ixlatra.desktop.poller.ScanStatsPoller;
import com.ixlatra.desktop.task.HistoryPanel;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.task.restore.RestorePanelController;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.view.LoginPanel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.ConnectionDiscoveryStatusMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.exception.DebugException;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.UIListener;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.watcher.SystemWatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Implements the listener interfaces of the settings, friend, main window and login panels. All
 * other messages reach it through the same UIListener as the service's events.
 */
public class MainWindowController implements SettingsPanel.Event.Listener, FriendPanel.Event.Listener,
        MainWindow.Event.Listener, LoginPanel.Event.Listener {

    /**
     * Uses the CPDesktop logger name, so these entries are filed under the application's logger
     * rather than under this class.
     */
    private static final Logger log = Logger.getLogger(CPDesktop.class.getName());

    /**
     * Named after the stats classes, so FINER dumps of backup stats and scan stats can be switched
     * on separately from the main log.
     */
    private static final Logger bslog = Logger.getLogger(BackupStats.class.getName());
    private static final Logger slog = Logger.getLogger(ScanStats.class.getName());

    /**
     * Serves both as the AppTimer label and as the ping payload. The PingResponseMessage handler
     * matches on it to detect the end of model loading.
     */
    private static final String MODEL_LOADED = "ModelLoaded";

    private final MainWindow mainWindow;
    private final RestorePanelController restorePanelController;
    private final AppModel appModel;
    private final Services services;
    /**
     * Shared by every registration in the constructor, so panel events and service events all
     * arrive through the same listener bound to the main shell.
     */
    private final IListener listener;

    /**
     * Each poller is registered with SystemWatcher. The backup poller starts at once, while the
     * scan poller is started and stopped by scan start and stop messages.
     */
    private final BackupStatsPoller backupPoller;
    private final ScanStatsPoller scanPoller;
    private final RestoreStatsPoller restorePoller;

    /**
     * The listener is built before any registration because every panel and the service receive
     * that same instance. The window is opened here only when the user is not yet logged in and
     * authorized; otherwise opening waits until the MODEL_LOADED ping is answered.
     */
    public MainWindowController(MainWindow mainWindow, AppModel appModel, Services services) {
        this.mainWindow = mainWindow;
        this.appModel = appModel;
        this.services = services;
        this.listener = new UIListener(this, mainWindow.getShell());

        // set the shell Listener
        this.mainWindow.setListener(listener);

        // Setup panels
        this.restorePanelController = new RestorePanelController(mainWindow.getRestorePanel());

        // Add Listeners to Main Window
        this.mainWindow.addListeners(listener);
        // The backup panel is subscribed only to the listed event classes: message close, friend
        // request replies, show-panel requests and data-password entry.
        this.mainWindow.getBackupPanel().addListener(listener, MessageItem.Event.MessageItemCloseEvent.class,
                FriendSpaceRequestMessage.FriendSpaceRequestReplyEvent.class,
                FriendInviteRequestMessage.FriendInviteRequestReplyEvent.class,
                MessageItem.Event.MessageItemShowPanelEvent.class,
                MissingDataPasswordMessage.UseDataPasswordEvent.class, FriendPanel.Event.ShowPanelEvent.class);
        this.mainWindow.getPreferencesPanel().addListener(listener);
        this.mainWindow.getTaskList().addListener(listener);
        // The friend panel may be absent, so it is registered only when the window provides one.
        if (this.mainWindow.getFriendPanel() != null) {
            this.mainWindow.getFriendPanel().addListener(listener);
        }
        // The restore panel is subscribed only to data-password entry events from its
        // missing-password messages.
        this.mainWindow.getRestorePanel().addListener(listener, MissingDataPasswordMessage.UseDataPasswordEvent.class);

        // we'll add this as an EventHandler
        if (this.services != null) {
            // Subscribing to IEvent.class forwards every service event to the listener. Types
            // without a specific overload end in the generic handler.
            this.services.addListener(listener, IEvent.class);
        }

        this.backupPoller = new BackupStatsPoller(services, this.appModel.getBackupStats(), this.appModel.getDesktopProperties());
        // Backup polling begins right away, so backup stats are tracked from startup without
        // waiting for a start message.
        SystemWatcher.addSystemCheck(this.backupPoller);
        this.backupPoller.go();

        this.scanPoller = new ScanStatsPoller(services, this.appModel.getDesktopProperties());
        SystemWatcher.addSystemCheck(this.scanPoller);

        this.restorePoller = new RestoreStatsPoller(services, this.appModel.getRestoreJobQueueModel(), this.appModel.getDesktopProperties());
        SystemWatcher.addSystemCheck(this.restorePoller);

        // When credentials are already valid, the model is requested immediately and the window
        // opens later from the ping handler.
        boolean loggedIn = this.appModel.isLoggedInAndAuthorized();
        if (loggedIn) {
            loadModel();
        } else {
            this.mainWindow.open();
        }
    }

    public MainWindow getMainWindow() {
        return this.mainWindow;
    }

    /**
     * Requests the full model from the service; the closing ping marks the end of loading.
     */
    private void loadModel() {
        // get the service the full model
        assert appModel.getLicenseModel().isAuthorized();
        // Starts a timer that is ended under the same key in the PingResponseMessage handler.
        AppTimer.begin(MODEL_LOADED);
        this.services.getConfig();
        this.services.getComputers();
        this.services.getBackupStatsSummary();
        this.services.getAlerts();
        this.services.getRestoreJobs();
        this.services.getScanStats();
        this.services.ping(MODEL_LOADED);
    }

    public AppModel getAppModel() {
        return appModel;
    }

    /**
     * Fallback for events with no more specific overload. It only logs at FINE level, so such
     * events are otherwise ignored.
     */
    public void handleEvent(IEvent event) {
        // Default handler for all events
        log.fine("Unhandled event=" + event);
    }

    public void handleEvent(LoginPanel.Event.LoginSuccessEvent event) {
        log.info("Login Successfull!");
        loadModel();
    }

    /**
     * Pings with any other payload are ignored. This handler flags the license model as logged in
     * and notifies observers, then opens the window if the constructor left it closed.
     */
    public void handleEvent(PingResponseMessage msg) {
        if (msg.getMessage().equals(MODEL_LOADED)) {
            AppTimer.end(MODEL_LOADED);
            appModel.getLicenseModel().setLoggedIn(true);
            appModel.getLicenseModel().notifyUpdate();
            if (!mainWindow.isOpen()) {
                mainWindow.open();
            }
        }
    }

    /**
     * The license is stored before the check below, so the check sees the new state. A model load
     * starts only when the user is now logged in and authorized and the model has not yet been
     * marked loaded, so later license updates after loading do not reload it.
     */
    public void handleEvent(UpdateLicenseMessage msg) {
        if (msg.isUpdateConfigPassword()) {
            // The stored auto-login password hash is replaced only when the message asks for the
            // config password to be updated.
            appModel.getConfigModel().getConfig().serviceUI.autoLoginPasswordHash.setValue(msg.getPassword());
        }
        appModel.getSystem().setPublicKey(msg.getPublicKey());
        appModel.getSystem().setSecurityKey(msg.getSecurityKeyType(), msg.isPrivateKeyExists(), msg.getCustomKey());
        appModel.getLicenseModel().setLicense(msg.getLicense(), msg.isAuthenticated(), msg.getUsername(),
                msg.getPassword(), msg.getAuthorizeRules());
        if (appModel.isLoggedInAndAuthorized() && !appModel.getLicenseModel().isLoggedIn()) {
            loadModel();
        }
    }

    /**
     * A failed response leaves the current config and system settings unchanged. On success the
     * config is stored, then the ad feed URL, the consumer key and secret, and the sender email
     * are written to the SystemModel singleton.
     */
    public void handleEvent(GetConfigResponseMessage msg) {
        if (msg.isSuccess()) {
            appModel.getConfigModel().setConfig(msg.getConfigXml());
            SystemModel sys = SystemModel.getInstance();
            sys.setAdFeedUrl(msg.getAdFeedUrl());
            sys.setTwitterConsumer(msg.getTwitterConsumerKey(), msg.getTwitterConsumerSecret());
            sys.setSenderEmail(msg.getSenderEmail());
        }
    }

    public void handleEvent(AlertMessageEvent event) {
        appModel.getAlertsListModel().updateMessages(event.getAlerts());
        appModel.getAlertsListModel().notifyUpdate();
    }

    /**
     * Shows a critical error box on the main shell and then closes the whole desktop app. The
     * close happens even when no window exists to show the box.
     */
    public void handleEvent(DisconnectedEvent event) {
        log.log(Level.WARNING, "Disconnected from " + CPService.class.getSimpleName());
        if (mainWindow != null) {
            Shell shell = mainWindow.getShell();
            MessageBox messageBox = new MessageBox(shell, 33);
            String appName = CPText.getAppName();
            messageBox.setText(CPText.getString("error.critical.title"));
            messageBox.setMessage(CPText.getString("error.connect.failed", appName));
            messageBox.open();
        }
        CPDesktop.close();
    }

    public void handleEvent(UsersMessage message) {
        // Replaces the user list together with the current user's id, then tells observers that
        // user connection states may have changed.
        appModel.getUsers().setUsers(message.getMyUserId(), message.getUsers().toArray(new User[0]));
        appModel.getSocial().notifyAllUserConnected();
    }

    /**
     * Replaces the computer list, notifies observers, and drops backup stats for computers no
     * longer in the list. It then asks the service for fresh stats per computer. A target or
     * available target gets a target stats request and a source gets a source stats request, so a
     * computer that is both gets two requests.
     */
    public void handleEvent(ComputersMessage message) {
        ComputerListModel computerListModel = appModel.getSocial().getComputers();
        computerListModel.setComputers(message.getComputers().toArray(new Computer[0]));
        appModel.getSocial().notifyAllUserConnected();
        appModel.getBackupStats().cleanup(computerListModel, appModel.getModelNotifyPoller());
        for (Computer c : message.getComputers()) {
            if (c.isTarget() || c.isAvailableTarget()) {
                services.getBackupStats(c.getGuid());
            }
            if (c.isSource()) {
                services.getSourceBackupStats(c.getGuid());
            }
        }
    }

    public void handleEvent(TargetComputerUsagesMessage message) {
        // Existing usages are cleared first so that usages missing from this message do not
        // linger. A usage whose source guid has no known computer is dropped.
        appModel.getSocial().getComputers().clearUsages();
        Collection<TargetComputerUsage> usages = message.getTargetComputerUsages();
        for (TargetComputerUsage usage : usages) {
            ComputerModel cm = appModel.getComputer(usage.getSourceGuid());
            if (cm != null) {
                cm.addUsage(usage);
            }
        }
    }

    /**
     * Closing a message item removes its alert on the service through the item's message id. The
     * event source must be a MessageItem.
     */
    public void handleEvent(MessageItem.Event.MessageItemCloseEvent event) {
        MessageItem messageItem = (MessageItem) event.getSource();
        services.removeAlert(messageItem.getMessageId());
    }

    /**
     * Only requests naming the settings panel, compared without regard to case, are handled. The
     * tab name must exactly match a Tabs constant; otherwise Enum.valueOf throws
     * IllegalArgumentException, and a null name throws NullPointerException.
     */
    public void handleEvent(MessageItem.Event.MessageItemShowPanelEvent event) {
        if (SettingsPanel.class.getSimpleName().equalsIgnoreCase(event.getPanelName())) {
            SettingsPanel panel = mainWindow.getPreferencesPanel();
            mainWindow.showTask(panel, event);
            SettingsPanel.Tabs tab = Enum.valueOf(SettingsPanel.Tabs.class, event.getTabName());
            panel.selectTab(tab);
        }
    }

    public void handleEvent(DestinationsPanel.Event.ShowPanelEvent event) {
        // Delegates to ShowDestinationsAction through the ActionManager instead of switching
        // panels directly.
        ActionManager.run(new ShowDestinationsAction());
    }

    public void handleEvent(HistoryPanel.Event.ShowPanelEvent event) {
        mainWindow.showTask(mainWindow.getHistoryPanel(), event);
    }

    public void handleEvent(BackupPanel.Event.ShowPanelEvent event) {
        // The shell takes focus before the backup panel is shown, the same as for the restore
        // panel.
        mainWindow.getShell().forceFocus();
        mainWindow.showTask(mainWindow.getBackupPanel(), event);
    }

    public void handleEvent(SettingsPanel.Event.ShowPanelEvent event) {
        // The settings panel is reverted before it is shown, on every show request.
        mainWindow.getPreferencesPanel().revert();
        mainWindow.showTask(mainWindow.getPreferencesPanel(), event);
    }

    public void handleEvent(RestorePanel.Event.ShowPanelEvent event) {
        // The restore controller is reset before the restore panel is shown, so each show starts
        // from the controller's reset state.
        restorePanelController.reset();
        mainWindow.getShell().forceFocus();
        mainWindow.showTask(mainWindow.getRestorePanel(), event);
    }

    public void handleEvent(FriendPanel.Event.ShowPanelEvent event) {
        mainWindow.showTask(mainWindow.getFriendPanel(), event);
    }

    /**
     * Records a connect time only for a known, non-empty computer that is not already connected,
     * so a repeated connect message keeps the first time. The owning user's connection state is
     * then refreshed.
     */
    public void handleEvent(ComputerConnectedMessage event) {
        log.info("Computer connected " + event.getGuid());
        ComputerModel c = appModel.getSocial().getComputers().getComputer(event.getGuid());
        if (c != null && !c.isEmpty() && !c.isConnected()) {
            c.setConnectedTimeInMillis(Time.getNowInMillis());
            c.notifyUpdate();
            appModel.getSocial().notifyUserConnected(c.getUserId());
        }
    }

    /**
     * Any known computer is marked disconnected with a zero connect time, the disconnect code and
     * the next retry time, whatever its current state.
     */
    public void handleEvent(ComputerDisconnectedMessage event) {
        log.info("Computer disconnected " + event.getGuid());
        ComputerModel c = appModel.getSocial().getComputers().getComputer(event.getGuid());
        if (c != null) {
            c.setConnectedTimeInMillis(0L);
            c.setDisconnectedCode(event.getDisconnectedCode());
            c.setReconnectTime(event.getNextRetryTime());
            c.notifyUpdate();
            appModel.getSocial().notifyUserConnected(c.getUserId());
        }
    }

    /**
     * Splits the history bytes into UTF-8 lines in order. For example, bytes for "a\nb" give two
     * messages, "a" and "b". The finally block closes the scanner and the stream even if reading
     * fails, and only logs a close error.
     */
    public void handleEvent(GetHistoryLogResponseMessage event) {
        LinkedList<String> messages = new LinkedList<>();
        ByteArrayInputStream is = new ByteArrayInputStream(event.getHistoryBytes());
        Scanner input = null;
        try {
            input = new Scanner(is, "UTF8");
            while (input.hasNextLine()) {
                String line = input.nextLine();
                messages.add(line);
            }
        } finally {
            if (input != null) {
                input.close();
            }
            try {
                is.close();
            } catch (IOException e) {
                log.log(Level.WARNING, e.toString(), e);
            }
        }
        log.log(Level.INFO, "History received with {0} lines.", Integer.valueOf(messages.size()));
        appModel.getHistoryModel().setMessages(messages);
        appModel.getHistoryModel().notifyUpdate();
    }

    /**
     * Stores the starting stats when the message carries them, then starts scan polling.
     */
    public void handleEvent(ScanStartedMessage event) {
        setScanStats(event.getScanStats());
        scanPoller.go();
    }

    /**
     * A null stats value is ignored, so the previous scan stats stay on display.
     */
    private void setScanStats(ScanStats stats) {
        if (stats != null) {
            appModel.getScanStats().setScanStats(stats);
            appModel.getScanStats().notifyUpdate();
        }
    }

    /**
     * Keeps the final stats when present and stops the scan poller.
     */
    public void handleEvent(ScanStoppedMessage event) {
        setScanStats(event.getScanStats());
        scanPoller.stop();
    }

    /**
     * Tells the poller a response arrived before storing the stats and notifying observers.
     */
    public void handleEvent(ScanStatsMessage event) {
        if (slog.isLoggable(Level.FINER)) {
            slog.finer(event.getScanStats().toString());
        }
        scanPoller.received();
        appModel.getScanStats().setScanStats(event.getScanStats());
        appModel.getScanStats().notifyUpdate();
    }

    /**
     * Tracks running backups by id, with target-side and source-side ids kept in separate sets.
     */
    public void handleEvent(BackupStartedMessage event) {
        if (event.isTarget()) {
            appModel.getBackupStats().addTarget(event.getTargetId());
        } else {
            appModel.getBackupStats().addSource(event.getSourceId());
        }
    }

    /**
     * Removes the finished id and asks for fresh stats on the same side, so the model gets the
     * figures taken after the backup ends.
     */
    public void handleEvent(BackupCompletedMessage event) {
        if (event.isTarget()) {
            appModel.getBackupStats().removeTarget(event.getTargetId());
            services.getBackupStats(event.getTargetId());
        } else {
            appModel.getBackupStats().removeSource(event.getSourceId());
            services.getSourceBackupStats(event.getSourceId());
        }
    }

    /**
     * The poller side is chosen from the stats' own target flag, not from the event. Target stats
     * report by target id and source stats by source id.
     */
    public void handleEvent(BackupStatsEvent event) {
        BackupStats stats = event.getBackupStats();
        if (bslog.isLoggable(Level.FINER)) {
            bslog.finer(stats.toString());
        }
        if (stats.isBackupTarget()) {
            backupPoller.receiveTarget(event.getTargetId());
        } else {
            backupPoller.receiveSource(event.getSourceId());
        }
        appModel.getBackupStats().setBackupStats(stats, appModel.getComputers());
    }

    public void handleEvent(BackupStatsSummaryEvent event) {
        BackupStatsSummary statsSummary = event.getBackupStatsSummary();
        appModel.getSystem().setBackupStatsSummary(statsSummary);
    }

    /**
     * Only target-side restore starts trigger a stats request for the source and target pair;
     * source-side starts are ignored.
     */
    public void handleEvent(RestoreStartedMessage event) {
        if (event.isTarget()) {
            long targetId = event.getTargetId();
            long sourceId = event.getSourceId();
            services.getRestoreStats(sourceId, targetId);
        }
    }

    /**
     * Handled the same way as a stats event: the poller is told the restore id was answered and
     * the queue model gets the final stats. A message without stats changes nothing.
     */
    public void handleEvent(RestoreStoppedMessage event) {
        if (event.getRestoreStats() != null) {
            restorePoller.receive(event.getRestoreStats().getRestoreId());
            appModel.getRestoreJobQueueModel().setRestoreStats(event.getRestoreStats());
        }
    }

    public void handleEvent(RestoreStatsEvent event) {
        if (event.getRestoreStats() != null) {
            restorePoller.receive(event.getRestoreStats().getRestoreId());
            appModel.getRestoreJobQueueModel().setRestoreStats(event.getRestoreStats());
        }
    }

    /**
     * Password change results are shown as settings panel errors without a computer name.
     */
    public void handleEvent(ChangePasswordResultMessage msg) {
        mainWindow.getPreferencesPanel().showErrors(msg.getErrors(), null);
    }

    /**
     * Account results pass the license key computer name along with the errors.
     */
    public void handleEvent(AccountResponseMessage msg) {
        mainWindow.getPreferencesPanel().showErrors(msg.getErrors(), msg.getLicenseKeyComputerName());
    }

    public void handleEvent(RemoveFriendResponseMessage msg) {
        mainWindow.getFriendPanel().showErrors(msg.getErrors());
    }

    /**
     * The user object is cloned so the cached model is not changed before the service saves it.
     * The reply event is passed as context so the save response can tell where it came from. The
     * alert is removed whether or not the friend was found.
     */
    public void handleEvent(FriendSpaceRequestMessage.FriendSpaceRequestReplyEvent event) {
        UserModel userModel = appModel.getSocial().getUsers().getUser(event.getFriendUserId());
        if (userModel != null) {
            User friend = (User) userModel.getUserObject().clone();
            if (event.isAccept()) {
                friend.setOffered(true);
                services.saveFriend(friend.getUserId(), friend, null, false, event);
            } else {
                friend.setRequestSpaceCode("D");
                services.saveFriend(friend.getUserId(), friend, null, false, event);
            }
        } else {
            DebugException e = new DebugException(
                    "Unable to handle FriendSpaceRequestReplyEvent, unknown friend, friendUserId="
                            + event.getFriendUserId());
            log.log(Level.WARNING, e.toString(), e);
        }
        MessageItem messageItem = (MessageItem) event.getSource();
        services.removeAlert(messageItem.getMessageId());
    }

    /**
     * Handled like a space request reply, but it sets the friendship status instead of the space
     * offer fields, then removes the alert.
     */
    public void handleEvent(FriendInviteRequestMessage.FriendInviteRequestReplyEvent event) {
        UserModel userModel = appModel.getSocial().getUsers().getUser(event.getFriendUserId());
        if (userModel != null) {
            User friend = (User) userModel.getUserObject().clone();
            if (event.isAccept()) {
                friend.setFriendshipStatus("A");
                services.saveFriend(friend.getUserId(), friend, null, false, event);
            } else {
                friend.setFriendshipStatus("D");
                services.saveFriend(friend.getUserId(), friend, null, false, event);
            }
        } else {
            DebugException e = new DebugException(
                    "Unable to handle FriendInviteRequestReplyEvent, unknown friend, friendUserId="
                            + event.getFriendUserId());
            log.log(Level.WARNING, e.toString(), e);
        }
        MessageItem messageItem = (MessageItem) event.getSource();
        services.removeAlert(messageItem.getMessageId());
    }

    /**
     * Only saves started from the friend panel show errors. Saves started from request replies are
     * recognized but need no action.
     */
    public void handleEvent(SaveFriendResponseMessage msg) {
        Object requestor = msg.getContext();
        if (requestor instanceof FriendPanel.Event.FriendSubmitEvent) {
            mainWindow.getFriendPanel().showErrors(msg.getErrors());
        } else if (requestor instanceof FriendSpaceRequestMessage.FriendSpaceRequestReplyEvent
                || requestor instanceof FriendInviteRequestMessage.FriendInviteRequestReplyEvent) {
            // replies to request messages need no further handling
        }
    }

    /**
     * Each part of the settings form that holds data sends its own request and increases the
     * panel's response count once. For example, a submit with a config and a current password hash
     * sends two requests and increases the count twice. The account update runs when a user is
     * given or a license key has a value.
     */
    public void handleEvent(SettingsPanel.Event.SettingsSubmitEvent event) {
        if (event.getConfig() != null) {
            services.updateConfig(event.getConfig(), event);
            mainWindow.getPreferencesPanel().incrementResponses();
        }
        if (event.getUser() != null || LangUtils.hasValue(event.getLicenseKey())) {
            services.updateAccountInformation(event.getUser(), event.getLicenseKey(), event.isLicenseConfirmed());
            mainWindow.getPreferencesPanel().incrementResponses();
        }
        if (LangUtils.hasValue(event.getCurrentPasswordHash())) {
            services.changePassword(event.getCurrentPasswordHash(), event.getNewPassword());
            mainWindow.getPreferencesPanel().incrementResponses();
        }
        SecurityKeyType keyType = event.getSecurityKeyType();
        if (keyType != null) {
            services.updateDataPassword(keyType, event.getDataPassword(), event.getPrivateKey(), event);
            mainWindow.getPreferencesPanel().incrementResponses();
        }
        if (event.getComputer() != null) {
            services.saveDestination(event.getComputer().getGuid(), event.getComputer(), null, event);
            mainWindow.getPreferencesPanel().incrementResponses();
        }
    }

    /**
     * A successful response updates the config model whoever asked for it. Errors are shown only
     * when the request came from a settings submit.
     */
    public void handleEvent(UpdateConfigResponseMessage msg) {
        if (msg.isSuccess()) {
            appModel.getConfigModel().setConfig(msg.getConfigXml());
        }
        Object requestor = msg.getContext();
        if (requestor instanceof SettingsPanel.Event.SettingsSubmitEvent) {
            mainWindow.getPreferencesPanel().showErrors(msg.getErrors(), null);
        }
    }

    public void handleEvent(FriendPanel.Event.FriendSubmitEvent e) {
        // The submit event travels as context, so SaveFriendResponseMessage can send the errors
        // back to the friend panel.
        services.saveFriend(e.getUserId(), e.getUser(), e.getUserProps(), e.isConfirmChangeLocation(), e);
    }

    /**
     * Destination save errors are shown only when the save came from a settings submit.
     */
    public void handleEvent(SaveDestinationResponseMessage msg) {
        Object requestor = msg.getContext();
        if (requestor instanceof SettingsPanel.Event.SettingsSubmitEvent) {
            mainWindow.getPreferencesPanel().showErrors(msg.getErrors(), null);
        }
    }

    public void handleEvent(GetFreeSpaceResponseMessage msg) {
    }

    public void handleEvent(MainWindow.Event.AppShowEvent event) {
    }

    public void handleEvent(MainWindow.Event.AppCloseEvent event) {
    }

    /**
     * The string returned by DesktopCommand.runAll is forwarded to the service only when it has a
     * value.
     */
    public void handleEvent(MainWindow.Event.AppCommandEvent event) {
        String commands = DesktopCommand.runAll(event.getCommand());
        if (LangUtils.hasValue(commands)) {
            services.sendCommand(commands);
        }
    }

    /**
     * Activating the window sends "force.idle" and deactivating it sends "auto.idle", so the
     * service is told when the window gains or loses focus.
     */
    public void handleEvent(MainWindow.Event.AppActivatedEvent event) {
        services.sendCommand("force.idle");
    }

    public void handleEvent(MainWindow.Event.AppDeactivatedEvent event) {
        services.sendCommand("auto.idle");
    }

    public void handleEvent(FriendPanel.Event.RemoveFriendEvent event) {
        // Sends only the friend's user id. The result comes back as a RemoveFriendResponseMessage
        // and is shown on the friend panel.
        services.removeFriend(event.getUserId());
    }

    /**
     * Jobs are matched against the known computers when stored. Restore stats are then requested
     * for each job's source and target pair.
     */
    public void handleEvent(RestoreJobsResponseMessage msg) {
        appModel.getRestoreJobQueueModel().setJobs(msg.getJobs(), appModel.getComputers());
        Set<Long> sentTargets = new HashSet<>();
        for (RestoreJob job : msg.getJobs()) {
            if (!sentTargets.contains(job.getTargetId())) {
                services.getRestoreStats(job.getSourceId(), job.getTargetId());
            }
        }
    }

    /**
     * Stores the discovery status on the local computer's model and notifies its observers.
     */
    public void handleEvent(ConnectionDiscoveryStatusMessage event) {
        ComputerModel myComputer = appModel.getSocial().getMyComputer();
        myComputer.setConnectionDiscoveryStatus(event.getStatus());
        myComputer.notifyUpdate();
    }

    /**
     * Security key type results are shown as settings panel errors.
     */
    public void handleEvent(SecurityKeyTypeResponseMessage msg) {
        mainWindow.getPreferencesPanel().showErrors(msg.getErrors(), null);
    }

    /**
     * The event source travels as context so that the response can be sent back to the form that
     * asked for it.
     */
    public void handleEvent(MissingDataPasswordMessage.UseDataPasswordEvent event) {
        services.sendUseDataPassword(event.getPassword(), event.getSource());
    }

    /**
     * Errors are shown only when the context is a MissingDataPasswordMessage form; any other
     * context is ignored.
     */
    public void handleEvent(UseDataPasswordResponseMessage msg) {
        Object source = msg.getContext();
        if (source instanceof MissingDataPasswordMessage) {
            MissingDataPasswordMessage form = (MissingDataPasswordMessage) source;
            form.showErrors(msg.getErrors());
        }
    }
}
