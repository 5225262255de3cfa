/*
 * An immutable event that carries a RestoreFileTreeNode, its new checked state and the object that
 * raised it. getName returns the short class name through LangUtils, so every instance reports the
 * same name, and listeners tell it apart by type and read the node and flag through the getters.
 */
package com.ixlatra.desktop.events;

import com.ixlatra.desktop.model.RestoreFileTreeNode;
import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class NodeCheckStateChangeEvent implements IEvent {
    private final Object source;
    private final RestoreFileTreeNode node;
    private final boolean checked;

    public NodeCheckStateChangeEvent(Object source, RestoreFileTreeNode node, boolean checked) {
        super();
        this.source = source;
        this.node = node;
        this.checked = checked;
    }

    @Override
    public String getName() {
        return LangUtils.getClassShortName(getClass());
    }

    @Override
    public Object getSource() {
        return source;
    }

    public RestoreFileTreeNode getRestoreFileTreeNode() {
        return node;
    }

    public boolean isChecked() {
        return checked;
    }
}
