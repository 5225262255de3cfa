/*
 * Groups the social network settings into two config sets, one of ComputerConfig entries and one
 * of UserConfig entries. Both are created empty when the object is built, so neither is null
 * afterwards. clear empties both sets in place, and toString lists both.
 */
package com.ixlatra.common.config;

import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigSetId;

/**
 * Per-computer and per-user settings of the social network, nested in ServiceConfig under
 * "socialNetworkConfig".
 */
public class SocialNetworkConfig implements IConfigComponent {

    /**
     * The annotation gives the set's id, the id of each entry and the class used to build the
     * entries.
     */
    @ConfigSetId(id = "computerConfigs", childId = "computerConfig", type = ComputerConfig.class)
    public ComputerConfigSet<ComputerConfig> computerConfigs = new ComputerConfigSet<ComputerConfig>();

    @ConfigSetId(id = "userConfigs", childId = "userConfig", type = UserConfig.class)
    public UserConfigSet<UserConfig> userConfigs = new UserConfigSet<UserConfig>();

    public SocialNetworkConfig() {
    }

    public void clear() {
        computerConfigs.clear();
        userConfigs.clear();
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("SocialNetworkConfig[");
        b.append("computerConfigs = ").append(computerConfigs);
        b.append(", userConfigs = ").append(userConfigs);
        b.append("]");
        return b.toString();
    }
}
