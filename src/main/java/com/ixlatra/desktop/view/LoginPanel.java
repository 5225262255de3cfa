/*
 * Builds the desktop sign-in panel, which either registers a new account or signs in to an
 * existing one, chosen by two radio buttons. The constructor reads settings from AppModel, builds
 * nested grid forms and registers with the LicenseModel. Each license change then goes through
 * handleModelUpdate to reset, which sets titles, visibility, prefilled values and the submit
 * button. Every field edit re-checks isFormReady to enable submit. A submit builds a
 * LoginRequestMessage, validates it locally and sends it with responseProxy; receiveMessage then
 * fires a LoginSuccessEvent or passes errors to showErrors, which may resubmit up to
 * MAX_REATTEMPTS times using the shared reattemptTries counter.
 */
package com.ixlatra.desktop.view;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.KeyText;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.view.HideablePanel;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.validation.rules.EmailRule;

import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * The panel is its own form listener: the sub-forms, the key field and the submit row report
 * submit and modify events to the handleEvent overloads below, and the license model reports
 * changes through handleModelUpdate.
 */
public class LoginPanel extends HideablePanel implements IModelObserver, FormEvent.Listener {

    private static final Logger log = Logger.getLogger(LoginPanel.class.getName());

    /**
     * Width hint in pixels for the new-account text inputs, the password prompt and the login
     * username field.
     */
    private static final int FIELD_WIDTH = 250;
    /**
     * Upper bound on automatic resubmissions in showErrors; with reattemptTries counting up from
     * 0, at most three automatic retries follow one user-initiated submit.
     */
    private static final int MAX_REATTEMPTS = 3;

    /**
     * Passed to Services.sendRequest as the reply target; it is built from this panel and the
     * parent's Display, and replies arrive at receiveMessage.
     */
    protected final UIMessageReceiverProxy responseProxy;

    private final UserModel user;
    private final LicenseModel license;
    /**
     * Read once from the service config; it is used only in reset, to decide whether the panel is
     * waiting on the license model.
     */
    private final boolean autoLogin;
    private final AuthorityLocation authority;
    /**
     * Switches the username label (username or email), text lookups, the registration key field,
     * the forgot-password link, the help text and whether names are required.
     */
    private final boolean proClient;

    private final CPGridFormBuilder form;
    private final Label headerTitleLabel;
    private final Label headerMessageLabel;
    private final Button newRadio;
    private final Button existingRadio;

    private final CPGridFormBuilder newAccountForm;
    private final Text firstName;
    private final Text lastName;
    private final Text newUsername;
    private final PasswordPrompt newPassword;
    private final KeyText registrationKey;
    private final Label serverAddressLabel;
    private final Text serverAddress;
    private final Label serverAddressSkipLabel;
    private final GridFormBuilder loginForm;
    private final Text loginUsername;
    private final Text loginPassword;
    private final Text loginServerAddress;
    private final GridFormBuilder comfortForm;

    private final SubmitForm submitForm;

    /**
     * Set to 0 on each user-initiated submit and raised by one before each automatic retry, so the
     * limit applies per user submit.
     */
    private int reattemptTries = 0;

    public LoginPanel(Composite parent) {
        super(parent);

        // Created first so the proxy exists before any request can be sent from the widgets built
        // below.
        responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());

        final AppModel appModel = AppModel.getInstance();
        final ServiceConfig sc = appModel.getConfigModel().getConfig();
        final boolean lAutoLogin = sc.serviceUI.autoLogin.getValue();
        final AuthorityLocation lAuth = sc.servicePeer.authority.getValue();

        autoLogin = lAutoLogin;
        user = appModel.getUser();
        license = appModel.getLicenseModel();
        // From now on, license changes reach handleModelUpdate; the first reset is still triggered
        // explicitly at the end of the constructor.
        license.addObserver(this);
        proClient = appModel.isProClient();
        authority = lAuth;

        // Address fields appear when the authority has no address, or for pro clients unless the
        // authority hides it. Example: a non-pro client with a configured address gives false, so
        // serverAddress, loginServerAddress and their labels stay null and every later use checks
        // for null.
        final boolean showAddress = !LangUtils.hasValue(authority.getAddress()) || (proClient && !authority.isHideAddress());

