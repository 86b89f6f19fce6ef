/*
 * Shows the list of categories and opens a result list for the one tapped. loadContent starts a
 * GenericItemLoader on HOME_URL + CATEGORIES_URL, and its delegate callbacks fill a
 * MappingListAdapter whose rows show each item's "name" field. loaderStarted opens a progress
 * dialog the user cannot cancel and clears old rows. loaderItemReady appends rows. loaderFinished,
 * loaderError and loaderCancelled each close the dialog. A tap reads the item's "tid" and shows a
 * SummaryItemListPageController as a child page of this one.
 */
package com.dalmevik.apps.homeprojects.page;

import android.app.ProgressDialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.apps.homeprojects.view.MappingListAdapter;
import com.dalmevik.framework.android.ui.AppController;
import com.dalmevik.framework.android.ui.PageController;
import com.dalmevik.framework.android.xml.generic.GenericItem;
import com.dalmevik.framework.android.xml.generic.GenericItemLoader;
import com.dalmevik.framework.android.xml.generic.GenericItemLoaderDelegate;

public class CategoryListPageController extends PageController implements GenericItemLoaderDelegate, AdapterView.OnItemClickListener {
	private ListView listView;
	private GenericItemLoader contentLoader;
	private MappingListAdapter listAdapter;
	private ProgressDialog dialog;
	
	public CategoryListPageController(AppController controller, ViewGroup containerView) {
		super(controller, containerView);
	}
	
	public CategoryListPageController(PageController parent){
		super(parent);
	}
	
	/**
	 * Builds the list in code and assigns it to the inherited view field as this page's content.
	 */
	protected void loadView(){
		super.loadView();
		
		listAdapter = new MappingListAdapter(getAppController());
		listAdapter.setLayoutId(R.layout.search_result);
		// Binds each item's "name" value to the R.id.name text view in the search_result layout.
		listAdapter.setMappingRule(R.id.name, "name");
		
		listView = new ListView(getAppController());
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		
		view = listView;
	}

	public void loadContent() {
		contentLoader = new GenericItemLoader(getApplicationContext());
        contentLoader.setListener(this);

        contentLoader.execute(getResources().getString(R.string.HOME_URL) + getResources().getString(R.string.CATEGORIES_URL));
	}

    public void loaderStarted(Object sender) {
    	// The dialog is created only here, so the finish, error and cancel callbacks that dismiss
    	// it rely on this call coming first.
    	dialog = ProgressDialog.show(getAppController(), null, "Loading. Please wait...", true, false);
    	listAdapter.clearItems();
    }
    
	public void loaderItemReady(Object sender, GenericItem item, boolean fromCache) {
		listAdapter.addItem(item);
	}

	public void loaderFinished(Object sender, int itemCount) {
    	// An empty result still dismisses the dialog; it only adds a toast.
    	if(listAdapter.getCount() == 0){
    		Toast.makeText(getApplicationContext(), "No results returned", Toast.LENGTH_LONG).show();
    	}
    	listView.setAdapter(listAdapter);
    	dialog.dismiss();
	}

	public void loaderError(Object sender, Throwable e) {
		Toast.makeText(getApplicationContext(), "Error generated", Toast.LENGTH_LONG).show();
		dialog.dismiss();
	}

	public void loaderCancelled(Object sender) {
		Toast.makeText(getApplicationContext(), "Load cancelled", Toast.LENGTH_LONG).show();
		dialog.dismiss();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The guard skips taps when the adapter holds no items.
		if(listAdapter.getCount() > 0) {
    		GenericItem data = (GenericItem) listAdapter.getItem(position);
    		String tid = data.get("tid");
    		// The tid is appended raw: tid "12" gives HOME_URL + BROWSE_URL + "12".
    		String url = getResources().getString(R.string.HOME_URL) + getResources().getString(R.string.BROWSE_URL) + tid; 
    		Uri locator = Uri.parse(url); 
	        SummaryItemListPageController page = new SummaryItemListPageController(this);
	        page.setLocator(locator);
	        page.show();
        }
	}
}
