/*
 * Taps the six rows of the More page in order on one MainActivity: support mail, about page,
 * version dialog, how-to page, back to the splash screen, and clearing the cache. Each later row
 * depends on the list still being reachable after the earlier ones. For that reason the about page
 * is left with back and the help page with close().
 */
package com.dalmevik.apps.homeprojects.page;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalmevik.apps.homeprojects.AppTest;
import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.apps.homeprojects.activity.MainActivity;
import com.dalmevik.apps.homeprojects.activity.SplashActivity;
import com.dalmevik.framework.android.http.cache.HttpCacheManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MorePageTest extends AppTest {

    @Test
    public void eachRowReachesItsAction() throws Exception {
        MainActivity main = startMain(MainActivity.PAGE_MORE);
        ViewGroup container = (ViewGroup) main.findViewById(R.id.contentView);
        // The More list is the page's root view, the first child of contentView.
        ListView list = (ListView) container.getChildAt(0);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Clear Cache", list.getAdapter().getItem(5));

        shadowOf(list).performItemClick(0);
        // The mail intent is wrapped as the EXTRA_INTENT of the started intent and must be
        // addressed to the email_support string alone.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {main.getString(R.string.email_support)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        shadowOf(list).performItemClick(1);
        WebView about = (WebView) container.getChildAt(0).findViewById(R.id.webContent);
        assertEquals("http://extranet.example/about.html", shadowOf(about).getLastLoadedUrl());
        // Back from the about page returns to MorePageController instead of finishing the
        // activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.getCurrentPage() instanceof MorePageController);
        assertFalse(main.isFinishing());

        shadowOf(list).performItemClick(2);
        assertEquals("Home Projects\n Version 1.0",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(list).performItemClick(3);
        WebView help = (WebView) container.getChildAt(0).findViewById(R.id.webContent);
        assertEquals("file:///android_asset/HowTo.html", shadowOf(help).getLastLoadedUrl());
        main.getCurrentPage().close();

        shadowOf(list).performItemClick(4);
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A cache file for the featured URL is created by hand so the clear has something to
        // delete. If the file already exists, createNewFile returns false and the assertion fails.
        File cached = HttpCacheManager.getInstance(main).getCacheFile(main.getString(R.string.HOME_URL) + "/featured");
        assertTrue(cached.createNewFile());
        shadowOf(list).performItemClick(5);
        assertEquals("Cache Cleared", ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
        // Besides that single file, the cache entry under getFileStreamPath must be gone too.
        assertFalse(main.getFileStreamPath("cache").exists());
    }
}
