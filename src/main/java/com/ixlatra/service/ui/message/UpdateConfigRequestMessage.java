package com.ixlatra.service.ui.message;

import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.config.ConfigProperties;
import com.renrilin.exception.DebugException;
import com.renrilin.messaging.message.RequestMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Request to update the service config, carried as an XML string, plus two optional tweet texts.
 * fromObject copies all three from a received copy.
 */
public class UpdateConfigRequestMessage extends RequestMessage implements IServiceMessage {

    private static final Logger log = Logger.getLogger(UpdateConfigRequestMessage.class.getName());

    private static final long serialVersionUID = 2427276217058474088L;

    private String configXml;

    // Twitter
    private String statusTweet;
    private String followerTweet;

    public UpdateConfigRequestMessage() {
    }

    /*
     * NOTE:
     * The ServiceConfig is carried in the message as an XML string.
     */
    public UpdateConfigRequestMessage(ServiceConfig config) {
        try {
            // If conversion throws, the error is only logged as a warning and configXml stays
            // null, so receivers must allow for a missing config.
            configXml = config.toXmlString(new ConfigProperties().setOverwrittenMode(true));
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to convert ServiceConfig to XML.", e);
            log.log(Level.WARNING, de.getMessage() + "", de);
        }
    }

    public UpdateConfigRequestMessage(ServiceConfig config, String statusTweet, String followerTweet) {
        // Builds the XML first, so the tweets are set even when conversion failed.
        this(config);

        // Twitter
        this.statusTweet = statusTweet;
        this.followerTweet = followerTweet;
    }

    public String getConfigXml() {
        return configXml;
    }

    // Twitter
    public String getStatusTweet() {
        return statusTweet;
    }

    public String getFollowerTweet() {
        return followerTweet;
    }

    @Override
    public void fromObject(Object o) {
        UpdateConfigRequestMessage them = (UpdateConfigRequestMessage) o;
        // The XML and both tweets are copied as plain references.
        configXml = them.configXml;
        statusTweet = them.statusTweet;
        followerTweet = them.followerTweet;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Puts the whole XML on a new line after the base text, or "null" if conversion failed.
        return super.toString() + "\n" + configXml;
    }
}
