/*
 * Configuration for a remote computer, with three items: a machine name, a location string and a
 * backup run window. The config id is "friendComputer" and the version is 1. getLocation wraps the
 * stored string in a Location. main writes a sample config to an XML file, reads it back and logs
 * it before and after.
 */
package com.ixlatra.common.config;

import com.renrilin.config.AConfig;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.ConfigProperties;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.logging.Format42;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.utils.LangUtils;
import com.renrilin.xml.annotation.XmlTransformer;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteServiceConfig extends AConfig {
    private static final Logger log = Logger.getLogger(RemoteServiceConfig.class.getName());

    /**
     * getVersion reports this value, and toString prints it.
     */
    private static final long VERSION = 1;

    @ConfigId("machineName")
    public MachineNameConfigItem<String> machineName = new MachineNameConfigItem<String>();

    @ConfigId("location")
    public ConfigItem<String> location = new ConfigItem<String>();

    /**
     * Uses the same "backupRunWindow" id and transformer as ServiceBackupConfig, but the value
     * comes from RunWindowConfigItem's no-argument constructor.
     */
    @ConfigId("backupRunWindow")
    @XmlTransformer(RunWindowXmlTransformer.class)
    public RunWindowConfigItem backupRunWindow = new RunWindowConfigItem();

    public RemoteServiceConfig() {
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.config.AConfig#getVersion()
     */
    @Override
    protected long getVersion() {
        return RemoteServiceConfig.VERSION;
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.config.AConfig#getConfigId()
     */
    @Override
    public String getConfigId() {
        return "friendComputer";
    }

    public ILocation getLocation() {
        return new Location(location.getValue());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Prints only the short class name, the hash code and the version, such as
        // "RemoteServiceConfig@123[ version = 1]", and none of the item values.
        sb.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");
        sb.append("version = ").append(getVersion());
        sb.append("]");
        return sb.toString();
    }

    //
    // TEST
    //

    public static void main(String[] args) {
        Format42.start(Level.FINER);

        try {
            final RemoteServiceConfig config = new RemoteServiceConfig();
            config.machineName.setValue("machineName");
            // The location is a host:port string, the form that getLocation passes to Location.
            config.location.setValue("0.0.0.0:4242");
            final RunWindow runWindow = new RunWindow(true, "02:30", "06:30");
            config.backupRunWindow.setValue(runWindow);
            config.log();

            final File file = new File("test.xml");
            final ConfigProperties cp = new ConfigProperties();

            // Writes test.xml in the working directory and then reads it back into the same
            // object, so the two log calls should show the same values.
            config.toXml(file, cp);
            config.fromXml(file, cp);
            config.log();

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    static public interface Events {
        /**
         * Event type for a change to the machine name, declared empty and told apart only by its
         * class.
         */
        static public class MachineNameModifiedEvent extends AConfigItemModifiedEvent {
        }
    }
}
