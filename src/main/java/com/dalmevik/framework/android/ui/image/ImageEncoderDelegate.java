/*
 * Callbacks ImageEncoder makes on the UI thread; each run ends in encoderFinished or encoderError,
 * not both.
 */
package com.dalmevik.framework.android.ui.image;

public interface ImageEncoderDelegate {
    public void encoderStarted(Object sender);
    public void encoderCancelled(Object sender);
    public void encoderFinished(Object sender);
    public void encoderError(Object sender, Throwable error);
}
