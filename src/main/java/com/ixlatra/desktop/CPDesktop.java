/*
 * Boots the desktop client and runs its SWT event loop. The constructor sets up text, properties,
 * fonts and the system watcher, opens the splash, registers for service events and starts
 * connecting; each service event then reaches a handleEvent method through the UIListener on the
 * display thread. Connect failures are retried on a display timer up to the configured limit,
 * after which the splash offers a manual retry. Status, license and config may arrive in any
 * order: each sets a flag and calls openMainWindow, which builds the window only when all three
 * are in. close() sets a flag that the loop in run checks, and run then tears everything down.
 */
package com.ixlatra.desktop;

import com.ixlatra.desktop.controllers.MainWindowController;
import com.ixlatra.desktop.events.service.ConnectFailedEvent;
import com.ixlatra.desktop.events.service.ConnectedEvent;
import com.ixlatra.desktop.events.service.RegisterResultEvent;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.renrilin.event.IListener;
import com.renrilin.i18n.Text;
import com.renrilin.swt.util.UIListener;
import com.renrilin.utils.AppUtil;
import com.renrilin.watcher.SystemWatcher;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Display;

/**
 * The desktop application. It shows the splash window, connects to the service (host and port
 * from DesktopProperties, retrying a failed connection), asks for the application status, and
 * once the status, the license and the config came opens the main window with its controller.
 * Closing the main window, or the display, ends the application.
 */
public class CPDesktop implements SplashWindow.Event.Listener {

    private static final Logger log = Logger.getLogger(CPDesktop.class.getName());

    /**
     * Set by the constructor so that the static close() can reach the running instance; it is null
     * before an instance is built.
     */
    private static CPDesktop self;

    private final Display display;
    private final AppModel appModel;
    private final Services services;
    private final IListener listener;
    private final SplashWindow splash;

    /**
     * Null until status, license and config have all come; the handlers test it to tell the
     * start-up phase from later messages.
     */
    private MainWindow mainWindow;
    private MainWindowController mainWindowController;

    /**
     * Failed connection attempts since the last success or user retry.
     */
    private int connectFailures = 0;

    /**
     * Volatile because close() may run on any thread while run() reads the flag in the event loop.
     */
    private volatile boolean closing = false;

    /**
     * What the service answered to the status query; the main window opens once all three came.
     */
    private boolean statusReceived = false;
    private boolean licenseReceived = false;
    private boolean configReceived = false;

    public CPDesktop(final Properties cmdlineProps) {
        self = this;
        // Starts a timer under the class name; AppTimer logs its length when end is called with
        // the same name.
        AppTimer.begin(CPDesktop.class.getSimpleName());
        Text.setInstance(CPText.getTextInstance());

        appModel = new AppModel(cmdlineProps);
        final DesktopProperties properties = appModel.getDesktopProperties();
        // Properties are loaded and logged before any of their values (fonts, poller period, host,
        // port) are read below.
        properties.loadMyProperties();
        properties.log();

        // SWT takes the application name only before the display is created, so this call precedes
        // Display.getDefault.
        Display.setAppName(getAppBaseName());
        display = Display.getDefault();
        // Font specs in the desktop properties override the defaults.
        CPFont.loadFonts(display, properties);
        // the pollers run on the system watcher, so it checks as often as they poll
        SystemWatcher.setCheckDelay(properties.getPollerPeriod(CPDesktop.class.getSimpleName()));
        SystemWatcher.start();

        // One listener serves every event: it hands each event to the matching handleEvent method
        // of this object on the display thread.
        listener = new UIListener(this, display);

        splash = new SplashWindow(display);
        splash.addListeners(listener);
        splash.open();
        splash.showConnectingMessage();

        final String host = properties.getServiceHost();
        final int port = properties.getServicePort();
        log.info("Connecting to " + CPService.class.getSimpleName() + " at " + host + ":" + port);
        services = new Services(host, port);
        // All listeners are added before connect(), so no reply can arrive before its handler is
        // registered.
        services.addListener(listener, ConnectedEvent.class);
        services.addListener(listener, ConnectFailedEvent.class);
        services.addListener(listener, RegisterResultEvent.class);
        services.addListener(listener, StatusResponseMessage.class);
        services.addListener(listener, UpdateLicenseMessage.class);
        services.addListener(listener, GetConfigResponseMessage.class);
        // Starts the first attempt; the outcome comes back as a ConnectedEvent or a
        // ConnectFailedEvent.
        connect();
    }

    /**
     * The base name of the application, shared with the service.
     */
    public static String getAppBaseName() {
        return CPService.getAppBaseName();
    }

    /**
     * Sets up text, display, fonts and the model for the stand-alone test mains of the screens.
     */
    public static void setupTestApp() {
        Text.setInstance(CPText.getTextInstance());
        final Display display = Display.getDefault();
        // Empty properties leave every font at its default, and the watcher starts with whatever
        // check delay it already has.
        CPFont.loadFonts(display, new Properties());
        new AppModel().getDesktopProperties().loadMyProperties();
        SystemWatcher.start();
    }

    /**
     * Ends the application: the event loop of main stops, and then the display is disposed.
     */
    public static void close() {
        // Works on the instance the constructor stored; before one exists there is nothing to
        // stop.
        final CPDesktop desktop = self;
        if (desktop == null) {
            return;
        }
        desktop.closing = true;
        if (!desktop.display.isDisposed()) {
            // Wakes the display if it is sleeping in run(), so the loop sees the flag at once
            // instead of at the next OS event.
            desktop.display.wake();
        }
    }

    private void connect() {
        try {
            services.connect();
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to connect to " + CPService.class.getSimpleName() + ", " + e.getMessage());
            // A failure to start connecting takes the same path as a failed connection and counts
            // toward the retries.
            handleEvent(new ConnectFailedEvent(services));
        }
    }

