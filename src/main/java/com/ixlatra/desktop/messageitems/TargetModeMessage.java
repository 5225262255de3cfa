/*
 * Shows a message about target mode, with no alert behind it. The title and body templates both
 * take the application name from CPText.getAppName as their only argument. The message id is this
 * class's fully qualified name.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import java.io.Serializable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class TargetModeMessage extends MessageItem implements Serializable, IModelObserver {
    private static final long serialVersionUID = 1L;

    public TargetModeMessage(Composite parent) {
        super(parent, SWT.NONE, null);
    }

    @Override
    public String generateTitle() {
        // The name is looked up on each call rather than stored, so the title always reflects the
        // current value.
        final String appName = CPText.getAppName();
        return CPText.getString("alert.targetMode.title", appName);
    }

    @Override
    public String generateBody() {
        final String appName = CPText.getAppName();
        return CPText.getString("alert.targetMode.message", appName);
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public String getMessageId() {
        return TargetModeMessage.class.getName();
    }

}
