/*
 * Hosts the app's main pages as page controllers that all draw into one FrameLayout, and routes
 * launch, search and menu requests to them. onCreate builds seven controllers, registers each
 * through setPage under a PAGE_* name, and ties four of them to navigation buttons. It then passes
 * the launching intent to handleIntent. The options menu ties four items to pages through
 * setMenuItem. Every showPage call logs an analytics page view first. Showing the search page
 * opens the system search UI, and a search intent then builds a new result list page. The
 * analytics tracker started in onCreate is stopped in onDestroy.
 */
package com.dalmevik.apps.homeprojects.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.apps.homeprojects.page.CategoryListPageController;
import com.dalmevik.apps.homeprojects.page.FeaturedPageController;
import com.dalmevik.apps.homeprojects.page.FriendsPageController;
import com.dalmevik.apps.homeprojects.page.MorePageController;
import com.dalmevik.apps.homeprojects.page.ProfilePageController;
import com.dalmevik.apps.homeprojects.page.ProjectEditorPageController;
import com.dalmevik.apps.homeprojects.page.SummaryItemListPageController;
import com.dalmevik.apps.homeprojects.page.WebContentPageController;
import com.dalmevik.framework.android.ui.AppController;
import com.dalmevik.framework.android.ui.PageController;

/**
 * Registered as the OnShowListener of every page built in onCreate, so onShow runs for each of
 * them.
 */
public class MainActivity extends AppController implements PageController.OnShowListener{
	private FrameLayout pageContainer;
	
	/**
	 * Item ids passed to Menu.add; setMenuItem then ties each id to a page name.
	 */
	private static final int MENU_HOME = 0;
	private static final int MENU_UPLOAD = 1;
	private static final int MENU_SEARCH = 2;
	private static final int MENU_MORE = 3;
	
	/**
	 * Public so other activities can name a page in an intent, as SplashActivity does with
	 * AppController.INTENT_SHOW_PAGE.
	 */
	public static final String PAGE_FEATURED = "featured";
	public static final String PAGE_FRIENDS = "friends";
	public static final String PAGE_PROFILE = "profile";
	public static final String PAGE_SEARCH = "search";
	public static final String PAGE_HOWTO = "howto";
	public static final String PAGE_UPLOAD = "upload";
	public static final String PAGE_MORE = "more";

	private FeaturedPageController featuredPage;
	private FriendsPageController friendsPage;
	private CategoryListPageController searchPage;
	private WebContentPageController howToPage;
	private MorePageController morePage;
	private ProjectEditorPageController uploadPage;
	private ProfilePageController profilePage;
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	// The tracker is started before any page is shown, because showPage logs a view on every
    	// call.
    	GoogleAnalyticsTracker.getInstance().start(getResources().getString(R.string.GOOGLE_ANALYTICS_APP_ID), 20, this);
		
        // Android requires window features to be requested before setContentView, so these two
        // lines cannot be swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        // This one container is handed to every page controller, so all pages share the same
        // screen area.
        pageContainer = (FrameLayout) findViewById(R.id.contentView);
 
        featuredPage = new FeaturedPageController(this, pageContainer);
        featuredPage.setOnShowListener(this);
    	// Each page is wired the same way: construct, set the listener, call setPage. The more,
    	// upload and how-to pages get no navigation button and are reached through the menu or an
    	// intent.
    	setPage(PAGE_FEATURED, featuredPage);
    	setNavItem(PAGE_FEATURED, findViewById(R.id.btnMainNavFeatured));
        
        searchPage = new CategoryListPageController(this, pageContainer);
        searchPage.setOnShowListener(this);
        setPage(PAGE_SEARCH, searchPage);
        setNavItem(PAGE_SEARCH, findViewById(R.id.btnMainNavSearch));

        profilePage = new ProfilePageController(this, pageContainer);
        profilePage.setOnShowListener(this);
        setPage(PAGE_PROFILE, profilePage);
        setNavItem(PAGE_PROFILE, findViewById(R.id.btnMainNavProfile));
        
        friendsPage = new FriendsPageController(this, pageContainer);
        friendsPage.setOnShowListener(this);
        setPage(PAGE_FRIENDS, friendsPage);
        setNavItem(PAGE_FRIENDS, findViewById(R.id.btnMainNavFriends));

        morePage = new MorePageController(this, pageContainer);
        morePage.setOnShowListener(this);
        setPage(PAGE_MORE, morePage);
        
        uploadPage = new ProjectEditorPageController(this, pageContainer);
        uploadPage.setOnShowListener(this);
        setPage(PAGE_UPLOAD, uploadPage);
        
        howToPage = new WebContentPageController(this, pageContainer);
        // The how-to page shows an HTML file bundled in the app's assets, not remote content.
        howToPage.setLocator("file:///android_asset/HowTo.html");
        howToPage.setOnShowListener(this);
        setPage(PAGE_HOWTO, howToPage);
        
        // Runs only after every page is registered, so any page the intent names has already been
        // built.
        handleIntent(getIntent());
    }
    
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	int itemId;
    	
    	// Android calls onPrepareOptionsMenu each time the menu opens, so the menu is cleared
    	// first to stop the items from piling up.
    	menu.clear();

    	// getItemId returns the id passed in, here MENU_HOME, and setMenuItem links that id to the
    	// featured page.
    	itemId = menu.add(Menu.NONE, MENU_HOME, Menu.NONE, "Home").setIcon(R.drawable.ic_menu_home).getItemId();
    	setMenuItem(PAGE_FEATURED, itemId);
    	itemId = menu.add(Menu.NONE, MENU_UPLOAD, Menu.NONE, "Upload").setIcon(R.drawable.ic_menu_add).getItemId();
    	setMenuItem(PAGE_UPLOAD, itemId);
    	itemId = menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, "Search").setIcon(R.drawable.ic_menu_search).getItemId();
    	setMenuItem(PAGE_SEARCH, itemId);
    	itemId = menu.add(Menu.NONE, MENU_MORE, Menu.NONE, "More").setIcon(R.drawable.ic_menu_info_details).getItemId();
		setMenuItem(PAGE_MORE, itemId);
    	
		// The super call comes after the items and their page mappings are in place. Returning
		// true tells Android to show the menu.
		super.onPrepareOptionsMenu(menu);
    	
        return true;
    }

    protected void showPage(String pageName) {
		// The page name becomes the tracked path, so showPage("friends") logs "/friends".
		GoogleAnalyticsTracker.getInstance().trackPageView("/" + pageName);

    	super.showPage(pageName);
    }
	
	@Override
	public void onShow(PageController sender) {
		super.onShow(sender);
		
		// This is an identity check against the stored controller. Only the category list opens
		// the system search UI.
		if (sender == searchPage) {
			onSearchRequested();
		}
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
		GoogleAnalyticsTracker.getInstance().stop();
    }
    
    /**
     * Search intents open a new result list instead of a registered page. The query is appended as
     * one encoded path segment, e.g. "cedar deck" gives HOME_URL + SEARCH_URL + "cedar%20deck". A
     * missing query becomes the text "null".
     */
    protected void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The query is encoded before it is appended. Browse and user URLs elsewhere append
            // their ids raw.
            String url = getString(R.string.HOME_URL) + getString(R.string.SEARCH_URL) + Uri.encode(query); 
    		Uri locator = Uri.parse(url); 
            // Each search builds a fresh controller on the shared container instead of reusing a
            // registered page.
            SummaryItemListPageController page = new SummaryItemListPageController(this, pageContainer);
            page.setLocator(locator);
            page.show();
        } else {
        	super.handleIntent(intent);
        }
    }
}
