/*
 * An ImageView that shows a bitmap fetched by HttpImageLoader and acts as its delegate. It shows
 * loadingImage while loading, the result when ready, and brokenImage on cancel, error or a null
 * result.
 */
package com.dalmevik.framework.android.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HttpImageView extends ImageView implements ImageLoaderDelegate {

	private HttpImageLoader loader;
	private Bitmap loadingImage;
	private Bitmap brokenImage;

	public HttpImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HttpImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HttpImageView(Context context) {
		super(context);
	}

	public Bitmap getLoadingImage() {
		return loadingImage;
	}

	public void setLoadingImage(Bitmap loadingImage) {
		this.loadingImage = loadingImage;
	}

	public Bitmap getBrokenImage() {
		return brokenImage;
	}

	public void setBrokenImage(Bitmap brokenImage) {
		this.brokenImage = brokenImage;
	}

	public void loadImage(String locator, Context context) {

		// Cancels any earlier request so its result cannot replace the newer one; the cancelled
		// loader still calls loaderCancelled on this view.
		if (loader != null) {
			loader.cancel(true);
		}

		loader = new HttpImageLoader(context);
		loader.setDelegate(this);
		loader.execute(locator);

	}

	@Override
	public void loaderStarted(Object loader) {
		// If no loading image was set, this clears the view.
		setImageBitmap(loadingImage);
	}

	@Override
	public void loaderImageReady(Object sender, Bitmap image, boolean fromCache) {

		if (image != null) {
			setImageBitmap(image);
		} else {
			setImageBitmap(brokenImage);
		}

	}

	@Override
	public void loaderCancelled(Object loader) {
		setImageBitmap(brokenImage);
	}

	@Override
	public void loaderError(Object loader, Throwable error) {
		setImageBitmap(brokenImage);
	}
}
