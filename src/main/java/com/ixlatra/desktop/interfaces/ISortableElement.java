/*
 * Single-method contract that supplies the sort key for list ordering.
 */
package com.ixlatra.desktop.interfaces;

/**
 * An element shown in a sorted list; a lower priority comes first.
 */
public interface ISortableElement {

    int getPriority();
}
