/*
 * A checked exception for failed image reads; the loaders wrap causes in it, or use it when a load
 * fails with no recorded cause.
 */
package com.dalmevik.framework.android.ui.image;

public class ImageLoaderException extends Exception {

	public ImageLoaderException() {
	}

	public ImageLoaderException(String detailMessage) {
		super(detailMessage);
	}

	public ImageLoaderException(Throwable throwable) {
		super(throwable);
	}

	public ImageLoaderException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
