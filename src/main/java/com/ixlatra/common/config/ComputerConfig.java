/*
 * Per-computer config entry keyed by guid. It holds resume time, manifest path with its default
 * flag, and allocated capacity as ConfigItems. For ConfigSet, entries are valid only with a guid
 * and are ordered by guid, and clone copies each item's value into a new instance.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigComparable;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;

import java.io.Serializable;

public class ComputerConfig implements IConfigComponent, ConfigComparable<ComputerConfig>, Cloneable, Serializable {

    private static final long serialVersionUID = 7765826266235052745L;

    @ConfigId("guid")
    public ConfigItem<Long> guid = new ConfigItem<Long>();

    @ConfigId("resumeTime")
    public ConfigItem<Long> resumeTime = new ConfigItem<Long>(0L);

    @ConfigId("manifestPath")
    public ConfigItem<String> manifestPath = new ConfigItem<String>();

    @ConfigId("manifestPathDefault")
    public ConfigItem<Boolean> manifestPathDefault = new ConfigItem<Boolean>(false);

    /**
     * Starts at -1, unlike resumeTime, which starts at 0.
     */
    @ConfigId("allocatedCapacity")
    public ConfigItem<Long> allocatedCapacity = new ConfigItem<Long>(-1L);

    public ComputerConfig() {
    }

    public ComputerConfig(Long guid) {
        this.guid.setValue(guid);
    }

    /**
     * Required for ConfigSet
     */
    public boolean isComparableValid() {
        // compareTo unboxes both guids, so call it only when this check holds for both entries; a
        // null guid on either side throws NullPointerException.
        return guid.getValue() != null;
    }

    /**
     * Required for ConfigSet
     */
    public int compareTo(ComputerConfig o) {
        // Sorts by ascending guid, so guid 5 comes before guid 9, and equal guids compare as 0.
        return guid.getValue().compareTo(o.guid.getValue());
    }

    @Override
    public Object clone() {
        // The copy gets new ConfigItem objects, so setting an item on the copy leaves the original
        // unchanged. Only the Long, String and Boolean values are shared, and those cannot change.
        ComputerConfig conf = new ComputerConfig(guid.getValue());
        conf.resumeTime.setValue(resumeTime.getValue());
        conf.manifestPath.setValue(manifestPath.getValue());
        conf.manifestPathDefault.setValue(manifestPathDefault.getValue());
        conf.allocatedCapacity.setValue(allocatedCapacity.getValue());
        return conf;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        sb.append("guid=").append(guid);
        sb.append(", resumeTime=").append(resumeTime);
        sb.append(", allocatedCapacity=").append(allocatedCapacity);
        sb.append(", manifestPath=").append(manifestPath);
        sb.append(", manifestPathDefault=").append(manifestPathDefault);
        sb.append(" ]");
        return sb.toString();
    }
}
