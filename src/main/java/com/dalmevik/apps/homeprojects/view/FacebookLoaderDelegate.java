package com.dalmevik.apps.homeprojects.view;

import org.json.JSONObject;

/**
 * Callbacks from FacebookLoader. loaderError may arrive on a worker thread and is followed by
 * loaderFinished.
 */
public interface FacebookLoaderDelegate {
    void loaderError(FacebookLoader loader, Throwable error);
    void loaderStarted(FacebookLoader loader);
    void loaderItemReady(FacebookLoader loader, JSONObject response);
    void loaderFinished(FacebookLoader loader, int totalResultCount);
}
