/*
 * Response carrying AuthorizeRules and a Properties set; fromObject copies the base response
 * fields through super, then both references.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.AuthorizeRules;
import com.renrilin.messaging.security.ISecureMessage;

import java.util.Properties;

/**
 * The response to the client request CPCAuthRulesRequestMessage.
 */
public class CPCAuthRulesResponseMessage extends CPCResponseMessage implements ISecureMessage {

    private static final long serialVersionUID = -5036490941135043693L;
    private AuthorizeRules rules;
    /**
     * Starts non-null, though setProperties or fromObject can replace it with null.
     */
    private Properties properties = new Properties();

    public void setRules(AuthorizeRules rules) {
        this.rules = rules;
    }

    public AuthorizeRules getRules() {
        return rules;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final CPCAuthRulesResponseMessage msg = (CPCAuthRulesResponseMessage) o;
        this.rules = msg.rules;
        // Shares the other message's Properties object rather than copying its entries.
        this.properties = msg.properties;
    }

    public long getRemoteId() {
        return -5036490941135043693L;
    }
}
