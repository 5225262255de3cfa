/*
 * Holds the current license, credentials and authorization rules, which setLicense replaces
 * together, and answers license questions with empty or false defaults when no license is held.
 * Holding a license counts as authorized, and either that or the separate authenticated flag
 * counts as authenticated. There is no explicit constructor, so the instance for getInstance is
 * published only by the first setLicense call.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.license.CPLicense;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;

import java.util.logging.Logger;

public class LicenseModel extends Model implements ILicense {
	private static final Logger log = Logger.getLogger(LicenseModel.class.getName());
	private static final long serialVersionUID = -1659097274682076353L;
	private CPLicense license;
	private boolean authenticated;
	private String username;
	private String password;
	private boolean loggedIn;
	private AuthorizeRules authorizeRules;

	// ---------- SINGLETON ----------

	private static LicenseModel self;

	public static LicenseModel getInstance() {
		assert self != null : "Unable to get LicenseModel, instance not created yet.";
		return self;
	}

	// ---------- PUBLIC ----------

	public void setLicense(ILicense license, boolean authenticated, String username, String passwd, AuthorizeRules rules) {
		// The cast requires a CPLicense or null; when assertions are on, the assertion reports any
		// other type.
		assert license == null || license instanceof CPLicense : "All licenses should be a CPLicense.";
		this.license = (CPLicense) license;
		this.authenticated = authenticated;
		this.username = username;
		this.password = passwd;
		this.authorizeRules = rules;

		log();

		// Notify only once all of the fields have been updated.
		this.notifyUpdate();

		// At this point we can assume that the model has been created,
		// so lets set the reference.
		self = this;
	}

	/**
	 * Kept apart from setLicense and sends no update notification.
	 */
	public void setLoggedIn(boolean lLoggedIn) {
		this.loggedIn = lLoggedIn;
	}

	public boolean isAuthorized() {
		return license != null;
	}

	public boolean isAuthenticated() {
		// True whenever a license is held, even if the authenticated flag passed to setLicense was
		// false.
		return ((isAuthorized()) || authenticated);
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public ILicense getLicense() {
		return license;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	// ----------
	// ILICENSE IMPL
	// ----------

	// Always reported as not target-only, regardless of the license.
	public boolean isTargetOnly() {
		return false;
	}

	// Always reported as a source, regardless of the license.
	public boolean isSource() {
		return true;
	}

	public boolean isAuthorized(String permission) {
		return isAuthorized()
				? license.isAuthorized(permission)
				: false;
	}

	public String getName() {
		return isAuthorized()
				? license.getName()
				: "";
	}

	public String getKey() {
		return isAuthorized()
				? license.getKey()
				: "";
	}

	public String getReferenceId() {
		return isAuthorized()
				? license.getReferenceId()
				: "";
	}

	/**
	 * Only an ExpireLicense can report expiry; any other license, or none, reads as not expired.
	 */
	public boolean isExpired() {
		return isAuthorized()
				? (license instanceof ExpireLicense) ? ((ExpireLicense) license).isExpired() : false
				: false;
	}

	public boolean hasLicenseByReferenceId(String refId) {
		// Checks the field directly rather than through isAuthorized, with the same result.
		return (license != null) && (license.getLicenseByReferenceId(refId) != null);
	}

	public ExpireLicense getCPCHostedFreeTrialLicense() {
		if (!isAuthorized())
			return null;

		return license.getCPCHostedFreeTrialLicense();
	}

	// ----------
	// AUTHORIZE RULES
	// ----------

	public AuthorizeRules getAuthorizeRules() {
		return authorizeRules;
	}

	public boolean isUsernameIsAnEmail() {
		return (authorizeRules != null)
			? authorizeRules.isUsernameIsAnEmail()
			: false;
	}

	public boolean isLdap() {
		return (authorizeRules != null)
			? authorizeRules.isLdap()
			: false;
	}

	// ----------

	public void log() {
		String cls = getClass().getSimpleName();
		log.config(cls + ".authenticated=" + authenticated);
		log.config(cls + ".loggedIn=" + loggedIn);
		log.config(cls + ".username=" + username);
		// Logs a fixed mask in place of a non-null password, and null otherwise.
		log.config(cls + ".password=" + (password != null ? "********" : null));
		log.config(cls + ".license=" + license);
		log.config(cls + ".authorizeRules=" + authorizeRules);
	}

}
