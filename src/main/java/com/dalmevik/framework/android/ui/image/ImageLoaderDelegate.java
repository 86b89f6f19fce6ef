/*
 * Adds to LoaderDelegate the success callback, which carries the bitmap and whether it came from
 * cache.
 */
package com.dalmevik.framework.android.ui.image;

import android.graphics.Bitmap;

import com.dalmevik.framework.android.util.LoaderDelegate;

public interface ImageLoaderDelegate extends LoaderDelegate {

	void loaderImageReady(Object loader, Bitmap image, boolean fromCache);

}
