/*
 * Shows an update-available message for an UpdateAvailableAlert. The title comes from a fixed key,
 * and the body inserts the alert's URL into its template. This class does not override
 * getMessageId.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.UpdateAvailableAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import org.eclipse.swt.widgets.Composite;

public class UpdateAvailableMessage extends MessageItem {

    public UpdateAvailableMessage(Composite parent, UpdateAvailableAlert alert) {
        super(parent, 64, alert);
    }

    /**
     * The cast holds while the alert field still holds the value passed in, because the only
     * constructor accepts an UpdateAvailableAlert.
     */
    private UpdateAvailableAlert getAlert() {
        return (UpdateAvailableAlert) alert;
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.updateAvailable.title");
    }

    @Override
    public String generateBody() {
        // Read from the alert on each call, so the body uses the URL the alert holds when the text
        // is generated.
        String url = getAlert().getUrl();
        return CPText.getString("alert.updateAvailable.message", url);
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

}
