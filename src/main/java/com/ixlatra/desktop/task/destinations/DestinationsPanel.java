/*
 * Hosts the destinations task as a tab folder holding the overview, friends, computers, folders
 * and online tabs, created lazily on the first onShow with a non-null event. Which tabs exist
 * depends on whether the client is pro and on the user's auto-offer-self setting. The panel
 * observes the user model and, when that setting changes after the tabs exist, disposes and
 * rebuilds them. The tabs map, keyed by the Tab enum, is the shared record of live tab items that
 * onShow and hide walk, treating each control as an IDestinationsTab.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.renrilin.event.IEvent;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class DestinationsPanel extends TaskPanel {

    /**
     * These are the keys of the tabs map; FRIEND and COMPUTER have no entry when their tabs were
     * not created, so tabs.get returns null for them.
     */
    public enum Tab {
        OVERVIEW, FRIEND, COMPUTER, EXTERNAL_DRIVE, ONLINE
    }

    //
    // EVENT
    //
    public interface Event {
        /**
         * getEventClass returns this class; it is built with a null argument to TaskEvent and has
         * no fields of its own.
         */
        class ShowPanelEvent extends TaskEvent {
            private static final long serialVersionUID = 8794846007623933477L;

            public ShowPanelEvent() {
                super(null);
            }
        }
    }

    private TabFolder tabFolder;
    private AppComposite whiteBox;
    /**
     * Holds the setting value captured when the tabs were last built; handleModelUpdate compares
     * against it to decide whether to rebuild.
     */
    private boolean autoOfferSelf;
    private Map<Enum, TabItem> tabs = new HashMap<Enum, TabItem>();

    public DestinationsPanel(Composite parent) {
        super(parent, "Destinations", "button_task_destinations", false);
        final DestinationsPanel self = this;

        final UserModel myUser = UserListModel.getInstance().getMyUser();
        // The observer is removed again on dispose so that the user model stops calling into a
        // disposed panel.
        myUser.addObserver(this);
        this.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                myUser.removeObserver(self);
            }
        });
    }

    private void createTabs() {
        CPFormBuilder form = new CPFormBuilder(this);
        form.layout().margin(15, 1, 15, 15).spacing(0);

        // The setting is read before building so that the Computers tab and this cached value
        // agree.
        autoOfferSelf = UserListModel.getInstance().getMyUser().isAutoOfferSelf();

        final TabFolder tabFolder = new TabFolder(this, SWT.TOP);
        this.tabFolder = tabFolder;

        if (SystemProperties.isOs(Os.Solaris) || SystemProperties.isOs(Os.Linux)) {
            this.tabFolder.setBackground(CPColor._CommonColor.WHITE);
        }

        DestinationsOverviewTab overview = new DestinationsOverviewTab(tabFolder);
        TabItem item = new TabItem(tabFolder, SWT.NONE);
        String name = overview.getString("tab");
        item.setText(name);
        item.setControl(overview);
        tabs.put(Tab.OVERVIEW, item);

        if (!AppModel.getInstance().isProClient()) {
            DestinationsFriendsTab friend = new DestinationsFriendsTab(tabFolder);
            item = new TabItem(tabFolder, SWT.NONE);
            name = friend.getString("tab");
            item.setText(name);
            item.setControl(friend);
            tabs.put(Tab.FRIEND, item);
        }

        if (this.autoOfferSelf) {
            DestinationsComputersTab computer = new DestinationsComputersTab(tabFolder);
            item = new TabItem(tabFolder, SWT.NONE);
            name = computer.getString("tab");
            item.setText(name);
            item.setControl(computer);
            tabs.put(Tab.COMPUTER, item);
        }

        DestinationsFoldersTab drive = new DestinationsFoldersTab(tabFolder);
        item = new TabItem(tabFolder, SWT.NONE);
        name = drive.getString("tab");
        item.setText(name);
        item.setControl(drive);
        tabs.put(Tab.EXTERNAL_DRIVE, item);

        DestinationsOnlineTab online = new DestinationsOnlineTab(tabFolder);
        item = new TabItem(tabFolder, SWT.NONE);
        name = online.getString("tab");
        item.setText(name);
        item.setControl(online);
        tabs.put(Tab.ONLINE, item);

        form.layout(tabFolder).leftEdge().topEdge().rightEdge().bottomEdge();

        // On Windows an extra whiteBox child is created and laid out against the tab folder;
        // handleModelUpdate disposes it together with the folder before a rebuild.
        if (SystemProperties.isOs(Os.Windows)) {
            whiteBox = form.createChild("whiteBox", SWT.NONE);
            form.layout(whiteBox).whiteBox(tabFolder, CPColor.BACKGROUND);
        }

        layout(true, true);
    }

    /*********************************************************
     * Model observing methods
     *********************************************************/

    public void handleModelUpdate(UserModel user) {
        // tabFolder is null until the first onShow, so changes before then need no rebuild;
        // createTabs reads the current setting when it runs.
        if (tabFolder != null && user.isAutoOfferSelf() != this.autoOfferSelf) {
            tabFolder.dispose();
            if (whiteBox != null) {
                whiteBox.dispose();
            }
            // drop the disposed tab items before rebuilding
            tabs.clear();
            createTabs();
        }
    }

    @Override
    public void onShow(IEvent event) {
        // A null event returns before anything is built, so the tabs stay uncreated.
        if (event == null) {
            return;
        }

        if (tabFolder == null) {
            createTabs();
        }

        TabItem item = null;

        long guid = 0;

        // Tab choice: a positive guid picks the first tab whose hasComputer claims it, in HashMap
        // iteration order. Failing that, the action's requested tab is used, and a requested tab
        // that was never created yields null. Failing that, or for any other event type, the
        // overview is selected. Example: a ShowDestinationsAction with guid 0 and tab ONLINE skips
        // the search and selects the online tab.
        if (event instanceof ShowDestinationsAction) {
            ShowDestinationsAction dstAction = (ShowDestinationsAction) event;

            if (dstAction.getGuid() != null) {
                guid = dstAction.getGuid();
                if (guid > 0) {
                    for (TabItem t : tabs.values()) {
                        IDestinationsTab dt = (IDestinationsTab) t.getControl();
                        if (dt.hasComputer(guid)) {
                            item = t;
                            break;
                        }
                    }
                }
            }

            if (item == null) {
                item = tabs.get(dstAction.getTab());
            }
        }

        if (item == null) {
            item = tabs.get(Tab.OVERVIEW);
        }

        tabFolder.setSelection(item);

        // Every tab receives the guid, which is 0 when none was given; DestinationsOnlineTab turns
        // 0 into the CPC.
        for (TabItem t : tabs.values()) {
            IDestinationsTab dt = (IDestinationsTab) t.getControl();
            dt.selectComputer(guid);
        }
    }

    @Override
    public boolean hide() {
        if (isDisposed()) {
            return true;
        }

        boolean hide = true;

        // A disposed tab item makes the method return true at once. Otherwise &= does not
        // short-circuit, so every tab's hide is called, and the panel hides only if all of them
        // agree.
        for (TabItem t : tabs.values()) {
            if (t.isDisposed()) {
                return true;
            }
            IDestinationsTab dt = (IDestinationsTab) t.getControl();
            hide &= dt.hide();
        }
        return hide;
    }

    @Override
    public Class getEventClass() {
        return Event.ShowPanelEvent.class;
    }

}
