package com.dalmevik.apps.homeprojects.view;

import org.json.JSONObject;

/**
 * Callbacks from FacebookLoader, all on the UI thread. loaderError is followed by
 * loaderFinished.
 */
public interface FacebookLoaderDelegate {
    void loaderError(FacebookLoader loader, Throwable error);
    void loaderStarted(FacebookLoader loader);
    void loaderItemReady(FacebookLoader loader, JSONObject response);
    void loaderFinished(FacebookLoader loader, int totalResultCount);
}
