/*
 * Shows a list of summary items fetched from the page's locator URI and opens a detail page for
 * the item the user taps. loadView builds a ListView backed by a MappingListAdapter whose rules
 * bind item keys such as name, summary and tags to views in the summary_item layout. loadContent
 * starts a GenericItemLoader on the locator. The loader's callbacks clear the adapter, add each
 * item as it arrives, and finally reattach the adapter so the list redraws. The progress dialog is
 * created in loaderStarted and dismissed by whichever of the finished, error or cancelled
 * callbacks ends the load.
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

public class SummaryItemListPageController extends PageController implements GenericItemLoaderDelegate, AdapterView.OnItemClickListener {
    /**
     * Source of the list. It must be set before loadContent, which calls toString on it, and it
     * also decides in onItemClick whether detail pages are editable.
     */
    private Uri locator;
    private GenericItemLoader contentLoader;
    private ProgressDialog dialog;
    private MappingListAdapter listAdapter;
    private ListView listView;
    
    public Uri getLocator()  {
        return locator;
    }
    
    public void setLocator(Uri locator) {
        this.locator = locator;
    }
    
    public SummaryItemListPageController(PageController parent) {
        super(parent);
    }
    
    public SummaryItemListPageController(AppController appController, ViewGroup containerView) {
        super(appController, containerView);
    }
    
    public SummaryItemListPageController(PageController parent, ViewGroup containerView) {
        super(parent, containerView);
    }
    
    @Override
    protected void loadView() {
        super.loadView();
        
        // setup list using MappingListAdapter
        listAdapter = new MappingListAdapter(getAppController());
        listAdapter.setLayoutId(R.layout.summary_item);
        // Each rule maps a view id in summary_item to a key of the item map; imgPortrait takes the
        // cover image URL.
        listAdapter.setMappingRule(R.id.imgPortrait, "coverImageUrl");
        listAdapter.setMappingRule(R.id.lblTitle, "name");
        listAdapter.setMappingRule(R.id.lblSummary, "summary");
        listAdapter.setMappingRule(R.id.lblCredit, "contributor");
        listAdapter.setMappingRule(R.id.lblTags, "tags");
        
        listView = new ListView(getAppController());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        
        // The list itself becomes this page's view, and it stays empty until a load finishes.
        view = listView;
    }
    
    public void loadContent() {
        // load items with GenericItemLoader and publish items found to the MappingListAdapter
        contentLoader = new GenericItemLoader(getApplicationContext());
        contentLoader.setListener(this);
        contentLoader.execute(locator.toString());
    }
    
    public void loaderStarted(Object loader) {
        // The dialog exists only from here on, so the finished, error and cancelled callbacks
        // depend on this one having run first. Clearing the adapter drops items from any earlier
        // load.
        dialog = ProgressDialog.show(getAppController(), null, "Loading. Please wait...", true, false);
        listAdapter.clearItems();
    }
    
    public void loaderItemReady(Object loader, GenericItem item, boolean cached) {
        // addItem does not notify the list, so new rows appear only once loaderFinished reattaches
        // the adapter.
        listAdapter.addItem(item);
    }
    
    public void loaderFinished(Object loader, int itemCount) {
        // The check uses the adapter's count rather than itemCount, so the toast reflects what was
        // actually added.
        if (listAdapter.getCount() == 0) {
            // no data returned, show toast
            Toast.makeText(getApplicationContext(), "No results returned", Toast.LENGTH_LONG).show();
        }
        
        dialog.dismiss();
        // Setting the same adapter again makes the ListView re-read the count and the rows added
        // since loadView.
        listView.setAdapter(listAdapter);
    }
    
    public void loaderError(Object loader, Throwable error) {
        Toast.makeText(getApplicationContext(), "Error generated", Toast.LENGTH_LONG).show();
        
        dialog.dismiss();
    }
    
    public void loaderCancelled(Object loader) {
        Toast.makeText(getApplicationContext(), "Load cancelled", Toast.LENGTH_LONG).show();
        
        dialog.dismiss();
    }
    
    public void onItemClick(AdapterView<?> sender, View view, int position, long id) {
        // Ignores taps while the adapter holds no items, such as right after loaderStarted clears
        // it.
        if (listAdapter.getCount() > 0) {
            GenericItem item = (GenericItem) listAdapter.getItem(position);
            String nid = item.get("nid");
            // The detail URI is HOME_URL + DETAILS_URL + the item's nid; with a nid of 42 it ends
            // in DETAILS_URL followed by 42.
            Uri locator = Uri.parse(getResources().getString(R.string.HOME_URL) + 
                getResources().getString(R.string.DETAILS_URL) + nid);
            ProjectDetailPageController page = new ProjectDetailPageController(this);
            page.setLocator(locator);
            // Detail pages are editable only when this list was loaded from the user-project path,
            // that is, when its locator begins with HOME_URL followed by USER_PROJECT_URL.
            page.setEditable(this.locator.toString().startsWith(
                getResources().getString(R.string.HOME_URL) + getResources().getString(R.string.USER_PROJECT_URL)));
            page.show();
        }
    }
}
