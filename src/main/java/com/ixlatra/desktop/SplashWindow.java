package com.ixlatra.desktop;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.components.Loader;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.renrilin.event.IListener;
import com.renrilin.i18n.Text;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.UIListener;
import com.renrilin.swt.view.AppWindow;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Acts as its own FormEvent listener, so the submit row's yes, no and modify events all come back
 * to the handleEvent overloads below.
 */
public class SplashWindow extends AppWindow implements FormEvent.Listener {

    private static final Logger log = Logger.getLogger(SplashWindow.class.getName());

    /**
     * Built once in the constructor from this window and its shell, and handed out unchanged by
     * getListener.
     */
    private final IListener listener;
    private Loader message;
    private SubmitForm submit;
    /**
     * Captured from the splash image bounds so that the window's size and minimum size both match
     * the background exactly, with no stretching or cropping.
     */
    private Point splashImageSize;

    public SplashWindow(Display display) {
        super(display, SWT.NO_TRIM);
        // Starts a timing span that is ended in createContents, so the logged time covers
        // construction plus building the widgets.
        AppTimer.begin("SplashWindow");
        // Window icons are set only off macOS.
        if (!SystemProperties.isOs(Os.Macintosh)) {
            shell.setImages(CPImage.getApplicationImages());
        }
        String applicationName = CPText.getAppName();
        // An empty or missing application name leaves the shell title unset rather than blank.
        if (LangUtils.hasValue(applicationName)) {
            shell.setText(applicationName);
        }
        Image image = CPImage.getSplashImage();
        shell.setBackgroundImage(image);
        // INHERIT_FORCE makes every child widget draw over the splash background image instead of
        // painting its own background.
        shell.setBackgroundMode(SWT.INHERIT_FORCE);
        splashImageSize = new Point(image.getBounds().width, image.getBounds().height);
        listener = new UIListener(this, getShell());
    }

    @Override
    protected void createContents() {
        // FillLayout lets the single AppComposite cover the whole shell, so the absolute locations
        // below are measured from the image's top-left corner.
        shell.setLayout(new FillLayout());
        AppComposite app = new AppComposite(shell, getClass().getSimpleName(), shell.getStyle());

        CPFormBuilder form = new CPFormBuilder(app);
        form.layout().compact();

        // images
        ImageWidget logo = form.createImage(CPImage.getImage("logo_splash"));

        // version text
        String versionText = CPFormatter.formatVersionNumber(CPVersion.getVersion());
        Label version = form.createLabel();
        version.setText(form.getString("version", versionText));
        version.setFont(CPFont.DEFAULT);

        // copyright text
        Label copyright = form.createLabel("c42.copyright", "\u00a9 2009 Sample Vendor Inc.");
        copyright.setFont(CPFont.SMALL);
        copyright.setForeground(CPColor.SOFT_BLACK_TEXT);

        // message text
        String applicationName = CPText.getAppName();
        message = form.createLoader("upgrading", applicationName);
        // Hidden until one of the show methods picks the text and makes it visible.
        message.setVisible(false);

        // container
        submit = form.createSubmitRow("button.yes");
        submit.setCancelButtonName("button.no");
        // The yes/no row starts hidden and is shown only by showConnectFailedMessage.
        submit.setVisible(false);
        submit.addListeners(this);

        // layout
        form.layout(logo).location(35, 50);
        form.layout(message).location(35, 150);
        // Fixes the button row at 190 pixels wide and passes -1 for the height.
        form.layout(submit).location(45, 190).size(190, -1);
        form.layout(version).location(35, 240);
        form.layout(copyright).below(version);

        log.info("SHOW SplashWindow");
        // Closes the timing span opened in the constructor.
        AppTimer.end("SplashWindow");
    }

    @Override
    protected Point getSize() {
        // A fresh Point is returned, so callers cannot change the stored image size through it.
        return new Point(splashImageSize.x, splashImageSize.y);
    }

    @Override
    protected Point getMinSize() {
        return new Point(splashImageSize.x, splashImageSize.y);
    }

