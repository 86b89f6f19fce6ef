package com.dalmevik.framework.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * <p>A page whose view is shown inside a container view of the AppController.</p>
 * <p>
 * If an OnShowListener is set, it is notified each time the page is shown.
 */
public class PageController {

	private AppController appController;
	private ViewGroup containerView;
	private PageController parent;
	private OnCloseListener onCloseListener;
	private OnShowListener onShowListener;

	/**
	 * Created by loadView on the first show and kept, so later shows reuse the same view.
	 */
	protected View view;

	public PageController(AppController appController,
	                      ViewGroup containerView) {
		this.appController = appController;
		this.containerView = containerView;
		parent = null;
	}

	/**
	 * A child page shares its parent's AppController; close() shows the parent again.
	 */
	public PageController(PageController parent,
	                      ViewGroup containerView) {
		this.appController = parent.appController;
		this.containerView = containerView;
		this.parent = parent;
	}

	public PageController(PageController parent) {
		this.appController = parent.appController;
		this.containerView = parent.containerView;
		this.parent = parent;
	}

	public final AppController getAppController() {
		return appController;
	}

	public final ViewGroup getContainerView() {
		return containerView;
	}

	public final PageController getParent() {
		return parent;
	}

	public final Context getApplicationContext() {
		return appController.getApplicationContext();
	}

	public final Resources getResources() {
		return appController.getResources();
	}

	public final OnCloseListener getOnCloseListener() {
		return onCloseListener;
	}

	public final void setOnCloseListener(OnCloseListener onCloseListener) {
		this.onCloseListener = onCloseListener;
	}

	public final OnShowListener getOnShowListener() {
		return onShowListener;
	}

	public final void setOnShowListener(OnShowListener onShowListener) {
		this.onShowListener = onShowListener;
	}

	/**
	 * Display this page, or do whatever should happen for this page at this state
	 */
	public final void show() {

		if (shouldShow()) {

			// Store the current page so if loading this page fails I can fallback to it.
			PageController restorePage = appController.getCurrentPage();
			// Set before loadView and willShow, so code in them already sees this page as current;
			// restored to the previous page if either throws.
			appController.setCurrentPage(this);

			try {

				if (view == null) {
					loadView();
				}

				willShow();

			} catch (RuntimeException ex) {
				// Rollback
				appController.setCurrentPage(restorePage);
				throw ex;
			}

			// Only the first child is kept for rollback; any other children are lost if adding the
			// view, loading content or didShow fails.
			View restoreView = containerView.getChildAt(0);
			containerView.removeAllViews();

			try {

				containerView.addView(view);

				// Runs only once the view is in the container.
				loadContent();
				didShow();

			} catch (RuntimeException ex) {
				// Rollback
				appController.setCurrentPage(restorePage);
				containerView.removeView(view);
				if (restoreView != null) {
					containerView.addView(restoreView);
				}
				throw ex;
			}

			// Fires only after a show that completed without throwing, and never when shouldShow
			// returns false.
			if (onShowListener != null) {
				onShowListener.onShow(this);
			}

		}

	}

	/**
	 * Close/destroy the page, restore the parent
	 */
	public final void close() {
		if (parent != null) {
			parent.show();
		} else {
			containerView.removeAllViews();
		}
		// Notified after the parent is shown or the container is cleared.
		if (onCloseListener != null) {
			onCloseListener.onClose(this);
		}
	}

	/**
	 * @return true if this page should show, false to skip showing it
	 */
	protected boolean shouldShow() {
		return true;
	}

	/**
	 * Override in derived classes to create the page's view
	 * <p>
	 * This method is called only while the view has not been set.
	 */
	protected void loadView() {

	}

	/**
	 * Load any content for this view, say from a network call or database
	 */
	public void loadContent() {

	}

	/**
	 * Called after the view is loaded but before it is placed in the container
	 */
	protected void willShow() {
	}

	/**
	 * Called immediately after the view has been placed
	 */
	protected void didShow() {

	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return true; // By default true indicates the menu should be displayed
	}

	/**
	 * Called when an options menu item is selected
	 *
	 * @param item The menu item selected
	 * @return true if the menu action is processed
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			default:
				result = false;
		}

		return result;

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Do nothing
	}

	/**
	 * Notified when the page is closed
	 */
	public interface OnCloseListener {
		void onClose(PageController page);
	}

	public interface OnShowListener {
		void onShow(PageController sender);
	}
}
