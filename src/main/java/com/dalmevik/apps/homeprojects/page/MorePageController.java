/*
 * Shows a fixed list of "more" options loaded from a string array and acts on a tap by its list
 * position: email support, open the about or help page, show the app version, return to the splash
 * screen, or clear the HTTP cache. The options menu adds a logout entry that asks for confirmation
 * before ending the user session. loadView builds the adapter and list that loadContent later
 * fills, so loadView has to run first.
 */
package com.dalmevik.apps.homeprojects.page;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.apps.homeprojects.activity.SplashActivity;
import com.dalmevik.apps.homeprojects.view.StringListAdapter;
import com.dalmevik.framework.android.http.cache.HttpCacheManager;
import com.dalmevik.framework.android.session.UserSession;
import com.dalmevik.framework.android.ui.AppController;
import com.dalmevik.framework.android.ui.PageController;

public class MorePageController extends PageController implements AdapterView.OnItemClickListener {
	/**
	 * Menu.FIRST is 1, so this ID is 5.
	 */
	private static final int MENU_LOGOUT = Menu.FIRST + 4;

	private ListView listView;
	private StringListAdapter listAdapter;
	private String[] listItems;
	
	public MorePageController(AppController appController,
			ViewGroup containerView) {
		super(appController, containerView);
	}

	public MorePageController(PageController parent) {
		super(parent);
	}

	/**
	 * The adapter made here is the one loadContent fills; if loadContent ran before this,
	 * listAdapter would still be null.
	 */
	protected void loadView() {
		super.loadView();
		
		listAdapter = new StringListAdapter(getAppController());
		listAdapter.setLayoutId(R.layout.search_result);
		listAdapter.setFieldId(R.id.name);
		
		listView = new ListView(getAppController());
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		
		// The list itself becomes this page's whole view.
		view = listView;
	}
	
	public void loadContent() {
		super.loadContent();
		listItems = getResources().getStringArray(R.array.moreListItems);
		// Clearing first means reloading the content replaces the entries instead of appending a
		// second copy.
		listAdapter.clearItems();
		for (String listItem : listItems)
			listAdapter.addItem(listItem);
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		// If the superclass declines the menu, the logout entry is not added and no menu is shown.
		if (!super.onPrepareOptionsMenu(menu))
			return false;

		menu.add(Menu.NONE, MENU_LOGOUT, Menu.NONE, R.string.logout).setIcon(R.drawable.ic_menu_search);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_LOGOUT:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this.getAppController());
			// The dialog is not cancelable, so the only ways to close it are Yes or No.
			builder.setMessage(R.string.logout_confirm)
			    	.setCancelable(false)
			       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, final int id) {
			        	  Toast.makeText(MorePageController.this.getApplicationContext(), "Logged out", Toast.LENGTH_SHORT).show();
			              UserSession session = UserSession.getInstance(MorePageController.this.getApplicationContext());
			              // This runs later, when Yes is tapped, after onOptionsItemSelected has
			              // already returned.
			              session.logout();
			           }
			       })
			       .setNegativeButton("No", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, final int id) {
			        	  Toast.makeText(MorePageController.this.getApplicationContext(), "Cancel logout", Toast.LENGTH_SHORT).show();
			        	  dialog.cancel();
			           }
			       });
			final AlertDialog alert = builder.create();
			alert.show();
			break;
		}
		
		// Every item, logout included, is still passed to the superclass, and its result is what
		// is returned.
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onItemClick(AdapterView<?> sender, View view, int position, long id) {
		// Each case is tied to an index in the moreListItems array, so reordering or inserting
		// entries in that array changes which action each row runs; positions past 5 only show a
		// toast with the index.
		switch (position) {
		case 0:
			// Contact Support
			try {
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.email_support)});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_support_subject));
				emailIntent.setType("plain/text");
				// The chooser lets the user pick a mail app; if no activity can take the intent,
				// the exception is caught below.
				this.getAppController().startActivity(Intent.createChooser(emailIntent, "Email:"));
				 
		 	} catch (Exception ex) {
		 		Log.e("email_error", "sendSimpleEmail() failed to start activity.", ex);
		 		Toast.makeText(this.getAppController(), "No handler", Toast.LENGTH_LONG).show();
		 	}
			
			break;
		
		case 1:
			// About
			WebContentPageController aboutPageController = new WebContentPageController(this);
			aboutPageController.setLocator("http://extranet.example/about.html");
			aboutPageController.show();
			break;
			
		case 2:
			// Version
			final Context context = this.getApplicationContext();
			final ApplicationInfo appInfo = context.getApplicationInfo();
			PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            
       		final StringBuilder sb = new StringBuilder();
			AlertDialog.Builder builder;
			// For a label "MyApp" and versionName "1.2", the message reads "MyApp\n Version 1.2";
			// if the package lookup fails, it ends after "Version ".
			sb.append(packageManager.getApplicationLabel(appInfo));
			sb.append("\n Version ");
			try {
				sb.append(packageManager.getPackageInfo(packageName, 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			builder = new AlertDialog.Builder(this.getAppController());
			// Unlike the logout dialog, this one can be dismissed with back, since it has no
			// buttons.
			builder.setMessage(sb.toString()).setCancelable(true);
			builder.create().show();

			break;
			
		case 3:
			// Help
			WebContentPageController helpPageController = new WebContentPageController(this);
			helpPageController.setLocator("file:///android_asset/HowTo.html");
			helpPageController.show();
			break;
			
		case 4:
			// Back to the splash screen
			Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
			getAppController().startActivity(intent);
			break;
		case 5:
			// The cache manager is a shared instance keyed on the application context, so clearing
			// it affects every page that reads through it.
			HttpCacheManager cacheManager = HttpCacheManager.getInstance(getApplicationContext());
			cacheManager.clearCache();
			Toast.makeText(getApplicationContext(), "Cache Cleared", Toast.LENGTH_SHORT).show();
			break;	
			
		default:
			Toast.makeText(getApplicationContext(), "onListItemClick: " + position, Toast.LENGTH_SHORT).show();
			break;
		}
	}

}
