/*
 * Holds only the tree element it stands under; getParent returns it, so the content provider can
 * answer getParent for the placeholder.
 */
package com.ixlatra.desktop.components.tree;

/**
 * The placeholder row shown under a folder while its children load.
 */
public class LoadingNode {

    private final Object parent;

    public LoadingNode(final Object parent) {
        this.parent = parent;
    }

    public Object getParent() {
        return parent;
    }
}
