/*
 * Shows the signed-in user's profile: a status panel by default and two tab buttons that swap a
 * favorites list or a projects list into the same sub-container. Showing is gated on a valid user
 * session; without one it starts a login with this page as the delegate, and a successful login
 * calls show again. The sub-pages are created lazily, once each, and reused on later taps.
 */
package com.dalmevik.apps.homeprojects.page;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.framework.android.session.LoginError;
import com.dalmevik.framework.android.session.UserSession;
import com.dalmevik.framework.android.ui.AppController;
import com.dalmevik.framework.android.ui.PageController;

public class ProfilePageController extends PageController implements UserSession.LoginDelegate, View.OnClickListener {
	
	private Button btnFavorites;
	private Button btnProjects;
	private FrameLayout subContainer;

	SummaryItemListPageController favoritesPage;
	SummaryItemListPageController projectsPage;
	UserStatusPageController 	 statusPage;
	
	
	public ProfilePageController(AppController appController, ViewGroup containerView) {
		super(appController, containerView);
	}

	public ProfilePageController(PageController parent) {
		super(parent);
	}

	@Override
	protected boolean shouldShow() {
		UserSession session = UserSession.getInstance(this.getApplicationContext());

		if (session.isValid()) {
			return true;
		} else {
			session.login(getAppController(), this);
			return false;
		}
	}

	@Override
	protected void loadView() {
		super.loadView();
		
		view = View.inflate(getAppController(), R.layout.profile, null);
		subContainer = (FrameLayout) view.findViewById(R.id.pnlContent);
		
		//Button projects tab
		btnProjects = (Button) view.findViewById(R.id.btnProjects);
		btnProjects.setOnClickListener(this);

		//Button favorites tab 
		btnFavorites = (Button) view.findViewById(R.id.btnFavorites);
		btnFavorites.setOnClickListener(this);
	}
	
	public void loadContent() {
		super.loadContent();
		
		// Both tabs are cleared because loadContent puts the status panel in the sub-container,
		// not either list.
		btnFavorites.setSelected(false);
		btnProjects.setSelected(false);
		
		//Load user profile status
		if (statusPage == null) {
			// Created with the app controller and the sub-container rather than this page as
			// parent, and reused on every later load.
			statusPage = new UserStatusPageController(getAppController(), subContainer);
		}
		statusPage.show();
	}

	@Override
	public void onClick(View sender) {
		UserSession session = UserSession.getInstance(this.getApplicationContext());
		// Only the tapped button ends up selected; the branches below set the same state again.
		btnFavorites.setSelected(sender == btnFavorites);
		btnProjects.setSelected(sender == btnProjects);
		// ready the sub pages
		if (btnFavorites == sender) {
			btnFavorites.setSelected(true);
			btnProjects.setSelected(false);
			// The page is built once; its locator follows the signed-in user on every click.
			if (favoritesPage == null) {
				favoritesPage = new SummaryItemListPageController(this, subContainer);
			}
			// The parts are joined with no separator: if HOME_URL were "h/", USER_FAVORITE_URL
			// "fav/" and the user ID 42, the locator would be "h/fav/42".
			Uri locator = Uri.parse(getResources().getString(R.string.HOME_URL) + getResources().getString(R.string.USER_FAVORITE_URL) + session.getUserId()); 
			favoritesPage.setLocator(locator);
			favoritesPage.show();
		} else if (btnProjects == sender) {
			btnFavorites.setSelected(false);
			btnProjects.setSelected(true);
			if (projectsPage == null) {
				projectsPage = new SummaryItemListPageController(this, subContainer);
			}
			Uri locator = Uri.parse(getResources().getString(R.string.HOME_URL) + getResources().getString(R.string.USER_PROJECT_URL) + session.getUserId()); 
			projectsPage.setLocator(locator);
			projectsPage.show();
		}
	}
	
	@Override
	public void loginSuccess(UserSession sender) {
		// Calling show again re-runs shouldShow, which now passes because the session is valid.
		show();
	}
	@Override
	public void loginCancelled(UserSession sender){
		// login cancelled, nothing to do
	}

	@Override
	public void loginFailedWithError(UserSession sender, LoginError error) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.getAppController());
		// Not cancelable, so the dialog closes only through OK, and no retry is offered.
		builder.setMessage("Failed to log in to Facebook")
		    	.setCancelable(false)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, final int id) {
		        	  dialog.cancel();
		           }
		       });
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	
}