    /**
     * Connected: ask the service for the application status.
     */
    public void handleEvent(final ConnectedEvent event) {
        log.info("Connected to " + CPService.class.getSimpleName());
        // A success resets the count, so a later drop gets the full number of retries again.
        connectFailures = 0;
        services.getApplicationStatus();
    }

    /**
     * Tries again after the retry delay, up to the retry attempts; then the splash asks the user
     * whether to retry.
     */
    public void handleEvent(final ConnectFailedEvent event) {
        connectFailures++;
        final DesktopProperties properties = appModel.getDesktopProperties();
        final long attempts = properties.getConnectRetryAttempts();
        // Example: with 3 attempts, failures 1 to 3 each schedule a retry and the fourth shows the
        // failed message; with 0 attempts the first failure shows it.
        if (connectFailures <= attempts) {
            // Cast because timerExec takes an int delay in milliseconds.
            final int delay = (int) properties.getConnectRetryDelay();
            log.info("Connect failed, retry " + connectFailures + " of " + attempts + " in " + delay + "ms");
            if (!display.isDisposed()) {
                display.timerExec(delay, new Runnable() {
                    public void run() {
                        // Checked again because the display can be disposed while the timer waits.
                        if (!display.isDisposed()) {
                            connect();
                        }
                    }
                });
            }
        } else {
            log.warning("Unable to connect to " + CPService.class.getSimpleName() + " after " + attempts + " retries");
            splash.showConnectFailedMessage();
        }
    }

    /**
     * The user chose to retry on the splash window.
     */
    public void handleEvent(final SplashWindow.Event.RetryEvent event) {
        // A manual retry starts a fresh round with the full number of automatic retries.
        connectFailures = 0;
        splash.showConnectingMessage();
        connect();
    }

    /**
     * A result code other than 0 means the service refused this desktop; the splash then offers
     * to retry or quit.
     */
    public void handleEvent(final RegisterResultEvent event) {
        log.info("Register result code=" + event.getResultCode());
        // Once the main window is open, a refusal is only logged here.
        if (event.getResultCode() != 0 && mainWindow == null) {
            splash.showConnectFailedMessage();
        }
    }

    /**
     * Whether the service runs for a pro client, and whether this is its first install.
     */
    public void handleEvent(final StatusResponseMessage msg) {
        log.info("Status: " + msg);
        appModel.setProClient(msg.isProClient());
        appModel.setFirstInstall(msg.isFirstInstall());
        statusReceived = true;
        // Any of the three replies may be the last, and openMainWindow does nothing until all
        // three flags are set.
        openMainWindow();
    }

    /**
     * The first license is put in the model before the main window opens; later ones go to the
     * main window's controller.
     */
    public void handleEvent(final UpdateLicenseMessage msg) {
        if (mainWindow != null) {
            // Once the window is open, this handler leaves the model alone.
            return;
        }
        appModel.getSystem().setPublicKey(msg.getPublicKey());
        appModel.getSystem().setSecurityKey(msg.getSecurityKeyType(), msg.isPrivateKeyExists(), msg.getCustomKey());
        appModel.getLicenseModel().setLicense(msg.getLicense(), msg.isAuthenticated(), msg.getUsername(), msg.getPassword(),
                msg.getAuthorizeRules());
        licenseReceived = true;
        openMainWindow();
    }

    /**
     * The first config is put in the model before the main window opens; later ones go to the
     * main window's controller.
     */
    public void handleEvent(final GetConfigResponseMessage msg) {
        // An unsuccessful reply sets no flag, so the main window waits for a later successful one.
        if (mainWindow != null || !msg.isSuccess()) {
            return;
        }
        appModel.getConfigModel().setConfig(msg.getConfigXml());
        final SystemModel sys = appModel.getSystem();
        sys.setAdFeedUrl(msg.getAdFeedUrl());
        sys.setTwitterConsumer(msg.getTwitterConsumerKey(), msg.getTwitterConsumerSecret());
        sys.setSenderEmail(msg.getSenderEmail());
        configReceived = true;
        openMainWindow();
    }

    /**
     * Opens the main window and its controller once the status, the license and the config came.
     * The splash closes when the main window shows.
     */
    private void openMainWindow() {
        // Status replies still call this after the window is open, and the mainWindow test keeps
        // it to a single window.
        if (mainWindow != null || !statusReceived || !licenseReceived || !configReceived) {
            return;
        }
        mainWindow = new MainWindow(display, appModel, services);
        // Closing the main window ends the application through close().
        mainWindow.getShell().addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                close();
            }
        });
        // The splash stays up until the window reports that it is shown.
        mainWindow.addListener(listener, MainWindow.Event.AppShowEvent.class);
        mainWindowController = new MainWindowController(mainWindow, appModel, services);
    }

    public void handleEvent(final MainWindow.Event.AppShowEvent event) {
        splash.close();
    }

    /**
     * Runs the event loop until the application is closed or the display is disposed, then stops
     * the service connection and the system watcher and disposes the display.
     */
    public void run() {
        // Sleeps until the next event when none is waiting; close() wakes the display so the
        // closing flag is seen.
        while (!closing && !display.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        log.info("Closing " + getClass().getSimpleName());
        // Teardown happens on this thread, after the loop ends and before the display is disposed.
        services.stop();
        SystemWatcher.stop();
        // The display may already be gone if its disposal is what ended the loop.
        if (!display.isDisposed()) {
            display.dispose();
        }
    }

    public static void main(final String[] args) {
        final Properties argProps = AppUtil.getCommandLineProperties(args);
        final CPDesktop desktop = new CPDesktop(argProps);
        desktop.run();
        // Exits the VM even if other threads are still running.
        System.exit(0);
    }
}
