/*
 * Closable message item in the error style whose title and body are fixed texts with the
 * application name as their only argument; nothing is read from the alert here.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.SystemErrorAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows the systemError alert; the texts name the application.
 */
public class SystemErrorMessage extends MessageItem {

    public SystemErrorMessage(final Composite parent, final SystemErrorAlert alert) {
        super(parent, SWT.CLOSE, alert);
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.systemError.title", CPText.getAppName());
    }

    @Override
    public String generateBody() {
        return CPText.getString("alert.systemError.message", CPText.getAppName());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        // Shares ERROR_STYLE with the version error message, giving both the same colours and the
        // beige close button.
        return IMessageStyle.ERROR_STYLE;
    }
}