        form = new CPGridFormBuilder(this);
        // Linux gets tighter spacing (4 instead of 8) and a smaller top margin (10 instead of 40).
        if (SystemProperties.isOs(Os.Linux)) {
            form.layout().columns(2).spacing(4).margin(75, 10, 75, 0);
        }
        else {
            form.layout().columns(2).margin(76, 40, 75, 0).spacing(8);
        }

        headerTitleLabel = form.createLabel();
        headerTitleLabel.setFont(CPFont.LOGIN_TITLE);
        headerTitleLabel.setForeground(proClient ? CPColor.CP_LOGIN_TITLE_BLUE : CPColor.CP_LOGIN_TITLE_GREEN);
        form.layout(headerTitleLabel).fill(true, false).span(2);
        headerMessageLabel = form.createLabel();
        headerMessageLabel.setFont(CPFont.LOGIN_SAFE_HEADER);
        form.layout(headerMessageLabel).fill(true, false).span(2).indent(2, 0);

        final int INDENT = 6;
        newRadio = form.createRadioButton();
        newRadio.setText(getString("option.register"));
        // Provisional default only; both radio selections are overwritten after the forms are
        // built, from the license and user state.
        newRadio.setSelection(true);
        newRadio.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Either radio calls reset, which also clears any text already typed in the name,
                // password and key fields.
                reset();
            }
        });
        form.layout(newRadio).indent(21, 10);

        existingRadio = form.createRadioButton();
        existingRadio.setText(getString("option.login"));
        existingRadio.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                reset();
            }
        });
        form.layout(existingRadio).fill(true, false).indent(0, 10);

        // form for providing new account information
        newAccountForm = (CPGridFormBuilder) form.createForm(2);
        // Nested two-column grid of label and input that spans both columns of the outer form.
        newAccountForm.layout().spacing(CPLayout.SPACING_BUTTONS).margin(15, 15, 15, 0);
        form.layout(newAccountForm).indent(INDENT, 0).span(2);

        newAccountForm.createLabel("firstName");
        firstName = newAccountForm.createTextInput(FIELD_WIDTH);
        newAccountForm.createLabel("lastName");
        lastName = newAccountForm.createTextInput(FIELD_WIDTH);
        newAccountForm.createLabel( getUsernameLabel() );
        newUsername = newAccountForm.createTextInput(FIELD_WIDTH);
        final Label passwd = newAccountForm.createLabel("password");
        // The password label sits at the top of its cell with an 8-pixel top indent instead of
        // being centred beside the prompt.
        newAccountForm.layout(passwd).align(-1, SWT.TOP).indent(-1, 8);
        newPassword = newAccountForm.createPasswordPrompt();
        newPassword.setMaxChars(128);
        newPassword.setFont(CPFont.DEFAULT, CPFont.SMALL);
        newAccountForm.layout(newPassword).size(FIELD_WIDTH, -1);

        // The key field exists only for pro clients whose authority supplies no key; otherwise it
        // stays null, getRegistrationKey returns an empty string and isFormReady counts the key as
        // entered.
        if (proClient && !LangUtils.hasValue(authority.getRegistrationKey())) {
            newAccountForm.createLabel("registrationKey");
            registrationKey = new KeyText(newAccountForm.getComposite());
            if (LangUtils.hasValue(authority.getRegistrationKey())) {
                registrationKey.setKey(authority.getRegistrationKey()); // set default key from authority config
            }
            // Key edits report to this panel, so typing a key re-checks isFormReady.
            registrationKey.addListeners(this);
        }
        else {
            registrationKey = null;
        }
        // Prefilled with the authority's full address when one is configured; clearFields writes
        // the same value again on each reset.
        if (showAddress) {
            newAccountForm.createLabel("serverAddress");
            serverAddress = newAccountForm.createTextInput(FIELD_WIDTH);
            if (LangUtils.hasValue(authority.getAddress())) {
                serverAddress.setText(authority.getFullAddress());
            }
        }
        else {
            serverAddress = null;
        }
        // Edits in any new-account field reach handleEvent(ModifyEvent), which re-evaluates the
        // submit button.
        newAccountForm.addListeners(this);

        // login form
        loginForm = form.createForm(3);
        loginForm.layout().spacing(CPLayout.SPACING_BUTTONS).margin(15, 15, 15, 0);
        form.layout(loginForm).indent(INDENT, 0).span(2);

        loginForm.createLabel(getUsernameLabel());
        loginUsername = loginForm.createTextInput(FIELD_WIDTH);
        loginForm.layout(loginUsername);
        loginForm.skip(); // empty third column
        loginForm.createLabel("password");
        loginPassword = loginForm.createPasswordInput();
        loginForm.layout(loginPassword).fill(true, false);
        // Non-pro clients get a forgot-password link whose URL comes from the config model; the
        // selection handler opens the link's target with the desktop's default program. Pro
        // clients get an empty cell instead to keep the grid aligned.
        if (!proClient) {
            final String passwordUrl = appModel.getConfigModel().getUrl("url.recoverPassword");
            final Link forgotPassword = loginForm.createLink("forgotPassword", passwordUrl);
            forgotPassword.setForeground(CPColor.FADED_TEXT);
            forgotPassword.setFont(CPFont.SMALL);
            forgotPassword.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    Program.launch(e.text);
                }
            });
        }
        else {
            loginForm.skip();
        }
        if (showAddress) {
            serverAddressLabel = loginForm.createLabel("serverAddress");
            loginServerAddress = loginForm.createTextInput();
            if (LangUtils.hasValue(authority.getAddress())) {
                loginServerAddress.setText(authority.getFullAddress());
            }
            loginForm.layout(loginServerAddress).fill(true, false);
            // The empty third-column cell is kept so reset can include or exclude it together with
            // the address label and field.
            serverAddressSkipLabel = loginForm.skip();
        }
        else {
            serverAddressLabel = null;
            loginServerAddress = null;
            serverAddressSkipLabel = null;
        }

        // A licensed-to row is added only for pro clients whose user has an organisation name; the
        // name spans the input and third columns.
        if (proClient && LangUtils.hasValue(user.getOrgName())) {
            loginForm.createLabel("licensedTo");
            final Label lbl = loginForm.createLabel();
            lbl.setText(user.getOrgName());
            loginForm.layout(lbl).span(2);
        }

        loginForm.addListeners(this);
        // Enter in a sign-in field submits: where the shell's default button takes the key, the
        // form's key listener does not see it, and the field gets a default selection instead
        final SelectionAdapter enter = new SelectionAdapter() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                submit(false);
            }
        };
        // Both sign-in fields share the listener, so Enter in either one starts a user-initiated
        // submit.
        loginUsername.addSelectionListener(enter);
        loginPassword.addSelectionListener(enter);

        if (!proClient) {
            // help messaging shown to non-pro users alongside the new account form
            comfortForm = form.createForm("comfortHelp", 1);
            newAccountForm.layout(comfortForm).span(2).indent(2, INDENT).fill(true, false);
            comfortForm.layout().compact().spacing(4, 0);

            Label lbl = comfortForm.createLabel("title");
            lbl.setFont(CPFont.getBold("font.login.safeHeader"));
            lbl.setForeground(CPColor.CP_LOGIN_TITLE_GREEN);

            TextComposite txt = comfortForm.createTextComposite("line1");
            comfortForm.layout(txt).fill(true, false);
            txt = comfortForm.createTextComposite("line2");
            comfortForm.layout(txt).fill(true, false);
            txt = comfortForm.createTextComposite("line3");
            comfortForm.layout(txt).fill(true, false);
        }
        else {
            comfortForm = null;
        }

        // form buttons
        submitForm = form.createSubmitRow("submit", SubmitForm.CancelMode.NONE);
        form.layout(submitForm).fill(true, false).indent(INDENT, 0).span(2);
        submitForm.addListeners(this);

        // default to login when authenticated or when a username not taken from the authority config is known
        final boolean defaultSelectionLogin = (license.isAuthenticated() || (LangUtils.hasValue(user.getUsername()) && !user.isUsernameFromAuthorityLocationConfig()));
        // Example: an authenticated license selects sign-in. So does a saved username that did not
        // come from the authority config. A username from the authority config leaves the
        // new-account option selected.
        existingRadio.setSelection(defaultSelectionLogin);
        newRadio.setSelection(!defaultSelectionLogin);

        // The form is not loading yet, so this always runs reset, which sets the first titles,
        // visibility, prefilled username and focus.
        handleModelUpdate(license);
    }

    /**
     * Returns a text key, not a display string; the form builder's createLabel resolves it.
     */
    private String getUsernameLabel() {
        return proClient ? "username" : "email";
    }

    /**
     * Lookup order: an empty key yields a key wrapped in '!' markers; a key starting with '!' is
     * returned literally without it; pro clients try the panel id plus ".proClient." plus the key
     * first; then the panel id plus the key; then the bare key. A result counts as missing only
     * when it both starts and ends with '!'.
     */
    @Override
    public String getString(String key, Object... objects) {
        if (!LangUtils.hasValue(key)) {
            return '!' + key + '!';
        }
        if (key.startsWith("!")) {
            return key.substring(1);
        }
        final com.renrilin.i18n.Text txt = com.renrilin.i18n.Text.getInstance();
        if (proClient) {
            final String result = txt.getString(getId() + ".proClient." + key, objects);
            if (!result.startsWith("!") || !result.endsWith("!")) {
                return result;
            }
        }
        String result = txt.getString(getId() + "." + key, objects);
        if (result.startsWith("!") && result.endsWith("!")) {
            result = txt.getString(key, objects); // use defaults
        }
        return result;
    }

    public void handleModelUpdate(LicenseModel model) {
        final boolean loading = submitForm.isLoading();

        // ignore updates while loading until successful login
        if (loading && !license.isLoggedIn()) {
            return;
        }
        reset();
    }

    /**
     * Reconfigure the form for ready input.
     */
    public void reset() {
        clearFields();

        // Authenticated with auto-login but not yet authorized: the password field and submit stay
        // disabled and submit shows loading until a later license update calls reset again.
        final boolean waitingForModel = license.isAuthenticated() && autoLogin && !license.isAuthorized();

        // always maintain state of all radio buttons (even when hidden)
        final boolean newAccount = newRadio.getSelection() && !license.isAuthenticated();
        existingRadio.setSelection(!newAccount);
        form.layout(existingRadio).include(!license.isAuthenticated());
        newRadio.setSelection(newAccount);
        form.layout(newRadio).include(!license.isAuthenticated());

        String title;
        final String appName = CPText.getAppName();

        if (license.isAuthenticated()) {
            title = getString("title.login", appName);
        }
        else if (existingRadio.getSelection()) {
            title = getString("title.setup.existing", appName);
        }
        else {
            title = getString("title.setup.register", appName);
        }
        headerTitleLabel.setText(title);

        // The header message is resolved with the form builder's getString, not this panel's
        // override, so the proClient-specific lookup above is not applied here.
        final String message = form.getString((license.isAuthenticated() ? "message.login" : "message.setup"), appName);
        headerMessageLabel.setText(message);

        SWTUtil.setVisible(newAccountForm.getComposite(), newAccount);
        SWTUtil.setVisible(loginForm.getComposite(), !newAccount);
        if (comfortForm != null) {
            SWTUtil.setVisible(comfortForm.getComposite(), newAccount);
        }

        // set the username field
        String username = license.getUsername();
        if (!LangUtils.hasValue(username)) {
            username = user.getUsername();
        }

        if (LangUtils.hasValue(username)) {
            // clearFields has just emptied newUsername, so a username from the authority config is
            // written back into both forms.
            if (user.isUsernameFromAuthorityLocationConfig()) {
                newUsername.setText(username); // set the new account email field to the email from the authority location config
                loginUsername.setText(username); // also set the login field
            }
            else {
                loginUsername.setText(username);
            }
        }
        // Once authenticated, the username is locked to the licensed account.
        loginUsername.setEnabled(!license.isAuthenticated());

        if (serverAddress != null) {
            loginForm.layout(serverAddress).include(!license.isAuthenticated()); // the address field in the "create an account" portion
        }
        if (serverAddressLabel != null) {
            loginForm.layout(serverAddressLabel).include(!license.isAuthenticated());
            loginForm.layout(loginServerAddress).include(!license.isAuthenticated());  // the address field
            loginForm.layout(serverAddressSkipLabel).include(!license.isAuthenticated()); // the empty entry for layout spacing
        }

        loginPassword.setEnabled(!waitingForModel);
        if (loginServerAddress != null) {
            loginServerAddress.setEnabled(!license.isAuthenticated());
        }

        // set the starting field
        if (newAccount) {
            firstName.setFocus();
            submitForm.setSubmitButtonName("LoginPanel.submit.newAccount");
        }
        else {
            loginUsername.setFocus();
            submitForm.setSubmitButtonName("LoginPanel.submit.signin");
        }

        submitForm.reset();
        // reset runs after clearFields, so the password is empty and submit normally starts
        // disabled until the user types.
        submitForm.setEnabled(isFormReady() && !waitingForModel);
        if (waitingForModel) {
            submitForm.setLoading();
        }

        layoutParent();
    }

    /**
     * Empty string when no key field was created, so the request never receives null here.
     */
    private String getRegistrationKey() {
        return registrationKey != null ? registrationKey.getKey() : "";
    }

    /**
     * True when the sign-in radio is selected; all the getters below read the sign-in fields in
     * that case and the new-account fields otherwise.
     */
    private boolean isLoginSelected() {
        return existingRadio == null || existingRadio.getSelection();
    }

    /**
     * Writes the same address into both forms. Both fields must exist, that is showAddress was
     * true; showErrors checks both for null before calling.
     */
    public void setServerAddress(String addressHost) {
        serverAddress.setText(addressHost);
        loginServerAddress.setText(addressHost);
    }

    /**
     * Clears out the form text field values.
     */
    public void clearFields() {
        firstName.setText("");
        lastName.setText("");
        newUsername.setText("");
        newPassword.clear();
        loginPassword.setText("");
        if (registrationKey != null) {
            registrationKey.setKey("");
        }
        // fill in the server address, if any, from the authority location
        if (serverAddress != null && LangUtils.hasValue(authority.getAddress())) {
            serverAddress.setText(authority.getFullAddress());
        }
        if (loginServerAddress != null && LangUtils.hasValue(authority.getAddress())) {
            loginServerAddress.setText(authority.getFullAddress());
        }
        // keep the address fields in sync
        if (loginServerAddress != null && serverAddress != null) {
            if (!LangUtils.hasValue(loginServerAddress.getText()) && LangUtils.hasValue(serverAddress.getText())) {
                loginServerAddress.setText(serverAddress.getText());
            }
            if (!LangUtils.hasValue(serverAddress.getText()) && LangUtils.hasValue(loginServerAddress.getText())) {
                serverAddress.setText(loginServerAddress.getText());
            }
        } // else no need to sync them
    }

    private String getUsername() {
        if (isLoginSelected()) {
            return SWTUtil.getText(loginUsername);
        }
        else {
            return SWTUtil.getText(newUsername);
        }
    }

    /**
     * The sign-in password is trimmed; the new-account password comes from the prompt as it is.
     */
    private String getPassword() {
        if (isLoginSelected()) {
            return loginPassword.getText().trim();
        }
        else {
            return newPassword.getPassword();
        }
    }

    /**
     * Returns null when the active mode has no address field, and that null is what the
     * LoginRequestMessage receives.
     */
    private String getServerAddress() {
        if (isLoginSelected()) {
            if (loginServerAddress != null) {
                return SWTUtil.getText(loginServerAddress);
            }
        }
        else if (serverAddress != null) {
            return SWTUtil.getText(serverAddress);
        }
        return null;
    }

    /**
     * @return True if all required fields in the form are present and may be submitted, false otherwise.
     */
    private boolean isFormReady() {
        // Pro clients never need names. Example: in sign-in mode only username, password and, if
        // shown, the address count; in new-account mode for a non-pro client, all of first name,
        // last name, email, password and address must be filled.
        boolean firstNameEntered = proClient || LangUtils.hasValue(firstName.getText());
        boolean lastNameEntered = proClient || LangUtils.hasValue(lastName.getText());
        boolean usernameEntered = LangUtils.hasValue(getUsername());
        boolean passwordEntered = LangUtils.hasValue(getPassword());
        boolean registrationKeyEntered = true;

        // A present key must pass CPValidation.isValidRegistrationKey, not just be non-empty.
        if (registrationKey != null) {
            registrationKeyEntered = CPValidation.isValidRegistrationKey(registrationKey.getKey());
        }

        boolean serverAddressEntered = true;
        if (serverAddress != null) {
            serverAddressEntered = LangUtils.hasValue(getServerAddress());
        }

        if (isLoginSelected()) {
            return usernameEntered && passwordEntered && serverAddressEntered;
        }
        else {
            return firstNameEntered && lastNameEntered && usernameEntered &&
                passwordEntered && registrationKeyEntered && serverAddressEntered;
        }
    }

    @Override
    public boolean hide() {
        return true;
    }

    /**
     * Ensures field are valid and submits a request.
     */
    private void submit(boolean retry) {
        // Re-checked here because Enter in the sign-in fields reaches submit even while the button
        // is disabled.
        if (!isFormReady()) {
            return;
        }

        // Only user-initiated submits restart the count; retries from showErrors pass true so the
        // limit holds.
        if (!retry) {
            reattemptTries = 0;
        }

        final LoginRequestMessage request = new LoginRequestMessage(
                firstName.getText(),
                lastName.getText(),
                getUsername(),
                getPassword(),
                !isLoginSelected(),
                getRegistrationKey(),
                getServerAddress());

        // Local failures go through the same display path as server errors, with empty properties.
        final Set<CPErrors.Error> errors = validateLoginForm(request);
        if (!errors.isEmpty()) {
            showErrors(errors, new Properties());
            return;
        }
        // The loading state makes handleModelUpdate skip license updates until the license reports
        // logged in.
        submitForm.setLoading();

        log.info("LOGIN REQUEST: " + request);
        Services.getInstance().sendRequest(request, responseProxy);
        layout(true, true);
    }

    /**
     * Called for the reply to the request sent in submit. Success fires a LoginSuccessEvent to
     * listeners added through addListener; failure hands the server's errors and properties to
     * showErrors.
     */
    public void receiveMessage(LoginResponseMessage msg) {
        log.info("LOGIN RESPONSE: " + msg);
        if (msg.isSuccess()) {
            sendEvent(new Event.LoginSuccessEvent(this));
        }
        else {
            showErrors(msg.getErrors(), msg.getProperties());
        }
    }

    private void showErrors(Collection<CPErrors.Error> errors, Properties props) {
        // Matches an error equal to an Error built with id 1024; the reply's properties may then
        // carry cpc.masterHostPort.
        final boolean slaveCluster = errors.contains(new CPErrors.Error(1024));
        if (slaveCluster) {
            // replace server address with master address
            String masterHostPort = props.getProperty("cpc.masterHostPort");
            // The property's value is copied into both address fields, so the next attempt sends
            // to it, but only when both fields exist.
            if (LangUtils.hasValue(masterHostPort) && serverAddress != null && loginServerAddress != null) {
                setServerAddress(masterHostPort);
            }
        }

        // try to relogin if the error is "must relogin"
        if (reattemptTries < MAX_REATTEMPTS) {
            final boolean relogin = errors.contains(new CPErrors.Error(1022));
            if (relogin || slaveCluster) {
                new Thread("LoginWorker") {
                    @Override
                    public void run() {

                        if (!isDisposed()) {
                            getDisplay().asyncExec(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isDisposed()) {
                                        reattemptTries++;
                                        submit(true);
                                    }
                                }
                            });
                        }
                    }
                }.start();
                // Returns without showing errors, so the submit row stays loading while the retry
                // runs.
                return;
            }
        }

        // The button is re-enabled only if the fields still pass isFormReady.
        submitForm.showErrors(errors);
        submitForm.setEnabled(isFormReady());
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        submit(false);
    }

    /**
     * Each edit in any listened field re-evaluates whether submit may be enabled.
     */
    public void handleEvent(FormEvent.ModifyEvent event) {
        submitForm.setEnabled(isFormReady());
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        // n/a - cancel is disabled for this form
    }

    /**
     * Some light validation.
     */
    private Set<CPErrors.Error> validateLoginForm(LoginRequestMessage loginForm) {
        Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();

        // a username should be provided for both new accounts and existing logins
        if (!LangUtils.hasValue(loginForm.getUsername())) {
            if (proClient) {
                errors.add(new CPErrors.Error(Errors.BLANK_USERNAME));
            }
            else {
                errors.add(new CPErrors.Error(Errors.BLANK_EMAIL));
            }
        }
        final boolean passwordEntered = LangUtils.hasValue(getPassword());
        final String repeat = newPassword.getPassword();
        if (!passwordEntered) {
            errors.add(new CPErrors.Error(Errors.BLANK_PASSWORD));
        }
        else if (loginForm.isRegister() && !loginForm.getPassword().equals(repeat)) {
            errors.add(new CPErrors.Error(Errors.PASSWORD_MISMATCH));
        }

        if (serverAddress != null && !LangUtils.hasValue(getServerAddress())) {
            errors.add(new CPErrors.Error(Errors.BLANK_SERVER_ADDRESS));
        }

        // additional validation on certain fields if we are registering (e.g creating new account)
        if (loginForm.isRegister()) {
            // Email format is checked only for non-pro registrations with a non-blank username; a
            // blank one was already reported above.
            if (!proClient && LangUtils.hasValue(loginForm.getUsername()) && !EmailRule.isValidEmail(loginForm.getUsername())) {
                errors.add(new CPErrors.Error(Errors.INVALID_EMAIL));
            }
            if (!proClient && !LangUtils.hasValue(loginForm.getFirstName())) {
                errors.add(new CPErrors.Error(Errors.BLANK_NAME));
            }
            if (!proClient && !LangUtils.hasValue(loginForm.getLastName())) {
                errors.add(new CPErrors.Error(Errors.BLANK_NAME));
            }
            // A missing key and a malformed key both give an error with id 1005.
            if (registrationKey != null) {
                if (!LangUtils.hasValue(loginForm.getRegistrationKey())) {
                    errors.add(new CPErrors.Error(1005));
                }
                else if (!CPValidation.isValidRegistrationKey(loginForm.getRegistrationKey())) {
                    errors.add(new CPErrors.Error(1005));
                }
            }
        }

        if (!errors.isEmpty()) {
            log.log(Level.INFO, "Log in validation failed:");
        }

        // Each error is logged by its message text from Errors.get, one per line under the header
        // above.
        for (CPErrors.Error error : errors) {
            String msg = Errors.get(error.getId());
            log.log(Level.INFO, "  " + msg);
        }

        return errors;
    }

    /**
     * Groups the event this panel fires with the listener interface that receives it.
     */
    public interface Event {
        // events sent by this panel for their listeners to handle
        public static class LoginSuccessEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 838994937412281649L;

            public LoginSuccessEvent(final Object source) {
                super(source);
            }
        }

        // events handled by this panel for its listeners to send
        public interface Listener {
            public void handleEvent(LoginSuccessEvent event);
        }
    }

    /**
     * Called with no event classes, the listener is subscribed to LoginSuccessEvent only; explicit
     * classes are passed through unchanged.
     */
    @Override
    public void addListener(IListener l, Class... eventClassTypes) {
        if (eventClassTypes.length > 0) {
            super.addListener(l, eventClassTypes);
        }
        else {
            super.addListener(l, Event.LoginSuccessEvent.class);
        }
    }

    // /CLOVER:OFF

    public static void main(String[] args) {
        // Standalone run: the text instance and fonts are set up first because the panel's labels
        // and fonts use them while it is built.
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());
        AppComposite app = AppComposite.createApp();
        CPFont.loadFonts(app.getDisplay(), new Properties());

        User user = new User();
        user.setUserId(1);
        user.setUsername("test@company.example");
        user.setOrgName("Example Org");
        // Created before the panel, whose constructor reads its configuration through
        // AppModel.getInstance().
        new AppModel(new Properties());

        final LoginPanel lp = new LoginPanel(app);
        new GridLayoutDataBuilder(lp).fill(true, true);
        app.getShell().setSize(700, 600);
        app.run();
    }
    // /CLOVER:ON
}
