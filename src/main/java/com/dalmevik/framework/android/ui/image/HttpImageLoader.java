/*
 * Fetches an image over HTTP on a background thread, optionally through an on-disk cache from
 * HttpCacheManager, and reports to an ImageLoaderDelegate on the UI thread. doInBackground makes
 * the locator absolute, then tries the cache first and the network second, or the reverse when
 * forceRefresh is set. loadCache and loadHttp share the image, cacheFile, fromCache and error
 * fields. A bitmap decoded from the network is written back to the cache as PNG, and the delegate
 * gets the bitmap with the fromCache flag, the recorded exception, or a generic
 * ImageLoaderException.
 */
package com.dalmevik.framework.android.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;

import com.dalmevik.framework.android.http.cache.HttpCacheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Asynchronously loads an image over HTTP and reports the result to an ImageLoaderDelegate.
 * <p/>
 * Relative locators are resolved against the app's server. When a cache manager is available,
 * images are read from and written to the cache; cached images older than a day are reloaded.
 */
public class HttpImageLoader extends AsyncTask<String, Void, Bitmap> {

    private HttpCacheManager cacheManager;
    private boolean cacheEnabled;
    private boolean forceRefresh;
    private long maxCacheDuration;
    private boolean fromCache;
    private File cacheFile;
    private Bitmap image;
    private String locator;
    private Exception error;
    private ImageLoaderDelegate delegate;

    public HttpImageLoader(Context context) {
        cacheManager = HttpCacheManager.getInstance(context);
        // Caching is off when no cache manager is returned, and loadCache is then never called.
        cacheEnabled = cacheManager != null;
        forceRefresh = false;
        // Cache files this old or older are not used.
        maxCacheDuration = DateUtils.DAY_IN_MILLIS;
    }

    public ImageLoaderDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(ImageLoaderDelegate delegate) {
        this.delegate = delegate;
    }

    public String getLocator() {
        return locator;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    @Override
    protected void onPreExecute() {
        image = null;
        error = null;
        locator = null;

        if (delegate != null) {
            delegate.loaderStarted(this);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (delegate != null) {
            delegate.loaderCancelled(this);
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {

        locator = params[0];

        if (locator != null && !locator.equals("")) {

            // make absolute
            if (locator.startsWith("/")) {
                // A locator with a leading slash is appended to the server host as it is, and any
                // other non-HTTP locator gets a slash in between, so "/img/a.png" and "img/a.png"
                // end up at the same address.
                locator = "http://app-server.example" + locator;
            } else if (!locator.startsWith("http://") && !locator.startsWith("https://")) {
                locator = "http://app-server.example/" + locator;
            }

            // Without forceRefresh, a fresh cache file avoids the network; with it, the network is
            // tried first and a still-fresh cache file serves only as a fallback when that fails.
            if (cacheEnabled && !forceRefresh) {
                loadCache();
                if (image == null) {
                    loadHttp();
                }
            } else {
                loadHttp();
                if (image == null && cacheEnabled) {
                    loadCache();
                }
            }

            return image;

        } else {

            error = new Exception("Locator is null or empty");
            return null;

        }

    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);

        if (delegate != null) {
            if (result != null) {
                delegate.loaderImageReady(this, result, fromCache);
            } else if (error != null) {
                delegate.loaderError(this, error);
            } else {
                delegate.loaderError(this, new ImageLoaderException("Unable to load image"));
            }
        }
    }

    private void loadCache() {

        cacheFile = cacheManager.getCacheFile(locator);

        // A file is used only while its age is below maxCacheDuration; one written 25 hours ago is
        // skipped, so the network is used instead.
        if (cacheFile != null && cacheFile.exists()
                && System.currentTimeMillis() - cacheFile.lastModified() < maxCacheDuration) {
            image = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            fromCache = image != null;
        }

    }

    private void loadHttp() {

        HttpClient client;
        HttpGet method;
        HttpResponse response;
        InputStream is;
        FileOutputStream os;

        try {

            client = new DefaultHttpClient();
            method = new HttpGet(locator);
            response = client.execute(method);
            is = response.getEntity().getContent();

            image = BitmapFactory.decodeStream(is);
            is.close();

            // Only a decoded image is cached.
            if (cacheEnabled && image != null) {

                // Reuses the file found by an earlier loadCache, so a stale entry is overwritten
                // in place.
                if (cacheFile == null) {
                    cacheFile = cacheManager.getCacheFile(locator);
                }

                try {
                    cacheFile.createNewFile();
                    os = new FileOutputStream(cacheFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w(getClass().getName(), "Unable to write cache file: " + cacheFile.getAbsolutePath());
                    // The decoded image stays set, so a failed cache write still delivers the
                    // bitmap.
                    return;
                }

                image.compress(Bitmap.CompressFormat.PNG, 90, os);
                os.close();
            }

        } catch (Exception e) {
            // Any failure is kept for loaderError, but if the bitmap was already decoded,
            // onPostExecute still reports it as ready.
            error = e;
        }

    }

}
