/*
 * Shows the signed-in user's profile and Facebook status updates. loadView inflates the layout and
 * prepares a transparent WebView for the statuses, plus a spinner dialog that the user cannot
 * cancel. loadContent fills the name, description and picture from the UserSession, then starts a
 * FacebookLoader on "me/statuses". That loader's callbacks show the dialog and reset a
 * StringBuffer, turn each response's data array into an HTML list in that buffer, and on finish
 * load the buffer into the WebView and hide the dialog. As a Facebook dialog listener, the page
 * reruns loadContent when a dialog completes, while cancel and errors only show a toast.
 */
package com.dalmevik.apps.homeprojects.page;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.apps.homeprojects.view.FacebookLoader;
import com.dalmevik.apps.homeprojects.view.FacebookLoaderDelegate;
import com.dalmevik.framework.android.session.UserSession;
import com.dalmevik.framework.android.ui.AppController;
import com.dalmevik.framework.android.ui.ImageViewLoader;
import com.dalmevik.framework.android.ui.PageController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStatusPageController extends PageController implements FacebookLoaderDelegate, Facebook.DialogListener {
	
	private ImageViewLoader imageLoader;
	private TextView profileName;
	private TextView profileDescription;
    private FacebookLoader statusLoader;
    private WebView statusView;
    private ProgressDialog dialog;
    private ImageView profilePicture;
    /**
     * Rebuilt for each status load; it is null until loaderStarted runs for statusLoader.
     */
    private StringBuffer sbStatuses;
    
    public UserStatusPageController(PageController parent) {
        super(parent);
    }
    
    public UserStatusPageController(AppController appController, ViewGroup containerView) {
        super(appController, containerView);
    }
    
    public UserStatusPageController(PageController parent, ViewGroup containerView) {
        super(parent, containerView);
    }
    
    @Override
    protected void loadView() {
        super.loadView();
        Context ctx = getAppController();
        view = View.inflate(ctx, R.layout.profile_status_view, null);
        profileName = (TextView) view.findViewById(R.id.profile_name);
        profileDescription = (TextView) view.findViewById(R.id.profile_quotes);
    	profilePicture = (ImageView) view.findViewById(R.id.profile_image);
        statusView = (WebView) view.findViewById(R.id.statusView);
        statusView.getSettings().setJavaScriptEnabled(true);
        statusView.getSettings().setSupportZoom(false);
        // The layout's background shows behind the statuses.
        statusView.setBackgroundColor(Color.TRANSPARENT);
        dialog = new ProgressDialog(ctx);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading...");
        // Because it cannot be cancelled, the dialog stays up until a loader callback dismisses
        // it.
        dialog.setCancelable(false);
    }
    
    
    
    public void loadContent() {
    	Context ctx = getAppController();
    	// The session supplies the Facebook client, the user id used in the picture URL, and the
    	// profile texts.
    	UserSession session = UserSession.getInstance(getApplicationContext());
    	Facebook facebook = session.getFacebook();
    	String fbuid = session.getUserId();
    	
    	//set name and biography in textbox
    	// set profile pic in imageview
    	profileName.setText(session.getDisplayName());
    	profileDescription.setText(session.getDescription());  
    	imageLoader = new ImageViewLoader(ctx);
    	// The Graph picture URL for this user id, asking for the large size.
    	imageLoader.execute("http://graph.facebook.com/"+fbuid+"/picture?type=large");
    	imageLoader.setView(profilePicture);
    	// Sets whatever image the loader holds at this moment; the view was handed to the loader
    	// on the line above.
    	profilePicture.setImageBitmap(imageLoader.getImage());
    	
    	//update status in webview
    	statusLoader = new FacebookLoader(facebook);
        statusLoader.setDelegate(this);
        statusLoader.execute("me/statuses");
    }
    
	 public void loaderStarted(FacebookLoader loader) {
	        // The dialog is shown only if it is not already up, so overlapping loads share one
	        // dialog.
	        if (!dialog.isShowing()) {
	        	dialog.show();
	        }
	        if (loader == statusLoader) {
	            // loaderItemReady appends to sbStatuses and loaderFinished reads it.
	            sbStatuses = new StringBuffer();
	        }
	    }
	    
    
	 public void loaderItemReady(FacebookLoader loader, JSONObject response) {
	            JSONArray jsonArray = null;
	            String row="";
	            // A response without a data array leaves jsonArray null; the loop then runs zero
	            // times and an empty list is still appended.
	            try {
	                jsonArray = response.getJSONArray("data");
	            } catch (JSONException e1) {
	                e1.printStackTrace();
	            }
	            for (int index = 0; jsonArray != null && index < jsonArray.length(); index++) {
	                JSONObject responseObj = null;
	                try {
	                    responseObj = jsonArray.getJSONObject(index);
	                    // Both fields are HTML-encoded, so characters such as < and & in a status
	                    // appear as text rather than markup. If either key is missing, getString
	                    // throws before row is updated, so that status is skipped and the rest
	                    // still render. For example, three entries where the second lacks message
	                    // give two list items.
	                    row += "<li style='border-top:1px #ccc solid;margin:0px;padding:10px 0px 10px 0px;list-style:none;'>" +
	                    		"<span style='color:#CCC; font-size:12px'>@"+TextUtils.htmlEncode(responseObj.getString("updated_time"))+"</span> " +
	                    		"<span style='color:#000; font-size:12px'>"+TextUtils.htmlEncode(responseObj.getString("message"))+"</span>" +
	                    		"</li>";
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	            }
	            // One whole HTML page is appended per response, and FacebookLoader publishes at
	            // most one response per load.
	            sbStatuses.append("<html><body><ul style='margin:0px;padding:0px;list-style:none;'>"+row+"<ul></body></html>");
	    }
	    
    
	 /**
	  * This also runs after loaderError; in that case nothing was appended, and the WebView
	  * receives an empty document.
	  */
	 public void loaderFinished(FacebookLoader loader, int itemCount) {
	            // With a base URL the page is read whole: loadData would take a "#" for a fragment.
	            statusView.loadDataWithBaseURL(null, sbStatuses.toString(), "text/html", "utf-8", null);
	            statusView.reload();
	        if (dialog.isShowing()) {
	            dialog.dismiss();
	        }
	    }
	    
	    /**
	     * Only hides the dialog; the WebView is updated by the loaderFinished call that follows.
	     */
	    public void loaderError(FacebookLoader loader, Throwable error) {
	        if (dialog.isShowing()) {
	            dialog.dismiss();
	        }

	    }

	    @Override
	    public void onCancel() {
	        Toast.makeText(getAppController(), "Cancelled.", Toast.LENGTH_SHORT).show();
	    }

	    @Override
	    public void onComplete(Bundle values) {
	    	// A completed Facebook dialog reloads the profile and statuses, which starts a new
	    	// status loader.
	    	loadContent();
	    }

	    @Override
	    public void onError(DialogError e) {
	        Toast.makeText(getAppController(), e.getMessage(), Toast.LENGTH_SHORT).show();
	    }

	    @Override
	    public void onFacebookError(FacebookError e) {
	        Toast.makeText(getAppController(), e.getMessage(), Toast.LENGTH_SHORT).show();
	    }

	    
	
}
