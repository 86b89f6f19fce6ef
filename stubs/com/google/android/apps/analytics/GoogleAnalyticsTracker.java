// Stand-in for the Google Analytics tracker (an analytics service that can't be had here): it
// only logs the tracker's start, each page view and its stop.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void start(String accountId, int dispatchPeriod, Context context) {
        Log.i("GoogleAnalyticsTracker", "start " + accountId + " every " + dispatchPeriod + "s");
    }

    public void trackPageView(String page) {
        Log.i("GoogleAnalyticsTracker", "page view " + page);
    }

    public void stop() {
        Log.i("GoogleAnalyticsTracker", "stop");
    }
}
