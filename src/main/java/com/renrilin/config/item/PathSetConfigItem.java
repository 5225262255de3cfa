/*
 * Holds a PathSet as a config value, with mutators that mark the item overwritten before changing
 * the set in place. Removal doesn't drop a path: it deselects the path and adds it, so the set
 * still holds it, marked unselected. convertVariables arms a one-shot variable substitution that
 * the next setValue applies, but only while the item is not locked.
 */
package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathSetVariables;

public class PathSetConfigItem extends ConfigItem<PathSet> {

    private static final long serialVersionUID = -6756882395707728054L;

    /**
     * Armed by convertVariables and cleared, together with userHome, by the first unlocked
     * setValue that uses it.
     */
    private boolean convertVariables;

    private String userHome;

    public PathSetConfigItem() {
        this(new PathSet());
    }

    public PathSetConfigItem(PathSet pathSet) {
        super(pathSet);
    }

    public boolean addPath(Path path) {
        this.setOverwritten(true);
        return super.getValue().addPath(path);
    }

    /**
     * Marks the path as deselected and stores it in the set.
     */
    public boolean removePath(Path path) {
        this.setOverwritten(true);
        path.setSelected(false);
        return super.getValue().addPath(path);
    }

    public boolean isEmpty() {
        // A null value counts as empty, so this check doesn't throw before any set is assigned.
        return super.getValue() == null || super.getValue().isEmpty();
    }

    public void clear() {
        this.setOverwritten(true);
        super.getValue().clear();
    }

    /**
     * Requests that path variables be replaced using the given user home on the next unlocked setValue.
     */
    public void convertVariables(String userHome) {
        this.convertVariables = true;
        this.userHome = userHome;
    }

    @Override
    public ConfigItem<PathSet> setValue(PathSet value) {
        // When locked, the flag and userHome stay set and the value goes to super.setValue
        // unconverted, so a later unlocked setValue can still convert.
        if (convertVariables && !isLocked()) {
            PathSetVariables.replaceVariables(value, userHome);
            this.convertVariables = false;
            this.userHome = null;
        }
        return super.setValue(value);
    }

}
