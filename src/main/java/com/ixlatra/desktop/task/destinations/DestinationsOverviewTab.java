/*
 * Builds the Overview tab of the destinations panel: an introductory message, followed by one
 * large image button and one description per destination type, with each button running a
 * ShowDestinationsAction for its tab. The friend button is added only for non-pro clients and the
 * computer button only when the user has auto-offer-self on; these are the same conditions
 * DestinationsPanel uses to create those tabs. The drive and online buttons are always present.
 * Its IDestinationsTab methods hold no state: the tab never claims a computer and never blocks
 * hiding.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.components.BigImageButton;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.ActionManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DestinationsOverviewTab extends AppComposite implements IDestinationsTab {

    /**
     * These size strings are shared by all four buttons so that the buttons render at one fixed
     * size.
     */
    private final String BUTTON_WIDTH = "95px!";
    private final String BUTTON_HEIGHT = "85px!";

    public DestinationsOverviewTab(Composite parent) {
        super(parent, "Destinations.Overview", SWT.NONE);

        final String appName = CPText.getAppName();

        CPMigFormBuilder form = new CPMigFormBuilder(this, CPMigLayout.createFormInTabs().spacing("15px").rowContraints(""));

        Label message = form.createLabel("message", new Object[] { appName });
        // The rows alternate between a button and its description label, so the message spans both
        // columns above them.
        form.layout(message).span(2).align(null, "top");

        if (!AppModel.getInstance().isProClient()) {
            Image img = CPImage.getImage("add_destination_friend");
            String buttonName = CPText.getString("Destinations.Friends.tab");
            BigImageButton button = new BigImageButton(form.getComposite(), img, buttonName);
            button.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // DestinationsPanel.onShow reads this action's tab to choose which tab to
                    // select.
                    ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.FRIEND));
                }
            });
            form.layout(button).size(BUTTON_WIDTH, BUTTON_HEIGHT);
            form.createLabel("friendText", new Object[] { appName });
        }

        // The computer button depends on the user's auto-offer-self setting, read once here at
        // construction; DestinationsPanel rebuilds all of its tabs when that setting changes.
        if (UserListModel.getInstance().getMyUser().isAutoOfferSelf()) {
            Image img = CPImage.getImage("add_destination_computer");
            String buttonName = CPText.getString("Destinations.Computers.tab");
            BigImageButton button = new BigImageButton(form.getComposite(), img, buttonName);
            button.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.COMPUTER));
                }
            });
            form.layout(button).size(BUTTON_WIDTH, BUTTON_HEIGHT);
            Label lbl = form.createLabel();
            String txt = getString("computerText", appName);
            lbl.setText(txt);

        }

        Image img = CPImage.getImage("add_destination_external_drive");
        String buttonName = CPText.getString("Destinations.Folder.tab");
        BigImageButton button = new BigImageButton(form.getComposite(), img, buttonName);
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.EXTERNAL_DRIVE));
            }
        });
        form.layout(button).size(BUTTON_WIDTH, BUTTON_HEIGHT);
        form.createLabel("drivesText", new Object[] { appName });

        img = CPImage.getImage("add_destination_online");
        buttonName = CPText.getString("Destinations.Online.tab");
        button = new BigImageButton(form.getComposite(), img, buttonName);
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.ONLINE));
            }
        });
        form.layout(button).size(BUTTON_WIDTH, BUTTON_HEIGHT);
        form.createLabel("onlineText", new Object[] { appName });

    }

    /*
     * INTERFACE IMPLEMENTATION
     */
    @Override
    public void selectComputer(long guid) {
    }

    /**
     * Always true, so this tab never stops the panel from hiding.
     */
    @Override
    public boolean hide() {
        return true;
    }

    /**
     * Returning false keeps the guid search in onShow from ever picking the overview tab.
     */
    @Override
    public boolean hasComputer(long guid) {
        return false;
    }

}
