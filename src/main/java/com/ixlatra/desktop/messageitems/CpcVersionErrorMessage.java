/*
 * Error message item that watches the central computer's model and the alert list. It shows itself
 * only while the disconnect code is OLD_VERSION or NEW_VERSION and no UpdateAvailableAlert is
 * listed. Both models call back into refresh, which rewrites title and body before showing and
 * lays out the parent either way. Updates that arrive before create has run are ignored.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.IComputer.DisconnectedCode;
import com.ixlatra.common.alert.UpdateAvailableAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.AlertsListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.swt.util.SWTUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Shown while the central computer refuses this computer for its version: too old (update this
 * application) or too new. An update alert already on screen makes it needless, so it hides then.
 */
public class CpcVersionErrorMessage extends MessageItem implements IModelObserver {

    private final ComputerModel cpc;
    private final AlertsListModel alerts;
    /**
     * Set by create; until then refresh does nothing, so model updates cannot touch the widget
     * before it is built.
     */
    private boolean created = false;

    public CpcVersionErrorMessage(final Composite parent, final ComputerModel cpc, final AlertsListModel alerts) {
        // The null alert means the text comes only from the two models below.
        super(parent, SWT.NONE, null);
        this.cpc = cpc;
        this.alerts = alerts;
        // Registering with both models means a change to either one re-evaluates visibility.
        cpc.addObserver(this);
        alerts.addObserver(this);
    }

    @Override
    public void create() {
        super.create();
        created = true;
    }

    private boolean isOldVersion() {
        // Any code other than OLD_VERSION, including NEW_VERSION, selects the "new" texts in
        // generateTitle and generateBody.
        return cpc.getDisconnectedCode() == DisconnectedCode.OLD_VERSION;
    }

    private boolean isVersionError() {
        final DisconnectedCode code = cpc.getDisconnectedCode();
        return code == DisconnectedCode.OLD_VERSION || code == DisconnectedCode.NEW_VERSION;
    }

    @Override
    public String generateTitle() {
        return CPText.getString(isOldVersion() ? "alert.cpcVersionError.old.title" : "alert.cpcVersionError.new.title",
                cpc.getDisplayName());
    }

    @Override
    public String generateBody() {
        return CPText.getString(isOldVersion() ? "alert.cpcVersionError.old.message" : "alert.cpcVersionError.new.message",
                cpc.getDisplayName(), CPText.getAppName());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.ERROR_STYLE;
    }

    @Override
    public String getMessageId() {
        // The same id for every instance, independent of any computer or alert.
        return CpcVersionErrorMessage.class.getName();
    }

    public void handleModelUpdate(final ComputerModel model) {
        refresh();
    }

    public void handleModelUpdate(final AlertsListModel model) {
        refresh();
    }

    private void refresh() {
        if (isDisposed() || !created) {
            return;
        }
        // Example: code OLD_VERSION with no update alert shows the old-version text; once the
        // update alert is listed, the item hides.
        final boolean show = isVersionError() && !alerts.isAlert(UpdateAvailableAlert.GUID);
        if (show) {
            setMessageTitle(generateTitle());
            setMessageBody(generateBody());
        }
        SWTUtil.setVisible(this, show);
        // Lays out again on both show and hide so the siblings take up or give back the space.
        getParent().layout(true, true);
    }
}
