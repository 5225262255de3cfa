/*
 * Mutable bundle of boolean flags handed to the XML config transformer when configs are read or
 * written. Every flag starts false, and each setter returns this so settings can be chained, for
 * example new ConfigProperties().setOverwrittenMode(true).setLockedOnly(true). The same instance
 * can be reused across calls, since nothing here resets it.
 */
package com.renrilin.config;

import com.renrilin.xml.IXmlProperties;

public class ConfigProperties implements IXmlProperties {

    /**
     * Specifies whether to get/set system properties or not.  Default is false.
     */
    private boolean systemProperties;

    /**
     * Specifies whether to get/set overwritten values only.
     */
    private boolean overwrittenMode;

    private boolean enforceLocked;

    /**
     * Only load locked items.
     */
    private boolean lockedOnly;

    /**
     * Are we applying default config files?
     */
    private boolean applyingDefaults;

    private boolean clientOnly;

    /**
     * Whether published changes (deltas) are merged into the current values.
     */
    private boolean publishMode;

	public boolean isSystemProperties() {
		return systemProperties;
	}

	/**
	 * Chained setter; like the others, it changes this instance in place rather than returning a
	 * copy.
	 */
	public ConfigProperties setSystemProperties(boolean systemProperties) {
		this.systemProperties = systemProperties;
		return this;
	}

	public boolean isOverwrittenMode() {
		return overwrittenMode;
	}

	/**
	 * AConfigFile.save sets this from its overwrittenOnly argument, and the other save overload
	 * passes false.
	 */
	public ConfigProperties setOverwrittenMode(boolean overwrittenMode) {
		this.overwrittenMode = overwrittenMode;
		return this;
	}

	public boolean isEnforceLocked() {
		return enforceLocked;
	}

	public ConfigProperties setEnforceLocked(boolean enforceLocked) {
		this.enforceLocked = enforceLocked;
		return this;
	}

	public boolean isLockedOnly() {
		return lockedOnly;
	}

	public ConfigProperties setLockedOnly(boolean lockedOnly) {
		this.lockedOnly = lockedOnly;
		return this;
	}

	public boolean isApplyingDefaults() {
		return applyingDefaults;
	}

	public ConfigProperties setApplyingDefaults(boolean applyingDefaults) {
		this.applyingDefaults = applyingDefaults;
		return this;
	}

	public boolean isClientOnly() {
		return clientOnly;
	}

	public ConfigProperties setClientOnly(boolean clientOnly) {
		this.clientOnly = clientOnly;
		return this;
	}

	public boolean isPublishMode() {
		return publishMode;
	}

	public ConfigProperties setPublishMode(boolean publishMode) {
		this.publishMode = publishMode;
		return this;
	}

	/**
	 * Lists the flags by name to help with log output; the same formatting style is used for each
	 * entry.
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("ConfigProperties[");
		buffer.append("systemProperties = ").append(systemProperties);
		buffer.append(", overwrittenMode = ").append(overwrittenMode);
		buffer.append(", enforceLocked = ").append(enforceLocked);
		buffer.append(", lockedOnly = ").append(lockedOnly);
		buffer.append(", applyingDefaults = ").append(applyingDefaults);
		buffer.append(", clientOnly = ").append(clientOnly);
		buffer.append("]");
		return buffer.toString();
	}
}
