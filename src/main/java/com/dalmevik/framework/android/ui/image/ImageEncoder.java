/*
 * Compresses one bitmap into a caller-supplied output stream on a background thread, using the
 * format and quality set beforehand, and reports to an ImageEncoderDelegate on the UI thread.
 * Failures, including a missing stream, are kept in error, so onPostExecute calls encoderError
 * instead of encoderFinished.
 */
package com.dalmevik.framework.android.ui.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.OutputStream;

public class ImageEncoder extends AsyncTask<Bitmap, Void, Void> {

    private Bitmap image;
    private OutputStream outputStream;
    private Throwable error;
    private Bitmap.CompressFormat format;
    private int quality;
    private ImageEncoderDelegate delegate;

    public ImageEncoderDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(ImageEncoderDelegate delegate) {
        this.delegate = delegate;
    }

    public Bitmap.CompressFormat getFormat() {
        return format;
    }

    public void setFormat(Bitmap.CompressFormat format) {
        this.format = format;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    protected void onPreExecute() {
        image = null;
        error = null;

        if (delegate != null) {
            delegate.encoderStarted(this);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (delegate != null) {
            delegate.encoderCancelled(this);
        }
    }

    @Override
    protected Void doInBackground(Bitmap... params) {

        image = params[0];

        // Without a stream, nothing is written and the missing stream is reported as the error.
        if (outputStream == null) {
            error = new Exception("Output stream is null");
        } else {

            try {
                // The stream is neither flushed nor closed here, so the caller keeps ownership of
                // it; quality runs from 0 to 100 and lossless formats ignore it.
                image.compress(format,
                               quality,
                               outputStream);
            } catch (Throwable t) {
                error = t;
            }

        }

        return null;

    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (delegate != null) {

            if (error != null) {
                delegate.encoderError(this, error);
            } else {
                delegate.encoderFinished(this);
            }

        }

    }
}
