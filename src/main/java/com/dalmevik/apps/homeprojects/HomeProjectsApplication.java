/*
 * Initializes app-wide services at process start: the user session with the Facebook app ID, API
 * key and permissions, then the HTTP cache manager.
 */
package com.dalmevik.apps.homeprojects;

import android.app.Application;

import com.dalmevik.framework.android.http.cache.HttpCacheManager;
import com.dalmevik.framework.android.session.UserSession;

public class HomeProjectsApplication extends Application {
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String FACEBOOK_API_KEY = "YOUR_FACEBOOK_API_KEY";
	public static final String[] FACEBOOK_PERMISSIONS = new String[] {"read_stream", "user_photos", "offline_access", "user_status"};
	
	/**
	 * Android runs this before creating any activity, service or receiver, so both are ready
	 * before those components start.
	 */
	public void onCreate() {
		super.onCreate();
		// Initialize the UserSession
		UserSession.initialize(
			this,
			FACEBOOK_APP_ID, 
			FACEBOOK_API_KEY, 
			FACEBOOK_PERMISSIONS
		);
		
		// Initialize the HttpCacheManager
		HttpCacheManager.initialize(this);
	}
}
