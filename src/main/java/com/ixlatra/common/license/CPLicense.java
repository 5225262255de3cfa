/*
 * Extends an expiring license with a list of child licenses, a reference id and a day count.
 * Permission checks and permission lookups first use the inherited logic, and fall back to the
 * children only for the "admin.backup.hosted" permission. Lookups by reference id search this
 * license, then its base license, then the children in the order they were added, and return the
 * first match. createFree builds a ready-made free license, and toString prints this license
 * followed by each non-null child.
 */
package com.ixlatra.common.license;

import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.License;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class CPLicense extends ExpireLicense {

	public CPLicense(final String... permissions) {
		super(permissions);
	}

	public CPLicense(final Set<String> permissions) {
		super(permissions, null, null);
	}

	private static final long serialVersionUID = -7804442204127214901L;

	/**
	 * Filled only through addLicense; insertion order is the search order of every child loop, and
	 * getChildren hands out a copy, so callers cannot change this list through it.
	 */
	private final List<ILicense> childLicenses = new ArrayList<ILicense>();
	private String referenceId;
	/**
	 * Only stored and shown by toString; null leaves it out of the string.
	 */
	private Integer numberOfDays;

	/**
	 * Tests whether this license authorizes a given permission.
	 * 
	 * @param requiredPerm the required permission
	 * @return <code>true</code> if this license authorizes the given permission; <code>false</code> otherwise
	 */
	@Override
	public boolean isAuthorized(final String requiredPerm) {
		boolean authorized = super.isAuthorized(requiredPerm);
		if (authorized) {
			return true;
		}
		// Only the hosted-backup permission can be granted through a child; any other permission
		// the inherited check rejects stays rejected even if a child holds it. requiredPerm must
		// not be null at this point, since equals is called on it.
		if (requiredPerm.equals("admin.backup.hosted")) {
			for (final ILicense lic : childLicenses) {
				if (lic.isAuthorized(requiredPerm)) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public License getLicenseWithPermission(final String perm, final boolean checkExpired) {
		License lic = super.getLicenseWithPermission(perm, checkExpired);
		if (lic != null) {
			return lic;
		}
		if (perm.equals("admin.backup.hosted")) {
			for (final ILicense l : childLicenses) {
				// ExpireLicense children receive checkExpired; plain License children use the
				// one-argument lookup, which takes no expiry flag; a child of any other ILicense
				// type is skipped.
				if (l instanceof ExpireLicense) {
					lic = ((ExpireLicense) l).getLicenseWithPermission(perm, checkExpired);
					if (lic != null) {
						return lic;
					}
				} else if (l instanceof License) {
					lic = ((License) l).getLicenseWithPermission(perm);
					if (lic != null) {
						return lic;
					}
				}
			}
		}

		return null;
	}

	public void addLicense(final ILicense license) {
		childLicenses.add(license);
	}

	/**
	 * @return the numberOfDays
	 */
	public Integer getNumberOfDays() {
		return numberOfDays;
	}

	/**
	 * @param numberOfDays the numberOfDays to set
	 */
	public void setNumberOfDays(final Integer numberOfDays) {
		this.numberOfDays = numberOfDays;
	}

	@Override
	public String getReferenceId() {
		return referenceId;
	}

	@Override
	public void setReferenceId(final String referenceId) {
		this.referenceId = referenceId;
	}

	public ExpireLicense getCPCHostedLicense(final boolean checkExpired) {
		final License l = getLicenseWithPermission("admin.backup.hosted", checkExpired);
		if (l != null) {
			// The assert only runs when assertions are enabled; otherwise a non-ExpireLicense
			// result fails at the cast with ClassCastException.
			assert(l instanceof ExpireLicense) : "CPC license must be an ExpireLicense.";
			return (ExpireLicense)l;
		}
		return null;
	}

	public ExpireLicense getCPCHostedFreeTrialLicense() {
		// Search order is this license, then the base license, then the children; the first one
		// whose reference id is "B42_TRIAL" wins.
		if (getReferenceId() != null &&
			"B42_TRIAL".equals(getReferenceId())) {
			return this;
		}
		if (getBaseLicense() != null) {
			final ILicense l = getBaseLicense();
			if (l.getReferenceId() != null &&
				"B42_TRIAL".equals(l.getReferenceId())) {
				assert(l instanceof ExpireLicense) : "Free trial license must be an ExpireLicense.";
				return (ExpireLicense)l;
			}
		}
		for (final ILicense l : childLicenses) {
			if (l.getReferenceId() != null &&
				"B42_TRIAL".equals(l.getReferenceId())) {
				assert(l instanceof ExpireLicense) : "Free trial license must be an ExpireLicense.";
				return (ExpireLicense)l;
			}
		}
		return null;
	}

	public ILicense getLicenseByReferenceId(final String refId) {
		// A null refId never matches, because equals(null) is false, so the method returns null
		// for it.
		if (getReferenceId() != null &&
			getReferenceId().equals(refId)) {
			return this;
		}
		if (getBaseLicense() != null) {
			final ILicense l = getBaseLicense();
			if (l.getReferenceId() != null &&
				l.getReferenceId().equals(refId)) {
				return l;
			}
		}
		for (final ILicense l : childLicenses) {
			if (l.getReferenceId() != null &&
				l.getReferenceId().equals(refId)) {
				return l;
			}
		}
		return null;
	}

	public static CPLicense createFree(final String appBaseName) {
		// For example, appBaseName "Backup" yields a license named "Backup Free" with reference id
		// "B42_FREE" and the single permission "admin.backup.any".
		final CPLicense lic = new CPLicense("admin.backup.any");
		lic.setName(appBaseName + " Free");
		lic.setReferenceId("B42_FREE");
		lic.setKey("0000000000000000");
		return lic;
	}

	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
		buffer.append(getReferenceId());
		// The key is left out when it has no value or equals the literal that createFree assigns.
		if (LangUtils.hasValue(getKey()) &&
			!"0000000000000000".equals(getKey())) {
			buffer.append(", key=" + getKey());
		}
		if (numberOfDays != null) {
			buffer.append(", numberOfDays=" + numberOfDays);
		}
		if (getExpireDate() != null) {
			buffer.append(", expireDate=" + Time.getTimeString(new Date(getExpireDate())));
			// The base license is printed only when an expiry date exists, and then only as its
			// class short name followed by "=".
			if (getBaseLicense() != null) {
				buffer.append(", baseLicense=" + LangUtils.getClassShortName(getBaseLicense().getClass()) + "=");
			}
		}
		buffer.append(", permissions=" + LangUtils.toString(getPermissions()));

		// Each child appears through its own toString, separated by "; "; null entries are
		// skipped.
		for (final ILicense lic : childLicenses) {
			if (lic != null) {
				buffer.append("; " + lic.toString());
			}
		}
		buffer.append(" ]");
		return buffer.toString();
	}

	public List<ILicense> getChildren() {
		return new ArrayList<ILicense>(childLicenses);
	}
}