    @Override
    public void close() {
        log.finer("Closing SplashWindow");
        super.close();
    }

    public void showUpgrading() {
        log.info("Show upgrading message on SplashWindow");
        // Checked before touching the display, because getDisplay on a disposed shell throws in
        // SWT.
        if (shell.isDisposed()) {
            return;
        }
        shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                // Checked again on the UI thread, since the shell may be disposed between queuing
                // this runnable and running it.
                if (shell.isDisposed()) {
                    return;
                }
                String applicationName = CPText.getAppName();
                message.setText("upgrading", applicationName);
                message.setVisible(true);
                submit.setVisible(false);
                // Starts the loader's activity indicator, and the buttons are hidden because no
                // answer is expected while upgrading.
                message.start();
                // A full recursive layout is needed because visibility changes do not reflow the
                // absolute-positioned form on their own.
                shell.layout(true, true);
            }
        });
    }

    // For Connect Failed
    public void showConnectFailedMessage() {
        if (shell.isDisposed()) {
            return;
        }
        shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (shell.isDisposed()) {
                    return;
                }
                // Unlike the other two states, the icon is hidden and the loader is not started,
                // and the yes/no row is shown so the user can retry or quit.
                message.hideIcon();
                message.setText("connectFailed");
                submit.setVisible(true);
                message.setVisible(true);
                shell.layout(true, true);
            }
        });
    }

    // For Connect In Progress
    public void showConnectingMessage() {
        if (shell.isDisposed()) {
            return;
        }
        // Same pattern as showUpgrading, with the "connecting" text: loader running, buttons
        // hidden.
        shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (shell.isDisposed()) {
                    return;
                }
                String applicationName = CPText.getAppName();
                message.setText("connecting", applicationName);
                message.setVisible(true);
                submit.setVisible(false);
                message.start();
                shell.layout(true, true);
            }
        });
    }

    public IListener getListener() {
        return listener;
    }

    /**
     * The yes button counts as retry: the failed view is re-queued first, then a RetryEvent is
     * queued after it on the UI thread, so listeners run after the view update.
     */
    public void handleEvent(FormEvent.SubmitEvent event) {
        showConnectFailedMessage();
        if (shell.isDisposed()) {
            return;
        }
        shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                // Dispatched to listeners that addListeners registered for RetryEvent.
                sendEvent(new Event.RetryEvent(SplashWindow.this));
            }
        });
    }

    public void handleEvent(FormEvent.ModifyEvent event) {}

    /**
     * The no button ends the application: closing the Display stops the SWT event loop for every
     * window on it.
     */
    public void handleEvent(FormEvent.CancelEvent event) {
        log.log(Level.WARNING, "EXIT - unable to connect to " + CPService.class.getSimpleName());
        getShell().getDisplay().close();
    }

    /**
     * Groups the retry event type and its listener contract so callers can refer to them as
     * SplashWindow.Event.RetryEvent and SplashWindow.Event.Listener.
     */
    public interface Event {
        public static class RetryEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -6015168870560627062L;

            public RetryEvent(final Object source) {
                super(source);
            }
        }

        public interface Listener {
            void handleEvent(RetryEvent event);
        }
    }

    /**
     * Each listener is registered only for RetryEvent. Passing the same listener twice calls
     * addListener twice with it.
     */
    public void addListeners(final IListener... listeners) {
        for (IListener l : listeners) {
            addListener(l, Event.RetryEvent.class);
        }
    }

    /**
     * Standalone entry point that opens the splash straight into the connect-failed state and runs
     * the SWT loop until the window is disposed.
     */
    public static void main(String[] argv) {
        Text.setInstance(CPText.getTextInstance());
        Display display = new Display();
        // Fonts are loaded from an empty Properties before the window is built, because
        // createContents applies CPFont values.
        CPFont.loadFonts(display, new Properties());
        SplashWindow spw = new SplashWindow(display);
        spw.open();
        spw.showConnectFailedMessage();
        while (!spw.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
