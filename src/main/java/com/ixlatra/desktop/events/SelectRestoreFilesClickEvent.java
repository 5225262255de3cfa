/*
 * An event with no payload beyond its source object. getName gives the short class name, the same
 * for every instance of this class.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class SelectRestoreFilesClickEvent implements IEvent {
    private final Object source;

    public SelectRestoreFilesClickEvent(Object source) {
        this.source = source;
    }

    @Override
    public String getName() {
        return LangUtils.getClassShortName(getClass());
    }

    @Override
    public Object getSource() {
        return source;
    }
}
