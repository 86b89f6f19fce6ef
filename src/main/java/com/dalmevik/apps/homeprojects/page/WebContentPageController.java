/*
 * Shows a web page from a string URL in the webContent WebView of its layout, and closes itself
 * with a toast and a log entry when no URL has been set.
 */
package com.dalmevik.apps.homeprojects.page;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.framework.android.ui.AppController;
import com.dalmevik.framework.android.ui.PageController;

public class WebContentPageController extends PageController {

	WebView contentView;
	
	/**
	 * Empty by default, so a page shown without setLocator closes itself in loadContent.
	 */
	private String locator = "";
	
	private static final int MENU_LOGOUT = 5;
	
	public String getLocator() {
		return this.locator;
	}
	
	public void setLocator(String locator) {
		this.locator = locator;
	}
	
	public WebContentPageController(AppController appController, ViewGroup containerView) {
		super(appController, containerView);
	}

	public WebContentPageController(PageController parent) {
		super(parent);
	}

	public WebContentPageController(PageController parent, ViewGroup containerView) {
		super(parent, containerView);
	}

	@Override
	protected void loadView() {
		super.loadView();
		
		view = View.inflate(getAppController(), R.layout.web_content_page, null);
		contentView = (WebView)view.findViewById(R.id.webContent);
	}
	
	public void loadContent() {
		super.loadContent();
		
		// Only an empty string is rejected; any other text is passed to loadUrl as it is.
		if (locator.length() == 0) {
			Toast.makeText(getApplicationContext(), "locator is empty", Toast.LENGTH_SHORT).show();
			Log.e(getClass().getName(), "Locator is empty");
			// Returning after close keeps loadUrl from running on a page that is closing.
			close();
			return;
		}
		
		contentView.loadUrl(locator);
	}

}
