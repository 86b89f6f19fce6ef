/*
 * Background task that fetches an XML document over HTTP or from a file cache, parses it with
 * GenericItemHandler, and passes each parsed item to a GenericItemLoaderDelegate on the UI thread.
 * A locator that starts with a slash or has no http or https scheme is resolved against a fixed
 * host. With caching on and no forced refresh, a fresh cache file is tried first and HTTP is the
 * fallback; otherwise HTTP comes first and the cache is the fallback. A good HTTP body is copied
 * into the cache file and then parsed from that file. The handler calls back into fireItemReady
 * and setError.
 */
package com.dalmevik.framework.android.xml.generic;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;

import com.dalmevik.framework.android.http.cache.HttpCacheManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class GenericItemLoader extends AsyncTask<String, GenericItem, Integer> {

    /**
     * True only when a cache manager exists and no form data is set; turned off after a failed
     * cache write.
     */
    private boolean cacheEnabled;

    /**
     * Stream being parsed, from HTTP or a cache file; null means no source was obtained.
     */
    private InputStream inputStream;

    private GenericItemLoaderDelegate listener;

    /**
     * Items delivered so far in this run, returned as the task result.
     */
    private int resultCount;

    /**
     * Last failure from the request, cache write, parse or an error element; a later failure
     * replaces an earlier one.
     */
    private Throwable error;

    /**
     * Body for a POST request; when null a GET is sent.
     */
    private HttpEntity formData;

    private HttpCacheManager cacheManager;

    /**
     * Cache file for the locator, looked up by whichever load path runs first.
     */
    private File cacheFile;

    /**
     * Absolute URL once doInBackground resolves the parameter; it is also the cache key.
     */
    private String locator;

    private boolean forceRefresh;

    /**
     * Cache files older than this are ignored; the context constructor sets one day.
     */
    private long maxCacheDuration;

    /**
     * Set once data comes from the cache, and passed with every item callback.
     */
    private boolean fromCache;

    public GenericItemLoader() {
        // Without a context there is no cache manager, so only HTTP is used.
        cacheEnabled = false;
    }

    public GenericItemLoader(Context context) {
        cacheManager = HttpCacheManager.getInstance(context);
        // When no manager is returned, every request goes straight to HTTP with no cache fallback.
        cacheEnabled = (cacheManager != null);

        forceRefresh = false;
        maxCacheDuration = DateUtils.DAY_IN_MILLIS;
    }

    /**
     * @return the listener
     */
    public GenericItemLoaderDelegate getListener() {
        return listener;
    }

    /**
     * @param listener
     *            the listener to set
     */
    public void setListener(GenericItemLoaderDelegate listener) {
        this.listener = listener;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    void setError(Exception ex) {
        this.error = ex;
    }

    public void setFormData(HttpEntity data) {
        this.formData = data;
        // POST responses are never cached, so setting form data turns caching off; clearing it
        // later does not turn caching back on.
        if (data != null)
            cacheEnabled = false;
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        // The count restarts for every run before the listener hears of the start.
        this.resultCount = 0;
        if (listener != null)
            listener.loaderStarted(this);
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Only the first parameter is used.
        locator = params[0];
        Integer results = null;

        // A missing locator returns null without any request, which onPostExecute reports as an
        // error.
        if (locator == null || locator.equals("")) {
            this.error = new Exception("Locator is null or empty");

        } else {

            // prepend the HOST if its a local request
            if (locator.startsWith("/"))
                locator = "http://api.example" + locator;
            else if (!locator.startsWith("http://") && !locator.startsWith("https://"))
                locator = "http://api.example/" + locator;

            // when cache is enabled, check the cache first if we aren't doing
            // a force refresh.
            if (cacheEnabled && !forceRefresh) {
                // Leaves inputStream null unless the file is younger than maxCacheDuration.
                loadCache();

                // if data was not read from the cache, do the HTTP request
                if (inputStream == null)
                    loadHttp();

            } else {
                // do the HTTP request
                loadHttp();

                // if something bad happened during the HTTP request, try to
                // read
                // data from the cache.
                if (inputStream == null && cacheManager != null)
                    loadCache();
            }

            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // GenericItemHandler matches on localName, which a parser fills only with namespaces on.
            parserFactory.setNamespaceAware(true);
            // with nothing to read, the error of the request stands
            if (inputStream != null) {
                try {
                    SAXParser parser = parserFactory.newSAXParser();
                    GenericItemHandler handler = new GenericItemHandler(this);
                    // Parsing runs on this background thread, and items reach the listener through
                    // publishProgress while it proceeds.
                    parser.parse(inputStream, handler);

                } catch (Exception ex) {
                    // Items published before a parse failure are kept and still counted.
                    this.error = ex;
                } finally {
                    close(inputStream);
                }
            }

            // The count is returned even when an error was recorded, so a partial result still
            // counts as finished.
            results = resultCount;
        }

        return results;
    }

    @Override
    protected void onProgressUpdate(GenericItem... values) {
        for (GenericItem item : values)
            if (listener != null)
                listener.loaderItemReady(this, item, fromCache);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // An error is reported only when nothing was delivered: an error with 3 items gives
        // loaderFinished(3), while an error with 0 items or a null result gives loaderError.
        if (listener != null)
            if ((error != null) && (result == null || result == 0))
                listener.loaderError(this, error);

            else
                listener.loaderFinished(this, result);
    }

    void fireItemReady(GenericItem item) {
        // The count is raised before publishing so the final total matches the items sent.
        this.resultCount++;
        publishProgress(item);
    }

    /**
     * Load data from the Internet
     */
    private void loadHttp() {

        // create an HTTP request to the parameter url
        try {

            // A new client is created on every call, including the retry after a failed cache
            // write.
            HttpClient http = new DefaultHttpClient();
            HttpResponse response;

            // if no values, just download the page
            if (formData == null) {
                HttpGet get = new HttpGet(locator);
                response = http.execute(get);
            }

            // if params passed in, create a POST request
            else {
                HttpPost post = new HttpPost(locator);
                post.setEntity(formData);
                response = http.execute(post);
            }

            // get an input stream to the contents; an error answer is neither read nor cached
            if (response.getStatusLine().getStatusCode() >= 300) {
                // The status line becomes the recorded error, so for example a 404 answer leaves
                // inputStream null.
                response.getEntity().consumeContent();
                throw new Exception(response.getStatusLine().toString());
            }
            inputStream = response.getEntity().getContent();
        } catch (Exception ex) {
            // Any failure leaves inputStream null, so the caller can fall back to the cache.
            error = ex;
        }

        // if caching is enabled, save a local cache of the request
        if (cacheEnabled && inputStream != null) {
            // loadCache may already have looked up the file for this locator.
            if (cacheFile == null)
                cacheFile = cacheManager.getCacheFile(locator);

            FileOutputStream fos = null;
            try {
                cacheFile.createNewFile();
                fos = new FileOutputStream(cacheFile);
                // Copies the body in 256-byte chunks until read returns -1.
                byte[] bfr = new byte[256];
                int bCount = 0;
                while (bCount >= 0) {
                    bCount = inputStream.read(bfr);
                    if (bCount > 0)
                        fos.write(bfr, 0, bCount);
                }
                fos.close();
                // The network stream has been read to the end, so it is closed and replaced by a
                // stream over the file just written.
                close(inputStream);

                // and reset the input stream to parse from cache
                inputStream = new FileInputStream(cacheFile);

            } catch (Exception ex) {
                error = ex;
                // Caching is turned off before the retry so the recursive call cannot attempt
                // another cache write.
                cacheEnabled = false;
                // a partial copy must not pass for a fresh cache
                close(fos);
                close(inputStream);
                inputStream = null;
                if (cacheFile != null)
                    cacheFile.delete();

                // try to request from HTTP server without caching anything
                loadHttp();
            }
        }
    }

    /**
     * Read cache data from the local device.
     */
    private void loadCache() {
        // This lookup also feeds a later write in loadHttp. With the default one day, a file
        // written 25 hours ago is skipped.
        cacheFile = cacheManager.getCacheFile(locator);

        // check that the file is not older than the maximum cache duration
        if ((cacheFile != null) && (cacheFile.exists())
                && (System.currentTimeMillis() - cacheFile.lastModified() < maxCacheDuration)) {
            try {
                inputStream = new FileInputStream(cacheFile);
                fromCache = true;

            } catch (FileNotFoundException ex) {
                // A file that cannot be opened is only logged; inputStream stays null so the
                // caller falls back to HTTP.
                Log.w(getClass().getName(), "Error reading cache file: " + cacheFile.getAbsolutePath());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Closes a possibly null stream and ignores any IOException.
     */
    private static void close(Closeable stream) {
        try {
            if (stream != null)
                stream.close();
        } catch (IOException ex) {
            // the stream is done with either way
        }
    }
}
