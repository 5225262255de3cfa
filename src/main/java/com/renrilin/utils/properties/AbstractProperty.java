/*
 * Base for a typed setting backed by a system property: subclasses supply parseValue, and package
 * code fills in the name, defaults and flags. getValue reads the text through SystemProperties and
 * reuses the last parse when the text has not changed. It falls back to a default chosen by
 * PropertyDefault.Os first, then by cluster, then the plain default. requiresRestart starts out
 * true.
 */
package com.renrilin.utils.properties;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;

import java.util.EnumMap;
import java.util.Map;

/**
 * A typed value read from the system property of its name, with a default. Name, default and the
 * other settings come from the field's annotations (see PropertyPopulator); the first read of an
 * unfilled property fills every property container.
 * <p>
 * A property that requires a restart keeps the first value read; any other is read again on each
 * call.
 */
public abstract class AbstractProperty<T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractProperty.class);

    private String propertyName;
    private String description;
    private boolean required;
    private boolean sensitive;
    /**
     * True unless set otherwise, so by default a property is fixed after its first read.
     */
    private boolean requiresRestart = true;
    private boolean exposed;
    private boolean webRequestable;

    private T defaultValue;
    private final Map<PropertyDefault.Cluster, String> clusterDefaults =
            new EnumMap<PropertyDefault.Cluster, String>(PropertyDefault.Cluster.class);
    private final Map<PropertyDefault.Os, String> osDefaults = new EnumMap<PropertyDefault.Os, String>(PropertyDefault.Os.class);

    /** The last text read and its parsed value. */
    private String lastText;
    /**
     * Paired with lastText: it holds the value parsed from that text, or the default when the text
     * failed to parse.
     */
    private T lastValue;
    /**
     * A separate flag is needed because the pinned value may itself be null.
     */
    private boolean restartValueSet;
    private T restartValue;

    protected AbstractProperty() {
    }

    /**
     * Turns the text of the system property into the value.
     */
    protected abstract T parseValue(String s);

    /**
     * @return the value of the system property of this name, or the default when it is not set.
     */
    public T getValue() {
        // A null name means the fields are not set up yet, so the initializer runs first. If the
        // name is still null after that, readValue returns the default.
        if (propertyName == null) {
            PropertyContainerInitializer.initialize();
        }
        // Fast path: a pinned value is returned without reading the system property.
        synchronized (this) {
            if (requiresRestart && restartValueSet) {
                return restartValue;
            }
        }
        // Reads outside the lock, so parsing and logging do not block other callers.
        final T value = readValue();
        synchronized (this) {
            // Checked again under the lock, so only the first value stored is pinned.
            if (requiresRestart && !restartValueSet) {
                restartValue = value;
                restartValueSet = true;
            }
        }
        return value;
    }

    private T readValue() {
        final String text = propertyName == null ? null : SystemProperties.getOptional(propertyName);
        if (text == null) {
            // A required property with no text is warned about on every read that gets here, but
            // it still gets the default.
            if (required) {
                log.warn("Required property is not set. property={}", propertyName);
            }
            return getDefaultValue();
        }
        synchronized (this) {
            // When the text matches the last read, the cached result is returned with no parsing
            // and no logging.
            if (text.equals(lastText)) {
                return lastValue;
            }
        }
        T value;
        try {
            value = parseValue(text);
        } catch (RuntimeException e) {
            // For a required property the parse error goes to the caller; an optional property
            // falls back to the default.
            if (required) {
                throw e;
            }
            value = getDefaultValue();
            // The text is masked for sensitive properties.
            log.warn("Property with an invalid value ({}={}). Using the default ({}).", propertyName,
                    sensitive ? "*******" : text, value, e);
        }
        synchronized (this) {
            // A failed parse is cached along with its default, so the same bad text warns only
            // once, until the text changes.
            lastText = text;
            lastValue = value;
        }
        return value;
    }

    /**
     * @return the default for the operating system or the cluster the program runs on if one is
     *         given, else the property's own default.
     */
    public T getDefaultValue() {
        // EnumMap iterates in declaration order, so the first PropertyDefault.Os entry whose
        // getOs() matches wins.
        for (Map.Entry<PropertyDefault.Os, String> e : osDefaults.entrySet()) {
            if (e.getKey().getOs() != null && SystemProperties.isOs(e.getKey().getOs())) {
                // Defaults are parsed on every call and not cached, and a parse error here
                // propagates to the caller.
                return parseValue(e.getValue());
            }
        }
        for (Map.Entry<PropertyDefault.Cluster, String> e : clusterDefaults.entrySet()) {
            // Only the DEV and PRD keys are checked; other cluster entries never match here.
            if ((e.getKey() == PropertyDefault.Cluster.DEV && SystemProperties.isDevEnv())
                    || (e.getKey() == PropertyDefault.Cluster.PRD && SystemProperties.isPrdEnv())) {
                return parseValue(e.getValue());
            }
        }
        // The plain default, which is null when none was given.
        return defaultValue;
    }

    protected void setDefault(final T defaultValue) {
        this.defaultValue = defaultValue;
    }

    void setDefaultFromString(final String defaultString) {
        // Parsed once when set; a null string stays null.
        this.defaultValue = defaultString == null ? null : parseValue(defaultString);
    }

    void addClusterDefault(final PropertyDefault.Cluster[] clusters, final String value) {
        // Every listed cluster gets the same text, and a later call overwrites the text for the
        // same cluster.
        for (PropertyDefault.Cluster cluster : clusters) {
            clusterDefaults.put(cluster, value);
        }
    }

    void addOsDefault(final PropertyDefault.Os os, final String value) {
        osDefaults.put(os, value);
    }

    public String getPropertyName() {
        return propertyName;
    }

    protected void setPropertyName(final String propertyName) {
        this.propertyName = propertyName;
    }

    void setDescription(final String description) {
        this.description = description;
    }

    public boolean isRequired() {
        return required;
    }

    void setIsRequired(final boolean required) {
        this.required = required;
    }

    public boolean isSensitive() {
        return sensitive;
    }

    void setSensitive(final boolean sensitive) {
        this.sensitive = sensitive;
    }

    void setRequiresRestart(final boolean requiresRestart) {
        this.requiresRestart = requiresRestart;
    }

    void setExposed(final boolean exposed) {
        this.exposed = exposed;
    }

    void setWebRequestable(final boolean webRequestable) {
        this.webRequestable = webRequestable;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + propertyName + "]";
    }
}
