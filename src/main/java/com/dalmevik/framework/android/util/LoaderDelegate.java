/*
 * Callbacks a loader uses to report that it started, was cancelled, or failed.
 */
package com.dalmevik.framework.android.util;

public interface LoaderDelegate {

    public void loaderStarted(Object loader);

    public void loaderCancelled(Object loader);

    public void loaderError(Object loader, Throwable error);

}
