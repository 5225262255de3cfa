/*
 * Set of UserConfig entries that finds a user's config by id, creating and adding an empty one
 * when none exists.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigSet;

public class UserConfigSet<E extends UserConfig> extends ConfigSet<UserConfig> {

    private static final long serialVersionUID = 1031895578966062446L;

    public UserConfigSet() {
    }

    /**
     * Synchronized so two calls through this method cannot both miss and add a config for the same
     * id; a stored config with no user id throws on unboxing.
     */
    public synchronized UserConfig get(int userId) {
        for (UserConfig config : set) {
            if (config.userId.getValue().intValue() == userId) {
                return config;
            }
        }
        final UserConfig uc = new UserConfig(userId);
        super.add(uc);
        return uc;
    }
}
