/*
 * Response that bundles the config XML with four desktop settings, all as strings. All five are
 * set together by the constructor or copied by fromObject, and each has a getter. toString lists
 * them all but masks the consumer secret.
 */
package com.ixlatra.service.ui.message;

/**
 * The service config as XML, with the settings the authority gave for the desktop.
 */
public class GetConfigResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -6832190305746079410L;

    /**
     * Each field is null when the no-arg constructor is used, and any of them may be null when
     * passed to the constructor.
     */
    private String configXml;
    private String adFeedUrl;
    private String twitterConsumerKey;
    private String twitterConsumerSecret;
    private String senderEmail;

    public GetConfigResponseMessage() {
    }

    public GetConfigResponseMessage(String configXml, String adFeedUrl, String twitterConsumerKey, String twitterConsumerSecret, String senderEmail) {
        this.configXml = configXml;
        this.adFeedUrl = adFeedUrl;
        this.twitterConsumerKey = twitterConsumerKey;
        this.twitterConsumerSecret = twitterConsumerSecret;
        this.senderEmail = senderEmail;
    }

    public String getConfigXml() {
        return configXml;
    }

    public String getAdFeedUrl() {
        return adFeedUrl;
    }

    public String getTwitterConsumerKey() {
        return twitterConsumerKey;
    }

    public String getTwitterConsumerSecret() {
        return twitterConsumerSecret;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // The base fields are copied first, then all five strings by reference.
        final GetConfigResponseMessage msg = (GetConfigResponseMessage) o;
        this.configXml = msg.configXml;
        this.adFeedUrl = msg.adFeedUrl;
        this.twitterConsumerKey = msg.twitterConsumerKey;
        this.twitterConsumerSecret = msg.twitterConsumerSecret;
        this.senderEmail = msg.senderEmail;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        // The whole XML text is appended, so this string can be long.
        buffer.append("configXml=").append(configXml);
        buffer.append(", adFeedUrl=").append(adFeedUrl);
        buffer.append(", twitterConsumerKey=").append(twitterConsumerKey);
        // Prints **** in place of a set secret and null when none is set, so the secret value
        // itself never reaches the output.
        buffer.append(", twitterConsumerSecret=").append(twitterConsumerSecret == null ? null : "****");
        buffer.append(", senderEmail=").append(senderEmail);
        buffer.append(" ]");
        return buffer.toString();
    }
}
