/*
 * Builds the Account tab of the settings dialog: a personal group for name, username, email and a
 * change-password button, a license group for product, version, guid, key and, for channel
 * partners, issued-by and server addresses, and, for everyone else, a subscription group. The
 * constructor creates only the widgets that apply and sets the other fields to null, and later
 * methods guard them with null or channel-partner checks. The handleModelUpdate overloads copy
 * model values into the widgets. isModified compares widget text with the models, save writes the
 * changed values into the submit event's user, license key and config, and validate adds error
 * codes to a caller's set.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.components.KeyText;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.service.CPText;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.LabeledText;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.validation.rules.EmailRule;
import com.renrilin.validation.rules.InetAddressRule;

import java.util.Date;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * A settings tab that observes the user, license, config and social models and reflects their
 * values as editable or read-only fields.
 */
public class SettingsAccountTab extends AppComposite implements ISettingsTab {

    /**
     * Only used for FINEST traces when one of the modified checks finds a change.
     */
    private final static Logger log = Logger.getLogger(SettingsPanel.class.getName());

    /**
     * Width hint for the label column, so the labels of the personal, license and subscription
     * groups line up.
     */
    private final static int LABEL_WIDTH = 70;

    /**
     * Decides which widgets exist: channel partners get issued-by and, when allowed, server
     * address fields, and no subscription group or key row.
     */
    private final boolean channelPartner;

    private final LicenseModel licenseModel;

    private final UserModel user;

    private final SocialNetworkModel social;

    private final ConfigModel config;

    private final CPGridFormBuilder form;

    private final Link accountLink;

    private final CPGridFormBuilder personalForm;

    private final CPGridFormBuilder nameForm;

    private final LabeledText firstName;

    private final LabeledText lastName;

    private final Text username;

    private final Label emailLabel;

    private final Text email;

    private final Button changePassword;

    private final CPGridFormBuilder licenseForm;

    private final Label product;

    private final Label versionValue;

    private final Text guid;

    private final Label keyLabel;

    private final KeyText key;

    /**
     * Null for non-channel-partners; refreshIssuedBy returns early on null.
     */
    private final Label issuedBy;

    /**
     * Both server address fields are created together, and only for channel partners whose
     * authority does not hide its address; otherwise both are null.
     */
    private final Text serverPrimaryAddress;

    private final Text serverSecondaryAddress;

    /**
     * The subscription group and its three value labels are null for channel partners.
     */
    private final CPGridFormBuilder subscriptionForm;

    private final Label plan;

    private final Label status;

    private final Label expires;

