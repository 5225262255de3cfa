package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.renrilin.utils.LangUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.program.Program;

/**
 * Performs the necessary actions to open the default web browser.
 * 
 * If autologin is requested, this class queries the service for an autologin token (then proceeds).
 * 
 */
public class LaunchBrowserAction extends AbstractAction {
    private static final Logger log = Logger.getLogger(LaunchBrowserAction.class.getName());

    private final String urlName;
    private final boolean autoLogin;
    private final Object[] params;
    private Cursor wait = null;

    public LaunchBrowserAction(final String urlName, final boolean autoLogin, final Object... params) {
        this.urlName = urlName;
        this.autoLogin = autoLogin;
        this.params = params;
    }

    @Override
    public void run() {
        if (!autoLogin) {
            launch(null);
        }
        else {
            // The wait cursor is used only on the autologin path, because the browser opens later
            // in handleEvent, which disposes it and restores the default cursor.
            this.wait = new Cursor(MainWindow.getInstance().getShell().getDisplay(), SWT.CURSOR_WAIT);
            MainWindow.getInstance().getShell().setCursor(wait);

            // Send request for a web user login token. Result is received in handleEvent.
            Services services = Services.getInstance();
            // Each run registers once, and handleEvent unregisters, so one response is handled per
            // request.
            services.addListener(this, WebLoginKeyResponseMessage.class);
            services.getWebLoginKey(this);
        }
    }

    /**
     * Callback for a WebLoginKeyResponseMessage.
     * 
     * This message makes the decision to open the default browser. If the request for
     * an autologin token was succesfully completed, a launch will be requested with this
     * autologin token appended to the URL. Otherwise, no token will be used. The window
     * should always be launched, even if it is simply to a specific page when not fully
     * logged in. It's better than failing silently.
     */
    public void handleEvent(WebLoginKeyResponseMessage msg) {
        // Unregister before anything else so a later run can register again and this response is
        // handled only once.
        Services.getInstance().removeListener(this);

        // Append login params to the URL, otherwise don't.
        String autoLoginString = null;
        if (msg.isSuccess()) {
            ComputerModel thisComputer = SocialNetworkModel.getInstance().getMyComputer();
            // Login params are added only when the token request succeeded.
            autoLoginString = "cid=app.loginForm";
            autoLoginString += "&user=" + msg.getKey();
            autoLoginString += "&computer=" + thisComputer.getGuid();
        }

        // The browser is launched whether or not the token request succeeded; without a token the
        // URL just has no login params.
        launch(autoLoginString);
        // wait stays null when this instance did not set the wait cursor, so the cursor is left
        // alone then.
        if (this.wait != null) {
            this.wait.dispose();
            this.wait = null;
            MainWindow.getInstance().getShell().setCursor(null);
        }
    }

    /**
     * Launches the default web browser to the desired URL name.
     * The URL is built from the URL name and params, then the autologin string is appended.
     * @param autoLoginString
     *      The name=value tuple string to be appended to the URL.
     */
    private void launch(String autoLoginString) {
        String url = ConfigModel.getInstance().getUrl(urlName, params);
        if (LangUtils.hasValue(autoLoginString)) {
            // Use '&' if the URL already has a query string, otherwise start one with '?'; e.g.
            // "x?a=1" becomes "x?a=1&cid=app.loginForm&...".
            if (url.indexOf("?") >= 0) {
                url += "&" + autoLoginString;
            }
            else {
                url += "?" + autoLoginString;
            }
        }
        log.info(getClass().getSimpleName() + " - " + url);
        boolean launched = Program.launch(url);
        if (!launched) {
            log.log(Level.WARNING, "Unable to launch " + url);
        }
    }
}
