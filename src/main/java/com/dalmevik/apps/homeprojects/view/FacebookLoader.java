/*
 * Runs one Facebook Graph GET request in the background and reports it to a FacebookLoaderDelegate
 * on the UI thread. onPreExecute resets state and signals the start. doInBackground sends the
 * request for the path given as the first argument and publishes the parsed JSON. onPostExecute
 * reports any kept error, then reports the finish with the count.
 */
package com.dalmevik.apps.homeprojects.view;

import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.android.Facebook;

import org.json.JSONObject;

public class FacebookLoader extends AsyncTask<String, JSONObject, Integer> {

    private FacebookLoaderDelegate listener = null;
    /**
     * The last response passed through onProgressUpdate, returned by getResult.
     */
    private JSONObject result;
    private Throwable error;

    /**
     * Becomes 1 when the response parses and is published, and stays 0 if the request or the JSON
     * parsing throws.
     */
    private int resultCount;

    private Facebook facebook;

    public FacebookLoader(Facebook facebook) {
        this.facebook = facebook;
    }

    public FacebookLoaderDelegate getListener() {
        return listener;
    }

    public void setDelegate(FacebookLoaderDelegate listener) {
        this.listener = listener;
    }

    protected void onPreExecute() {
        resultCount = 0;
        error = null;
        if (listener != null) {
            listener.loaderStarted(this);
        }
    }

    protected Integer doInBackground(String... params) {
        // Only the first argument is used, so execute needs at least one path.
        String graphPath = params[0];
        try {
            // The empty Bundle sends no extra parameters with the request.
            Bundle bundle = new Bundle();
            String response = facebook.request(graphPath, bundle, "GET");
            JSONObject json = new JSONObject(response);
            fireItemReady(json);
        } catch (Exception ex) {
            // Kept and reported from onPostExecute on the UI thread, before loaderFinished.
            error = ex;
            return resultCount;
        }
        return resultCount;
    }

    protected void onProgressUpdate(JSONObject... values) {
        for (JSONObject result : values) {
            this.result = result;
            if (listener != null) {
                listener.loaderItemReady(this, result);
            }
        }
    }

    protected void onPostExecute(Integer result) {
        if (error != null) {
            fireLoaderError(error);
        }
        if (listener != null) {
            listener.loaderFinished(this, result);
        }
    }

    void fireLoaderError(Throwable error) {
        if (listener != null) {
            this.listener.loaderError(this, error);
        }
    }

    void fireItemReady(JSONObject response) {
        resultCount++;
        publishProgress(response);
    }

    public JSONObject getResult() {
        return result;
    }
}
