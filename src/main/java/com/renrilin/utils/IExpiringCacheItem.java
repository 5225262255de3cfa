/*
 * The callback type an ExpiringCache entry implements to learn of its own expiry.
 */
package com.renrilin.utils;

/**
 * An ExpiringCache entry that is told when it expires.
 */
public interface IExpiringCacheItem {

    void expiredEvent();
}
