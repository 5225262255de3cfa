/*
 * Builds a scrollable column of notices, alert message items and backup portlets, which a vertical
 * sort layout orders by priority. Visibility follows the alerts list, license, social and config
 * models the panel registers with. The constructor creates the fixed notices and the destination,
 * selected-files and sources portlets. modelUpdate then works out target-only mode, missing-key
 * state and whether any sources exist, creates or disposes the key prompts, and keeps one message
 * item per current alert in the messageItems map. Events from message items are passed on through
 * sendEvent, and close events first hide or dispose the item. showBackupSourcePanel swaps the
 * scrolled list for a BackupSourcePanel, and a dispose listener on that panel brings the list
 * back.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.messageitems.CpcVersionErrorMessage;
import com.ixlatra.desktop.messageitems.FriendInviteRequestMessage;
import com.ixlatra.desktop.messageitems.FriendSpaceRequestMessage;
import com.ixlatra.desktop.messageitems.MessageItemFactory;
import com.ixlatra.desktop.messageitems.MissingCustomKeyMessage;
import com.ixlatra.desktop.messageitems.MissingDataPasswordMessage;
import com.ixlatra.desktop.messageitems.SuggestUpgradeMessage;
import com.ixlatra.desktop.messageitems.TargetModeMessage;
import com.ixlatra.desktop.messageitems.UpgradeReminderMessage;
import com.ixlatra.desktop.model.AlertModel;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.renrilin.event.IEvent;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.VerticalSortData;
import com.renrilin.swt.layout.VerticalSortLayout;
import com.renrilin.swt.util.SWTUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;

public class BackupPanel extends TaskPanel implements MessageItem.Event.Listener {
    /**
     * 60 days
     */
    private static final long UPGRADE_REMINDER_INTERVAL = 1000L * 60L * 60L * 24L * 30L * 2L;
    private final AppModel appModel;
    private final LicenseModel licenseModel;
    private final CPGridFormBuilder form;
    /**
     * Entries are stored under each item's getMessageId() and looked up in modelUpdate by alert
     * GUID. modelUpdate iterates and removes entries only inside synchronized(messageItems), so
     * the whole pass holds the map's lock.
     */
    private final Map<String, MessageItem> messageItems = Collections.synchronizedMap(new HashMap<String, MessageItem>());
    private final ScrolledComposite scrolledComposite;
    private final AppComposite messageComposite;

    private final TargetModeMessage targetModeNotice;
    private final BackupFilesPortlet selectedFilesPortlet;
    private final BackupDestinationPortlet destinations;

    private final BackupSourcesPortlet sources;
    private BackupSourcePanel backupSourcePanel;
    private MissingDataPasswordMessage missingDataPasswordMessage;
    private MissingCustomKeyMessage missingCustomKeyMessage;
    private final SuggestUpgradeMessage suggestUpgradeMessage;
    private final UpgradeReminderMessage upgradeReminderMessage;
	private final CpcVersionErrorMessage cpcVersionErrorMessage;

    //controls the order in which messages appear in the panel
    public static enum MessagePriority {
        /**
         * Each constant is handed to VerticalSortData, so the declaration order is the
         * top-to-bottom order. Both upgrade messages share FREE_TRIAL.
         */
        WELCOME, CPC_VERSION_ERROR, TARGET_MODE, ALERT_WARNINGS, ALERT_GENERAL, FREE_TRIAL, RESTORE_STATUS, MISSING_DATA_PASSWORD, MISSING_CUSTOM_KEY, DESTINATIONS, BACKUP_PATH, RECEIVING
    }

    public static interface Event {
        static class ShowPanelEvent extends TaskEvent {
            private static final long serialVersionUID = 877643947781202386L;

            public ShowPanelEvent() {
                // The event carries a null source; getEventClass below reports this class as the
                // event tied to this panel.
                super(null);
            }
        }
    }

    @Override
    public Class getEventClass() {
        return Event.ShowPanelEvent.class;
    }

    public BackupPanel(Composite parent) {
        super(parent, "button_task_backup", false);

        this.appModel = AppModel.getInstance();
        // Together with the license, social and config registrations below, these are the models
        // whose changes this panel handles; modelUpdate checks whether the notifying model is a
        // LicenseModel.
        this.appModel.getAlertsListModel().addObserver(this);

        // Handle updates to the license model.  This is needed to detect when a free
        // account has been upgraded.
        this.licenseModel = appModel.getLicenseModel();
        this.licenseModel.addObserver(this);

        this.appModel.getSocial().addObserver(this);

        ConfigModel.getInstance().addObserver(this);

        form = new CPGridFormBuilder(this);
        form.layout().margin(15, 1, 15, 15);

        // Only a vertical scrollbar is requested. With both expand flags set, the content fills
        // the width, and it keeps at least the min height that the listeners below set, so it
        // scrolls once that height exceeds the visible area.
        scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
        scrolledComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        scrolledComposite.setLayout(new GridLayout());
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);

        messageComposite = new AppComposite(scrolledComposite, getId(), 0);
        scrolledComposite.setContent(messageComposite);
        // MESSAGE_SPACING is a static field declared further down; static initialisation finishes
        // before any instance is built, so it is already 9 here.
        messageComposite.setLayout(new VerticalSortLayout(MESSAGE_SPACING, true, 3));
        messageComposite.setBackground(CPColor.BACKGROUND);
        messageComposite.addListener(SWT.Resize, new Listener() {

			@Override
			public void handleEvent(org.eclipse.swt.widgets.Event e) {
				// Recomputes the scroll range from the content's preferred height, so the scroll
				// extent grows and shrinks as messages appear or disappear.
				scrolledComposite.setMinHeight(messageComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
			}
		});


        //CPC version error
        cpcVersionErrorMessage = new CpcVersionErrorMessage(messageComposite, appModel.getSocial().getCpc(), appModel.getAlertsListModel());
        cpcVersionErrorMessage.create();
        cpcVersionErrorMessage.setBackground(CPColor.BACKGROUND);
        cpcVersionErrorMessage.setLayoutData(new VerticalSortData(MessagePriority.CPC_VERSION_ERROR));
        // Applies the CPC's current state at once rather than waiting for the first model change.
        cpcVersionErrorMessage.handleModelUpdate(appModel.getSocial().getCpc());

        targetModeNotice = new TargetModeMessage(messageComposite);
        targetModeNotice.create();
        targetModeNotice.setBackground(CPColor.BACKGROUND);
        targetModeNotice.setLayoutData(new VerticalSortData(MessagePriority.TARGET_MODE));
        // Stays hidden until modelUpdate finds licenseModel.isTargetOnly() true.
        SWTUtil.setVisible(targetModeNotice, false);
        targetModeNotice.addListener(this.listener);

        // Pro clients never get either upgrade message: both fields stay null, and every later use
        // is guarded by a null check.
        if (appModel.isProClient()) {
            suggestUpgradeMessage = null;
        } else {
            // Only show the message if it isn't reported to be displayed "recently".  The incoming parameter is null to
            // ensure that the interval defined by the property isn't overridden.
            boolean displayedRecently = appModel.getDesktopProperties().recentDisplay("MessageDisplayed.SuggestUpgrade", null);
            if (!displayedRecently) {
                suggestUpgradeMessage = new SuggestUpgradeMessage(messageComposite);
                suggestUpgradeMessage.create();
                suggestUpgradeMessage.setBackground(CPColor.BACKGROUND);
                suggestUpgradeMessage.setLayoutData(new VerticalSortData(MessagePriority.FREE_TRIAL));
                suggestUpgradeMessage.addListener(this.listener);
                // Visible only while the license model reports this reference id; modelUpdate
                // reapplies the same test when a LicenseModel notifies.
                boolean free = licenseModel.hasLicenseByReferenceId("B42_FREE");
                SWTUtil.setVisible(suggestUpgradeMessage, free);
                // This queries the reminder key with the reminder interval before the reminder
                // block below queries the same key with the same interval.
                appModel.getDesktopProperties().recentDisplay("MessageDisplayed.UpgradeReminder", UPGRADE_REMINDER_INTERVAL);
            } else {
                suggestUpgradeMessage = null;
            }
        }

        if (appModel.isProClient()) {
            upgradeReminderMessage = null;
        } else {
            // Only show the message if it isn't reported to be displayed within the reminder interval.
            boolean displayedRecently = appModel.getDesktopProperties().recentDisplay("MessageDisplayed.UpgradeReminder",
                    UPGRADE_REMINDER_INTERVAL);
            if (!displayedRecently) {
                // Built the same way as the suggest message, with the same FREE_TRIAL priority and
                // the same free-license visibility test.
                upgradeReminderMessage = new UpgradeReminderMessage(messageComposite);
                upgradeReminderMessage.create();
                upgradeReminderMessage.setBackground(CPColor.BACKGROUND);
                upgradeReminderMessage.setLayoutData(new VerticalSortData(MessagePriority.FREE_TRIAL));
                upgradeReminderMessage.addListener(this.listener);
                boolean free = licenseModel.hasLicenseByReferenceId("B42_FREE");
                SWTUtil.setVisible(upgradeReminderMessage, free);
            } else {
                upgradeReminderMessage = null;
            }
        }

        // All three portlets start hidden; modelUpdate decides their visibility from license, key
        // and source state.
        destinations = new BackupDestinationPortlet(messageComposite, this, appModel, appModel.isProClient());
        destinations.setLayoutData(new VerticalSortData(MessagePriority.DESTINATIONS));
        destinations.setBackground(CPColor.BACKGROUND);
        SWTUtil.setVisible(destinations, false);

        selectedFilesPortlet = new BackupFilesPortlet(messageComposite, this, appModel.getConfigModel(), appModel.getScanStats());
        selectedFilesPortlet.setLayoutData(new VerticalSortData(MessagePriority.BACKUP_PATH));
        SWTUtil.setVisible(selectedFilesPortlet, false);
        selectedFilesPortlet.addListener(getListener());

        sources = new BackupSourcesPortlet(messageComposite, this, appModel);
        sources.setLayoutData(new VerticalSortData(MessagePriority.RECEIVING));
        sources.addListener(getListener());
        SWTUtil.setVisible(sources, false);
    }

    public BackupSourcesPortlet getSources() {
        return sources;
    }

    @Override
    public void modelUpdate(Model model) {
        // Without a CPC computer model the whole update is skipped, including the visibility
        // changes, the alert sync and the relayout.
        ComputerModel cpc = appModel.getSocial().getComputers().getCpc();
        if (cpc == null) {
            return;
        }

        boolean targetOnly = licenseModel.isTargetOnly();
        boolean destinationsExist = appModel.getSocial().getComputers().isDestination();
        // All three conditions must hold: no private key, not target-only, and at least one
        // destination. For example, a target-only client without a key gives missingKey false, and
        // no key prompt is shown.
        boolean missingKey = !appModel.getSystem().isPrivateKeyExists() && !targetOnly && destinationsExist;
        if (missingKey) {
            boolean missingDataPassword = appModel.getSystem().isPrivateDataPasswordMissing() && !targetOnly && destinationsExist;
            boolean missingCustomKey = appModel.getSystem().isCustomKeyMissing() && !targetOnly && destinationsExist;

            // A missing data password is checked first. The custom-key branch runs only when no
            // password is missing, and it disposes any password message before doing so.
            if (missingDataPassword) {
                // Created lazily once and reused on later updates; focus is requested on every
                // update while the password is missing.
                if (missingDataPasswordMessage == null) {
                    missingDataPasswordMessage = new MissingDataPasswordMessage(messageComposite);
                    missingDataPasswordMessage.create();
                    missingDataPasswordMessage.addListener(this.listener);
                    missingDataPasswordMessage.setLayoutData(new VerticalSortData(MessagePriority.MISSING_DATA_PASSWORD));
                    missingDataPasswordMessage.setBackground(CPColor.BACKGROUND);
                }
                missingDataPasswordMessage.setFocus();
            } else {
                if (missingDataPasswordMessage != null) {
                    missingDataPasswordMessage.dispose();
                    missingDataPasswordMessage = null;
                }
                if (missingCustomKey) {
                    if (missingCustomKeyMessage == null) {
                        missingCustomKeyMessage = new MissingCustomKeyMessage(messageComposite);
                        missingCustomKeyMessage.create();
                        missingCustomKeyMessage.setLayoutData(new VerticalSortData(MessagePriority.MISSING_CUSTOM_KEY));
                        missingCustomKeyMessage.setBackground(CPColor.BACKGROUND);
                    }
                } else {
                    if (missingCustomKeyMessage != null) {
                        missingCustomKeyMessage.dispose();
                        missingCustomKeyMessage = null;
                    }
                }
            }
        } else {
            // When no key is missing, both prompts are disposed and nulled, so a later missing
            // state builds fresh ones.
            if (missingDataPasswordMessage != null) {
                missingDataPasswordMessage.dispose();
                missingDataPasswordMessage = null;
            }
            if (missingCustomKeyMessage != null) {
                missingCustomKeyMessage.dispose();
                missingCustomKeyMessage = null;
            }
        }

        // For example, targetOnly false and missingKey true hide the target notice, the
        // destinations and the selected files; targetOnly true shows only the notice of these
        // three.
        SWTUtil.setVisible(targetModeNotice, targetOnly);
        SWTUtil.setVisible(destinations, !targetOnly && !missingKey);
        SWTUtil.setVisible(selectedFilesPortlet, !targetOnly && !missingKey);

        // update the suggest message visibility when the license object is updated
        boolean free = licenseModel.hasLicenseByReferenceId("B42_FREE");
        // Upgrade visibility is refreshed only when the notifier is the license model. The
        // isDisposed check matters because closing one of these messages disposes it while the
        // field still holds it.
        if (model instanceof LicenseModel && suggestUpgradeMessage != null && !suggestUpgradeMessage.isDisposed()) {
            SWTUtil.setVisible(suggestUpgradeMessage, free);
        }
        if (model instanceof LicenseModel && upgradeReminderMessage != null && !upgradeReminderMessage.isDisposed()) {
            SWTUtil.setVisible(upgradeReminderMessage, free);
        }

        // Show the sources portlet when listening for backups (target-only or non-pro clients),
        // or when other backup sources exist.
        boolean showSources = ConfigModel.getInstance().getConfig().servicePeer.listenForBackup.getValue();
        // For example, a pro client that is not target-only ends with false here even when
        // listening is on, and the panel then falls back to scanning for sources.
        showSources &= targetOnly || !appModel.isProClient();

        if (!showSources) {
            boolean sourceExists = false;
            List<ComputerModel> computers = appModel.getSocial().getComputers().getComputerModelsClone();
            for (ComputerModel cm : computers) {
                // The local computer is excluded, so only other machines that are sources count.
                if (cm.isSource() && !cm.isSelf()) {
                    sourceExists = true;
                    break;
                }
            }
            showSources |= sourceExists;
        }
        SWTUtil.setVisible(sources, showSources);

        // Show the alerts as message items within the panel.
        synchronized (messageItems) {

            List alerts = appModel.getAlertsListModel().getMessagesClone();
            // Collects the ids of alerts that still exist; any map entry not in this set is
            // disposed below.
            Set<String> idSet = new HashSet<String>();
            Iterator iter = alerts.iterator();
            while (iter.hasNext()) {
                AlertModel alertModel = (AlertModel) iter.next();

                MessageItem messageItem = messageItems.get(alertModel.getAlert().getGuid());
                if (messageItem == null) {
                    IAlert alert = alertModel.getAlert();
                    // When the factory returns null, nothing is stored, so the same alert is tried
                    // again on each later update.
                    messageItem = MessageItemFactory.createMessageItem(
                            messageComposite, appModel, alert);
                    if (messageItem != null) {
                        messageItem.setBackground(CPColor.BACKGROUND);
                        messageItem.addListener(this.listener);
                        messageItems.put(messageItem.getMessageId(), messageItem);
                    }
                }
                if (messageItem != null) {
                    if (!messageItem.isDisposed()) {
                        // The priority is reapplied on each pass, so an alert whose priority
                        // changes moves to its new place.
                        messageItem.setLayoutData(new VerticalSortData(alertModel.getPriority()));
                    }
                    idSet.add(messageItem.getMessageId());
                }
            }

            // Removal goes through the iterator to avoid a ConcurrentModificationException, and
            // the entry leaves the map before its widget is disposed. Items the user closed stay
            // in the map while their alert exists, so they are not recreated.
            Iterator<String> iter1 = messageItems.keySet().iterator();
            while (iter1.hasNext()) {
                String id = iter1.next();
                if (!idSet.contains(id)) {
                    MessageItem mi = messageItems.get(id);
                    iter1.remove();
                    mi.dispose();
                }
            }
        }

        // Lays out the shell, then this panel, then the message column, so that size changes reach
        // the scrolled content.
        getShell().layout(true, true);
        layout(true, true);
        messageComposite.layout();
    }

    public void handleEvent(MessageItem.Event.MessageItemCloseEvent event) {
        MessageItem messageItem = (MessageItem) event.getSource();
        // The two upgrade messages are disposed outright. Other items are only hidden and
        // unsubscribed, so their map entries stop modelUpdate from rebuilding them.
        if (messageItem == suggestUpgradeMessage) {
            suggestUpgradeMessage.dispose();
        } else if (messageItem == upgradeReminderMessage) {
            upgradeReminderMessage.dispose();
        } else {
        	SWTUtil.setVisible(messageItem, false);
        	messageItem.removeListener(listener);
        }
        sendEvent(event);
        // The content has just shrunk, so the scroll range is recomputed before the relayout.
        scrolledComposite.setMinHeight(messageComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
        layout();
    }

    public void handleEvent(FriendSpaceRequestMessage.FriendSpaceRequestReplyEvent event) {
        sendEvent(event);
    }

    public void handleEvent(FriendInviteRequestMessage.FriendInviteRequestReplyEvent event) {
        sendEvent(event);
    }

    @Override
	public void layout(boolean changed, boolean all) {
        super.layout(changed, all);
        // Layout can be requested during construction before the portlets exist. destinations is
        // assigned after messageComposite and scrolledComposite, so a non-null value means both
        // composites are ready.
        if( destinations != null ) {
        	messageComposite.layout(changed, all);
        	scrolledComposite.layout(changed, all);
        	int height = messageComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
        	scrolledComposite.setMinHeight(height);
        }
    }

    @Override
    public void onShow(IEvent event) {
        super.onShow(event);
        // Disposing the panel fires its dispose listener, which clears the field and puts the
        // scrolled list back.
        if (backupSourcePanel != null) {
            backupSourcePanel.dispose();
            layout(true, true);
        }
        if (missingDataPasswordMessage != null) {
            boolean focus = missingDataPasswordMessage.setFocus();
            System.out.println(focus);
        }
    }

    // Hiding is allowed only if the open backup source panel agrees to close.
    @Override
    public boolean hide() {
        // With no source panel open, hiding is always allowed.
        boolean hide = backupSourcePanel != null ? backupSourcePanel.close() : true;

        return hide;
    }

    public BackupFilesPortlet getSelectedFilesPortlet() {
        return this.selectedFilesPortlet;
    }

    public void handleEvent(MessageItem.Event.MessageItemShowPanelEvent event) {
        // Compares against the simple name "BackupPanel" ignoring case; any other panel name is
        // passed on.
        if (BackupPanel.class.getSimpleName().equalsIgnoreCase(event.getPanelName())) {
            return; // request to go back to the BackupPanel has been "filtered" because we are already here
        } else {
            sendEvent(event);
        }
    }

    public void handleEvent(MissingDataPasswordMessage.UseDataPasswordEvent event) {
        sendEvent(event);
    }

    private static int MESSAGE_SPACING = 9;

    /**
     * Hides the scrolled list and shows a source panel in its place. If a panel is already open,
     * it is reused and the guid argument is not consulted.
     */
    public void showBackupSourcePanel(long guid) {
        form.layout(scrolledComposite).include(false);
        layout(true, true);
        if (backupSourcePanel == null) {
            // The dispose listener below is an anonymous class, where this would mean the
            // listener, so it refers to the panel through self.
            final BackupPanel self = this;
            ComputerModel source = appModel.getSocial().getComputers().getComputer(guid);
            backupSourcePanel = new BackupSourcePanel(this, source);
            backupSourcePanel.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent event) {
					// Clears the field so the next call builds a new panel, and restores the list
					// only if this panel and the scrolled composite are still alive.
					self.backupSourcePanel = null;
					if (!self.isDisposed() && !self.scrolledComposite.isDisposed()) {
						self.form.layout(self.scrolledComposite).include(true);
						self.layout(true, true);
					}
				}
			});
        }
        form.layout(backupSourcePanel).include(true).fill(true, true);
        layoutParent();
    }

    public void handleEvent(FriendPanel.Event.ShowPanelEvent event) {
        sendEvent(event);
    }

}
