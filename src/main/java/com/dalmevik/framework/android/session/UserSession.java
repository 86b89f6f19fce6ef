/*
 * Runs a Facebook login for each application context and loads the signed-in user's profile. login
 * starts Facebook authorization, or skips it when the Facebook session is already valid. The
 * dialog callbacks then start a FacebookLoader on the user's own profile, and the loader callbacks
 * fill the user fields before every waiting LoginDelegate is notified once and the set is cleared.
 * A successful login also sends the user id to the app's server, and the session stores a Twitter
 * access token set by other code.
 */
package com.dalmevik.framework.android.session;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.apps.homeprojects.view.FacebookLoader;
import com.dalmevik.apps.homeprojects.view.FacebookLoaderDelegate;
import com.dalmevik.framework.android.xml.generic.GenericItemLoader;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.http.AccessToken;

public class UserSession implements Facebook.DialogListener, FacebookLoaderDelegate {
	private static HashMap<Context, UserSession> instances;

	/**
	 * Must run before getInstance for that context; calling it again replaces the session and
	 * drops its login state.
	 */
	public static void initialize(Context context, String appId, String apiKey,
			String[] permissions) {
		if (instances == null) {
			instances = new HashMap<Context, UserSession>();
		}
		UserSession session = new UserSession();
		session.facebookAppId = appId;
		session.facebookApiKey = apiKey;
		session.facebookPermissions = permissions;
		instances.put(context.getApplicationContext(), session);
	}

	public static UserSession getInstance(Context context) {
		return instances.get(context.getApplicationContext());
	}

	public static interface LoginDelegate {
		public void loginSuccess(UserSession session);

		public void loginFailedWithError(UserSession session, LoginError error);

		public void loginCancelled(UserSession session);
	}

	/**
	 * userId stays null until a profile load parses an id, and logout sets it back to null.
	 */
	private String userId, displayName, description, portraitUrl,
			facebookAppId, facebookApiKey;
	private String[] facebookPermissions;
	private Facebook facebook = new Facebook();
	private Activity activity;
	private ProgressDialog dialog;
	/**
	 * A non-empty set means a login is in progress. Every fire method empties it, and adding the
	 * same delegate twice has no effect.
	 */
	private HashSet<LoginDelegate> loginDelegates = new HashSet<LoginDelegate>();
	private AccessToken accessToken;

	public String getUserId() {
		return userId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public String getPortraitUrl() {
		return portraitUrl;
	}

	public Facebook getFacebook() {
		return facebook;
	}

	/**
	 * True only once the profile has loaded and Facebook still reports a valid session, so it
	 * turns false as soon as logout clears userId.
	 */
	public boolean isValid() {
		return userId != null && facebook.isSessionValid();
	}

	public String getFacebookAppId() {
		return facebookAppId;
	}

	public String getFacebookApiKey() {
		return facebookApiKey;
	}

	public String[] getFacebookPermissions() {
		return facebookPermissions;
	}

	public UserSession() {

	}

	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	public void login(Activity activity, LoginDelegate delegate) {
		loginDelegates.add(delegate);
		// Only the first delegate starts the work and sets activity; later callers during the same
		// login just join the set and are notified along with it.
		if (loginDelegates.size() == 1) {
			this.activity = activity;
			if (facebook.isSessionValid()) {
				loadSession();
			} else {
				facebook.authorize(activity, facebookAppId, facebookPermissions,
						this);
			}
		}
	}

	public void logout() {
		facebook.logout(activity);
		userId = null;
	}

	/**
	 * Load the user session from facebook.
	 */
	private void loadSession() {
		// Graph path for the logged-in user's own profile.
		String path = "me";
		// The progress dialog is shown only when an Activity is known, cannot be cancelled, and is
		// dismissed by fireLoginSuccess or fireLoginError.
		if( activity != null )
		{
			dialog = ProgressDialog.show(activity, null,
					"Loading. Please wait...", true, false);
		}

		try {
			FacebookLoader loader = new FacebookLoader(facebook);
			loader.setDelegate(this);
			loader.execute(path);
		} catch (Exception e) {
			fireLoginError(e.getMessage(), e);
		}
	}

	private void registerUser() {
		// The URL is HOME_URL, then USER_COMMENT_URL, then userId. This needs activity, which is
		// set by the login that led to this success.
		String url = activity.getResources().getString(R.string.HOME_URL);
		url += activity.getResources().getString(R.string.USER_COMMENT_URL);
		url += userId;
		GenericItemLoader loader = new GenericItemLoader();
		loader.execute(url);
	}
	
	private void fireLoginSuccess() {
		for (LoginDelegate delegate : loginDelegates) {
			delegate.loginSuccess(this);
		}
		if (dialog != null) {
			dialog.dismiss();
		}
		// Emptying the set lets the next login call start fresh work.
		loginDelegates.clear();
		registerUser();
	}

	/**
	 * The debug text is not passed on; delegates receive only the cause wrapped in a LoginError.
	 */
	private void fireLoginError(String debug, Throwable t) {
		for (LoginDelegate delegate : loginDelegates) {
			delegate.loginFailedWithError(this, new LoginError(t));
		}
		if (dialog != null) {
			dialog.dismiss();
		}
		loginDelegates.clear();
	}

	private void fireLoginError(String debug) {
		for (LoginDelegate delegate : loginDelegates) {
			delegate.loginFailedWithError(this, new LoginError(debug));
		}
		if (dialog != null) {
			dialog.dismiss();
		}
		loginDelegates.clear();
	}

	/**
	 * Cancel comes from the authorization dialog, before loadSession shows any progress dialog, so
	 * nothing is dismissed here.
	 */
	private void fireLoginCancelled() {
		for (LoginDelegate delegate : loginDelegates) {
			delegate.loginCancelled(this);
		}
		loginDelegates.clear();
	}

	/**
	 * FACEBOOK DIALOG LISTENERS
	 */

	@Override
	public void onCancel() {
		fireLoginCancelled();
	}

	@Override
	public void onComplete(Bundle values) {
		// Authorization succeeded and Facebook holds the token, so the profile load follows.
		loadSession();
	}

	@Override
	public void onError(DialogError e) {
		fireLoginError(e.getMessage(), e);
	}

	@Override
	public void onFacebookError(FacebookError e) {
		fireLoginError(e.getMessage(), e);
	}

	/**
	 * FACEBOOK GRAPH API VIA JSON
	 */

	@Override
	public void loaderStarted(FacebookLoader loader) {

	}

	@Override
	public void loaderItemReady(FacebookLoader loader, JSONObject object) {
		try {
			// Fields are read in order, so if "about" is missing, id and name are already set and
			// description keeps its earlier value.
			userId = object.getString("id");
			displayName = object.getString("name");
			description = object.getString("about");
		} catch (JSONException e) {
			Log.w(getClass().getName(), "Error parsing JSON Response: "
					+ object.toString());
		}
		portraitUrl = "https://graph.facebook.com/" + userId
				+ "/picture?type=large";
	}

	@Override
	public void loaderFinished(FacebookLoader loader, int count) {
		// A missing id or an expired Facebook session ends the login with a plain "Login Failed"
		// error instead of success.
		if (isValid()) {
			fireLoginSuccess();
		} else {
			fireLoginError("Login Failed");
		}
	}

	@Override
	public void loaderError(FacebookLoader loader, Throwable t) {
		fireLoginError(t.getMessage(), t);
	}

}
