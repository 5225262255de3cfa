/*
 * ConfigItem whose value is a HashMap of users keyed by Integer. It exposes that map through the
 * Map interface by delegating each call to it. Mutating calls set the item's overwritten flag: put
 * and putAll always do, clear only when the map had entries, and remove only when a mapping was
 * removed. Changes made through the keySet, values or entrySet views reach the map but do not set
 * the flag.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.User;
import com.renrilin.config.ConfigItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Convenience object for a ConfigItem with an implemented Map interface.
 *
 */
public class UsersConfigItem extends ConfigItem<HashMap<Integer, User>> implements Map<Integer, User> {

    private static final long serialVersionUID = -8064090883254898852L;

    public UsersConfigItem() {
        super(new HashMap<Integer, User>());
    }

    /**
     * Clearing an already empty map is not a change, so the flag is left as it is.
     */
    public void clear() {
        if (!isEmpty()) {
            super.setOverwritten(true);
        }
        super.getValue().clear();
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#containsKey(java.lang.Object)
     */
    public boolean containsKey(Object key) {
        return super.getValue().containsKey(key);
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#containsValue(java.lang.Object)
     */
    public boolean containsValue(Object value) {
        return super.getValue().containsValue(value);
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#entrySet()
     */
    public Set<Entry<Integer, User>> entrySet() {
        return super.getValue().entrySet();
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#get(java.lang.Object)
     */
    public User get(Object key) {
        return super.getValue().get(key);
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#isEmpty()
     */
    public boolean isEmpty() {
        return super.getValue().isEmpty();
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#keySet()
     */
    public Set<Integer> keySet() {
        return super.getValue().keySet();
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#put(java.lang.Object, java.lang.Object)
     */
    public User put(Integer key, User value) {
        // The flag is set even if the same value was already stored under the key.
        super.setOverwritten(true);
        return super.getValue().put(key, value);
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#putAll(java.util.Map)
     */
    public void putAll(Map<? extends Integer, ? extends User> map) {
        super.setOverwritten(true);
        super.getValue().putAll(map);
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#remove(java.lang.Object)
     */
    public User remove(Object key) {
        // Removing an absent key, or a key mapped to null, returns null and leaves the flag unset.
        final User removed = super.getValue().remove(key);
        if (removed != null) {
            super.setOverwritten(true);
        }
        return removed;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#size()
     */
    public int size() {
        return super.getValue().size();
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#values()
     */
    public Collection<User> values() {
        return super.getValue().values();
    }

}
