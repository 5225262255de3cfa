/*
 * Holds two config items, both marked @ConfigIgnoreDefaults: a website host with no initial value
 * and a hide-destination-usage flag that starts false. toString reports only the website host and
 * leaves the flag out.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;

public class CentralConfig implements IConfigComponent {

    @ConfigId("websiteHost")
    @ConfigIgnoreDefaults
    public ConfigItem<String> websiteHost = new ConfigItem<String>();

    @ConfigId("hideDestinationUsageSetting")
    @ConfigIgnoreDefaults
    public ConfigItem<Boolean> hideDestinationUsageSetting = new ConfigItem<Boolean>(false);

    public CentralConfig() {
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("CentralConfig[");
        b.append("websiteHost = ").append(websiteHost);
        b.append("]");
        return b.toString();
    }
}
