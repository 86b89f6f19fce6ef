/*
 * Checks the featured page against the three featured projects the server returns. It covers one
 * indicator dot per item, which dot is lit, and whether prev and next are enabled as the selection
 * moves. It also checks that tapping an item opens its project detail. A second test drives
 * FeaturedItemGalleryAdapter on its own to check that a recycled row shows the cover of the item
 * it now holds.
 */
package com.dalmevik.apps.homeprojects.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmevik.apps.homeprojects.AppTest;
import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.apps.homeprojects.activity.MainActivity;
import com.dalmevik.apps.homeprojects.view.FeaturedItemGalleryAdapter;
import com.dalmevik.framework.android.xml.generic.GenericItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FeaturedPageTest extends AppTest {

    /**
     * Returns the index of the last child whose drawable was made from ic_page_indicator_on, or -1
     * if none is lit. For example, dots that are off, on, off give 1.
     */
    private static int litDot(ViewGroup bar) {
        int lit = -1;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (shadowOf(((ImageView) bar.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.ic_page_indicator_on) {
                lit = i;
            }
        }
        return lit;
    }

    @Test
    public void showsTheFeaturedProjectsWithADotEachAndMovesThroughThem() {
        MainActivity main = startMain(MainActivity.PAGE_FEATURED);
        Gallery gallery = (Gallery) main.findViewById(R.id.featuredGallery);
        ViewGroup dots = (ViewGroup) main.findViewById(R.id.featuredPageIndicatorBar);
        View prev = main.findViewById(R.id.btnPagePrev);
        View next = main.findViewById(R.id.btnPageNext);
        // The gallery fills from a background load, so the dots are checked only after all three
        // items are in.
        waitFor("featured items", () -> gallery.getCount() == 3);

        assertEquals(3, dots.getChildCount());
        assertEquals(0, litDot(dots));
        assertFalse(prev.isEnabled());
        assertTrue(next.isEnabled());

        next.performClick();
        // Two steps from item 0 reach the last item, 2, so next becomes disabled and prev enabled.
        next.performClick();
        assertEquals(2, litDot(dots));
        assertTrue(prev.isEnabled());
        assertFalse(next.isEnabled());
        // A third click at the end leaves the selection at 2.
        next.performClick();
        assertEquals(2, gallery.getSelectedItemPosition());
        prev.performClick();
        assertEquals(1, litDot(dots));

        // With no recycled view passed in, getView builds a fresh row for item 1, whose button is
        // then clicked as a user would.
        View item = gallery.getAdapter().getView(1, null, gallery);
        assertEquals("Walk-in Shower", ((TextView) item.findViewById(R.id.lblFeaturedItemTitle)).getText().toString());
        item.findViewById(R.id.btnTapToView).performClick();
        assertTrue(main.getCurrentPage() instanceof ProjectDetailPageController);
        TextView name = (TextView) main.findViewById(R.id.nameLabel);
        waitFor("project detail", () -> name.getText().toString().equals("Walk-in Shower"));
    }

    private static GenericItem featured(String nid, String photo) {
        GenericItem item = new GenericItem();
        item.put("nid", nid);
        item.put("description", "");
        // The cover URL points at the server under HOME_URL, so the adapter loads it as it would
        // any cover.
        item.put("coverImageUrl", RuntimeEnvironment.getApplication().getString(R.string.HOME_URL) + "/photos/" + photo + ".png");
        return item;
    }

    @Test
    public void newItemsAfterAClearShowTheirOwnCovers() {
        FeaturedItemGalleryAdapter adapter = new FeaturedItemGalleryAdapter(RuntimeEnvironment.getApplication());
        adapter.addItem(featured("7", "71"));
        // This view, built for item 7, is passed back below as the recycled view for item 8. That
        // reuse is the case under test.
        View view = adapter.getView(0, null, null);
        adapter.clearItems();
        adapter.addItem(featured("8", "81"));
        ImageView cover = (ImageView) adapter.getView(0, view, null).findViewById(R.id.imgFeaturedItemCover);
        waitFor("the new item's cover", () -> {
            Bitmap shown = ((BitmapDrawable) cover.getDrawable()).getBitmap();
            // Passes only when the ImageView's drawable is 320 pixels wide and its top-left pixel
            // equals the expected color.
            return shown.getWidth() == 320 && shown.getPixel(0, 0) == 0xff4fc3f7;
        });
    }
}
