/*
 * Groups the service's peer-networking settings as annotated ConfigItem fields with fixed
 * defaults, plus a nested CentralConfig component. ServiceConfig.load reads lastKnownVersion to
 * detect a new install. ServiceConfig.applyConfig compares authority before and after merging
 * central XML so that a value with an address is kept. The Events types mark modifications of
 * authority and listenForBackup.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.xml.annotation.XmlTransformer;

public class ServicePeerConfig implements IConfigComponent {

    /**
     * No default value; ServiceConfig.applyConfig keeps the previous value when a merge leaves it
     * null or without an address, and it is converted to and from XML by
     * AuthorityLocationXmlTransformer.
     */
    @ConfigId("authority")
    @ConfigIgnoreDefaults
    @XmlTransformer(AuthorityLocationXmlTransformer.class)
    public ConfigItem<AuthorityLocation> authority = new ConfigItem<AuthorityLocation>();
    /**
     * Marked deprecated but still declared with a config id and XML transformer, and it is still
     * printed by toString.
     */
    @Deprecated
    @ConfigId("central")
    @ConfigIgnoreDefaults
    @XmlTransformer(ComputerXmlTransformer.class)
    public ConfigItem<Computer> central = new ConfigItem<Computer>();
    /**
     * No default value, so it is null until set; ServiceConfig.load treats null as a new install.
     */
    @ConfigId("lastKnownVersion")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<Long> lastKnownVersion = new ConfigItem<Long>();
    @ConfigId("upgradeVersion")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<Long> upgradeVersion = new ConfigItem<Long>();
    /**
     * Default is the relative path "upgrade".
     */
    @ConfigId("upgradePath")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> upgradePath = new ConfigItem<String>("upgrade");
    /**
     * Default is 15000.
     */
    @ConfigId("upgradeDelay")
    public ConfigItem<Long> upgradeDelay = new ConfigItem<Long>(15000L);
    @ConfigId("inboundWorkers")
    public ConfigItem<Integer> inboundWorkers = new ConfigItem<Integer>(4);
    /**
     * Both socket buffer defaults are 64*1024 = 65,536; these two fields are not printed by
     * toString.
     */
    @ConfigId("socketSendBufferSize")
    public ConfigItem<Integer> socketSendBufferSize = new ConfigItem<Integer>(64*1024);
    @ConfigId("socketReceiveBufferSize")
    public ConfigItem<Integer> socketReceiveBufferSize = new ConfigItem<Integer>(64*1024);
    /**
     * 512*1024 = 524,288 inbound and 5*256*1024 = 1,310,720 outbound.
     */
    @ConfigId("inboundMessageBufferSize")
    public ConfigItem<Integer> inboundMessageBufferSize = new ConfigItem<Integer>(512 * 1024);
    @ConfigId("outboundMessageBufferSize")
    public ConfigItem<Integer> outboundMessageBufferSize = new ConfigItem<Integer>(5 * 256 * 1024);
    /**
     * The site-local defaults are twice the general ones: 1024*1024 = 1,048,576 inbound and
     * 10*256*1024 = 2,621,440 outbound.
     */
    @ConfigId("siteLocalInboundMessageBufferSize")
    public ConfigItem<Integer> siteLocalInboundMessageBufferSize = new ConfigItem<Integer>(1024 * 1024);
    @ConfigId("siteLocalOutboundMessageBufferSize")
    public ConfigItem<Integer> siteLocalOutboundMessageBufferSize = new ConfigItem<Integer>(10 * 256 * 1024);

    // For dev purposes, allow a local instance to report a specific external host name as its identity.
    // WARNING: you CANNOT assume this ConfigItem to be populated.
    @ConfigId("identity")
    @ConfigIgnoreDefaults
    @ConfigDev
    public ConfigItem<String> identity = new ConfigItem<String>();

    // Identity file name. WARNING: you CANNOT assume this ConfigItem to be populated.
    @ConfigId("identityFile")
    @ConfigIgnoreDefaults
    @ConfigDev
    public ConfigItem<String> identityFile = new ConfigItem<String>();

    // Whether or not to bind the listener on startup
    @ConfigId("listenForBackup")
    @ConfigIgnoreDefaults
    public ConfigItem<Boolean> listenForBackup = new ConfigItem<Boolean>(true);

    // Max connection attempts: 1 original try, 1 retry
    @ConfigId("maxConnectAttempts")
    public ConfigItem<Integer> maxConnectAttempts = new ConfigItem<Integer>(2);

    /**
     * Enabled by default.
     */
    @ConfigId("portMappingEnabled")
    public ConfigItem<Boolean> portMappingEnabled = new ConfigItem<Boolean>(true);

    /**
     * A nested component that is printed at the end of toString.
     */
    @ConfigId("centralConfig")
    public CentralConfig centralConfig = new CentralConfig();

    public static interface Events {

        /**
         * Each event type is an empty subclass that is told apart only by its class.
         */
        public class AuthorityModifiedEvent extends AConfigItemModifiedEvent {
        }

        public class ListenForBackupModifiedEvent extends AConfigItemModifiedEvent {
        }

    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        // Class simple name and hash code, then the fields; identityFile and the two socket buffer
        // sizes are not included.
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");

        buffer.append("authority = ").append(authority);
        buffer.append(", central = ").append(central);
        buffer.append(", lastKnownVersion = ").append(lastKnownVersion);
        buffer.append(", upgradeVersion = ").append(upgradeVersion);
        buffer.append(", upgradePath = ").append(upgradePath);
        buffer.append(", upgradeDelay = ").append(upgradeDelay);
        buffer.append(", inboundWorkers = ").append(inboundWorkers);
        buffer.append(", inboundMessageBufferSize = ").append(inboundMessageBufferSize);
        buffer.append(", outboundMessageBufferSize = ").append(outboundMessageBufferSize);
        buffer.append(", siteLocalInboundMessageBufferSize = ").append(siteLocalInboundMessageBufferSize);
        buffer.append(", siteLocalOutboundMessageBufferSize = ").append(siteLocalOutboundMessageBufferSize);
        buffer.append(", identity = ").append(identity);
        buffer.append(", listenForBackup = ").append(listenForBackup);
        buffer.append(", maxConnectAttempts = ").append(maxConnectAttempts);
        buffer.append(", portMappingEnabled = ").append(portMappingEnabled);

        buffer.append(", centralConfig = ").append(centralConfig);

        buffer.append("]");
        return buffer.toString();
    }
}
