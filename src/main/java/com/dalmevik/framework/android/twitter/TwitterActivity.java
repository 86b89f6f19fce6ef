/*
 * Runs a Twitter OAuth sign-in in a WebView and then lets the user post a status. On a normal
 * start, it builds the consumer and provider, fetches a request token in the background, and loads
 * the returned authorization page. When Twitter redirects to CALLBACKURL, onNewIntent exchanges
 * the verifier for an access token, saves it to SharedPreferences and UserSession, and opens a
 * compose dialog prefilled with a project link. Consumer, provider and client are static, so a
 * launch that carries the callback URI (which skips creating them in onCreate) still finds them.
 */
package com.dalmevik.framework.android.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.apps.homeprojects.page.ProjectDetailPageController;
import com.dalmevik.framework.android.session.UserSession;

import java.util.Date;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

public class TwitterActivity extends Activity {
	
	public static final String START_TWITTER = "TwitterActivity.Login";
	
	/**
	 * Preference file and keys where storeAccessToken saves the token pair and loadAccessToken
	 * reads it back.
	 */
	private static final String TWITTER_TOKENS = "tweet_token";
    private static final String TWITTER_ACCESS_TOKEN = "access_token";
    private static final String TWITTER_TOKEN_SECRET = "access_secret";   
    
    private static final String REQUEST_URL = "https://twitter.com/oauth/request_token";
    private static final String ACCESS_TOKEN_URL = "https://twitter.com/oauth/access_token";
    private static final String AUTH_URL = "https://twitter.com/oauth/authorize";
    /**
     * Passed as the OAuth callback; an intent whose data starts with it is treated as the return
     * from Twitter rather than a new sign-in.
     */
    public static final String CALLBACKURL = "homeprojects://twitter";
    
	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    
	private static CommonsHttpOAuthConsumer consumer;
	private static OAuthProvider provider;
	
	private AccessToken accessToken;
	private static Twitter twitter;
	
	private WebView webview;
	
	/**
	 * Runs a Twitter request off the main thread, which may not use the network; onPostExecute
	 * gets the request's error, or null.
	 */
	private abstract static class TwitterRequest extends AsyncTask<Void, Void, Exception> {
		abstract void request() throws Exception;

		@Override
		protected Exception doInBackground(Void... params) {
			// Exceptions are returned rather than thrown, so onPostExecute, which runs on the main
			// thread, can show them to the user.
			try {
				request();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return e;
			}
		}
	}
	