    public SettingsAccountTab(final Composite tabFolder, final AppComposite parent,
                              final UserModel user, final LicenseModel licenseModel, final ConfigModel config,
                              final SocialNetworkModel social, final boolean lChannelPartner)
    {
        super(tabFolder, "Settings.Account", SWT.NONE);
        setLayout(new GridLayout());

        this.user = user;
        // Registers with each model, plus the own-computer and CPC models of the social model,
        // whose types match the handleModelUpdate overloads below.
        this.user.addObserver(this);
        this.licenseModel = licenseModel;
        this.licenseModel.addObserver(this);
        this.channelPartner = lChannelPartner;
        this.config = config;
        this.config.addObserver(this);
        this.social = social;
        this.social.getMyComputer().addObserver(this);
        this.social.getCpc().addObserver(this);

        // The parent must implement FormEvent.Listener; any other parent fails this cast with a
        // ClassCastException while the tab is being built.
        final FormEvent.Listener l = (FormEvent.Listener) parent;
        form = new CPGridFormBuilder(this);
        form.addListeners(l);
        // Mac gets a 5 pixel top margin instead of 15.
        int topMargin = SystemProperties.isOs(Os.Macintosh) ? 5 : 15;
        form.layout().margin(15, topMargin, 15, -1).spacing(5, 5);

        final StyleableGroup group = form.createStyleableGroup("personal");
        group.setFillColor(CPColor._CommonColor.WHITE);
        personalForm = new CPGridFormBuilder(group);
        personalForm.addListeners(l);
        personalForm.layout().columns(2);
        form.layout(group).fill(true, false);
        group.setTitleFont(CPFont.PORTLET_TITLE);
        group.setTitleColor(CPColor.PORTLET_TITLE);
        group.setBorderColor(CPColor.PORTLET_BORDER);
        group.setBorderWidth(1);
        group.setTitle(group.getString("title"));

        final Label nameLabel = personalForm.createLabel("name");
        // The label is top-aligned next to the nested name row; on Mac it is also pushed down by 6
        // so it lines up with the text fields.
        personalForm.layout(nameLabel).size(LABEL_WIDTH, -1).align(-1, SWT.TOP);
        if (SystemProperties.isOs(Os.Macintosh)) {
            personalForm.layout(nameLabel).indentY(6);
        }
        // A nested two-column form holds first and last name side by side inside the value column.
        nameForm = (CPGridFormBuilder) personalForm.createForm(2);
        nameForm.addListeners(l);
        nameForm.layout().compact();
        personalForm.layout(nameForm).fill(true, false);

        firstName = nameForm.createLabeledText("firstName");
        nameForm.layout(firstName).fill(true, false);
        lastName = nameForm.createLabeledText("lastName");
        nameForm.layout(lastName).fill(true, false);
        if (!SystemProperties.isOs(Os.Macintosh)) {
            nameForm.layout(lastName).indentX(CPLayout.SPACING_TEXT);
        }

        // The username field always follows this label, but the label reads "email" for
        // non-partners, because for them the username field is where the email is entered.
        personalForm.createLabel((channelPartner) ? "username" : "email");
        username = personalForm.createTextInput();
        personalForm.layout(username).align(SWT.FILL, -1);

        // This second email row is hidden by handleModelUpdate(LicenseModel) unless the user is a
        // channel partner whose username is not an email.
        emailLabel = personalForm.createLabel("email");
        email = personalForm.createTextInput();
        personalForm.layout(email).align(SWT.FILL, -1);

        // Leaves the label column empty so the button lines up under the text fields.
        personalForm.skip();
        changePassword = personalForm.createButton("changePassword");
        changePassword.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Goes to listeners registered through addListeners, which subscribe only to this
                // event type.
                sendEvent(new Event.ChangePasswordEvent(SettingsAccountTab.this));
            }

        });

        final StyleableGroup group1 = form.createStyleableGroup("license");
        group1.setFillColor(CPColor._CommonColor.WHITE);
        licenseForm = new CPGridFormBuilder(group1);
        licenseForm.addListeners(l);
        licenseForm.layout().columns(2);
        form.layout(group1).fill(true, false);
        group1.setTitleFont(CPFont.PORTLET_TITLE);
        group1.setTitleColor(CPColor.PORTLET_TITLE);
        group1.setBorderColor(CPColor.PORTLET_BORDER);
        group1.setBorderWidth(1);
        group1.setTitle(group1.getString("title"));

        Label productLabel = licenseForm.createLabel("product");
        licenseForm.layout(productLabel).size(LABEL_WIDTH, -1);
        product = licenseForm.createLabel();
        Label versionLabel = licenseForm.createLabel("version");
        licenseForm.layout(versionLabel).size(LABEL_WIDTH, -1);
        versionValue = licenseForm.createLabel();
        Label guidLabel = licenseForm.createLabel("guid");
        licenseForm.layout(guidLabel).size(LABEL_WIDTH, -1);
        guid = licenseForm.createTextInputReadOnly();
        keyLabel = licenseForm.createLabel("key");
        // Built directly on the license composite instead of through the builder, so the form
        // listeners are attached here by hand.
        key = new KeyText(licenseForm.getComposite());
        key.addListeners(l);
        if (channelPartner) {
            licenseForm.createLabel("issuedBy");
            issuedBy = licenseForm.createLabel();
        } else {
            issuedBy = null;
        }

        // A missing authority counts as showing the address; only an authority that reports
        // isHideAddress suppresses the fields.
        boolean showAddress = true;
        final AuthorityLocation authority = config.getConfig().servicePeer.authority.getValue();
        if (authority != null) {
            showAddress = !authority.isHideAddress();
        }
        if (channelPartner && showAddress) {
            licenseForm.createLabel("serverAddress");
            serverPrimaryAddress = licenseForm.createTextInput(150);
            licenseForm.createLabel("serverSecondaryAddress");
            serverSecondaryAddress = licenseForm.createTextInput(150);
        } else {
            serverPrimaryAddress = null;
            serverSecondaryAddress = null;
        }

        if (!channelPartner) {
            // This group gets no title here; handleModelUpdate(ComputerModel) sets it from the CPC
            // display name.
            final StyleableGroup group2 = form.createStyleableGroup("subscription");
            group2.setFillColor(CPColor._CommonColor.WHITE);
            this.subscriptionForm = new CPGridFormBuilder(group2);
            subscriptionForm.addListeners(l);
            subscriptionForm.layout().columns(2);
            form.layout(group2).fill(true, false);
            group2.setTitleFont(CPFont.PORTLET_TITLE);
            group2.setTitleColor(CPColor.PORTLET_TITLE);
            group2.setBorderColor(CPColor.PORTLET_BORDER);
            group2.setBorderWidth(1);

            Label lbl = subscriptionForm.createLabel("plan");
            subscriptionForm.layout(lbl).size(LABEL_WIDTH, -1);
            plan = subscriptionForm.createLabel();

            lbl = subscriptionForm.createLabel("status");
            subscriptionForm.layout(lbl).size(LABEL_WIDTH, -1);
            status = subscriptionForm.createLabel();

            lbl = subscriptionForm.createLabel("expires");
            subscriptionForm.layout(lbl).size(LABEL_WIDTH, -1);
            expires = subscriptionForm.createLabel();
        } else {
            subscriptionForm = null;
            plan = null;
            status = null;
            expires = null;
        }

        accountLink = form.createLink("url");
        form.layout(accountLink).align(SWT.CENTER, -1);
        accountLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final org.eclipse.swt.events.SelectionEvent event) {
                // In an SWT Link, event.text is the href of the clicked anchor, and that is the
                // address passed to the browser action.
                ActionManager.run(new LaunchBrowserAction(event.text, true));
            }
        });
    }

    public void handleModelUpdate(final ConfigModel model) {
        // Only channel partners with visible address fields have anything to refresh.
        if (serverPrimaryAddress != null) {
            final AuthorityLocation authority = model.getConfig().servicePeer.authority.getValue();
            final String address = authority != null ? authority.getFullAddress() : null;
            // A blank authority address leaves whatever is already in the field instead of
            // clearing it.
            if (LangUtils.hasValue(address)) {
                SWTUtil.setText(serverPrimaryAddress, address);
            }
            // Both address fields are read-only while the authority setting is locked.
            serverPrimaryAddress.setEnabled(!model.getConfig().servicePeer.authority.isLocked());

            if (serverSecondaryAddress != null) {
                final String secondaryAddress = authority != null ? authority.getSecondaryAddress() : null;
                SWTUtil.setText(serverSecondaryAddress, secondaryAddress);
                serverSecondaryAddress.setEnabled(!model.getConfig().servicePeer.authority.isLocked());
            }
        }
    }

    public void handleModelUpdate(final ComputerModel model) {
        if (model.isSelf()) {
            // String concatenation turns a null guid into the text "null".
            final String name = "" + model.getGuid();
            guid.setText(name);
        } else if (model.isCpc() && subscriptionForm != null) {
            // Model for the CPC of the CPC license
            final StyleableGroup group = (StyleableGroup) subscriptionForm.getComposite();
            group.setTitle(group.getString("title", model.getDisplayName()));
        }
    }

    public void handleModelUpdate(final LicenseModel model) {

        // For non-partners this is always false, so their email is edited only through the
        // username field.
        final boolean includeEmail = !licenseModel.isUsernameIsAnEmail() && channelPartner;
        personalForm.layout(emailLabel).include(includeEmail);
        personalForm.layout(email).include(includeEmail);

        final boolean ldap = model.isLdap();
        // LDAP users cannot edit their username.
        username.setEnabled(!ldap);

        String productName = model.getName();
        final String version = CPFormatter.formatVersionNumber(CPVersion.getVersion());

        // Channel partners always map to "B42_PRO", non-partners with "B42_PRO" are shown as
        // "B42_PLUS", and any other reference id is kept as is.
        String refId = model.getReferenceId();
        // Channel partners always show the Pro product name
        if (channelPartner) {
            refId = "B42_PRO";
        } else if (model.getReferenceId().equals("B42_PRO")) {
            refId = "B42_PLUS";
        }

        String skinName = getString("Product." + refId);
        // A lookup result that both starts and ends with "!" is not used, and the model's own name
        // is kept.
        if (!(skinName.startsWith("!") && skinName.endsWith("!"))) {
            productName = skinName;
        }

        final String activeLicenseName = licenseForm.getString("product.active", productName);
        SWTUtil.setText(product, activeLicenseName);

        // The key row is shown only to non-partners with an authorized license; include toggles
        // the rows without disposing them.
        final boolean showKey = !channelPartner && licenseModel.isAuthorized();
        form.layout(key).include(showKey);
        form.layout(keyLabel).include(showKey);
        if (showKey) {
            key.setKey(licenseModel.getKey());
            if (licenseModel.isAuthorized()) {
                final ILicense license = licenseModel.getLicense();
                if (license instanceof ExpireLicense) {
                    final ExpireLicense expireLicense = (ExpireLicense) license;
                    if (expireLicense.getExpireDate() != null) {
                        // Milliseconds until the license expires; it is negative once the date has
                        // passed.
                        final long remaining = expireLicense.getExpireDate() - Time.getNowInMillis();
                        // Show message if days are less than 300
                        if (remaining < (1000L * 60L * 60L * 24L * 300L)) {
                            if (!expireLicense.isExpired()) {
                                final String exp = CPText.getElapsedTimeString(remaining, true);
                                final String productNameExp = licenseForm.getString("product.expires", productName, exp);
                                product.setText(productNameExp);
                            }
                            // The key field is blanked for any license within 300 days of expiry,
                            // including expired ones, whose product text stays the active-license
                            // text.
                            key.setKey("");
                        }
                    }
                }
            }
            if (licenseModel.isTargetOnly()) {
                // A blank key never counts as a change in isLicenseModified, so clearing it here
                // does not trigger a save.
                key.setKey(""); // Go get a key :)
            }
        }
        versionValue.setText(version);

        if (!channelPartner) {
            final ILicense license = licenseModel.getLicense();
            final ExpireLicense cpcLicense = CPRule.getCPCLicense(license);
            // The group is visible only when the CPC model is not empty and CPRule finds a CPC
            // license in the current license.
            final boolean subscriptionVisible = !social.getCpc().isEmpty() && cpcLicense != null;
            form.layout(subscriptionForm).include(subscriptionVisible);
            if (subscriptionVisible) {
                final String hostName = social.getCpc().getDisplayName();
                final String planName = subscriptionForm.getString("Product." + cpcLicense.getReferenceId(),
                        hostName);
                plan.setText(planName);

                String sts;
                if (cpcLicense.isExpired()) {
                    sts = subscriptionForm.getString("status.expired");
                } else {
                    sts = subscriptionForm.getString("status.active");
                }
                status.setText(sts);

                // The expiry line is the formatted date followed by the elapsed time in
                // parentheses, using the "ago" text for expired licenses and the "remaining" text
                // otherwise.
                final String date = CPFormatter.formatDate(new Date(cpcLicense.getExpireDate()));
                String duration = "";
                if (cpcLicense.isExpired()) {
                    final String d = CPText.getElapsedTimeString(Time.getNowInMillis() - cpcLicense.getExpireDate(),
                            true);
                    duration = "(" + CPText.getString("ago", d) + ")";
                } else {
                    final String d = CPText.getElapsedTimeString(cpcLicense.getExpireDate() - Time.getNowInMillis(),
                            true);
                    duration = "(" + CPText.getString("remaining", d) + ")";
                }
                expires.setText(date + " " + duration);
            }
        }

        // Re-lays out the whole tree because the include toggles above may have changed which rows
        // take space.
        layout(true, true);
    }

    public void handleModelUpdate(final UserModel model) {
        // With an empty user the fields keep their previous text.
        if (user.isEmpty()) {
            return;
        }
        // Null user values become empty strings, which isUserModified turns back into null for
        // names, so unchanged fields do not count as modified.
        final String fn = (user.getFirstName() != null) ? user.getFirstName() : "";
        firstName.setText(fn);
        final String ln = (user.getLastName() != null) ? user.getLastName() : "";
        lastName.setText(ln);
        final String un = (user.getUsername() != null) ? user.getUsername() : "";
        username.setText(un);
        final String em = (user.getEmail() != null) ? user.getEmail() : "";
        email.setText(em);
        // Issued-by text depends on the user's organisation name, so it is refreshed together with
        // the user fields.
        refreshIssuedBy();
    }

    private void refreshIssuedBy() {
        if (issuedBy == null) {
            return; // not a channel partner
        }

        // Cleared first, so the label stays blank when the CPC has no address.
        issuedBy.setText("");
        String cpcAddress = social.getCpc().getFullAddress();
        if (LangUtils.hasValue(cpcAddress)) {
            String orgName = user.getOrgName();
            if (LangUtils.hasValue(orgName)) {
                // With both an organisation name and a CPC address, the "issuedBy.value" text
                // combines them; with only an address, the address is shown alone.
                String value = licenseForm.getString("issuedBy.value", orgName, cpcAddress);
                issuedBy.setText(value);
            } else {
                issuedBy.setText(cpcAddress);
            }
        }
    }

    public boolean isModified() {
        // The non-short-circuit |= runs all three checks even after one finds a change, so each
        // check gets to log.
        boolean modified = false;
        modified |= isUserModified();
        modified |= isLicenseModified();
        modified |= isConfigModified();
        return modified;
    }

    private boolean isUserModified() {
        boolean modified = false;
        String fname = firstName.getText().trim();
        // A blank or whitespace-only name is compared as null, so it matches a model with no name.
        if (!LangUtils.hasValue(fname)) {
            fname = null;
        }
        modified |= !LangUtils.equals(fname, user.getFirstName());
        String lname = lastName.getText().trim();
        if (!LangUtils.hasValue(lname)) {
            lname = null;
        }
        modified |= !LangUtils.equals(lname, user.getLastName());
        // Username and email are compared in the form SWTUtil.getTextToLower returns.
        final String un = SWTUtil.getTextToLower(username);
        modified |= !LangUtils.equals(un, user.getUsername());
        final String em = SWTUtil.getTextToLower(email);
        modified |= !LangUtils.equals(em, user.getEmail());
        if (modified && log.isLoggable(Level.FINEST)) {
            log.finest("User modifed");
        }
        return modified;
    }

    private boolean isLicenseModified() {
        boolean modified = false;
        final String inputKey = key.getKey();
        final String modelKey = licenseModel.getKey();
        // An empty key field never counts as a change, whatever key the model holds.
        modified |= LangUtils.hasValue(inputKey) && !inputKey.equals(modelKey);
        if (modified) {
            log.finest("License modifed");
        }
        return modified;
    }

    private boolean isConfigModified() {
        boolean modified = false;
        final AuthorityLocation authority = config.getConfig().servicePeer.authority.getValue();

        if (serverPrimaryAddress != null) {
            final String inputAddress = serverPrimaryAddress.getText().trim();
            // A missing authority compares as empty text, so a blank field against no authority is
            // not a change.
            final String modelAddress = authority != null ? authority.getFullAddress() : "";
            modified |= !LangUtils.equals(inputAddress, modelAddress);
        }
        if (serverSecondaryAddress != null) {
            final String inputAddress = serverSecondaryAddress.getText().trim();
            final String modelAddress = authority != null ? authority.getSecondaryAddress() : null;
            // A null secondary address is compared as "", matching a blank field.
            modified |= !LangUtils.equals(inputAddress, modelAddress != null ? modelAddress : "");
        }
        if (modified) {
            log.finest("Config modifed");
        }
        return modified;
    }

    public void revert() {
        // Config, then user, then license: the license update runs last because it sets row
        // visibility and calls layout on the whole tab.
        handleModelUpdate(config);
        handleModelUpdate(user);
        handleModelUpdate(licenseModel);
    }

    public void save(final SettingsPanel.Event.SettingsSubmitEvent event) {
        // Saving needs a loaded user; with assertions off, the method simply returns.
        if (user == null || user.isEmpty()) {
            assert (false) : "Can't save until we have a user object.";
            return;
        }

        if (!isModified()) {
            return;
        }

        // Each part is checked again so that only the changed parts are written into the event.
        if (isUserModified()) {
            final User u = event.createUser();

            String fname = firstName.getText().trim();
            // Unlike isUserModified, a blank name is saved here as an empty string, not as null.
            u.setFirstName(fname);
            String lname = lastName.getText().trim();
            u.setLastName(lname);

            final String un = SWTUtil.getTextToLower(username);
            u.setUsername(un);
            // When usernames are emails, the email is set to the username, since the separate
            // email row is hidden.
            if (!licenseModel.isUsernameIsAnEmail()) {
                final String em = SWTUtil.getTextToLower(email);
                u.setEmail(em);
            } else {
                u.setEmail(un);
            }
        }

        if (isLicenseModified()) {
            final String licKey = key.getKey();
            event.setLicense(licKey);
        }

        if (isConfigModified()) {
            final ServiceConfig sc = event.createConfig();
            // A locked authority is left unchanged even when the fields differ.
            if (serverPrimaryAddress != null && !sc.servicePeer.authority.isLocked()) {
                final AuthorityLocation oldLoc = sc.servicePeer.authority.getValue();
                // Changes are made on a copy of the existing location, or on a new one, and then
                // set back as the value.
                final AuthorityLocation newLoc = oldLoc != null ? AuthorityLocation.copy(oldLoc) : new AuthorityLocation();
                String primaryAddress = serverPrimaryAddress.getText();
                primaryAddress = InetAddressRule.getTrimmedHostPort(primaryAddress);
                newLoc.setAddress(primaryAddress);
                // The secondary address is only written when the primary address has a value;
                // otherwise the copied location keeps its previous secondary address.
                if (LangUtils.hasValue(primaryAddress)) {
                    String secondaryAddress = serverSecondaryAddress.getText();
                    secondaryAddress = InetAddressRule.getTrimmedHostPort(secondaryAddress);
                    newLoc.setSecondaryAddress(secondaryAddress);
                }
                sc.servicePeer.authority.setValue(newLoc);
            }
        }
    }

    public void validate(final Set<CPErrors.Error> errors) {
        if (user == null || user.isEmpty()) {
            assert (false) : "Can't save until we have a user object.";
            return;
        }

        final String un = SWTUtil.getTextToLower(username);
        final String licKey = key.getKey();

        final boolean usernameIsAnEmail = licenseModel.isUsernameIsAnEmail();
        // When usernames are emails, a blank or invalid username is one error, with a different
        // code for channel partners than for others.
        if (usernameIsAnEmail) {
            if (!LangUtils.hasValue(un) || !EmailRule.isValidEmail(un)) {
                final int error;
                error = channelPartner ? 1014 : 1002;
                errors.add(new CPErrors.Error(error));
            }
        } else {
            if (!LangUtils.hasValue(un)) {
                errors.add(new CPErrors.Error(Errors.BLANK_USERNAME));
            }
            final String em = SWTUtil.getTextToLower(email);
            // An email that is null after reading is not checked; otherwise it must be a valid
            // email.
            if (em != null && !EmailRule.isValidEmail(em)) {
                errors.add(new CPErrors.Error(1002));
            }
        }

        // Only non-partners enter keys, and a blank key is allowed because it means no change.
        if (!channelPartner && LangUtils.hasValue(licKey) && !CPValidation.isValidRegistrationKey(licKey)) {
            errors.add(new CPErrors.Error(11001));
        }

        if (serverPrimaryAddress != null) {
            // When the primary address field exists, it is required; the secondary address is
            // optional and only checked when it has text.
            if (!LangUtils.hasValue(serverPrimaryAddress.getText())) {
                errors.add(new CPErrors.Error(11002));
            } else {
                String primaryAddress = serverPrimaryAddress.getText();
                primaryAddress = InetAddressRule.getTrimmedHostPort(primaryAddress);
                if (!InetAddressRule.isValidAddress(primaryAddress, true, false)) {
                    errors.add(new CPErrors.Error(11003));
                }
            }

            // The secondary field always exists when the primary one does, because both are
            // created together.
            if (LangUtils.hasValue(serverSecondaryAddress.getText())) {
                String secondaryAddress = serverSecondaryAddress.getText();
                secondaryAddress = InetAddressRule.getTrimmedHostPort(secondaryAddress);
                if (!InetAddressRule.isValidAddress(secondaryAddress, true, false)) {
                    errors.add(new CPErrors.Error(11004));
                }
            }
        }

    }

    public boolean isBackupDataLost() {
        // Changes on this tab are reported as never losing backup data.
        return false;
    }

    public interface Event {

        /**
         * Carries only its source, the tab whose change-password button was pressed.
         */
        public class ChangePasswordEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 687381027496378732L;

            public ChangePasswordEvent(final Object source) {
                super(source);
            }
        }

        public static interface Listener {
            public void handleEvent(final ChangePasswordEvent event);
        }
    }

    /**
     * Subscribes each given listener to ChangePasswordEvent only.
     */
    public void addListeners(final IListener... listeners) {
        for (final IListener l : listeners) {
            this.addListener(l, Event.ChangePasswordEvent.class);
        }
    }

}
