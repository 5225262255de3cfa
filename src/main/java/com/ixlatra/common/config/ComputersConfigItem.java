/*
 * Keeps computers in a HashMap keyed by GUID inside a ConfigItem and exposes that map through the
 * Map interface. Read methods pass straight through to the map. put, putAll, clear and remove also
 * set the item's overwritten flag; clear and remove set it only when something was actually
 * removed.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.Computer;
import com.renrilin.config.ConfigItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Config item holding computers by GUID. Modifications through the map
 * interface mark the item as overwritten.
 */
public class ComputersConfigItem extends ConfigItem<HashMap<Long, Computer>> implements Map<Long, Computer> {
    private static final long serialVersionUID = 4181510098842775512L;

    public ComputersConfigItem() {
        super(new HashMap<Long, Computer>());
    }

    /**
     * @see java.util.Map#clear()
     */
    @Override
    public void clear() {
        // Clearing an already empty map leaves the overwritten flag untouched.
        if (!isEmpty()) {
            super.setOverwritten(true);
        }
        super.getValue().clear();
    }

    /**
     * @see java.util.Map#containsKey(java.lang.Object)
     */
    @Override
    public boolean containsKey(Object key) {
        return super.getValue().containsKey(key);
    }

    /**
     * @see java.util.Map#containsValue(java.lang.Object)
     */
    @Override
    public boolean containsValue(Object value) {
        return super.getValue().containsValue(value);
    }

    /**
     * @see java.util.Map#entrySet()
     */
    @Override
    public Set<Map.Entry<Long, Computer>> entrySet() {
        // The entry, key and value views come from the HashMap and are backed by it, so removals
        // through them change the map without going through this class's flagging methods.
        return super.getValue().entrySet();
    }

    /**
     * @see java.util.Map#get(java.lang.Object)
     */
    @Override
    public Computer get(Object key) {
        return super.getValue().get(key);
    }

    /**
     * @see java.util.Map#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        return super.getValue().isEmpty();
    }

    /**
     * @see java.util.Map#keySet()
     */
    @Override
    public Set<Long> keySet() {
        return super.getValue().keySet();
    }

    /**
     * @see java.util.Map#put(java.lang.Object, java.lang.Object)
     */
    @Override
    public Computer put(Long key, Computer value) {
        // The flag is set for every put, even when the same value replaces itself under the same
        // key.
        super.setOverwritten(true);
        return super.getValue().put(key, value);
    }

    /**
     * @see java.util.Map#putAll(java.util.Map)
     */
    @Override
    public void putAll(Map<? extends Long, ? extends Computer> map) {
        super.setOverwritten(true);
        super.getValue().putAll(map);
    }

    /**
     * @see java.util.Map#remove(java.lang.Object)
     */
    @Override
    public Computer remove(Object key) {
        // remove returns null both for a missing key and for a key mapped to null, so in either
        // case the flag is not set.
        final Computer removed = super.getValue().remove(key);
        if (removed != null) {
            super.setOverwritten(true);
        }
        return removed;
    }

    /**
     * @see java.util.Map#size()
     */
    @Override
    public int size() {
        return super.getValue().size();
    }

    /**
     * @see java.util.Map#values()
     */
    @Override
    public Collection<Computer> values() {
        return super.getValue().values();
    }

}
