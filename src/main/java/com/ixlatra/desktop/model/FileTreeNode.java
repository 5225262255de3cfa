/*
 * Models one node of a file tree: each node holds its parent, a mutable list of children, a size,
 * flags for whether its children are loaded or loading, an ignore code from
 * PathSelectionRules.SelectedCode, and a fixed SpecialNode kind. Subclasses supply directory
 * status and the name, size and timestamp used for sorting. The ignore code and the kind together
 * decide whether the node can be checked.
 */
package com.ixlatra.desktop.model;

import com.renrilin.io.path.PathSelectionRules;

import java.util.ArrayList;
import java.util.List;

public abstract class FileTreeNode {

    /**
     * Kind is fixed at construction, and TYPICAL is the default; each other kind has its own
     * is...Node test.
     */
    public static enum SpecialNode {
        EMPTY, LOADING, UNAVAILABLE, SEARCH, TYPICAL
    }

    private final FileTreeNode parent;
    private final List<FileTreeNode> children;
    /**
     * Stays 0 until setSize is called, and is kept apart from getSortSize, which subclasses
     * supply.
     */
    private long size;
    private boolean childrenLoaded;
    private boolean loadingChildren;
    /**
     * Only EXCLUDED_HIDDEN and EXCLUDED_VISIBLE count as ignored, so the starting SELECTED code
     * and any other code leave the node not ignored.
     */
    private PathSelectionRules.SelectedCode ignoreType;
    private final SpecialNode nodeType;

    public FileTreeNode(final FileTreeNode parent) {
        this(parent, SpecialNode.TYPICAL);
    }

    public FileTreeNode(final FileTreeNode parent, final SpecialNode nodeType) {
        this.childrenLoaded = false;
        this.loadingChildren = false;
        this.ignoreType = PathSelectionRules.SelectedCode.SELECTED;
        this.children = new ArrayList<FileTreeNode>();
        this.parent = parent;
        this.nodeType = nodeType;
    }

    public FileTreeNode getParent() {
        return parent;
    }

    /**
     * Returns the live list, so adding or removing through it changes this node's children
     * directly.
     */
    public List<FileTreeNode> getChildren() {
        return children;
    }

    /**
     * Appends in the given order, without checking for duplicates or whether each child's parent
     * is this node.
     */
    public void addChildren(final List<FileTreeNode> children) {
        this.children.addAll(children);
    }

    public void addChild(final FileTreeNode child) {
        children.add(child);
    }

    public long getSize() {
        return size;
    }

    public void setSize(final long size) {
        this.size = size;
    }

    public void setChildrenLoaded(final boolean childrenLoaded) {
        this.childrenLoaded = childrenLoaded;
    }

    public boolean isChildrenLoaded() {
        return childrenLoaded;
    }

    public boolean isIgnore() {
        return isSystemIgnore() || isUserIgnore();
    }

    public boolean isSystemIgnore() {
        return this.ignoreType == PathSelectionRules.SelectedCode.EXCLUDED_HIDDEN;
    }

    public boolean isUserIgnore() {
        return this.ignoreType == PathSelectionRules.SelectedCode.EXCLUDED_VISIBLE;
    }

    public void setIgnoreType(final PathSelectionRules.SelectedCode ignoreType) {
        this.ignoreType = ignoreType;
    }

    public void setLoadingChildren(final boolean loadingChildren) {
        this.loadingChildren = loadingChildren;
    }

    public boolean isLoadingChildren() {
        return loadingChildren;
    }

    public boolean isLoadingNode() {
        return nodeType == SpecialNode.LOADING;
    }

    public boolean isEmptyNode() {
        return nodeType == SpecialNode.EMPTY;
    }

    public boolean isUnavailableNode() {
        return nodeType == SpecialNode.UNAVAILABLE;
    }

    public boolean isSearchNode() {
        return nodeType == SpecialNode.SEARCH;
    }

    /**
     * A LOADING node is never checkable, while EMPTY, UNAVAILABLE and SEARCH nodes are checkable
     * unless ignored; a SEARCH node set to EXCLUDED_VISIBLE returns false through isUserIgnore.
     */
    public boolean isCheckable() {
        return !isLoadingNode() && !isIgnore();
    }

    public abstract boolean isDirectory();

    public abstract String getSortName();

    public abstract long getSortSize();

    public abstract long getSortTimestamp();
}
