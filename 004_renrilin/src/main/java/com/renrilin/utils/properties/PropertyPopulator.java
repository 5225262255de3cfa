/*
 * Configures an AbstractProperty from the annotations on a property field. One pass over the array
 * collects the Property and PropertyDescription annotations, the no-default, locked and sensitive
 * flags, and the per-cluster or per-OS defaults. A PropertyRange is applied to number properties
 * during that same pass. Validation runs only after the full scan, so annotation order does not
 * affect which rules apply. The collected settings are then copied onto the property: the base
 * default first, then each cluster or OS default. Every broken rule throws
 * IllegalArgumentException.
 */
package com.renrilin.utils.properties;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class PropertyPopulator {
	private static final Logger log = LoggerFactory.getLogger(PropertyPopulator.class);

	/**
	 * Annotation types that may sit on a property without causing the unknown-annotation warning;
	 * the set holds only Deprecated.
	 */
	private static final Set<Class<?>> IGNORED_ANNOTATIONS;
	static {
		final ImmutableSet.Builder<Class<?>> builder = ImmutableSet.<Class<?>> builder();
		builder.add(Deprecated.class);
		IGNORED_ANNOTATIONS = builder.build();
	}

	/**
	 * Throws at once on a null property or an empty annotations array; if the array holds Property
	 * or PropertyDescription more than once, the last one wins.
	 */
	public static <T> void populate(final AbstractProperty<T> prop, final Annotation[] annotations) {
		if (prop == null) {
			throw new IllegalArgumentException("Property field not supplied.");
		}
		if (!LangUtils.hasElements(annotations)) {
			throw new IllegalArgumentException("No annotations supplied.");
		}

		Property property = null;
		PropertyDescription description = null;
		// A linked list keeps the order of declaration, so defaults from single PropertyDefault
		// entries and from a PropertyDefaults container are added in the order they appear.
		final List<PropertyDefault> defaults = Lists.newLinkedList();
		boolean isRequired = false;
		boolean isSensitive = false;
		boolean isRequiredExternally = false;

		for (final Annotation annotation : annotations) {
			if (annotation instanceof Property) {
				property = (Property) annotation;
			} else if (annotation instanceof PropertyDescription) {
				description = (PropertyDescription) annotation;
			} else if (annotation instanceof PropertyNoDefaultAllowed) {
				// PropertyNoDefaultAllowed feeds setIsRequired and suppresses the base default,
				// while PropertyLocked feeds setIsLocked below.
				isRequiredExternally = true;
			} else if (annotation instanceof PropertyLocked) {
				isRequired = true;
			} else if (annotation instanceof SensitiveProperty) {
				isSensitive = true;
			} else if (annotation instanceof PropertyDefault) {
				defaults.add((PropertyDefault) annotation);
			} else if (annotation instanceof PropertyDefaults) {
				final PropertyDefaults defs = (PropertyDefaults) annotation;
				defaults.addAll(Lists.newArrayList(defs.value()));
			} else if (annotation instanceof PropertyRange && prop instanceof AbstractNumberProperty) {
				final PropertyRange range = (PropertyRange) annotation;
				final AbstractNumberProperty<?> numberProp = (AbstractNumberProperty<?>) prop;
				numberProp.setRange(range.lower(), range.upper());
			} else {
				boolean logUnknownAnnotation = true;

				// isAssignableFrom is checked against the instance's class because runtime
				// annotation instances are proxies that implement the annotation interface.
				for (final Class<?> ignoredAnnotation : IGNORED_ANNOTATIONS) {
					if (ignoredAnnotation.isAssignableFrom(annotation.getClass())) {
						logUnknownAnnotation = false;
						break;
					}
				}

				if (logUnknownAnnotation) {
					log.warn(
							"Unknown annotation on property. property = {}, annotation = {}",
							new Object[] { property, annotation });
				}
			}
		}

		if (property == null) {
			throw new IllegalArgumentException("Properties require a @Property annotation.");
		}
		if (StringUtils.isBlank(property.name())) {
			throw new IllegalArgumentException("You must specify a valid name for all properties. property = " + property);
		}
		if (description == null) {
			throw new IllegalArgumentException("Properties require a @PropertyDescription annotation. property = "
					+ property.name());
		}
		if (StringUtils.isBlank(description.value())) {
			throw new IllegalArgumentException("You must specify a valid description for all properties. property = "
					+ property.name());
		}
		// A no-default property is rejected if it has any per-cluster or per-OS default, any
		// defaultValue other than the marker string, or defaultToNull.
		if (isRequiredExternally && (!defaults.isEmpty() || hasValue(property.defaultValue()) || property.defaultToNull())) {
			throw new IllegalArgumentException(
					"Property is required to be defined externally, you cannot define defaults. property = " + property);
		}

		prop.setPropertyName(property.name());
		prop.setIsRequired(isRequiredExternally);
		prop.setIsLocked(isRequired);
		prop.setSensitive(isSensitive);
		prop.setDescription(description.value());
		prop.setRequiresRestart(property.requiresRestart());
		prop.setExposed(property.exposed());
		prop.setWebRequestable(property.webRequestable());

		// Properties that must be defined externally get no base default, so the exception in
		// findDefault is never reached for them.
		if (!isRequiredExternally) {
			prop.setDefaultFromString(findDefault(property));
		}

		for (final PropertyDefault def : defaults) {
			// Clusters are expanded before the check so a cluster that stands for several is
			// replaced by its members, and any NONE collapses to a NONE-only array.
			final PropertyDefault.Cluster[] clusters = expandClusters(def.cluster());
			final PropertyDefault.Os os = def.os();
			final boolean hasCluster = hasValue(clusters);
			final boolean hasOs = os != PropertyDefault.Os.NONE;

			// Each entry must name exactly one of a cluster or an OS; for example, cluster={NONE}
			// with os=NONE fails the second check.
			if (hasCluster && hasOs) {
				throw new IllegalArgumentException(
						"PropertyDefault cannot have both an OS and a Cluster type. property = " + property);
			} else if (!hasCluster && !hasOs) {
				throw new IllegalArgumentException(
						"PropertyDefaults requires that you specify either a Cluster or an OS, with no NONE values. property = "
								+ property);
			}

			if (hasCluster) {
				prop.addClusterDefault(clusters, def.defaultValue());
			} else if (hasOs) {
				prop.addOsDefault(os, def.defaultValue());
			}
		}
	}

	/**
	 * The string "ThisIsADefaultValue" means no value was given; any other string, including an
	 * empty one, counts as a value.
	 */
	private static boolean hasValue(final String prop) {
		return !"ThisIsADefaultValue".equals(prop);
	}

	/**
	 * Returns the union of each cluster's getExpanded set, without duplicates and in HashSet
	 * order; a NONE anywhere returns at once so hasValue rejects the entry.
	 */
	private static PropertyDefault.Cluster[] expandClusters(final PropertyDefault.Cluster[] clusters) {
		final Set<PropertyDefault.Cluster> expanded = new HashSet<PropertyDefault.Cluster>();

		for (final PropertyDefault.Cluster cluster : clusters) {
			// We only support exact NONE values, combinations can be ignored.
			if (cluster == PropertyDefault.Cluster.NONE) {
				return new PropertyDefault.Cluster[] { PropertyDefault.Cluster.NONE };
			}

			// Add the expanded set for this cluster.
			expanded.addAll(cluster.getExpanded());
		}

		return expanded.toArray(new PropertyDefault.Cluster[0]);
	}

	/**
	 * True only for a non-empty array that holds no NONE entry.
	 */
	private static boolean hasValue(final PropertyDefault.Cluster[] clusters) {
		if (clusters.length == 0) {
			return false;
		}

		for (final PropertyDefault.Cluster cluster : clusters) {
			if (cluster == PropertyDefault.Cluster.NONE) {
				return false;
			}
		}

		return true;
	}

	/**
	 * defaultToNull takes precedence over defaultValue; if neither is given, the property is
	 * rejected.
	 */
	private static String findDefault(final Property prop) {
		if (prop.defaultToNull()) {
			return null;
		}

		if (hasValue(prop.defaultValue())) {
			return prop.defaultValue();
		}

		throw new IllegalArgumentException("No valid default value is specified for the property.  property = "
				+ prop.name());
	}
}
