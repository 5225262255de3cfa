/*
 * Binds a string config item to two Text controls, host first and port second, converting through
 * Location. Reading builds a Location from the host text and the port number and stores its full
 * address string. Writing parses the stored string back into separate address and port texts, so
 * both controls must be passed in that order.
 */
package com.ixlatra.desktop.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.messaging.Location;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Text;

/**
 * Exposes two controls, address and port that compile the nodes connection info string.
 */
public class ConfigFormFieldAddress extends ConfigFormField<Text, String> {

    public ConfigFormFieldAddress(final ConfigItem<String> model, final Text... control) {
        super(model, control);
    }

    @Override
    protected String getValueFromControl() {
        final String host = SWTUtil.getText(getControls()[0]);
        // 0 is passed to SWTUtil.getInt as the default port.
        final int port = SWTUtil.getInt(getControls()[1], 0);
        final Location loc = new Location(host, port);
        return loc.getFullAddress();
    }

    @Override
    protected void setValueInControl(String value) {
        final Location loc = new Location(value);
        getControls()[0].setText(loc.getAddress());
        getControls()[1].setText("" + loc.getPort());
    }

    @Override
    public boolean isEmpty() {
        // The field counts as empty if any control is blank; for example, a filled host with a
        // blank port is still empty.
        for (final Text txt : getControls()) {
            if (!LangUtils.hasValue(txt.getText())) {
                return true;
            }
        }
        return false;
    }

}
