package com.dalmevik.framework.android.http.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalmevik.apps.homeprojects.AppTest;
import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.framework.android.xml.generic.GenericItem;
import com.dalmevik.framework.android.xml.generic.GenericItemLoader;
import com.dalmevik.framework.android.xml.generic.GenericItemLoaderDelegate;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HttpCacheTest extends AppTest {

    /** Loads the URL through the app's loader and answers whether its items came from the cache. */
    private static boolean loadFromCache(String url, boolean forceRefresh) {
        final Boolean[] fromCache = new Boolean[1];
        final boolean[] finished = new boolean[1];
        GenericItemLoader loader = new GenericItemLoader(RuntimeEnvironment.getApplication());
        loader.setForceRefresh(forceRefresh);
        loader.setListener(new GenericItemLoaderDelegate() {
            public void loaderStarted(Object sender) {
            }

            public void loaderCancelled(Object sender) {
            }

            public void loaderError(Object sender, Throwable error) {
                throw new AssertionError(error);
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
        File file = HttpCacheManager.getInstance(app).getCacheFile(url);
        assertEquals("localhost", file.getParentFile().getName());

        assertEquals(false, loadFromCache(url, false));
        assertTrue(file.exists());
        assertEquals(true, loadFromCache(url, false));
        assertEquals(false, loadFromCache(url, true));

        file.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        assertEquals(false, loadFromCache(url, false));
        assertNotEquals(url, HttpCacheManager.getInstance(app).getCacheFile(url + "x").getName());
    }
}
