package com.ixlatra.common.config;

import com.renrilin.config.ConfigSet;

import java.util.Iterator;

/**
 * Set of ComputerConfig items that allows new items to be created from the set even if they don't
 * exist yet.
 */
public class ComputerConfigSet<E extends ComputerConfig> extends ConfigSet<ComputerConfig> {

    private static final long serialVersionUID = -7676975668904685240L;

    public ComputerConfigSet() {
        super();
    }

    /**
     * @param guid
     *            of the ComputerConfig
     * @return the ComputerConfig with the requested guid. If it doesn't exist, it is created and
     *         put into the set before being returned.
     */
    synchronized public ComputerConfig get(long guid) {
        // Lookup and insert share one lock, so two callers going through this method cannot add
        // the same guid twice.
        final Iterator iter = set.iterator();
        while (iter.hasNext()) {
            final ComputerConfig config = (ComputerConfig) iter.next();
            // The Long is unboxed here, so a member with a null guid throws NullPointerException.
            if (config.guid.getValue() == guid) {
                return config;
            }
        }
        // A miss always adds a new entry, so this never returns null.
        final ComputerConfig cc = new ComputerConfig(guid);
        super.add(cc);
        return cc;
    }
}
