/*
 * Supplies gallery views for featured items, each showing a cover image, title, description,
 * contributor, tags and a button. Cover images load through one ImageViewLoader per position, kept
 * in a map so each position's image is fetched once and reused when the view scrolls back. Each
 * view carries its position plus one as its id, which lets getView detach the loader of the
 * position a recycled view showed before. Taps on the cover or the button read the item's nid from
 * a tag and open the shared detail page on the details URL for that item.
 */
package com.dalmevik.apps.homeprojects.view;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.apps.homeprojects.page.ProjectDetailPageController;
import com.dalmevik.framework.android.ui.ImageViewLoader;
import com.dalmevik.framework.android.xml.generic.GenericItem;

import java.util.ArrayList;
import java.util.HashMap;

public class FeaturedItemGalleryAdapter extends BaseAdapter implements View.OnClickListener {
    private ArrayList<GenericItem> items;
    private Context context;
    /**
     * Keyed by position, not by item. clearItems drops these loaders with the items.
     */
    private HashMap<Integer, ImageViewLoader> imageLoaders;
    /**
     * Opened by onClick; taps do nothing until it is set.
     */
    private ProjectDetailPageController detailPage;
    
    public FeaturedItemGalleryAdapter(Context context) {
        this.context = context;
        items = new ArrayList<GenericItem>();
        imageLoaders = new HashMap<Integer, ImageViewLoader>();
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Ids run from 1, matching the position + 1 stored as each view's id.
        return pos + 1;
    }
    
    public void setDetailPage(ProjectDetailPageController detailPage) {
        this.detailPage = detailPage;
    }
    
    public ProjectDetailPageController getDetailPage() {
        return detailPage;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        
        if (convertView == null) {
            v = View.inflate(context, R.layout.featured_item, null);
        } else {
            v = convertView;
            
            // detach the recycled view from the ImageViewLoader of its previous position
            int oldPosition = v.getId() - 1;
            ImageViewLoader oldImageLoader = imageLoaders.get(oldPosition);
            if (oldImageLoader != null) {
             oldImageLoader.setView(null);
            }
        }
        
        // get item
        GenericItem item = items.get(position);
        
        // update property values
        v.setId(position + 1);

        // update cover image view
        ImageView imgCover = (ImageView) v.findViewById(R.id.imgFeaturedItemCover);
        // A loader is created and started only the first time a position is shown; later calls
        // reuse it, whether or not its download has finished.
        ImageViewLoader imageLoader = imageLoaders.get(position);
        if (imageLoader == null) {
            imageLoader = new ImageViewLoader(context);
            imageLoaders.put(position, imageLoader);
            imageLoader.execute(item.get("coverImageUrl"));
        }
        // Binding the view before setting the bitmap lets a finished download show at once, and
        // lets a pending one fill the view later.
        imageLoader.setView(imgCover);
        imgCover.setImageBitmap(imageLoader.getImage());
        imgCover.setClickable(true);
        imgCover.setOnClickListener(this);
        // The nid is stored under the btn_favorite_tag key, so onClick can build the details URL
        // from either the cover or the button.
        imgCover.setTag(R.string.btn_favorite_tag, item.get("nid"));
        
        // set title
        TextView lblTitle = (TextView) v.findViewById(R.id.lblFeaturedItemTitle);
        lblTitle.setText(item.get("name"));
        
        // set description
        String description = item.get("description");
        // Newlines become spaces so the body reads as running text. The description must be
        // present, since unlike contributor and tags it has no fallback.
        description = description.replace("\n", " ");
        
        TextView lblBody = (TextView) v.findViewById(R.id.lblFeaturedItemBody);
        lblBody.setText(description);
        
        // set credits
        TextView lblCredits = (TextView) v.findViewById(R.id.lblFeaturedItemCredits);
        // A missing contributor shows as "Contributed by Anonymous", and missing tags show as
        // "Tags: (None)".
        lblCredits.setText("Contributed by "  + (item.get("contributor") == null ? "Anonymous" : item.get("contributor")));
        
        // set tags
        TextView lblTags = (TextView) v.findViewById(R.id.lblFeaturedItemTags);
        lblTags.setText("Tags: " + (item.get("tags") == null ? "(None)" : item.get("tags")));
        
        // setup TapToView button
        Button tapToViewButton = (Button) v.findViewById(R.id.btnTapToView);
        tapToViewButton.setTag(R.string.btn_favorite_tag, item.get("nid"));
        tapToViewButton.setOnClickListener(this);
        
        return v;
    }
    
    public void addItem(GenericItem item) {
        items.add(item);
    }
    
    public void clearItems() {
        items.clear();
        // a loader still running must not set its old cover into a view of the new items
        for (ImageViewLoader imageLoader : imageLoaders.values()) {
            imageLoader.setView(null);
        }
        imageLoaders.clear();
    }

    @Override
    public void onClick(View sender) {
        // The tag holds the nid, so the URL is HOME_URL + DETAILS_URL + nid; a nid of 42 appends
        // 42 to DETAILS_URL.
        String locator = context.getString(R.string.HOME_URL) + context.getString(R.string.DETAILS_URL) + 
            sender.getTag(R.string.btn_favorite_tag);
        
        // The same detail page is reused for every tap, with only its locator changed.
        if (detailPage != null) {
            detailPage.setLocator(Uri.parse(locator));
            detailPage.show();
        }
    }
}
