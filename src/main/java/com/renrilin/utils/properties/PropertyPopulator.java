/*
 * Configures an AbstractProperty from the annotations on its declaration. populate first sorts the
 * annotations into the @Property metadata, the description, the required and sensitive flags, the
 * range, and the per-cluster or per-OS defaults. It then checks that the required pieces are
 * present and consistent, copies the metadata onto the property, and sets the base default.
 * Finally it adds the cluster-specific and OS-specific defaults. The text "ThisIsADefaultValue" in
 * an annotation marks a default that was not set.
 */
package com.renrilin.utils.properties;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PropertyPopulator
{
    private static final Logger log = LoggerFactory.getLogger(PropertyPopulator.class);

    private static final Set<Class<?>> IGNORED_ANNOTATIONS;

    static {
        final ImmutableSet.Builder<Class<?>> builder = ImmutableSet.builder();
        builder.add(Deprecated.class);
        IGNORED_ANNOTATIONS = builder.build();
    }

    public static <T> void populate(AbstractProperty<T> prop, Annotation[] annotations)
    {
        if (prop == null) throw new IllegalArgumentException("Property field not supplied.");
        // An empty array is rejected immediately, because @Property is required in any case.
        if (annotations == null || annotations.length == 0) throw new IllegalArgumentException("No annotations supplied.");

        Property property = null;
        PropertyDescription description = null;
        // Collects both single @PropertyDefault annotations and those held in a @PropertyDefaults
        // container, in the order they are met.
        List<PropertyDefault> defaults = Lists.newLinkedList();
        boolean isLocked = false;
        boolean isSensitive = false;
        boolean isRequiredExternally = false;

        for (Annotation annotation : annotations) {
            if (annotation instanceof Property) {
                property = (Property) annotation;
            } else if (annotation instanceof PropertyDescription) {
                description = (PropertyDescription) annotation;
            } else if (annotation instanceof PropertyNoDefaultAllowed) {
                isRequiredExternally = true;
            } else if (annotation instanceof SensitiveProperty) {
                isSensitive = true;
            } else if (annotation instanceof PropertyDefault) {
                defaults.add((PropertyDefault)annotation);
            } else if (annotation instanceof PropertyDefaults) {
                PropertyDefaults defs = (PropertyDefaults)annotation;
                defaults.addAll(Lists.newArrayList(defs.value()));
            } else if (annotation instanceof PropertyRange && prop instanceof AbstractNumberProperty) {
                final PropertyRange range = (PropertyRange)annotation;
                final AbstractNumberProperty<?> numberProp = (AbstractNumberProperty<?>)prop; //ignore the typing here as we are just populating
                numberProp.setRange(range.lower(), range.upper());
            } else {
                //noinspection ConstantConditions (some will think this is tautologically true)
                boolean logUnknownAnnotation = true;
                for (Class<?> ignoredAnnotation: IGNORED_ANNOTATIONS) {
                    // annotation.getClass() is a runtime proxy that implements the annotation
                    // interface, so isAssignableFrom matches on the interface.
                    if (ignoredAnnotation.isAssignableFrom(annotation.getClass())) {
                        logUnknownAnnotation = false;
                        break;
                    }
                }
                if (logUnknownAnnotation) {
                    // property is still null here if @Property appears later in the array.
                    log.warn("Unknown annotation on property. property = {}, annotation = {}", property, annotation);
                }
            }
        }

        // These checks run only after every annotation has been seen, so the order of annotations
        // does not matter to them.
        if (property == null) throw new IllegalArgumentException("Properties require a @Property annotation.");
        if (StringUtils.isBlank(property.name())) throw new IllegalArgumentException("You must specify a valid name for all properties. property = " + property);
        if (description == null) throw new IllegalArgumentException("Properties require a @PropertyDescription annotation. property = " + property.name());
        if (StringUtils.isBlank(description.value())) throw new IllegalArgumentException("You must specify a valid description for all properties. property = " + property.name());
        // For example, @PropertyNoDefaultAllowed together with @Property(defaultValue = "5"), or
        // with defaultToNull, or with any @PropertyDefault, is rejected.
        if (isRequiredExternally && (!defaults.isEmpty() || hasValue(property.defaultValue()) || property.defaultToNull())) {
            throw new IllegalArgumentException("Property is required to be defined externally, you cannot define defaults. property = " + property);
        }

        // populate annotation information into property
        prop.setPropertyName(property.name());
        prop.setIsRequired(isRequiredExternally);
        prop.setSensitive(isSensitive);
        prop.setDescription(description.value());
        prop.setRequiresRestart(property.requiresRestart());
        prop.setExposed(property.exposed());
        prop.setWebRequestable(property.webRequestable());

        // set default value
        if (!isRequiredExternally) {
            // A property that must be set externally gets no base default. Any other property must
            // either default to null or name a value, or findDefault throws.
            prop.setDefaultFromString(findDefault(property));
        }

        // add any cluster / os defaults
        for (PropertyDefault def : defaults) {
            // The cluster list is expanded first, so that a NONE entry and an empty list can be
            // detected.
            PropertyDefault.Cluster[] clusters = expandClusters(def.cluster());
            PropertyDefault.Os os = def.os();

            boolean hasCluster = hasValue(clusters);
            boolean hasOs = os != PropertyDefault.Os.NONE;

            // Each default must target exactly one kind: clusters or an OS.
            if (hasCluster && hasOs) {
                throw new IllegalArgumentException("PropertyDefault cannot have both an OS and a Cluster type. property = " + property);
            }
            // This catches entries such as a NONE cluster with OS NONE, or an empty cluster list
            // with OS NONE.
            if (!hasCluster && !hasOs) {
                throw new IllegalArgumentException("PropertyDefaults requires that you specify either a Cluster or an OS, with no NONE values. property = " + property);
            }

            if (hasCluster) {
                prop.addClusterDefault(clusters, def.defaultValue());
            } else if (hasOs) {
                prop.addOsDefault(os, def.defaultValue());
            }
        }
    }
    /**
     * Only the marker text counts as unset; any other string, even an empty one, counts as a
     * value.
     */
    private static boolean hasValue(String prop)
    {
        return !"ThisIsADefaultValue".equals(prop);
    }

    /**
     * NONE anywhere returns a one-element NONE array, which hasValue(clusters) then reports as no
     * clusters. Overlapping expansions collapse in the set, so order is not kept.
     */
    private static PropertyDefault.Cluster[] expandClusters(PropertyDefault.Cluster[] clusters) {
        Set<PropertyDefault.Cluster> expanded = new HashSet<>();
        for (PropertyDefault.Cluster cluster : clusters) {
            if (cluster == PropertyDefault.Cluster.NONE) {
                return new PropertyDefault.Cluster[]{PropertyDefault.Cluster.NONE};
            } else {
                expanded.addAll(cluster.getExpanded());
            }
        }
        return expanded.toArray(new PropertyDefault.Cluster[0]);
    }

    private static boolean hasValue(PropertyDefault.Cluster[] clusters)
    {
        // An empty cluster array means no cluster was given.
        if (clusters.length == 0)
        {
            return false;
        } else
        {
            for (PropertyDefault.Cluster cluster : clusters)
            {
                if (cluster == PropertyDefault.Cluster.NONE) return false;
            }
        }
        return true;
    }

    private static String findDefault(Property prop)
    {
        // defaultToNull takes priority over any defaultValue.
        if (prop.defaultToNull()) return null;

        if (hasValue(prop.defaultValue()))
        {
            return prop.defaultValue();
        } else
        {
            throw new IllegalArgumentException("No valid default value is specified for the property.  property = " + prop.name());
        }
    }

}
