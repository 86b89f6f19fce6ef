/*
 * Start screen that lists the start options from a string array and opens MainActivity at the page
 * chosen by the tap. The tapped position picks a MainActivity page name, which is put in the
 * intent under AppController.INTENT_SHOW_PAGE. The splash activity then finishes and MainActivity
 * starts.
 */
package com.dalmevik.apps.homeprojects.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.apps.homeprojects.view.StringListAdapter;
import com.dalmevik.framework.android.ui.AppController;

public class SplashActivity extends Activity implements AdapterView.OnItemClickListener {
	protected boolean active = true;
	protected int splashTime = 5000;
	private ListView listView;
	private String[] listItems;
	private StringListAdapter listAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		GoogleAnalyticsTracker.getInstance().start(getResources().getString(R.string.GOOGLE_ANALYTICS_APP_ID), 20, this);
		// Logs the start screen as its own page view, separate from the views MainActivity logs.
		GoogleAnalyticsTracker.getInstance().trackPageView("/startScreen");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Setup layout
		setContentView(R.layout.splash);
		// Uses the same row layout and text field as the category list.
		listAdapter = new StringListAdapter(getApplicationContext());
		listAdapter.setLayoutId(R.layout.search_result);
		listAdapter.setFieldId(R.id.name);
		listView = (ListView) findViewById(R.id.startListView);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		
		//Populate list view
		listItems = getResources().getStringArray(R.array.startOptions);
		// Items are added in array order, so a list position equals the array index that
		// onItemClick switches on.
		for(String s: listItems) {
			listAdapter.addItem(s);
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		String pageDisplay;
		// Positions 0 to 3 map to featured, search, upload and how-to, in the order of the
		// startOptions array.
		switch(position) {
			case 0:
				pageDisplay = MainActivity.PAGE_FEATURED;
				break;
			case 1:
				pageDisplay = MainActivity.PAGE_SEARCH;
				break;
			case 2:
				pageDisplay = MainActivity.PAGE_UPLOAD;
				break;
			case 3:
				pageDisplay = MainActivity.PAGE_HOWTO;
				break;
			// Any other position only shows its index in a toast and stays on this screen.
			default:
				Toast.makeText(getApplicationContext(), "onListItemClick: " + position, Toast.LENGTH_SHORT).show();
				return;
		}
		
		Intent i = new Intent(getApplicationContext(),MainActivity.class);
		i.putExtra(AppController.INTENT_SHOW_PAGE, pageDisplay);
        // finish() drops the splash from the back stack, so Back from MainActivity does not return
        // here.
        finish();
        startActivity(i);
	}
}
