/*
 * Builds and drives the application's main SWT window. It holds a logo, a left column with the
 * task list (plus ad feed boxes outside the pro client), and a detail area whose StackLayout shows
 * one panel at a time. Every panel switch goes through the private showPanel: it asks the current
 * panel to hide, disposes that panel if it was built on demand, announces a TaskSelectedEvent and
 * raises the new panel. License model updates decide whether the destinations task exists and
 * whether the login panel or the backup task is on top. Window activation, closing, showing and
 * commands typed into a hidden command line are rebroadcast as events, and the last window
 * constructed is reachable through a static accessor.
 */
package com.ixlatra.desktop.view;

import com.ixlatra.common.ServiceCommandName;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.CPDesktop;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.ads.AdBoxes;
import com.ixlatra.desktop.components.DetailAreaComposite;
import com.ixlatra.desktop.components.TaskList;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.HistoryPanel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.task.restore.GuestRestoreWindow;
import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.service.CPText;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.view.AppWindow;
import com.renrilin.swt.view.HideablePanel;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MainWindow extends AppWindow implements IModelObserver {
    private final AppModel appModel;

    private final ImageWidget logo;
    private final AppComposite leftColumnComposite;
    private final TaskList taskList;
    private final DetailAreaComposite detailPanel;
    private final Composite detailArea;
    private final StackLayout detailPanelLayout;

    private final BackupPanel backupPanel;
    private final SettingsPanel preferencesPanel;
    private final RestorePanel restorePanel;
    private final FriendPanel friendPanel;
    private final HistoryPanel historyPanel;
    /**
     * Not final: handleModelUpdate creates this panel when the license allows backing up and
     * disposes it and sets it back to null when it does not.
     */
    private DestinationsPanel destinationPanel;

    // Feeds 
    private final AdBoxes feeds;

    /**
     * One guest restore window per user id, reused by showLocalRestore while it is not disposed
     * and replaced once it is.
     */
    private final Map<Integer, GuestRestoreWindow> guestRestoreWindows = new HashMap<Integer, GuestRestoreWindow>();

    /**
     * Remembered so that panels created reflectively in showPanel(Class, IEvent) get the same
     * listener as the panel current when setListener ran.
     */
    private IListener listener;

    /**
     * Starts as the shared default window size; the constructor lowers the height to 550 on short
     * screens.
     */
    private Point minSize = CPLayout.WINDOW_SIZE;

    /**
     * Set by the constructor and returned by getInstance, so it holds the most recently built
     * window.
     */
    private static MainWindow self;

    /**
     * Widgets are built here, not in createContents. The order matters: panels must exist before
     * layoutControls assigns the stack layout, and handleModelUpdate must run last because it
     * picks the first visible panel through showTask or showPanel.
     */
    public MainWindow(Display display, AppModel appModel, Services services) {
        super(display, SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE);
        AppTimer.begin("CreateMainWindow");

        this.appModel = appModel;

        // Probes for an embedded browser by building a throwaway Browser. An SWTError means the
        // platform cannot host one, and the result is stored on the model so the probe is skipped
        // next time.
        if (!appModel.isBrowserAvailable()) {
            try {
                Shell browserShell = new Shell();
                new Browser(browserShell, 0);
                appModel.setBrowserAvailable(true);
            } catch (SWTError e) {
                appModel.setBrowserAvailable(false);
                LOG.log(Level.WARNING, "Unable to show browser. Not available on plateform. " + e.getMessage());
                SystemProperties.dumpProperties();
            }
        }
        this.appModel.log();

        // determine the size of the screen and set min window height accordingly
        final Rectangle displayResolution = shell.getMonitor().getClientArea();
        if (displayResolution.height < 700) {
            minSize.y = 550;
        }

        // Task list and detail panel shadows are drawn everywhere except Linux.
        final boolean shadow = !SystemProperties.isOs(Os.Linux);
        final String applicationName = CPText.getAppName();
        if (LangUtils.hasValue(applicationName)) {
            shell.setText(applicationName);
        }
        final Image bgImage = CPImage.getImage("window_bg");
        // Application icons are set on every platform except macOS.
        if (!SystemProperties.isOs(Os.Macintosh)) {
            shell.setImages(CPImage.getApplicationImages());
        }
        shell.setBackgroundImage(bgImage);
        shell.setBackgroundMode(SWT.INHERIT_FORCE);
        shell.setBackground(CPColor.BACKGROUND);
        // Both move and resize write the current location and size into the desktop properties,
        // which open() later reads to restore the window where the user left it.
        shell.addControlListener(new ControlListener() {
            @Override
            public void controlMoved(ControlEvent e) {
                final Point location = shell.getLocation();
                final Point size = shell.getSize();
                MainWindow.this.appModel.getDesktopProperties().setWindowRectangle(location, size);
            }

            @Override
            public void controlResized(ControlEvent e) {
                final Point location = shell.getLocation();
                final Point size = shell.getSize();
                MainWindow.this.appModel.getDesktopProperties().setWindowRectangle(location, size);
            }
        });
        // Translates shell life-cycle callbacks into this window's own events, which reach
        // listeners registered through addListeners.
        shell.addShellListener(new ShellAdapter() {
            @Override
            public void shellActivated(ShellEvent e) {
                MainWindow.this.sendEvent(new Event.AppActivatedEvent(MainWindow.this));
            }

            @Override
            public void shellDeactivated(ShellEvent e) {
                MainWindow.this.sendEvent(new Event.AppDeactivatedEvent(MainWindow.this));
            }

            @Override
            public void shellClosed(ShellEvent e) {
                super.shellClosed(e);
                MainWindow.this.sendEvent(new Event.AppCloseEvent(MainWindow.this));
            }
        });

        logo = new ImageWidget(shell, CPImage.getImage("logo_main"), SWT.DOUBLE_BUFFERED);

        leftColumnComposite = new AppComposite(shell);

        taskList = new TaskList(leftColumnComposite);
        taskList.setShadowOn(shadow);

        // In the pro client there are no ad feeds and no friends task.
        final boolean proClient = this.appModel.isProClient();

        // Feed boxes
        if (!proClient) {
            feeds = new AdBoxes(leftColumnComposite);
        } else {
            feeds = null;
        }

        // detailArea is the stack that hosts the task panels; detailPanel is a separate composite
        // that only follows task selection through its listener.
        detailArea = new Composite(shell, SWT.NONE);
        detailArea.setBackgroundMode(SWT.INHERIT_FORCE);
        detailArea.setBackground(CPColor.BACKGROUND);
        detailPanel = new DetailAreaComposite(shell, SWT.NONE);
        detailPanel.setShadowOn(shadow);
        detailPanelLayout = new StackLayout();

        // The Task panels
        backupPanel = new BackupPanel(detailArea);
        restorePanel = new RestorePanel(detailArea);
        preferencesPanel = new SettingsPanel(detailArea);
        historyPanel = new HistoryPanel(detailArea);

        // Order of registration here sets the task order and therefore the index showTask reports
        // in TaskSelectedEvent.
        taskList.addTaskPanel(backupPanel);
        taskList.addTaskPanel(restorePanel);
        taskList.addTaskPanel(preferencesPanel);
        taskList.addTaskPanel(historyPanel);

        if (!appModel.isProClient()) {
            friendPanel = new FriendPanel(detailArea);
            taskList.addTaskPanel(friendPanel);
        } else {
            friendPanel = null; // Friends not used in Pro client
        }

        // Both the task list and the detail panel hear every TaskSelectedEvent sent by showPanel,
        // so the highlighted task and the detail header stay in step with the shown panel.
        addListener(taskList.getListener(), Event.TaskSelectedEvent.class);
        addListener(detailPanel.getListener(), Event.TaskSelectedEvent.class);

        setupCommandLine();
        // Published before handleModelUpdate runs, so code reached from the first panel switch can
        // already call getInstance.
        self = this;

        layoutControls();

        // The first call runs while no panel is on top, which forces a choice between the login
        // panel and the backup task. Later license changes arrive through the observer
        // registration on the next line.
        handleModelUpdate(appModel.getLicenseModel());
        appModel.getLicenseModel().addObserver(this);
        shell.layout(true, true);
        AppTimer.end("CreateMainWindow");
    }

    /**
     * Only the panel current at this moment gets the listener directly. Later dynamic panels get
     * it in showPanel(Class, IEvent), while fixed panels shown later are not attached here.
     */
    public void setListener(final IListener newListener) {
        this.listener = newListener;
        if (getCurrentPanel() != null) {
            getCurrentPanel().addListener(this.listener);
        }
    }

    /**
     * The left column starts 55 wide and hidden. handleModelUpdate widens it to 200 and shows it
     * once the user is logged in and authorized.
     */
    private void layoutControls() {
        shell.setLayout(new MainWindowLayout());

        final GridFormBuilder leftForm = new GridFormBuilder(leftColumnComposite);
        leftForm.layout().compact();

        // Feed boxes are aligned to the bottom of the left column, filling vertically but not
        // horizontally.
        if (feeds != null && !feeds.isDisposed()) {
            leftForm.layout(feeds).align(SWT.DEFAULT, SWT.BOTTOM).fill(false, true);
        }
        leftColumnComposite.setLayoutData(55);
        leftColumnComposite.setVisible(false);
        taskList.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        detailArea.setLayout(detailPanelLayout);
    }

    /**
     * Creates a hidden single-line text field used as a command prompt. It offers filtered
     * proposals from the known command names on Ctrl+Space or on the auto-activation characters,
     * and double-clicking the logo toggles it.
     */
    private void setupCommandLine() {
        final Text command = new Text(shell, SWT.SINGLE);
        command.setBackground(CPColor._CommonColor.WHITE);
        command.setFont(CPFont.PORTLET_TITLE);
        new CPGridLayoutDataBuilder(command).fill(true, false);
        SWTUtil.setVisible(command, false);

        // KeyStroke.getInstance throws ParseException only for an unparsable key description. If
        // it fails, the command field still works, just without proposals.
        try {
            final KeyStroke keyStroke = KeyStroke.getInstance("Ctrl+Space");
            final SimpleContentProposalProvider provider = new SimpleContentProposalProvider(ServiceCommandName.AUTO_COMPLETE_COMMANDS);
            provider.setFiltering(true);
            final ContentProposalAdapter adaptor = new ContentProposalAdapter(command, new TextContentAdapter(), provider, keyStroke,
                    ServiceCommandName.AUTO_ACTIVATION_CHARS);
            // Keys are propagated so the field keeps receiving typing while the proposal popup is
            // open, and an accepted proposal replaces the whole text.
            adaptor.setPropagateKeys(true);
            adaptor.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
            adaptor.setEnabled(true);
        } catch (ParseException e) {
            LOG.log(Level.WARNING, e.toString(), e);
        }

        logo.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                // Toggles the field, re-lays out the shell so the field takes or gives back its
                // space, and focuses it when it appears.
                SWTUtil.setVisible(command, !command.isVisible());
                shell.layout(true, true);
                if (command.isVisible()) {
                    command.setFocus();
                }
            }
        });

        final CommandKeyListener keyListener = new CommandKeyListener(command);
        command.addKeyListener(keyListener);
        // Losing focus clears the proposal flag so a stale flag cannot swallow the next Enter.
        command.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                keyListener.clearProposal();
            }
        });
    }

    /**
     * Handle the user entering a command.
     * This listener keeps track of when a proposal is being used so the command isn't executed.
     * If the user presses ESC while showing a proposal it dismisses the proposal, not the command input.
     */
    private class CommandKeyListener implements KeyListener {
        /**
         * The field whose text is sent as an AppCommandEvent.
         */
        private final Text command;
        /**
         * True between Ctrl+Space and the Enter or Escape that closes the proposal popup. It is
         * also cleared on focus loss.
         */
        private boolean proposalActive = false;

        public CommandKeyListener(Text lCommand) {
            this.command = lCommand;
        }

        public void clearProposal() {
            proposalActive = false;
            LOG.finer("CommandKeyListener.proposalActive=" + proposalActive);
        }

        public void keyPressed(KeyEvent e) {
            // stateMask must equal SWT.CTRL exactly, so Ctrl+Shift+Space does not set the flag.
            if (e.character == ' ' && e.stateMask == SWT.CTRL) {
                proposalActive = true;
                LOG.finer("CommandKeyListener.proposalActive=" + proposalActive);
            }
        }

        /**
         * @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
         */
        public void keyReleased(KeyEvent e) {
            // Enter while a proposal is active only accepts the proposal and clears the flag.
            // Otherwise the text is sent as a command, the field is hidden, focus goes back to the
            // shell and the text is emptied for next time.
            if (e.character == ' ' && e.stateMask == SWT.CTRL) {
                proposalActive = true;
            } else if (e.character == SWT.CR) {
                if (proposalActive) {
                    proposalActive = false;
                    LOG.finer("CommandKeyListener.proposalActive=" + proposalActive);
                } else {
                    final String text = command.getText();
                    sendEvent(new Event.AppCommandEvent(MainWindow.this, text));
                    SWTUtil.setVisible(command, false);
                    shell.layout(true, true);
                    getShell().setFocus();
                    command.setText("");
                }
            } else if (e.keyCode == SWT.ESC) {
                if (proposalActive) {
                    proposalActive = false;
                    LOG.finer("CommandKeyListener.proposalActive=" + proposalActive);
                } else {
                    SWTUtil.setVisible(command, false);
                    shell.layout(true, true);
                    getShell().setFocus();
                    command.setText("");
                }
            }
        }
    }

    @Override
    public void show() {
        super.show();

        // notice that the app is actually being shown now
        sendEvent(new Event.AppShowEvent(this));
    }

    public DetailAreaComposite getDetailPanel() {
        return detailPanel;
    }

    @Override
    protected Point getSize() {
        return CPLayout.WINDOW_SIZE;
    }

    @Override
    protected Point getMinSize() {
        return minSize;
    }

    public void setMinSize(final Point size) {
        this.minSize = size;
    }

    @Override
    public void open() {
        final DesktopProperties properties = appModel.getDesktopProperties();
        open(properties.getWindowRectangle());

        if (getCurrentPanel() != null) {
            getCurrentPanel().layout(true, true);
        }

        if (feeds != null) {
            feeds.start();
        }

        LOG.info("MainWindow Opened");
        AppTimer.end(CPDesktop.class.getSimpleName());

        LOG.info("*************************************************************************************");
    }

    /**
     * Left empty because the constructor builds all contents itself.
     */
    @Override
    protected void createContents() {
    }

    public BackupPanel getBackupPanel() {
        return backupPanel;
    }

    public RestorePanel getRestorePanel() {
        return restorePanel;
    }

    /**
     * Returns null in the pro client.
     */
    public FriendPanel getFriendPanel() {
        return friendPanel;
    }

    public HistoryPanel getHistoryPanel() {
        return historyPanel;
    }

    public TaskList getTaskList() {
        return taskList;
    }

    public SettingsPanel getPreferencesPanel() {
        return preferencesPanel;
    }

    /**
     * Looks up the panel's position in the task list and passes it along, so the TaskSelectedEvent
     * carries a real index, unlike showPanel(HideablePanel, IEvent), which passes -1.
     */
    public boolean showTask(final TaskPanel panel, final IEvent event) {
        final int taskListIndex = getTaskList().getTaskIndex(panel);
        return showPanel(panel, taskListIndex, event);
    }

    /**
     * For panels outside the task list; the TaskSelectedEvent reports index -1.
     */
    public boolean showPanel(final HideablePanel panel, final IEvent event) {
        return showPanel(panel, -1, event);
    }

    /**
     * Returns false and leaves the screen unchanged when the current panel refuses to hide. With
     * no current panel, hiding counts as successful. The forced focus change comes before the
     * event and onShow so that focus-lost handlers in the old panel fire before the new one is
     * prepared. topControl is set only after onShow, and the layouts then show it.
     */
    private boolean showPanel(final HideablePanel panel, final int taskListIndex, final IEvent event) {
        LOG.info("Show " + panel.getClass().getSimpleName() + ";  taskListIndex=" + taskListIndex + ", event=" + event);

        boolean toggleSuccess = getCurrentPanel() != null ? getCurrentPanel().hide() : true;
        final HideablePanel current = getCurrentPanel();

        // dynamically created panels are disposed once they are hidden
        if (toggleSuccess && current != null && current.isDynamic() && !current.isDisposed()) {
            getCurrentPanel().dispose();
        }

        if (toggleSuccess) {
            getShell().forceFocus(); // move focus away so any focus based listeners are fired
            sendEvent(new Event.TaskSelectedEvent(panel, taskListIndex, event));
            panel.onShow(event);

            detailPanelLayout.topControl = panel;
            detailArea.layout(true, true);
            panel.layout(true, true);
            getShell().layout(true, true);
        }

        return toggleSuccess;
    }

    /**
     * Same as the two-argument form with no triggering event.
     */
    public boolean showPanel(final Class<? extends HideablePanel> panelClass) {
        return showPanel(panelClass, null);
    }

    /**
     * If the current panel is already of the requested class, it only regains onShow with the new
     * event; it is not hidden or re-announced. Fixed panels are then tried in order. isInstance on
     * a null friends or destinations field is false, so absent panels are skipped. For anything
     * else, the class needs a public constructor taking exactly one Composite. Any reflective or
     * construction failure is logged and reported as false.
     */
    public boolean showPanel(final Class<? extends HideablePanel> panelClass, final IEvent event) {
        if (getCurrentPanel() != null && panelClass.isInstance(getCurrentPanel())) {
            getShell().forceFocus();
            getCurrentPanel().onShow(event);
            return true;
        }

        if (panelClass.isInstance(backupPanel)) {
            return showTask(backupPanel, event);
        } else if (panelClass.isInstance(restorePanel)) {
            return showTask(restorePanel, event);
        } else if (panelClass.isInstance(friendPanel)) {
            return showTask(friendPanel, event);
        } else if (panelClass.isInstance(preferencesPanel)) {
            return showTask(preferencesPanel, event);
        } else if (panelClass.isInstance(historyPanel)) {
            return showTask(historyPanel, event);
        } else if (panelClass.isInstance(destinationPanel)) {
            return showTask(destinationPanel, event);
        }

        try {
            // The panel is built inside detailArea so the StackLayout can raise it.
            final Constructor<? extends HideablePanel> constructor = panelClass.getConstructor(Composite.class);
            final HideablePanel panel = constructor.newInstance(new Object[] { detailArea });
            panel.setDynamic(true);
            if (listener != null) {
                panel.addListener(listener);
            }
            return showPanel(panel, -1, event);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Unable to show panel, " + panelClass.getSimpleName() + ". " + e.getMessage(), e);
            return false;
        }

    }

    /**
     * Whatever control the stack layout shows, cast to a panel; null before the first switch.
     */
    public HideablePanel getCurrentPanel() {
        return (HideablePanel) detailPanelLayout.topControl;
    }

    @Override
    public void close() {
        LOG.finer("Closing MainWindow");
        super.close();
    }

    private static final Logger LOG = Logger.getLogger(MainWindow.class.getName());

    /**
     * Events this window sends, plus a listener contract for the application-level ones.
     */
    public interface Event {

        public static class AppShowEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 1683699354146539618L;

            public AppShowEvent(Object source) {
                super(source);
            }
        }

        public static class AppCloseEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -6664348904208833798L;

            public AppCloseEvent(Object source) {
                super(source);
            }
        }

        public static class AppCommandEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -87127547423877802L;
            private final String command;

            public AppCommandEvent(Object source, String cmd) {
                super(source);
                this.command = cmd;
            }

            public String getCommand() {
                return command;
            }
        }

        public static class AppDeactivatedEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -6382018933299680612L;

            public AppDeactivatedEvent(Object source) {
                super(source);
            }
        }

        public static class AppActivatedEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 4944339411253531078L;

            public AppActivatedEvent(Object source) {
                super(source);
            }
        }

        /**
         * The source is the panel being shown. The task list index is -1 for panels that are not
         * tasks, and event is whatever triggered the switch, possibly null.
         */
        public static class TaskSelectedEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = 4820081861466211466L;
            private final int taskListIndex;
            private final IEvent event;

            public TaskSelectedEvent(final HideablePanel panel, final int taskListIndex, final IEvent event) {
                super(panel);
                this.taskListIndex = taskListIndex;
                this.event = event;
            }

            public HideablePanel getPanel() {
                return (HideablePanel) getSource();
            }

            public int getTaskListIndex() {
                return taskListIndex;
            }

            public IEvent getEvent() {
                return event;
            }

        };

        /**
         * One overload per application-level event; task selection is not part of this contract.
         */
        public interface Listener {

            public void handleEvent(AppShowEvent e);

            public void handleEvent(AppCloseEvent e);

            public void handleEvent(AppCommandEvent e);

            public void handleEvent(AppActivatedEvent e);

            public void handleEvent(AppDeactivatedEvent e);

        }
    }

    /**
     * Subscribes each listener to the five application events and to RestorePanel's
     * ShowPanelEvent, which is the event showLocalRestore sends for the user's own computer.
     */
    public void addListeners(IListener... listeners) {
        for (final IListener l : listeners) {
            addListener(l, Event.AppShowEvent.class);
            addListener(l, Event.AppCloseEvent.class);
            addListener(l, Event.AppCommandEvent.class);
            addListener(l, Event.AppActivatedEvent.class);
            addListener(l, Event.AppDeactivatedEvent.class);
            addListener(l, RestorePanel.Event.ShowPanelEvent.class);
        }
    }

    /**
     * Runs once from the constructor and then on each license model change. First the destinations
     * task is added when the license marks this computer as a source, or removed otherwise, moving
     * to the backup task first if destinations was showing. Then the login state decides the main
     * panel.
     */
    public void handleModelUpdate(final LicenseModel model) {
        // add or remove the destination panel if it is changed
        final boolean canBackup = model.isSource();
        if (canBackup) {
            if (destinationPanel == null) {
                destinationPanel = new DestinationsPanel(detailArea);
                taskList.addTaskPanel(destinationPanel);
                taskList.redraw();
            }
        } else if (destinationPanel != null) {
            // Switches to backup before disposing the destinations panel, so the stack does not
            // keep showing a disposed control.
            final boolean selectBackup = getCurrentPanel() == destinationPanel;
            if (selectBackup) {
                showTask(backupPanel, null);
            }
            taskList.disposeTask(destinationPanel);
            taskList.redraw();
            destinationPanel = null;
        }

        final boolean loggedIn = appModel.isLoggedInAndAuthorized();
        // An empty stack counts as logged in here, hence the extra null test. For example, on the
        // first call with a logged-in user, loggedIn and wasLoggedIn are both true, so only the
        // null check leads to showing the backup task. With a logged-out user, false differs from
        // true and the login panel is shown.
        final boolean wasLoggedIn = !(detailPanelLayout.topControl instanceof LoginPanel);
        if (loggedIn != wasLoggedIn || detailPanelLayout.topControl == null) { // change in logged in state - need to swap out panels
            if (loggedIn) {
                leftColumnComposite.setLayoutData(200);
                leftColumnComposite.setVisible(true);
                leftColumnComposite.layout();
                // Refreshes the backup panel with no specific update before it becomes the visible
                // task.
                backupPanel.modelUpdate(null);
                backupPanel.layout();
                showTask(getBackupPanel(), null);
            } else {
                leftColumnComposite.setLayoutData(55);
                leftColumnComposite.setVisible(false);
                // Logging out clears the detail panel and shows the login panel, created
                // reflectively as a dynamic panel.
                detailPanel.reset();
                showPanel(LoginPanel.class, null);
            }
            getShell().layout(true, true);
        }

    }

    public DestinationsPanel getDestinationPanel() {
        return destinationPanel;
    }

    /**
     * Needs at least a user id or a source computer guid. Without a user id, the owner of the
     * source computer is used. For the current user with a source given, the restore task on this
     * computer is expanded to that source through an event. In every other case, including the
     * current user with no source, a per-user guest restore window is brought to front or created.
     */
    public void showLocalRestore(final Integer userId, final Long sourceGuid) {
        // neither user nor source, don't do anything
        if (userId == null && sourceGuid == null) {
            return;
        }

        // no user given, look it up from the source computer
        Integer rUserId = userId;
        if (rUserId == null) {
            final ComputerModel c = ComputerListModel.getInstance().getComputer(sourceGuid);
            rUserId = c.getUserId();
        }
        final UserModel user = UserListModel.getInstance().getUser(rUserId);
        final long myGuid = ComputerListModel.getInstance().getMyComputer().getGuid();
        // just expand the right one, if they selected it.
        if (user.isSelf() && sourceGuid != null) {
            final RestorePanel.Event.ShowPanelEvent event = new RestorePanel.Event.ShowPanelEvent(this, myGuid, sourceGuid.longValue());
            send(event);
        } else { // pop the window
            GuestRestoreWindow win = guestRestoreWindows.get(rUserId);
            // Reuses the open window: shows it, focuses and activates it, then un-minimizes it,
            // and moves selection to the source when one is given.
            if (win != null && !win.isDisposed()) {

                final Shell winShell = win.getShell();
                winShell.setVisible(true);
                winShell.forceFocus();
                winShell.forceActive();
                winShell.setMinimized(false);

                if (sourceGuid != null) {

                    win.selectSource(sourceGuid);
                }
            } else {
                // Creates the window owned by this shell, selects the source before opening, then
                // caches it under the resolved user id.
                win = new GuestRestoreWindow(getShell(), user);
                if (sourceGuid != null) {
                    win.selectSource(sourceGuid);
                }
                win.open();
                self.guestRestoreWindows.put(rUserId, win);
            }
        }
    }

    public boolean isLoggedIn() {
        final boolean loggedIn = appModel.isLoggedInAndAuthorized();
        return loggedIn;
    }

    /**
     * The assertion only acts when the JVM runs with assertions enabled. Otherwise this returns
     * null before any window is built.
     */
    public static MainWindow getInstance() {
        assert self != null : "Unable to get MainWindow, instance not created yet.";
        return self;
    }
}
