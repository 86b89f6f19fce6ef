/*
 * Featured-items page: a Gallery of items loaded from HOME_URL + FEATURED_URL, a bar of indicator
 * dots, and next and previous buttons. loaderStarted clears the gallery, the dots and the buttons.
 * Each loaderItemReady adds one item and one dot, so the dot count tracks the item count.
 * Selecting an item by swipe or button runs updateIndicator, which lights the dot at the selected
 * position and enables each button only when a move in that direction exists. The progress dialog
 * opened in loaderStarted is closed by the finish, error or cancel callback.
 */
package com.dalmevik.apps.homeprojects.page;

import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.apps.homeprojects.view.FeaturedItemGalleryAdapter;
import com.dalmevik.framework.android.ui.AppController;
import com.dalmevik.framework.android.ui.PageController;
import com.dalmevik.framework.android.xml.generic.GenericItem;
import com.dalmevik.framework.android.xml.generic.GenericItemLoader;
import com.dalmevik.framework.android.xml.generic.GenericItemLoaderDelegate;

public class FeaturedPageController extends PageController implements GenericItemLoaderDelegate, View.OnClickListener {
	private Gallery gallery;
	private FeaturedItemGalleryAdapter galleryAdapter;
	private ImageButton btnNext, btnPrev;
	private ViewGroup indicatorBar;
	private ProgressDialog dialog;
	
	public FeaturedPageController(PageController parent){
		super(parent);
	}
	
	public FeaturedPageController(AppController controller, ViewGroup containerView) {
		super(controller, containerView);
	}

	protected void loadView(){
		super.loadView();
		
		// Inflated with no parent; the result is assigned to the inherited view field.
		view = View.inflate(getAppController(), R.layout.featured, null);
		
		//Setup gallery and adapter
		galleryAdapter = new FeaturedItemGalleryAdapter(getApplicationContext());
		// The adapter gets a detail page created as a child of this page.
		galleryAdapter.setDetailPage(new ProjectDetailPageController(this));
		gallery = (Gallery) view.findViewById(R.id.featuredGallery);
        gallery.setAdapter(galleryAdapter);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateIndicator();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Nothing really needs to happen when there's nothing selected
			}
		});

		btnNext = (ImageButton) view.findViewById(R.id.btnPageNext);
		btnNext.setOnClickListener(this);
		btnPrev = (ImageButton) view.findViewById(R.id.btnPagePrev);
		btnPrev.setOnClickListener(this);
		
		indicatorBar = (ViewGroup) view.findViewById(R.id.featuredPageIndicatorBar);
	}
	
	public void loadContent(){
		super.loadContent();
		
		//Initiate request to finish loading the rest of the content
        GenericItemLoader itemLoader = new GenericItemLoader(getApplicationContext());
		itemLoader.setListener(this);
		String featuredUrl = getResources().getString(R.string.HOME_URL) + getResources().getString(R.string.FEATURED_URL);
		itemLoader.execute(featuredUrl);
	}

	public void onClick(View v) {
		int position = gallery.getSelectedItemPosition();
		// The bounds checks keep the position in range. With 3 items at position 2, Next fails 3 <
		// 3, so the position stays 2 and setSelection(2) reselects the same item.
		if(v == btnNext && ( (position+1) < gallery.getCount() ) ) {
			position++;
		} else if(v == btnPrev && position > 0) {
			position--;
		}
		gallery.setSelection(position);
		gallery.invalidate();
		
		updateIndicator();
	}

	public void loaderStarted(Object sender) {
		// This dialog cannot be cancelled by the user, so only the later loader callbacks close
		// it.
		dialog = ProgressDialog.show(getAppController(), null, "Loading...", true, false);
		galleryAdapter.clearItems();
		// Removing the old dots keeps the child count equal to the item count once the new items
		// arrive.
		indicatorBar.removeAllViews();
		btnNext.setEnabled(false);
		btnPrev.setEnabled(false);
	}

	public void loaderItemReady(Object sender, GenericItem item, boolean fromCache) {
		galleryAdapter.addItem(item);
		// The adapter is set again after each addition so the gallery redraws with the new item.
		gallery.setAdapter(galleryAdapter);
		gallery.invalidate();
		
		ImageView indicator = new ImageView(getAppController());
		indicator.setImageResource(R.drawable.ic_page_indicator_off);
		indicatorBar.addView(indicator);
		
		updateIndicator();
	}

	public void loaderFinished(Object sender, int itemCount) {
		dialog.dismiss();
	}

	public void loaderError(Object sender, Throwable e) {
    	dialog.dismiss();
    	Toast.makeText(getAppController(), e.getMessage(), Toast.LENGTH_LONG).show();
	}

	public void loaderCancelled(Object sender) {
    	dialog.dismiss();
    	Toast.makeText(getAppController(), "Cancelled", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Lights the dot whose index equals the gallery position and dims all others. At position 1 of
	 * 3, dot 1 is on and both buttons are enabled. When nothing is selected, AdapterView reports
	 * -1, so no dot lights, Prev is disabled, and Next is enabled if any items exist.
	 */
	private void updateIndicator() {
		int position = gallery.getSelectedItemPosition();
		int size = gallery.getCount();
		ImageView indicator;
		for(int i = 0; i < indicatorBar.getChildCount(); i++) {
			indicator = (ImageView)indicatorBar.getChildAt(i);
			if(i == position) {
				indicator.setImageResource(R.drawable.ic_page_indicator_on);
			} else {
				indicator.setImageResource(R.drawable.ic_page_indicator_off);
			}
		}
		btnPrev.setEnabled(position > 0);
		btnNext.setEnabled((position+1) < size);
		indicatorBar.invalidate();
	}
}
