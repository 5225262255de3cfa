/*
 * Keys for configuration properties. The top-level keys are built by prepending PREFIX, so
 * WEBSITE_HOST is "cpc.websiteHost".
 */
package com.ixlatra.common;

/**
 * Configuration property keys.
 *
 */
public interface CPCProperty {
    public static final String PREFIX = "cpc.";

    public static final String WEBSITE_HOST = PREFIX + "websiteHost";
    public static final String CONFIG_DATE = PREFIX + "configDate";
    public static final String AD_FEED_URL = PREFIX + "adFeedUrl";
    public static final String MASTER_HOST_PORT = PREFIX + "masterHostPort";

    // --- Features ---

    public static final String TWITTER_CONSUMER_KEY = PREFIX + "twitterConsumerKey";
    public static final String TWITTER_CONSUMER_SECRET = PREFIX + "twitterConsumerSecret";

    public static final String SENDER_EMAIL = PREFIX + "senderEmail";

    // --- Stats Broadcast ---

    public interface StatsBroadcast {
        /**
         * These keys are full literals and do not use PREFIX, so they begin with a different
         * leading segment from the keys above.
         */
        public static final String BROADCAST_INTERVAL_SEC = "b42.cpc.peer.stats.broadcast.interval.sec";
        public static final String LOCAL_LOAD_MULTIPLIER = "b42.cpc.peer.stats.local.load.multiplier";
        public static final String TEMP_MOUNT_EXCLUSION_PREFIX = "b42.cpc.peer.stats.tmp.mount.exclusion.prefix";
    }

}
