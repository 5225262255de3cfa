/*
 * Maps an alert to the message item that displays it. createMessageItem tests the alert against
 * each known alert class in turn and builds the matching item on the given parent. It then calls
 * create() on that item before returning it. Help and friend alerts consult the AppModel first,
 * and any case that should show nothing returns null. The main method is a demo that stacks
 * several items in one window.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.alert.DownloadingPatchAlert;
import com.ixlatra.common.alert.FriendInvitationAcceptedAlert;
import com.ixlatra.common.alert.FriendInviteRequestAlert;
import com.ixlatra.common.alert.FriendSpaceRequestAlert;
import com.ixlatra.common.alert.HelpIntroAlert;
import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.alert.PatchFailedAlert;
import com.ixlatra.common.alert.RealtimeWatcherAlert;
import com.ixlatra.common.alert.SystemErrorAlert;
import com.ixlatra.common.alert.UpdateAvailableAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.UserModel;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.utils.Time;

import java.util.logging.Logger;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class MessageItemFactory {

    private static final Logger log = Logger.getLogger(MessageItemFactory.class.getName());

    /**
     * Creates the message item matching the given alert.
     *
     * @return the created item, or null if the alert is not shown
     */
    public static MessageItem createMessageItem(Composite parent, final AppModel appModel, final IAlert alert) {
        // Stays null when a help branch is skipped, which also skips the create() call below.
        MessageItem mi = null;

        // The first matching instanceof wins, so if one alert class extends another listed here,
        // the earlier branch decides which item is built.
        if (alert instanceof SystemErrorAlert) {
            mi = new SystemErrorMessage(parent, (SystemErrorAlert) alert);

        } else if (alert instanceof UpdateAvailableAlert) {
            mi = new UpdateAvailableMessage(parent, (UpdateAvailableAlert) alert);

        } else if (alert instanceof CustomAlert) {
            mi = new CustomMessage(parent, (CustomAlert) alert);

        } else if (alert instanceof DownloadingPatchAlert) {
            mi = new DownloadingPatchMessage(parent, (DownloadingPatchAlert) alert);

        } else if (alert instanceof ApplyingPatchAlert) {
            mi = new ApplyingPatchMessage(parent, (ApplyingPatchAlert) alert);

        } else if (alert instanceof PatchFailedAlert) {
            mi = new PatchFailedMessage(parent, (PatchFailedAlert) alert);

        } else if (alert instanceof HelpIntroAlert) {
            // Only the help and friend branches read appModel, so callers may pass null for the
            // other alert types; here a target-only license suppresses the intro, and the method
            // returns null.
            if (!appModel.getLicenseModel().isTargetOnly()) {
                mi = new HelpIntroMessage(parent, (HelpIntroAlert) alert);
            }

        } else if (alert instanceof HelpWelcomeAlert) {
            if (!appModel.getLicenseModel().isTargetOnly()) {
                // isProClient() becomes the channelPartner flag, which selects the channel-partner
                // wording.
                mi = new HelpWelcomeMessage(parent, (HelpWelcomeAlert) alert, appModel.isProClient());
            }

        } else if (alert instanceof FriendSpaceRequestAlert) {
            FriendSpaceRequestAlert realAlert = (FriendSpaceRequestAlert) alert;
            // The friend items need the full User object, so the sender is looked up by id; an
            // absent or empty UserModel is logged, and null is returned instead of an item.
            UserModel user = appModel.getUsers().getUser(realAlert.getUserId());
            if (user == null || user.isEmpty()) {
                log.warning("Unable to create FriendSpaceRequestMessage, user not in model. user=" + realAlert.getUserId());
                return null;
            }
            mi = new FriendSpaceRequestMessage(parent, realAlert, user.getUserObject());

        } else if (alert instanceof FriendInviteRequestAlert) {
            FriendInviteRequestAlert realAlert = (FriendInviteRequestAlert) alert;
            // Uses the same lookup rule as the space-request branch.
            UserModel user = appModel.getUsers().getUser(realAlert.getUserId());
            if (user == null || user.isEmpty()) {
                log.warning("Unable to create FriendInviteRequestAlert, user not in model. user=" + realAlert.getUserId());
                return null;
            }
            mi = new FriendInviteRequestMessage(parent, realAlert, user.getUserObject());

        } else if (alert instanceof FriendInvitationAcceptedAlert) {
            FriendInvitationAcceptedAlert realAlert = (FriendInvitationAcceptedAlert) alert;
            // Here the looked-up user becomes the friend whose name fills the body.
            UserModel user = appModel.getUsers().getUser(realAlert.getUserId());
            if (user == null || user.isEmpty()) {
                log.warning("Unable to create FriendInvitationAcceptedAlert, user not in model. user=" + realAlert.getUserId());
                return null;
            }
            mi = new FriendInvitationAcceptedMessage(parent, realAlert, user.getUserObject());

        } else if (alert instanceof RealtimeWatcherAlert) {
            mi = new RealtimeWatcherMessage(parent, (RealtimeWatcherAlert) alert);

        } else {
            // unrecognized
            return null;
        }

        // Each built item gets create() here, so callers only need to set layout data.
        if (mi != null) {
            mi.create();
        }

        return mi;
    }

    /**
     * In this demo, the first four alerts and the custom alert need no app model, so null is
     * passed; the help and friend-space alerts use a model that holds the one sample user.
     */
    public static void main(final String[] args) {
        final AppComposite app = AppComposite.createApp();

        final User user = new User();
        user.setUserId(1);
        user.setUsername("jane.roe@mail.example");
        user.setFirstName("Jane");
        // the help and friend items read the license and the user from the app model
        final AppModel appModel = new AppModel();
        // The user is registered under its id, so the friend-space lookup finds it.
        appModel.getUsers().setUsers(user.getUserId(), user);

        MessageItem mi = null;

        mi = MessageItemFactory.createMessageItem(app, null, new SystemErrorAlert());
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        mi = MessageItemFactory.createMessageItem(app, null, new UpdateAvailableAlert("http://www.apple.com", CPVersion.getVersion()));
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        mi = MessageItemFactory.createMessageItem(app, null, new DownloadingPatchAlert());
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        mi = MessageItemFactory.createMessageItem(app, null, new ApplyingPatchAlert());
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        mi = MessageItemFactory.createMessageItem(app, appModel, new HelpIntroAlert());
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        mi = MessageItemFactory.createMessageItem(app, appModel, new HelpWelcomeAlert());
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        mi = MessageItemFactory.createMessageItem(app, appModel, new FriendSpaceRequestAlert(user.getUserId(), user.getDisplayName()));
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        mi = MessageItemFactory.createMessageItem(app, null, new CustomAlert("Sender", "Testing...", "We are simply<br> <a>testing</a> <b>this</b> component.", Time.getNowInMillis()
                + 86400000L));
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        app.getShell().setSize(400, 300);
        app.run();
    }

}
