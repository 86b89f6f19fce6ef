/*
 * Checks MainActivity and the application around it. The application class must set up the session
 * and HTTP cache singletons. The nav buttons, the options menu and the back key must move between
 * the page controllers. The how-to page must load its asset, and DetailPageController must display
 * the URI it was started with. Every test here extends AppTest, so the server is running even
 * where a test does not use it.
 */
package com.dalmevik.apps.homeprojects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalmevik.apps.homeprojects.activity.MainActivity;
import com.dalmevik.apps.homeprojects.page.CategoryListPageController;
import com.dalmevik.apps.homeprojects.page.DetailPageController;
import com.dalmevik.apps.homeprojects.page.FeaturedPageController;
import com.dalmevik.apps.homeprojects.page.MorePageController;
import com.dalmevik.framework.android.http.cache.HttpCacheManager;
import com.dalmevik.framework.android.session.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends AppTest {

    @Test
    public void applicationStartsTheSessionAndTheCache() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof HomeProjectsApplication);
        assertNotNull(UserSession.getInstance(app));
        assertNotNull(HttpCacheManager.getInstance(app));
    }

    @Test
    public void navButtonsMenuAndBackReachTheRegisteredPages() {
        MainActivity main = startMain(MainActivity.PAGE_FEATURED);
        assertTrue(main.getCurrentPage() instanceof FeaturedPageController);

        main.findViewById(R.id.btnMainNavSearch).performClick();
        assertTrue(main.getCurrentPage() instanceof CategoryListPageController);
        // The nav button for the shown page must be marked selected, not just have its page
        // swapped in.
        assertTrue(main.findViewById(R.id.btnMainNavSearch).isSelected());

        Menu menu = new RoboMenu(main);
        // Called directly on a RoboMenu so that the items the activity adds can be read back in
        // order.
        main.onPrepareOptionsMenu(menu);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals("[Home, Upload, Search, More]", titles.toString());
        // findItem looks the item up by id 3, not by position. That id must belong to the More
        // entry, as the next check requires.
        main.onOptionsItemSelected(menu.findItem(3));
        assertTrue(main.getCurrentPage() instanceof MorePageController);

        List<String> views = new ArrayList<String>();
        // Page views are read from the log under the GoogleAnalyticsTracker tag. containsAll
        // accepts extra messages and any order, but each of the three pages visited must have
        // logged its view.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
            views.add(item.msg);
        }
        assertTrue(views.toString(), views.containsAll(List.of("page view /featured", "page view /search", "page view /more")));

        // Even after three pages have been visited, back ends with the activity finishing.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void howToPageShowsTheHelpAsset() throws Exception {
        MainActivity main = startMain(MainActivity.PAGE_HOWTO);
        FrameLayout container = (FrameLayout) main.findViewById(R.id.contentView);
        // The shown page's view is the first child of contentView, and the WebView is found inside
        // it.
        WebView web = (WebView) container.getChildAt(0).findViewById(R.id.webContent);
        assertEquals("file:///android_asset/HowTo.html", shadowOf(web).getLastLoadedUrl());
        // Reads the asset itself to confirm that the file the WebView loaded exists and holds the
        // help text.
        String html = new String(main.getAssets().open("HowTo.html").readAllBytes(), "UTF-8");
        assertTrue(html.contains("How to use Home Projects"));
    }

    @Test
    public void detailPageControllerShowsTheUriItWasStartedWith() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8642/project/7"));
        // setClass points the intent at the controller as an activity while keeping the
        // ACTION_VIEW data URI.
        intent.setClass(RuntimeEnvironment.getApplication(), DetailPageController.class);
        DetailPageController page = Robolectric.buildActivity(DetailPageController.class, intent).setup().get();
        // The controller's content root holds one TextView, which is read as its first child.
        TextView text = (TextView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost:8642/project/7", text.getText().toString());
    }
}
