/*
 * Config item for a set of HelpNovice steps. names() parses the stored comma separated text into a
 * set, is checks membership in it, and add rewrites the text only when a step is new.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.utils.LangUtils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds the HelpNovice steps already given as a comma separated list of their names.
 */
public class HelpNoviceConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = 1511963409334885222L;

    private static final String SEP = ",";

    public HelpNoviceConfigItem() {
    }

    private Set<String> names() {
        // LinkedHashSet keeps first-seen order and drops repeats; the stored text "WELCOME,
        // ,WELCOME" parses to {WELCOME}.
        final Set<String> names = new LinkedHashSet<String>();
        final String value = super.getValue();
        if (LangUtils.hasValue(value)) {
            for (String name : Arrays.asList(value.split(SEP))) {
                if (name.trim().length() > 0) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    public boolean is(HelpNovice step) {
        return names().contains(step.name());
    }

    public void add(HelpNovice step) {
        final Set<String> names = names();
        // Adding a step that is already there leaves the stored text untouched. Adding a new step
        // rewrites the text trimmed, so " X , Y" plus WELCOME becomes "X,Y,WELCOME".
        if (names.add(step.name())) {
            final StringBuilder sb = new StringBuilder();
            for (String name : names) {
                if (sb.length() > 0) {
                    sb.append(SEP);
                }
                sb.append(name);
            }
            super.setValue(sb.toString());
        }
    }
}
