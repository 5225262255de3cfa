package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.User;
import com.ixlatra.common.alert.FriendInviteRequestAlert;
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
 * A user asks to become a friend; the user accepts or declines. The answer is sent as a FriendInviteRequestReplyEvent whose source is this message item.
 */
public class FriendInviteRequestMessage extends MessageItem {

    private final User friend;

    public FriendInviteRequestMessage(final Composite parent, final FriendInviteRequestAlert alert, final User friend) {
        super(parent, SWT.NONE, alert);
        this.friend = friend;
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.friendInviteRequest.title", friend.getDisplayName());
    }

    @Override
    public String generateBody() {
        return CPText.getString("alert.friendInviteRequest.message", friend.getDisplayName(), CPText.getAppName());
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
        buttons.layout().compact().spacing(5, 0);
        parent.layout(buttons).fill(true, false);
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
        sendEvent(new FriendInviteRequestReplyEvent(this, friend.getUserId(), accept));
    }

    /**
     * Also registers the listener for the answer.
     */
    @Override
    public void addListener(final IListener l) {
        super.addListener(l);
        addListener(l, FriendInviteRequestReplyEvent.class);
    }

    public static class FriendInviteRequestReplyEvent extends com.renrilin.event.Event {
        private static final long serialVersionUID = -1882043178932045530L;

        private final int friendUserId;
        private final boolean accept;

        public FriendInviteRequestReplyEvent(final Object source, final int friendUserId, final boolean accept) {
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
