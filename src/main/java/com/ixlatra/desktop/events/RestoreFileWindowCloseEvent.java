/*
 * An event that carries only the object that raised it. Its name is derived from its class, so
 * listeners identify it by type alone.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class RestoreFileWindowCloseEvent implements IEvent {
    private final Object source;

    public RestoreFileWindowCloseEvent(Object source) {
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
