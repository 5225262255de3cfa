/*
 * Startup property names kept as constants; interface fields are implicitly public static final,
 * so any class can use them as, for example, CommandLineProperty.CONFIG.
 */
package com.ixlatra.service;

public interface CommandLineProperty {

	String APP_DIR = "dir";
	String CONFIG = "config";
	String CONFIG_IN_COMMON = "configInCommon";
	String VERSION = "version";
	String COMMAND = "command";
	String LICENSE = "license";
	String CHANNEL_PARTNER = "channelPartner";
    String WAIT_FOR_CUSTOM = "waitForCustom";
	String USER_NAME = "CP_USER_NAME";
	String USER_HOME = "CP_USER_HOME";
	String ARGS = "CP_ARGS";

}
