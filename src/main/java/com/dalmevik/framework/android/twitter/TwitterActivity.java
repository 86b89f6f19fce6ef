package com.dalmevik.framework.android.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.framework.android.session.UserSession;

import java.util.Date;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

public class TwitterActivity extends Activity {
	
	public static final String START_TWITTER = "TwitterActivity.Login";
	
	private static final String TWITTER_TOKENS = "tweet_token";
    private static final String TWITTER_ACCESS_TOKEN = "access_token";
    private static final String TWITTER_TOKEN_SECRET = "access_secret";   
    
    private static final String REQUEST_URL = "http://twitter.com/oauth/request_token";
    private static final String ACCESS_TOKEN_URL = "http://twitter.com/oauth/access_token";
    private static final String AUTH_URL = "http://twitter.com/oauth/authorize";
    public static final String CALLBACKURL = "homeprojects://twitter";
    
	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    
	private static CommonsHttpOAuthConsumer consumer;
	private static OAuthProvider provider;
	
	private AccessToken accessToken;
	private static Twitter twitter;
	
	private WebView webview;
	
	@Override
    public void onCreate( Bundle savedState )
    {
        super.onCreate(savedState);	       
        
        setContentView(R.layout.web_content_page);
        Intent intent = getIntent();
        String scheme = null;
        Uri data = intent.getData();
        if (data != null) scheme = data.toString();
        
        if ( scheme == null || !scheme.startsWith(CALLBACKURL) ) {
        	try{
        		consumer =
        	        new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);

            	provider = new DefaultOAuthProvider(REQUEST_URL, ACCESS_TOKEN_URL, AUTH_URL);
        		       	
            	String url = provider.retrieveRequestToken(consumer, CALLBACKURL);    
            	
            	webview = (WebView) findViewById(R.id.webContent);
        		webview.loadUrl(url);        		
	        }catch (OAuthMessageSignerException e) {
	            e.printStackTrace();
	        } catch (OAuthNotAuthorizedException e) {
	            e.printStackTrace();
	        } catch (OAuthExpectationFailedException e) {
	            e.printStackTrace();
	        } catch (OAuthCommunicationException e) {
	        	e.printStackTrace();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	Toast.makeText(getApplicationContext(),  e.getMessage(),  Toast.LENGTH_LONG).show();
	        }
        }
   }
    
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
		editor.commit();
		
		this.accessToken = accessToken;
		UserSession.getInstance(this).setAccessToken(accessToken);
	}
    
    @Override
    public void onNewIntent(Intent intent) {
    	String verifier = intent.getData().getQueryParameter("oauth_verifier");
	    try {    
	        provider.retrieveAccessToken(consumer, verifier);

	        accessToken = UserSession.getInstance(this).getAccessToken();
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
            twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
            twitter.setOAuthAccessToken(accessToken);
            
            postMessageDialog();	
            
	    } catch (OAuthMessageSignerException e) {
            e.printStackTrace();
        } catch (OAuthNotAuthorizedException e) {
            e.printStackTrace();
        } catch (OAuthExpectationFailedException e) {
            e.printStackTrace();
        } catch (OAuthCommunicationException e) {
        	e.printStackTrace();
        }
    }
    
    private void postMessageDialog() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

    	alert.setTitle("Share Project on Twitter");
    	alert.setMessage("Type in your comment and press Post to submit.");
    	
    	// Retrieve nid from shared preferences
    	SharedPreferences settings = getSharedPreferences("project_nid", MODE_WORLD_READABLE);
		String nid = settings.getString("nid", null);
		
		Date d = new Date(System.currentTimeMillis());
		
    	String defaultStatus = this.getString(R.string.app_name) + " " + this.getString(R.string.HOME_URL) + this.getString(R.string.LINK_URL) + nid + " on " + d.toLocaleString();
    	
    	// Set an EditText view to get user input 
    	final EditText input = new EditText(this);
	    input.setText(defaultStatus);
    	alert.setView(input);

    	final TwitterActivity activity = this;    	
    	alert.setPositiveButton("Post", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        	  try {
	    		twitter.updateStatus(input.getText().toString());
	    		Toast.makeText(activity, "Tweet Posted", Toast.LENGTH_SHORT).show();
	      	  }
	          catch( TwitterException e) {
	            e.printStackTrace();
	            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
	      	  }
	        	  
          	  end();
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
    
    protected void end() {
    	finish();    	
    }
}
