/*
 * Checks the HTTP cache behind the app's loaders: per-URL cache files kept in a folder named after
 * the host, a freshness limit of one day, forced refreshes, errors that leave no file, and image
 * loads. loadFromCache runs a GenericItemLoader to completion and returns the cached flag it last
 * reported, or the error it got. loadImage does the same for HttpImageLoader and returns the
 * bitmap.
 */
package com.dalmevik.framework.android.http.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalmevik.apps.homeprojects.AppTest;
import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.framework.android.ui.image.HttpImageLoader;
import com.dalmevik.framework.android.ui.image.ImageLoaderDelegate;
import com.dalmevik.framework.android.xml.generic.GenericItem;
import com.dalmevik.framework.android.xml.generic.GenericItemLoader;
import com.dalmevik.framework.android.xml.generic.GenericItemLoaderDelegate;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HttpCacheTest extends AppTest {

    /** Loads the URL through the app's loader and answers whether its items came from the cache, or its error. */
    private static Object loadFromCache(String url, boolean forceRefresh) {
        // One-element arrays let the anonymous delegate write results that the enclosing method
        // reads after the wait. With several items, the last item's flag wins. The result stays
        // null if no item and no error arrives.
        final Object[] fromCache = new Object[1];
        final boolean[] finished = new boolean[1];
        GenericItemLoader loader = new GenericItemLoader(RuntimeEnvironment.getApplication());
        loader.setForceRefresh(forceRefresh);
        loader.setListener(new GenericItemLoaderDelegate() {
            public void loaderStarted(Object sender) {
            }

            public void loaderCancelled(Object sender) {
            }

            public void loaderError(Object sender, Throwable error) {
                // An error also marks the load finished; otherwise the wait would never end on a
                // failed load.
                fromCache[0] = error;
                finished[0] = true;
            }

            public void loaderItemReady(Object sender, GenericItem item, boolean cached) {
                fromCache[0] = cached;
            }

            public void loaderFinished(Object sender, int count) {
                finished[0] = true;
            }
        });
        loader.execute(url);
        waitFor("load of " + url, () -> finished[0]);
        return fromCache[0];
    }

    @Test
    public void answersAreCachedForADayUnlessARefreshIsForced() {
        Context app = RuntimeEnvironment.getApplication();
        String url = app.getString(R.string.HOME_URL) + app.getString(R.string.CATEGORIES_URL);
        // getCacheFile only works out the path. The parent folder is named after the URL's host,
        // here "localhost".
        File file = HttpCacheManager.getInstance(app).getCacheFile(url);
        assertEquals("localhost", file.getParentFile().getName());

        // The first load comes from the network (false) and writes the file. The second is served
        // from the file (true). A forced refresh goes to the network again.
        assertEquals(false, loadFromCache(url, false));
        assertTrue(file.exists());
        assertEquals(true, loadFromCache(url, false));
        assertEquals(false, loadFromCache(url, true));

        // Setting the file's time 25 hours back puts it past the one-day limit, so the next load
        // that is not forced is fetched again.
        file.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        assertEquals(false, loadFromCache(url, false));
        // The cache file name is not the URL itself, as the check on the "x"-suffixed URL shows.
        assertNotEquals(url, HttpCacheManager.getInstance(app).getCacheFile(url + "x").getName());
    }

    @Test
    public void failedAnswersAreNotCachedAndLeaveTheCacheAsItWas() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String missing = app.getString(R.string.HOME_URL) + app.getString(R.string.DETAILS_URL) + "none";
        // A DETAILS_URL request for "none" fails. The error comes back and no cache file is
        // written.
        assertTrue(loadFromCache(missing, false) instanceof Throwable);
        assertFalse(HttpCacheManager.getInstance(app).getCacheFile(missing).exists());

        // Nothing listens on port 1: the refresh fails and the cached answer is read unchanged.
        String unreachable = "http://localhost:1" + app.getString(R.string.CATEGORIES_URL);
        File file = HttpCacheManager.getInstance(app).getCacheFile(unreachable);
        String cached = "<output><list><item type=\"category\" tid=\"1\"/></list></output>";
        // Seeds the cache file of an unreachable URL with a one-item answer, so the only source
        // for the forced load is the cache.
        Files.write(file.toPath(), cached.getBytes(StandardCharsets.UTF_8));
        assertEquals(true, loadFromCache(unreachable, true));
        assertEquals(cached, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static Bitmap loadImage(String url) {
        final Bitmap[] image = new Bitmap[1];
        HttpImageLoader loader = new HttpImageLoader(RuntimeEnvironment.getApplication());
        loader.setDelegate(new ImageLoaderDelegate() {
            public void loaderStarted(Object sender) {
            }

            public void loaderCancelled(Object sender) {
            }

            // Any load error fails the test, so a missing image cannot be mistaken for a slow one.
            public void loaderError(Object sender, Throwable error) {
                throw new AssertionError(error);
            }

            public void loaderImageReady(Object sender, Bitmap bitmap, boolean fromCache) {
                image[0] = bitmap;
            }
        });
        loader.execute(url);
        waitFor("image " + url, () -> image[0] != null);
        return image[0];
    }

    @Test
    public void imagesLoadOverHttpsAndWithoutAHostCacheFolder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An https Graph picture URL loads, at 50 pixels wide.
        assertEquals(50, loadImage("https://graph.facebook.com/100/picture").getWidth());

        File cache = app.getFileStreamPath("cache");
        cache.mkdirs();
        // A plain file named "localhost" now sits where the host's cache folder would go, yet the
        // 320-pixel-wide image must still load.
        assertTrue(new File(cache, "localhost").createNewFile());
        assertEquals(320, loadImage(app.getString(R.string.HOME_URL) + "/photos/71.png").getWidth());
    }
}
