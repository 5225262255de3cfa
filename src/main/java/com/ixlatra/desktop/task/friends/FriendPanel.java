/*
 * Shows the friends task as a vertical form: a help section, a two-column list of friends, and a
 * hidden error label. The panel observes UserListModel. At construction and on every model update
 * the whole list is disposed and rebuilt, one name and one "removeFriend" link per friend. A link
 * fires RemoveFriendEvent carrying that friend's user id. Listeners added through addListener
 * receive both friend events, and showErrors fills the error label from the service's replies.
 */
package com.ixlatra.desktop.task.friends;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.User;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.desktop.task.TaskPanel;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.SWTUtil;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * The friends task: the help on backing up with friends, then one row per friend with a link to
 * stop being friends. Errors of the service's replies show under the list.
 */
public class FriendPanel extends TaskPanel {

    /**
     * Gathers the panel's event types and the listener contract that handles each of them.
     */
    public interface Event {
        /**
         * Asks for the friends task.
         */
        public static class ShowPanelEvent extends TaskEvent {
            private static final long serialVersionUID = -5146309718713834455L;

            public ShowPanelEvent() {
                // Created with no source object.
                super(null);
            }
        }

        /**
         * Saves a friend's user and settings.
         */
        public static class FriendSubmitEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 2239105473216601371L;

            private final int userId;
            private final User user;
            private final UserConfig userProps;
            private final boolean confirmChangeLocation;

            /**
             * The user id is carried apart from the User object. confirmChangeLocation travels as
             * a plain flag for the handler.
             */
            public FriendSubmitEvent(final Object source, final int userId, final User user, final UserConfig userProps,
                    final boolean confirmChangeLocation) {
                super(source);
                this.userId = userId;
                this.user = user;
                this.userProps = userProps;
                this.confirmChangeLocation = confirmChangeLocation;
            }

            public int getUserId() {
                return userId;
            }

            public User getUser() {
                return user;
            }

            public UserConfig getUserProps() {
                return userProps;
            }

            public boolean isConfirmChangeLocation() {
                return confirmChangeLocation;
            }
        }

        /**
         * Ends the friendship with a user.
         */
        public static class RemoveFriendEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -3125780254360405385L;

            private final int userId;

            /**
             * userId is the id of the friend to remove, taken from UserModel.getUserId.
             */
            public RemoveFriendEvent(final Object source, final int userId) {
                super(source);
                this.userId = userId;
            }

            public int getUserId() {
                return userId;
            }
        }

        public interface Listener {
            void handleEvent(ShowPanelEvent event);

            void handleEvent(FriendSubmitEvent event);

            void handleEvent(RemoveFriendEvent event);
        }
    }

    private final CPGridFormBuilder form;
    private final AppComposite friendList;
    private final Label errors;

    public FriendPanel(final Composite parent) {
        // The false argument is passed on to TaskPanel unchanged.
        super(parent, CPImage.TaskTab.FRIEND, false);
        setBackground(CPColor.BACKGROUND);

        form = new CPGridFormBuilder(this);
        form.layout().margin(15, 15);

        final FriendHelp help = new FriendHelp(this);
        form.layout(help).fill(true, false);

        friendList = form.createChild("friends");
        form.layout(friendList).fill(true, true);

        errors = form.createLabel();
        errors.setForeground(CPColor.ERROR_TEXT);
        form.layout(errors).fill(true, false);
        // Stays hidden until showErrors has text to show.
        SWTUtil.setVisible(errors, false);

        final UserListModel users = UserListModel.getInstance();
        // Registered before the first fill, so an update that arrives later rebuilds the list from
        // the same model.
        users.addObserver(this);
        updateFriends(users);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Class getEventClass() {
        return Event.ShowPanelEvent.class;
    }

    /**
     * Registers the listener for the friend events of this panel.
     */
    @Override
    public void addListener(final IListener l) {
        // Only FriendSubmitEvent and RemoveFriendEvent go to this listener, not ShowPanelEvent.
        addListener(l, Event.FriendSubmitEvent.class, Event.RemoveFriendEvent.class);
    }

    public void handleModelUpdate(final UserListModel model) {
        updateFriends(model);
    }

    private void updateFriends(final UserListModel model) {
        // Model updates may arrive after the panel is disposed. Touching the list then would
        // throw, so the update is dropped.
        if (isDisposed()) {
            return;
        }
        // All earlier rows are disposed, so the list always mirrors the model's current friends in
        // the order it gives them.
        for (final org.eclipse.swt.widgets.Control c : friendList.getChildren()) {
            c.dispose();
        }
        final CPGridFormBuilder listForm = new CPGridFormBuilder(friendList);
        listForm.layout().columns(2);
        for (final UserModel friend : model.getFriends()) {
            final Label name = listForm.createLabel("!" + friend.getDisplayName());
            listForm.layout(name).fill(true, false);
            final Link remove = listForm.createLink("removeFriend");
            // The id is copied into a final local, so each link's listener removes its own friend
            // and not the last one in the loop.
            final int userId = friend.getUserId();
            remove.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    sendEvent(new Event.RemoveFriendEvent(FriendPanel.this, userId));
                }
            });
        }
        // Both flags re-lay out all descendants, since the number of rows may have changed.
        layout(true, true);
    }

    /**
     * Shows the errors of a reply; none hides the error line.
     */
    public void showErrors(final Collection<CPErrors.Error> errorList) {
        // The same disposal guard as updateFriends, for replies that arrive late.
        if (isDisposed()) {
            return;
        }
        final StringBuilder b = new StringBuilder();
        // A null collection is treated as empty, so the error line is hidden.
        if (errorList != null) {
            for (final CPErrors.Error e : errorList) {
                // Messages are joined with single spaces: errors A and B give "A B".
                if (b.length() > 0) {
                    b.append(' ');
                }
                b.append(Errors.get(e));
            }
        }
        errors.setText(b.toString());
        SWTUtil.setVisible(errors, b.length() > 0);
        layout(true, true);
    }
}
