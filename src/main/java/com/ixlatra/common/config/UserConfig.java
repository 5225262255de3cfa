/*
 * Per-user configuration component holding a user id, a manifest path and a flag for whether that
 * path is the default, each wrapped in a ConfigItem keyed by its ConfigId. Instances are ordered
 * and cloned by user id, and UserConfigSet finds them by that id.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigComparable;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;

public class UserConfig implements IConfigComponent, ConfigComparable<UserConfig>, Cloneable, Serializable {

    private static final long serialVersionUID = 4135509733775254272L;

    @ConfigId("userId")
    public ConfigItem<Integer> userId = new ConfigItem<Integer>();

    @ConfigId("manifestPath")
    public ConfigItem<String> manifestPath = new ConfigItem<String>();

    @ConfigId("manifestPathDefault")
    public ConfigItem<Boolean> manifestPathDefault = new ConfigItem<Boolean>(false);

    public UserConfig() {
    }

    public UserConfig(Integer userId) {
        this.userId.setValue(userId);
    }

    /**
     * compareTo unboxes userId, so callers should check this first; it is true only once a user id
     * has been set.
     */
    public boolean isComparableValid() {
        return this.userId.getValue() != null;
    }

    /**
     * Throws NullPointerException if either side has no user id.
     */
    public int compareTo(UserConfig o) {
        return this.userId.getValue().compareTo(o.userId.getValue());
    }

    @Override
    public Object clone() {
        // Copies values into fresh ConfigItems instead of sharing the item objects, so changing
        // the clone's items leaves this one untouched.
        final UserConfig conf = new UserConfig(this.userId.getValue());
        conf.manifestPath.setValue(this.manifestPath.getValue());
        conf.manifestPathDefault.setValue(this.manifestPathDefault.getValue());
        return conf;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        sb.append("userId = ").append(this.userId);
        sb.append(", manifestPath = ").append(this.manifestPath);
        sb.append(", manifestPathDefault = ").append(this.manifestPathDefault);
        sb.append("]");
        return sb.toString();
    }
}
