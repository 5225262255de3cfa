/*
 * Action that opens a named help URL; all its behavior comes from LaunchBrowserAction.
 */
package com.ixlatra.desktop.actions;

/**
 * Opens the help page of a URL name in the web browser.
 */
public class ShowHelpAction extends LaunchBrowserAction {

    public ShowHelpAction(final String urlName, final boolean autoLogin) {
        super(urlName, autoLogin);
    }
}
