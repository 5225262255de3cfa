/*
 * A subclass of IOException, so existing IOException handlers catch it; the message names the
 * index path and the cause is kept.
 */
package com.renrilin.bplusj;

import java.io.IOException;

/**
 * Thrown after an unusable index file has been wiped; the caller has to re-populate its data.
 */
public class BplusTreeCleared extends IOException {

    private static final long serialVersionUID = 1L;

    public BplusTreeCleared(String path, Throwable cause) {
        super("BPlus index cleared: " + path, cause);
    }
}
