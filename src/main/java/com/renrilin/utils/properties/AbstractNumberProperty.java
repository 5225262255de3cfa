/*
 * Base for number properties: parses a string with the subclass's parseNumber, then checks it
 * against a Guava Range. An unparseable or out-of-range value throws DebugRuntimeException when
 * the property is required. Otherwise it logs a warning and returns the default value.
 * PropertyPopulator calls setRange when it finds a PropertyRange annotation.
 */
package com.renrilin.utils.properties;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.collect.Range;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractNumberProperty<N extends Comparable<N>> extends AbstractProperty<N> {
	private static final Logger log = LoggerFactory.getLogger(AbstractProperty.class);

	/**
	 * Range.all() accepts every value, so until setRange is called only parse failures cause a
	 * fallback.
	 */
	private Range<N> range = Range.all();

	@Override
	protected final N parseValue(final String s) {
		N value;

		// Is it a number?
		try {
			value = parseNumber(s);
		} catch (final IllegalArgumentException nfe) {
			if (isRequired()) {
				throw new DebugRuntimeException(
						"Property with an invalid value, not a number ({}={}). Default not allowed so re-throw exception",
						nfe,
						new Object[] { getPropertyName(), s });
			}

			final N defaultValue = getDefaultValue();
			log.warn(
					"Property with an invalid value, not a number ({}={}). Using the default ({}).",
					new Object[] { getPropertyName(), s, defaultValue, nfe });
			return defaultValue;
		}

		// Is it within our range?
		if (!range.contains(value)) {
			if (isRequired()) {
				throw new DebugRuntimeException(
						"Property with an invalid value, not in range ({}={}, range={}). Default not allowed so throw exception",
						getPropertyName(),
						s,
						range);
			}

			final N defaultValue = getDefaultValue();
			log.warn(
					"Property with an invalid value, not in range ({}={}, range={}). Using the default ({}).",
					new Object[] { getPropertyName(), s, range, defaultValue });
			return defaultValue;
		}

		return value;
	}

	protected abstract N parseNumber(String value);

	/**
	 * When both bounds are blank, the range stays unchanged; when both are set, "1" and "10" give
	 * the closed range 1 to 10; when only one is set, the other side is left unbounded.
	 */
	void setRange(final String lower, final String upper) {
		if (StringUtils.isNotBlank(lower) && StringUtils.isNotBlank(upper)) {
			final N lowerNum = parseNumber(lower);
			final N upperNum = parseNumber(upper);
			range = Range.closed(lowerNum, upperNum);
		} else if (StringUtils.isNotBlank(lower)) {
			final N lowerNum = parseValue(lower);
			range = Range.atLeast(lowerNum);
		} else if (StringUtils.isNotBlank(upper)) {
			final N upperNum = parseValue(upper);
			range = Range.atMost(upperNum);
		}
	}
}
