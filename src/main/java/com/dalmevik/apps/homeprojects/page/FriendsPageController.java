/*
 * Facebook friends page: lists the logged-in user's friends and opens a project list for the one
 * tapped. shouldShow blocks showing until the UserSession is valid. It starts a login with this
 * page as delegate, and loginSuccess calls show() again. loadContent runs a FacebookLoader on
 * "me/friends" using the session's Facebook object. Each result's "data" array becomes
 * GenericItems with fbuid, displayName and portraitUrl, shown through a MappingListAdapter. A tap
 * builds a user-project URL from the fbuid and shows it in a child SummaryItemListPageController.
 */
package com.dalmevik.apps.homeprojects.page;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.apps.homeprojects.view.FacebookLoader;
import com.dalmevik.apps.homeprojects.view.FacebookLoaderDelegate;
import com.dalmevik.apps.homeprojects.view.MappingListAdapter;
import com.dalmevik.framework.android.session.LoginError;
import com.dalmevik.framework.android.session.UserSession;
import com.dalmevik.framework.android.ui.AppController;
import com.dalmevik.framework.android.ui.PageController;
import com.dalmevik.framework.android.xml.generic.GenericItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsPageController extends PageController implements FacebookLoaderDelegate, AdapterView.OnItemClickListener, UserSession.LoginDelegate {
	Context context;
	
	private ListView listView;
	private ProgressDialog dialog;
	private FacebookLoader friendListLoader;
	private MappingListAdapter listAdapter;
	
	public FriendsPageController(PageController parent){
		super(parent);
	}
	
	public FriendsPageController(AppController controller, ViewGroup containerView) {
		super(controller, containerView);
	}
	
	/**
	 * Returns false while the session is not valid, after starting a login. The page appears
	 * later, only through loginSuccess.
	 */
	protected boolean shouldShow(){
		UserSession session = UserSession.getInstance(getApplicationContext());
		boolean shouldShow = true;
		if(!session.isValid()) {
			session.login(getAppController(), this);
			shouldShow = false;
		}
		return shouldShow;
	}

	protected void loadView(){
		super.loadView();

		Context context = getAppController();
		
		// Unlike the other pages, one dialog is built here and reused for every load. The
		// isShowing checks in the callbacks keep it from being shown or dismissed twice.
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("Loading...");
		dialog.setCancelable(false);
	
		listAdapter = new MappingListAdapter(context);
		listAdapter.setLayoutId(R.layout.summary_item);
		// Each row's portrait view gets the item's "portraitUrl" and its title gets "displayName",
		// matching the keys set in loaderItemReady.
		listAdapter.setMappingRule(R.id.imgPortrait, "portraitUrl");
		listAdapter.setMappingRule(R.id.lblTitle, "displayName");
		
		listView = new ListView(getAppController());
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		
		view = listView;
	}
	
	public void loadContent() {
		super.loadContent();
		UserSession session = UserSession.getInstance(getApplicationContext());
		Facebook facebook = session.getFacebook();
		friendListLoader = new FacebookLoader(facebook);
		friendListLoader.setDelegate(this);
		friendListLoader.execute("me/friends");
	}

	@Override
	public void loaderStarted(FacebookLoader sender) {
		if(!dialog.isShowing()) {
			dialog.show();
		}
	}

	@Override
	public void loaderItemReady(FacebookLoader sender, JSONObject item) {
		// A null item, or one without a "data" array, adds nothing. getJSONArray throws in that
		// case, so friends stays null and the method returns.
		if(item != null) {
			JSONArray friends = null;
			try {
				friends = item.getJSONArray("data");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(friends == null) {
				return;
			}
			for(int i = 0; i < friends.length(); i++) {
				JSONObject userData;
				// The try is per entry: an entry missing "id" or "name" is skipped and the rest
				// are still added.
				try {
					userData = friends.getJSONObject(i);
					String fbuid = userData.getString("id");
					String displayName = userData.getString("name");
					// The portrait URL is the public Graph picture address for the user id, in its
					// large size.
					String portraitUrl = "http://graph.facebook.com/" + fbuid + "/picture?type=large";
					
					GenericItem itemData = new GenericItem();
					itemData.put("fbuid", fbuid);
					itemData.put("displayName", displayName);
					itemData.put("portraitUrl", portraitUrl);
					listAdapter.addItem(itemData);
					listView.setAdapter(listAdapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void loaderFinished(FacebookLoader sender, int itemCount) {
		if(dialog.isShowing()) {
			dialog.dismiss();
		}
		// The adapter is set again at the end so the list shows every row added during the load.
		listView.setAdapter(listAdapter);
	}

	@Override
	public void loaderError(FacebookLoader sender, Throwable e) {
    	Toast.makeText(getAppController(), e.getMessage(), Toast.LENGTH_LONG).show();
		if(dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(listAdapter.getCount() > 0) {
    		GenericItem data = (GenericItem) listAdapter.getItem(position);
    		String fbuid = data.get("fbuid");
    		// The fbuid is appended raw to HOME_URL + USER_PROJECT_URL to form the locator of that
    		// user's project list.
    		String url = getResources().getString(R.string.HOME_URL) + getResources().getString(R.string.USER_PROJECT_URL) + fbuid; 
    		Uri locator = Uri.parse(url); 
	        SummaryItemListPageController page = new SummaryItemListPageController(this);
	        page.setLocator(locator);
	        page.show();
        }
	}

	@Override
	public void loginSuccess(UserSession sender) {
		// Calls show() again, which runs shouldShow a second time against the now-logged-in
		// session.
		show();
	}

	@Override
	public void loginFailedWithError(UserSession sender, LoginError error) {
		// The alert cannot be dismissed except with its OK button, which only closes it; the page
		// stays hidden.
		AlertDialog.Builder builder = new AlertDialog.Builder(getAppController());
		builder.setMessage("Failed to log in to Facebook")
		       .setCancelable(false)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void loginCancelled(UserSession sender) {
		// Do nothing
	}


}