	@Override
    public void onCreate( Bundle savedState )
    {
        super.onCreate(savedState);	       
        
        setContentView(R.layout.web_content_page);
        Intent intent = getIntent();
        String scheme = null;
        Uri data = intent.getData();
        if (data != null) scheme = data.toString();
        
        // A start without the callback URI begins a new sign-in; a start that carries it does
        // nothing more here.
        if ( scheme == null || !scheme.startsWith(CALLBACKURL) ) {
        	consumer =
        	        new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);

        	provider = new DefaultOAuthProvider(REQUEST_URL, ACCESS_TOKEN_URL, AUTH_URL);

        	new TwitterRequest() {
        		private String url;

        		void request() throws Exception {
        			// retrieveRequestToken stores the request token in consumer and returns the
        			// address of the authorization page for the WebView.
        			url = provider.retrieveRequestToken(consumer, CALLBACKURL);
        		}

        		@Override
        		protected void onPostExecute(Exception error) {
        			// On failure the page stays empty and only a toast reports the error.
        			if (error != null) {
        				Toast.makeText(getApplicationContext(),  error.getMessage(),  Toast.LENGTH_LONG).show();
        			} else {
        				webview = (WebView) findViewById(R.id.webContent);
        				webview.loadUrl(url);
        			}
        		}
        	}.execute();
        }
   }
    
    /**
     * Returns null unless both values are stored, so a half-written pair counts as no token.
     */
    private AccessToken loadAccessToken() {   	
    	SharedPreferences settings = getSharedPreferences(TWITTER_TOKENS, Context.MODE_PRIVATE);
    	String token = settings.getString(TWITTER_ACCESS_TOKEN, null);
    	String tokenSecret = settings.getString(TWITTER_TOKEN_SECRET, null);
    	AccessToken ret = null;   
    	if (token != null && tokenSecret != null) {
    		ret = new AccessToken(token, tokenSecret);
    	}
   	
    	return ret;
    }
    
	public void storeAccessToken(AccessToken accessToken) {
		SharedPreferences settings = getSharedPreferences(TWITTER_TOKENS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(TWITTER_ACCESS_TOKEN, accessToken.getToken());
		editor.putString(TWITTER_TOKEN_SECRET, accessToken.getTokenSecret());
		// commit writes synchronously before the token is shared further.
		editor.commit();
		
		this.accessToken = accessToken;
		// Also gives the token to the app-wide UserSession, where onNewIntent looks first.
		UserSession.getInstance(this).setAccessToken(accessToken);
	}
    
    @Override
    public void onNewIntent(Intent intent) {
    	// The redirect carries oauth_verifier as a query parameter. retrieveAccessToken exchanges
    	// it, together with the request token held in consumer, for an access token stored back
    	// into consumer.
    	final String verifier = intent.getData().getQueryParameter("oauth_verifier");
    	new TwitterRequest() {
    		void request() throws Exception {
    			provider.retrieveAccessToken(consumer, verifier);
    		}

    		@Override
    		protected void onPostExecute(Exception error) {
    			if (error != null) {
    				Toast.makeText(getApplicationContext(),  error.getMessage(),  Toast.LENGTH_LONG).show();
    				return;
    			}
		        // A token already held by UserSession is used in preference to the one just
		        // retrieved; the consumer's new pair is stored only when none exists.
		        accessToken = UserSession.getInstance(TwitterActivity.this).getAccessToken();
	            if( accessToken == null )
	            {
		        // Access Token hasn't been gotten yet, so create it and store it
		        accessToken = new AccessToken(
		            consumer.getToken(),
		            consumer.getTokenSecret());

		        storeAccessToken(accessToken);
	            }

		        // Get the authenticated Twitter object

	            twitter = new TwitterFactory().getInstance();
	            // The client signs requests with the same consumer credentials used during OAuth
	            // plus the user's access token.
	            twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
	            twitter.setOAuthAccessToken(accessToken);
	            
	            postMessageDialog();
    		}
    	}.execute();
    }
    
    private void postMessageDialog() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

    	alert.setTitle("Share Project on Twitter");
    	alert.setMessage("Type in your comment and press Post to submit.");
    	
    	// Retrieve nid from shared preferences
    	SharedPreferences settings = getSharedPreferences(ProjectDetailPageController.PROJECT_NID, MODE_PRIVATE);
		// nid is null when nothing was stored, and the default text then contains "null".
		String nid = settings.getString("nid", null);
		
		Date d = new Date(System.currentTimeMillis());
		
    	// The text is the app name, a space, HOME_URL, LINK_URL and nid joined together, then " on
    	// " and the local date and time.
    	String defaultStatus = this.getString(R.string.app_name) + " " + this.getString(R.string.HOME_URL) + this.getString(R.string.LINK_URL) + nid + " on " + d.toLocaleString();
    	
    	// Set an EditText view to get user input 
    	final EditText input = new EditText(this);
	    input.setText(defaultStatus);
    	alert.setView(input);

    	// Kept for the listeners below, where this refers to the listener rather than the
    	// activity.
    	final TwitterActivity activity = this;    	
    	alert.setPositiveButton("Post", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        	  // The text is read when Post is clicked, so the user's edits are posted, and the
        	  // network call runs in a TwitterRequest.
        	  final String status = input.getText().toString();
        	  new TwitterRequest() {
        		void request() throws Exception {
        			twitter.updateStatus(status);
        		}

        		@Override
        		protected void onPostExecute(Exception error) {
        			if (error == null) {
        				Toast.makeText(activity, "Tweet Posted", Toast.LENGTH_SHORT).show();
        			} else {
        				Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
        			}
        			// The activity finishes after the post whether it succeeded or failed.
        			end();
        		}
        	  }.execute();
        	}
   		});

   		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
          	  Toast.makeText(activity, "Post Cancelled", Toast.LENGTH_SHORT).show();
          	  end();
        	}
    	});
    	
    	alert.show();
    }
    
    /**
     * Called after posting or cancelling; it is protected, so a subclass can change what happens
     * at the end.
     */
    protected void end() {
    	finish();    	
    }
}
