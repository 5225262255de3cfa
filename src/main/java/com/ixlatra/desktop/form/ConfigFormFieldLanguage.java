/*
 * Maps a locale-string config item onto a Combo in which entry 0 means automatic and entries 1 to
 * n follow CPConstant.SUPPORTED_LOCALES in order. The super constructor gets a null model, and
 * setModel is called only after the items are added and entry 0 is selected. Reading returns null
 * for automatic or for no selection, and otherwise the toString of the locale at index minus one.
 * Writing maps a string back to its entry through getLocaleIndex.
 */
package com.ixlatra.desktop.form;

import com.ixlatra.common.CPConstant;
import com.ixlatra.service.CPText;
import com.renrilin.config.ConfigItem;
import com.renrilin.i18n.LocaleUtil;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.utils.LangUtils;

import java.util.Locale;

import org.eclipse.swt.widgets.Combo;

public class ConfigFormFieldLanguage extends ConfigFormField<Combo, String> {

    public ConfigFormFieldLanguage(final ConfigItem<String> configItem, final Combo control) {
        super(null, new Combo[] { control });

        final String auto = CPText.getString("Global.Automatic");
        control.add(auto);
        // Item order must match SUPPORTED_LOCALES, because both the read and write paths convert
        // by index offset 1.
        for (final Locale l : CPConstant.SUPPORTED_LOCALES) {
            String name = CPText.getString(l.toString());
            if (!LangUtils.hasValue(name) || name.indexOf(l.toString()) > 0) { // language bundle name wasn't found in language's own resource file
                name = l.getDisplayName();
            }
            control.add(name);
        }
        getControl().select(0);
        setModel(configItem);
    }

    @Override
    protected String getValueFromControl() {
        final int index = getControl().getSelectionIndex();
        // A selection index of -1 (nothing selected) also maps to null, the same as automatic.
        if (index < 1) { // 0 = automatic
            return null;
        }

        // For example, combo index 2 reads SUPPORTED_LOCALES[1].
        final Locale selectedLocale = CPConstant.SUPPORTED_LOCALES[index - 1];
        return selectedLocale.toString();
    }

    @Override
    protected void setValueInControl(String value) {
        if (!LangUtils.hasValue(value)) { // no locale set, select automatic
            getControl().select(0);
            return;
        }

        final Locale locale = LocaleUtil.getLocale(value);
        final int index = getLocaleIndex(locale);
        getControl().select(index);

    }

    private int getLocaleIndex(final Locale locale) {
        for (int i = 0; i < CPConstant.SUPPORTED_LOCALES.length; i++) {
            if (CPConstant.SUPPORTED_LOCALES[i].equals(locale)) {
                return i + 1; // +1 offset: 0 = automatic
            }
        }
        // A locale that is not in the supported list falls back to 0, which selects automatic.
        return 0;
    }

    @Override
    public boolean isEmpty() {
        // Empty only when nothing is selected at all; automatic at index 0 counts as a value.
        final boolean empty = (getControl().getSelectionIndex() < 0);
        return empty;
    }

}
