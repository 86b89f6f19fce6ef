package com.dalmevik.framework.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.HashMap;

/**
 * <p>The activity that holds the top level pages.</p>
 * <p>
 * The base AppController base class allows a few things to be in it's implementation:</p><ul>
 * <li>showPage(String pageId) to show the given page (usually lazy loaded)</li>
 * </ul>
 */
public class AppController extends Activity implements PageController.OnShowListener {

	/**
	 * Intent extra key naming the page to show
	 */
	public static final String INTENT_SHOW_PAGE = "AppController.ShowPage";

	/**
	 * Page IDs key all three maps; a nav or menu ID with no entry here shows the default page
	 * instead.
	 */
	private HashMap<String, PageController> pages;
	private HashMap<String, View> navItems;
	private HashMap<String, Integer> menuItems;
	private PageController defaultPage;
	private PageController currentPage;

	/**
	 * The current visible page, if it is set
	 */
	public PageController getCurrentPage() {
		return currentPage;
	}

	/**
	 * Package-private so PageController.show can set the current page and roll it back on failure.
	 */
	void setCurrentPage(PageController page) {
		currentPage = page;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pages = new HashMap<String, PageController>();
		navItems = new HashMap<String, View>();
		menuItems = new HashMap<String, Integer>();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return currentPage != null
				? currentPage.onPrepareOptionsMenu(menu)
				: true;
	}

	/**
	 * Go back a page
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result;

		// Back closes a child page, revealing its parent; on a top-level page, or with no page
		// shown, it finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (currentPage != null && currentPage.getParent() != null) {
				currentPage.close();
			} else {
				finish();
			}

			result = true;

		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The current page gets the first chance at the item; menu IDs registered with setMenuItem
		// are tried only after it declines.
		if (currentPage != null && currentPage.onOptionsItemSelected(item)) {
			return true;
		}

		for (String pageId : menuItems.keySet()) {
			if (item.getItemId() == menuItems.get(pageId)) {
				showPage(pageId);
				return true;
			}
		}

		return false;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (currentPage != null) {
			currentPage.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onShow(PageController sender) {
		// Marks the nav item of the shown page selected and clears all others, matching pages by
		// identity.
		for (String key : pages.keySet()) {
			PageController page = pages.get(key);
			View navItem = navItems.get(key);
			if (navItem != null) {
				navItem.setSelected(sender == page);
			}
		}
	}

	/**
	 * Helper method for navigation items
	 */
	public final void onNavClick(View sender) {
		for (String pageId : navItems.keySet()) {
			if (sender == navItems.get(pageId)) {
				showPage(pageId);
				return;
			}
		}
	}

	protected void handleIntent(Intent intent) {
		// A missing extra yields null, which shows the default page.
		String pageId = intent.getStringExtra(AppController.INTENT_SHOW_PAGE);
		showPage(pageId);
	}

	/**
	 * Shows the given page, or the default page if the ID is unknown
	 *
	 * @param pageId The pages ID
	 */
	protected void showPage(String pageId) {
		// At least one page must be registered, since defaultPage stays null until the first
		// setPage call.
		PageController page = defaultPage;
		if (pageId != null && pages.containsKey(pageId)) {
			page = getPage(pageId);
		}

		page.show();
	}

	protected final void setPage(String name, PageController page) {
		// The first page registered becomes the default; registering more pages or reusing a name
		// later does not change it.
		if (pages.size() == 0) {
			defaultPage = page;
		}
		pages.put(name, page);
	}

	protected final PageController getPage(String name) {
		return pages.get(name);
	}

	protected final void setNavItem(String name, View navItem) {
		navItems.put(name, navItem);
	}

	protected final void setMenuItem(String name, Integer itemId) {
		menuItems.put(name, itemId);
	}

}
