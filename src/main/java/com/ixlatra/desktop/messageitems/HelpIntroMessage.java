/*
 * Closable message item in the welcome style whose title and body are fixed texts with the
 * application name as their only argument; the alert passed in goes to the base class and is not
 * read here.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.HelpIntroAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows the helpIntro alert; the texts name the application.
 */
public class HelpIntroMessage extends MessageItem {

    public HelpIntroMessage(final Composite parent, final HelpIntroAlert alert) {
        super(parent, SWT.CLOSE, alert);
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.helpIntro.title", CPText.getAppName());
    }

    @Override
    public String generateBody() {
        return CPText.getString("alert.helpIntro.message", CPText.getAppName());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        // The welcome style gives this item the welcome background and the blue close button.
        return IMessageStyle.WELCOME_STYLE;
    }
}
