package com.ixlatra.common.config;

import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.i18n.LocaleUtil;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;

import java.util.Locale;

public class ServiceUIConfig implements IConfigComponent {

    @ConfigId("serviceHost")
    @ConfigIgnoreDefaults
    public ConfigItem<String> serviceHost = new ConfigItem<String>("127.0.0.1");
    @ConfigId("servicePort")
    @ConfigIgnoreDefaults
    public ConfigItem<Integer> servicePort = new ConfigItem<Integer>(4243);
    /**
     * Default is 0.
     */
    @ConfigId("connectCheck")
    public ConfigItem<Long> connectCheck = new ConfigItem<Long>(new Long(0));
    @ConfigId("showFullFilePath")
    public ConfigItem<Boolean> showFullFilePath = new ConfigItem<Boolean>(false);
    /**
     * No default; client-only and skipped when defaults are written.
     */
    @ConfigId("autoLoginPasswordHash")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> autoLoginPasswordHash = new ConfigItem<String>();
    @ConfigId("autoLogin")
    public ConfigItem<Boolean> autoLogin = new ConfigItem<Boolean>(true);
    @ConfigId("locale")
    public ConfigItem<String> locale = new ConfigItem<String>();

    public ILocation getServiceLocation() {
        // servicePort must hold a value, because intValue() on a null Integer throws a
        // NullPointerException.
        return new Location(serviceHost.getValue(), servicePort.getValue().intValue());
    }

    public Locale getLocale() {
        // Converted through LocaleUtil on every call; the resolved Locale is not cached.
        return LocaleUtil.getLocale(this.locale.getValue());
    }

    public static interface Events {

        public class LocaleModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        b.append("serviceHost=").append(serviceHost);
        b.append(", servicePort=").append(servicePort);
        b.append(", connectCheck=").append(connectCheck);
        b.append(", showFullFilePath=").append(showFullFilePath);
        b.append(", autoLogin=").append(autoLogin);
        b.append(", autoLoginPasswordHash=").append(autoLoginPasswordHash);
        // Prints the resolved Locale from getLocale() rather than the raw config item.
        b.append(", locale=").append(getLocale());
        b.append(" ]");
        return b.toString();
    }
}
