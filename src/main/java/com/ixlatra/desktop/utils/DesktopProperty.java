/*
 * Holds the string keys for the desktop client's local configuration settings, a nested Default
 * interface with fallback values for some of those keys, and a separate group of keys under a
 * "MessageDisplayed." prefix.
 */
package com.ixlatra.desktop.utils;

public interface DesktopProperty {

    //
    // Local configuration
    //
    public static final String COMPUTER_ID = "computerId";
    public static final String POLLER_PERIOD = "pollerPeriod";
    public static final String CONNECT_RETRY_DELAY = "connectRetryDelay";
    public static final String CONNECT_RETRY_ATTEMPTS = "connectRetryAttempts";
    public static final String WINDOW = "window";
    public static final String EXPANDED_DESTINATIONS = "expandedDestinations";
    public static final String SERVICE_HOST = "serviceHost";
    public static final String SERVICE_PORT = "servicePort";
    public static final String LOCK_SIZE = "lockSize";

    public static final String LOCALE = "locale";

    /**
     * Defaults are held as strings, so readers must parse them into numbers or booleans; WINDOW,
     * EXPANDED_DESTINATIONS and LOCALE have no default here.
     */
    public static interface Default {
        public static final String COMPUTER_ID = "-1";
        public static final String POLLER_PERIOD = "1000";
        public static final String CONNECT_RETRY_DELAY = "4000";
        public static final String CONNECT_RETRY_ATTEMPTS = "7";
        public static final String SERVICE_HOST = "127.0.0.1";
        public static final String SERVICE_PORT = "4243";
        /**
         * The boolean default is kept as the text "false".
         */
        public static final String LOCK_SIZE = "false";
    }

    //
    // Messages Displayed
    //
    public static interface MessageDisplayed {
        /**
         * These values carry a "MessageDisplayed." prefix, so they cannot clash with the plain
         * configuration keys above.
         */
        public static final String SUGGEST_UPGRADE = "MessageDisplayed.SuggestUpgrade";
        public static final String UPGRADE_REMINDER = "MessageDisplayed.UpgradeReminder";
    }

}
