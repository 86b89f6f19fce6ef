/*
 * Loads a bitmap from a content URI on a background thread, sized against maxWidth and maxHeight,
 * and reports the outcome to an ImageLoaderDelegate on the UI thread. The URI is opened twice.
 * First, calculateSampleSize reads only the bounds to pick a power-of-two subsample. Then
 * loadImage decodes at that subsample, and scaleImage resizes the result so its longer side
 * matches its limit. A failure in any step is kept in error and passed to loaderError; otherwise
 * loaderImageReady receives the bitmap with fromCache false.
 */
package com.dalmevik.framework.android.ui.image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ContentImageLoader extends AsyncTask<Uri, Void, Bitmap> {

    /**
     * Subsampling factor set by calculateSampleSize and read by loadImage; reset to 1 at the start
     * of each calculation.
     */
    private int sampleSize;
    private Uri locator;
    private Bitmap image;
    private Context context;
    private ImageLoaderDelegate delegate;
    /**
     * Both limits must be set above zero before execute; a zero makes the integer division in
     * calculateSampleSize throw, which ends as a loaderError.
     */
    private int maxWidth;
    private int maxHeight;
    private Throwable error;

    public ContentImageLoader(Context context) {
        this.context = context;
    }

    public ImageLoaderDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(ImageLoaderDelegate delegate) {
        this.delegate = delegate;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public Uri getLocator() {
        return locator;
    }

    @Override
    protected void onPreExecute() {
        image = null;
        error = null;
        // Cleared here, so getLocator returns null until the background step takes the first
        // parameter.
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
    protected Bitmap doInBackground(Uri... params) {

        locator = params[0];

        if (locator != null && !locator.equals("")) {

            try {

                // The order matters: the sample size must exist before decoding, and scaleImage
                // needs the decoded bitmap; a null decode makes scaleImage throw, which is caught
                // below as the error.
                calculateSampleSize();
                loadImage();
                scaleImage();

            } catch (Throwable t) {
                error = t;
                return null;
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

        // A non-null result wins over error; the last branch covers a null result with no recorded
        // error.
        if (delegate != null) {
            if (result != null) {
                delegate.loaderImageReady(this, result, false);
            } else if (error != null) {
                delegate.loaderError(this, error);
            } else {
                delegate.loaderError(this, new ImageLoaderException("Unable to load image"));
            }
        }
    }

    private void loadImage() throws ImageLoaderException {

        ContentResolver cr = context.getContentResolver();
        BitmapFactory.Options opts;
        InputStream is = null;

        try {

            is = cr.openInputStream(locator);

            opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize;

            image = BitmapFactory.decodeStream(is, null, opts);

        } catch (Exception e) {
            throw new ImageLoaderException("Error loading image", e);

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void calculateSampleSize() throws ImageLoaderException {

        ContentResolver cr = context.getContentResolver();
        BitmapFactory.Options opts;
        InputStream is = null;
        int srcWidth;
        int srcHeight;
        int scale;
        int scaleX;
        int scaleY;

        sampleSize = 1;

        try {

            is = cr.openInputStream(locator);

            opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(is, null, opts);

            srcWidth = opts.outWidth;
            srcHeight = opts.outHeight;

            Log.d(getClass().getName(), "source size: " + srcWidth + "," + srcHeight);
            scaleX = Math.max(1, srcWidth / maxWidth);
            scaleY = Math.max(1, srcHeight / maxHeight);
            scale = Math.max(scaleX, scaleY);

            // Picks the largest power of two below scale, leaving 1 when scale is 1 or 2. For a
            // 4000 by 3000 source with limits of 1000 by 1000, scaleX is 4, scaleY is 3 and scale
            // is 4; the loop sets 1 then 2, so decoding yields 2000 by 1500.
            for (int i = 1; i < scale; i *= 2) {
                sampleSize = i;
            }

            Log.d(getClass().getName(), "sampleSize: " + sampleSize);

        } catch (Exception e) {
            throw new ImageLoaderException("Error calculating sample size", e);

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void scaleImage() {

        boolean isLandscape;
        float imgWidth = image.getWidth();
        float imgHeight = image.getHeight();
        float scale;

        isLandscape = imgWidth > imgHeight;

        // The longer side is matched to its limit, and square images use the height. In the
        // example above, 2000 by 1500 is landscape, scale is 0.5 and the result is 1000 by 750; a
        // smaller source is enlarged the same way.
        if (isLandscape) {
            scale = maxWidth / imgWidth;
        } else {
            scale = maxHeight / imgHeight;
        }

        image = Bitmap.createScaledBitmap(image,
                                          (int) (imgWidth * scale),
                                          (int) (imgHeight * scale),
                                          false);

    }
}
