/*
 * Callback that receives byte-count updates and reports whether work was canceled.
 */
package com.renrilin.io;

public interface IZipCallBack {
    void zipUpdate(long bytes);

    boolean isCanceled();
}
