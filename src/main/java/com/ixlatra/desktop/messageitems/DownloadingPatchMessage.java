/*
 * Shows the downloading-patch alert as a message item with its title and body read from fixed
 * CPText keys, in the default style; unlike the applying-patch item, the body is returned as
 * stored, without MessageFormat.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.DownloadingPatchAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import org.eclipse.swt.widgets.Composite;

public class DownloadingPatchMessage extends MessageItem {

    public DownloadingPatchMessage(final Composite parent, final DownloadingPatchAlert alert) {
        super(parent, 64, alert);
    }

    private DownloadingPatchAlert getAlert() {
        // Narrows the inherited alert field to the type the constructor accepted.
        return (DownloadingPatchAlert) this.alert;
    }

    @Override
    public String generateTitle() {
        final String title = CPText.getString("alert.downloadingPatch.title");
        return title;
    }

    @Override
    public String generateBody() {
        final String message = CPText.getString("alert.downloadingPatch.message");
        return message;
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

}
