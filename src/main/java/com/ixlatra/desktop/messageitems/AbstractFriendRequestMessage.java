/*
 * Shared base of the friend request message items. It fills title and body from the friend's
 * display name, builds accept and decline buttons, and turns a click into a reply event from the
 * subclass, sent through sendEvent. A subclass supplies both the reply event and its class;
 * addListener uses that class, so listeners added here also receive the replies. The friend and
 * the text key are fixed at construction.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.User;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.event.IListener;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.GridFormBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Base of the message items where a friend asks something and the user accepts or declines. Title
 * and body are read under textKey + ".title" and textKey + ".message"; the answer is sent as the
 * subclass's FriendRequestReplyEvent whose source is this message item.
 */
public abstract class AbstractFriendRequestMessage extends MessageItem {

    /**
     * Whose request this is; its user id goes into the reply and its display name into the texts.
     */
    private final User friend;
    /**
     * Prefix of the text keys; for example "alert.friendSpaceRequest" gives
     * "alert.friendSpaceRequest.title".
     */
    private final String textKey;

    protected AbstractFriendRequestMessage(final Composite parent, final IAlert alert, final User friend, final String textKey) {
        super(parent, SWT.NONE, alert);
        this.friend = friend;
        this.textKey = textKey;
    }

    /**
     * @return the reply event of this kind of request
     */
    protected abstract FriendRequestReplyEvent createReplyEvent(int friendUserId, boolean accept);

    /**
     * @return the class of the events that createReplyEvent makes
     */
    protected abstract Class<? extends FriendRequestReplyEvent> getReplyEventClass();

    @Override
    public String generateTitle() {
        // The display name is the title's only format argument.
        return CPText.getString(textKey + ".title", friend.getDisplayName());
    }

    @Override
    public String generateBody() {
        // The body takes two arguments: the friend's display name, then the application name.
        return CPText.getString(textKey + ".message", friend.getDisplayName(), CPText.getAppName());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    /**
     * Accept and decline buttons on the right.
     */
    @Override
    public AbstractFormBuilder createButtonForm(final CPGridFormBuilder parent) {
        final GridFormBuilder buttons = parent.createForm(3);
        // spacing(5, 0) leaves 5 between columns and none between rows.
        buttons.layout().compact().spacing(5, 0);
        // The button form stretches across the parent's width, which gives the skipped cell room
        // to push the buttons right.
        parent.layout(buttons).fill(true, false);
        // Three columns: a skipped first cell that fills the spare width, then accept and decline,
        // so the two buttons sit at the right edge.
        buttons.layout(buttons.skip()).fill(true, false);
        final Button accept = buttons.createButton("button.accept");
        accept.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                reply(true);
            }
        });
        final Button decline = buttons.createButton("button.decline");
        decline.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                reply(false);
            }
        });
        return buttons;
    }

    private void reply(final boolean accept) {
        // Every click builds and sends a fresh event carrying the friend's user id and the choice.
        sendEvent(createReplyEvent(friend.getUserId(), accept));
    }

    /**
     * Also registers the listener for the answer.
     */
    @Override
    public void addListener(final IListener l) {
        super.addListener(l);
        // The reply class comes from the subclass, so each listener is registered for exactly the
        // reply type this item sends.
        addListener(l, getReplyEventClass());
    }

    /**
     * The user's answer to a friend's request.
     */
    public abstract static class FriendRequestReplyEvent extends com.renrilin.event.Event {
        private static final long serialVersionUID = 4726178313190514361L;

        private final int friendUserId;
        private final boolean accept;

        /**
         * Protected, so only the subclasses are created, one per request kind; listeners tell the
         * kinds apart by class.
         */
        protected FriendRequestReplyEvent(final Object source, final int friendUserId, final boolean accept) {
            super(source);
            this.friendUserId = friendUserId;
            this.accept = accept;
        }

        public int getFriendUserId() {
            return friendUserId;
        }

        public boolean isAccept() {
            return accept;
        }
    }
}
