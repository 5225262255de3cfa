/*
 * A compact bandwidth picker: a combo of preset rates, plus a numeric field and unit label that
 * appear only for the custom entry. Preset values come from the localized "values" list and line
 * up by index with the "labels" list shown in the combo. setRate selects a matching preset, or
 * fills the custom field after a unit conversion, and getRate converts back. Changes in either
 * control are re-sent as SWT.Modify events on this composite.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.CPDTextNames;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.ControlChangeListener;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;

public class BandwidthSelector extends AppComposite {
	private static final Logger log = Logger.getLogger(BandwidthSelector.class.getName());

	public static final int UNLIMITED_BANDWIDTH = 0;
	/**
	 * Sentinel option value that marks the custom entry in the values list.
	 */
	public static final int CUSTOM_BANDWIDTH = -42;
	private static final int MIN_CUSTOM_BANDWIDTH = 1;
	private static final float DEFAULT_RATE = 37.5f;

	private static final int CUSTOM_WIDTH = 50;

	/**
	 * Read by combo selection index, so there must be one parsed value for each label, in the same
	 * order.
	 */
	private final List<Float> optionValues = new ArrayList<Float>();

	private final Combo bandwidthLimitCombo;
	private final Text bandwidthLimit;
	private final Label bandwidthKbLabel;

	public BandwidthSelector(Composite parent) {
		this(parent, null, null);
	}

	public BandwidthSelector(Composite parent, Font font, ControlChangeListener listener) {
		super(parent, CPDTextNames.SETTINGS_NETWORK_BANDWIDTH, SWT.NONE);

		String optionValueStrings = getString("values"); //$NON-NLS-1$
		if (LangUtils.hasValue(optionValueStrings)) {
			String[] values = optionValueStrings.split("[,]"); //$NON-NLS-1$
			for (String value : values) {
				try {
					Float v = Float.parseFloat(value);
					optionValues.add(v);
				} catch (NumberFormatException e) {
					log.log(Level.WARNING, "Invalid " + getId() + ".values=" + value + e.getMessage(), e);
				}
			}
		}

		CPGridFormBuilder form = new CPGridFormBuilder(this);
		form.layout().columns(3).margin(0, 0);

		bandwidthLimitCombo = form.createCombo("labels"); //$NON-NLS-1$
		bandwidthLimitCombo.select(0);
		bandwidthLimitCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				// -1 when no item is selected, which is ignored.
				int selectedIndex = bandwidthLimitCombo.getSelectionIndex();
				if (selectedIndex >= 0) {
					float selectedValue = optionValues.get(selectedIndex);
					bandwidthLimit.setVisible(selectedValue == CUSTOM_BANDWIDTH);
					bandwidthKbLabel.setVisible(selectedValue == CUSTOM_BANDWIDTH);
					// Re-sent on the composite so listeners added through addModifyListener see
					// combo changes.
					notifyListeners(SWT.Modify, new Event());
				}
			}
		});

		bandwidthLimit = form.createTextInput();
		form.layout(bandwidthLimit).size(CUSTOM_WIDTH, -1);

		TextFilter bandwidthLimitFilter = new TextFilter(bandwidthLimit);
		// The custom field takes a minimum value of 1.
		bandwidthLimitFilter.setMinNum(MIN_CUSTOM_BANDWIDTH);

		bandwidthLimit.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				notifyListeners(SWT.Modify, new Event());
			}
		});
		bandwidthKbLabel = form.createLabel("postfix.label"); //$NON-NLS-1$

		// Falls back to 37.5 when the localized default is missing or does not parse.
		float defaultRate = DEFAULT_RATE;
		String defaultRateValue = getString("default"); //$NON-NLS-1$
		try {
			defaultRate = Float.parseFloat(defaultRateValue);
		} catch (NumberFormatException e) {
			log.log(Level.WARNING, "Unknown default rate, " + defaultRateValue); //$NON-NLS-1$
		}
		setRate(defaultRate);
		if (listener != null) {
			addModifyListener(listener);
		}
	}

	/**
	 * An exact match selects that preset. Otherwise the custom entry is selected, or item 0 when
	 * no custom entry exists, and the rate goes through toKpbs and is cut to an int in the field.
	 * For example, a rate not in the list ends the loop with customIndex at the last custom entry.
	 */
	public void setRate(float rate) {
		boolean showCustomField = false;
		boolean bandwidthFound = false;

		int customIndex = 0;
		for (int i = 0; i < optionValues.size(); i++) {
			float value = optionValues.get(i);
			if (value == rate) {
				bandwidthLimitCombo.select(i);
				bandwidthFound = true;
				break;
			}
			if (value == CUSTOM_BANDWIDTH) {
				customIndex = i;
			}
		}
		if (!bandwidthFound) {
			rate = CPFormatter.toKpbs(rate);
			bandwidthLimitCombo.select(customIndex);
			bandwidthLimit.setText(new Integer((int) rate).toString());
			showCustomField = true;
		}

		bandwidthLimit.setVisible(showCustomField);
		bandwidthKbLabel.setVisible(showCustomField);

		getParent().layout(true, true);
	}

	/**
	 * Preset values are returned as they are. A custom entry reads the field as an int and
	 * converts it with toKBps, the reverse of setRate. With no selection, 37.5 is returned.
	 */
	public float getRate() {
		float selectedRate = DEFAULT_RATE;

		int selectedIndex = bandwidthLimitCombo.getSelectionIndex();
		if (selectedIndex >= 0) {
			selectedRate = optionValues.get(selectedIndex);
			if (selectedRate == CUSTOM_BANDWIDTH) {
				selectedRate = SWTUtil.getInt(bandwidthLimit);
				selectedRate = CPFormatter.toKBps(selectedRate);
			}
		}
		return selectedRate;
	}

	public void addModifyListener(ModifyListener l) {
		// Wraps the listener so it receives ModifyEvents for the SWT.Modify events fired by this
		// composite.
		addListener(SWT.Modify, new TypedListener(l));
	}

	public void removeModifyListener(ModifyListener l) {
		removeListener(SWT.Modify, l);
	}
}
