/*
 * Runs Twitter's PIN-based OAuth sign-in inside a dialog. When the controls are built,
 * refreshRequestToken creates a Twitter client from the consumer key and secret in SystemModel,
 * fetches a request token and loads that token's authorization page into the embedded browser.
 * Typing a PIN enables OK. Submitting exchanges the PIN and the current request token for an
 * access token, then sends its user id, screen name, token and secret to the service. A failed
 * exchange, or a reply that carries errors, shows the errors and fetches a new request token; a
 * reply with no errors closes the dialog.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.SetupTwitterRequestMessage;
import com.ixlatra.service.ui.message.SetupTwitterResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.LangUtils;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.http.AccessToken;
import twitter4j.http.RequestToken;

public class SettingsBackupTwitterSetupDialog extends CPDialog implements FormEvent.Listener {
    private static final Logger log = Logger.getLogger(SettingsBackupTwitterSetupDialog.class.getName());

    /**
     * Passed with each setup request so the reply comes back to this dialog; it is built from the
     * dialog and the parent's display.
     */
    final protected UIMessageReceiverProxy responseProxy;

    /**
     * Every refreshRequestToken call replaces this with a new client that has the consumer key and
     * secret set, and the request token below is always taken from that client.
     */
    private Twitter twitter = new Twitter();
    /**
     * Pairs with the PIN the user reads from the authorization page, and is renewed after every
     * failed attempt.
     */
    private RequestToken requestToken;

    private CPGridFormBuilder form;
    private Text pin;
    private Browser browser;
    private SubmitForm submit;

    /**
     * Throws a TwitterException when SystemModel has no consumer info, so the dialog is not built
     * without it.
     */
    public SettingsBackupTwitterSetupDialog(Shell parent) throws TwitterException {
        super(parent, "Settings.Backup.Twitter.Authorization");
        responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());

        // Verify that the consumer info is present
        final SystemModel sys = SystemModel.getInstance();
        if (!sys.isTwitterConsumer()) {
            throw new TwitterException("Missing consumer info.");

        }
    }

    @Override
    public Point getDefaultSize() {
        return new Point(800, 520);
    }

    @Override
    public void createControls(AppComposite app) {
        app.setBackground(CPColor._CommonColor.LIGHT_GRAY);
        final int COLUMNS = 2;
        form = new CPGridFormBuilder(app);
        form.addListeners(this);
        form.layout().columns(COLUMNS).compact();

        Label lbl = form.createLabel("message", new Object[] { CPText.getAppName() });
        form.layout(lbl).fill(false, false).indent(15, 15).size(525, -1);

        final GridFormBuilder topForm = form.createForm(2);

        form.layout(topForm).indent(100, 25);

        lbl = topForm.createLabel("pin");

        pin = topForm.createTextInput(75);

        topForm.addListeners(this);


        this.submit = new SubmitForm(form.getComposite(), "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(this.submit).span(2).fill(true, false).indent(15, 0);
        this.submit.addListeners(this);
        // Stays disabled until the modify handler sees a non-empty PIN.
        this.submit.setEnabled(false);

        this.browser = new Browser(app, SWT.NONE);
        form.layout(this.browser).span(COLUMNS).fill(true, true);

        // Must run after the browser is created, because refreshRequestToken focuses the browser
        // and sets its URL.
        refreshRequestToken();

        layout(true, true);
    }

    /**
     * Does nothing when the PIN is empty. Otherwise it trims the PIN and exchanges it for an
     * access token, and that exchange can throw before anything is sent.
     */
    public void handleEvent(FormEvent.SubmitEvent event) {

        final String pinText = pin.getText();
        final boolean modified = LangUtils.hasValue(pinText);
        if (!modified) {
            return;
        }

        try {
            final AccessToken at = twitter.getOAuthAccessToken(requestToken, pinText.trim());

            // The loading state starts only after the exchange has succeeded, so a rejected PIN
            // goes straight to the error branch.
            submit.setLoading();

            final SetupTwitterRequestMessage msg = new SetupTwitterRequestMessage(at.getUserId(), at.getScreenName(),
                    at.getToken(), at.getTokenSecret());
            Services.getInstance().sendRequest(msg, responseProxy);
        } catch (TwitterException e) {
            // A 401 status from the exchange is shown as error 12012; any other Twitter failure is
            // logged and shown as 12011.
            if (e.getStatusCode() == 401) {
                this.submit.showErrors(
                        Arrays.asList(new CPErrors.Error[] { new CPErrors.Error(12012) }));
            } else {
                log.log(Level.WARNING, e.toString(), e);
                this.submit.showErrors(Arrays.asList(new CPErrors.Error[] { new CPErrors.Error(12011) }));
            }
            // Each failed exchange fetches a new request token and reloads the authorization page
            // before the user tries another PIN.
            refreshRequestToken();
        }


    }

    /**
     * Any TwitterException here, including missing consumer info, is only logged, and requestToken
     * and the browser keep their previous state.
     */
    private void refreshRequestToken() {

        try {
            // Verify that the consumer info is present
            final SystemModel sys = SystemModel.getInstance();
            if (!sys.isTwitterConsumer()) {
                throw new TwitterException("Missing consumer info.");

            }

            // Make a new twitter instance with the actual consumer key and secret
            twitter = new Twitter();
            twitter.setOAuthConsumer(sys.getTwitterConsumerKey(), sys.getTwitterConsumerSecret());

            requestToken = twitter.getOAuthRequestToken();

            // Give the browser keyboard focus before loading the authorization page
            browser.setFocus();

            final String url = requestToken.getAuthorizationURL();
            browser.setUrl(url);
        } catch (TwitterException e) {
            log.log(Level.WARNING, e.toString(), e);

        }
    }

    /**
     * OK is enabled exactly when the PIN field has a value, and reset is called on the submit form
     * in that case.
     */
    public void handleEvent(FormEvent.ModifyEvent event) {
        final String pinText = pin.getText();
        final boolean modified = LangUtils.hasValue(pinText);

        submit.setEnabled(modified);
        if (modified) {
            submit.reset();
        }
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    /**
     * A reply that has errors shows them and restarts authorization with a new request token; an
     * empty error list closes the dialog.
     */
    public void receiveMessage(SetupTwitterResponseMessage response) {
        final List<CPErrors.Error> errors = response.getErrors();
        if (!errors.isEmpty()) {
            submit.showErrors(errors);
            refreshRequestToken();
        } else {
            close();
        }
    }

}
