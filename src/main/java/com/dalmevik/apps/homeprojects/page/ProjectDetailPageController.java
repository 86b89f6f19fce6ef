/*
 * Drives the detail page for one project: loadContent fetches the project's feed through a
 * GenericItemLoader, and the item callbacks fill the title, description, credit and tags, queue
 * photos into the gallery, and inflate one row per comment. Photos are fetched one at a time by a
 * chain in which each finished or failed image load starts the next, with imageData and the
 * gallery adapter kept index-aligned. Buttons share a single OnClickListener; the favorites,
 * Facebook and comment actions first need a valid UserSession, and when a login is needed the
 * action is recorded in loginAction so loginSuccess can resume it. Favorite, flag and comment
 * requests each run on their own loader, and every loader callback chooses its branch by comparing
 * the sender with the loader fields.
 */
package com.dalmevik.apps.homeprojects.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.apps.homeprojects.view.ImageGalleryAdapter;
import com.dalmevik.framework.android.http.cache.HttpCacheManager;
import com.dalmevik.framework.android.session.LoginError;
import com.dalmevik.framework.android.session.UserSession;
import com.dalmevik.framework.android.twitter.TwitterActivity;
import com.dalmevik.framework.android.ui.AppController;
import com.dalmevik.framework.android.ui.PageController;
import com.dalmevik.framework.android.ui.image.HttpImageLoader;
import com.dalmevik.framework.android.ui.image.HttpImageView;
import com.dalmevik.framework.android.ui.image.ImageLoaderDelegate;
import com.dalmevik.framework.android.xml.generic.GenericItem;
import com.dalmevik.framework.android.xml.generic.GenericItemLoader;
import com.dalmevik.framework.android.xml.generic.GenericItemLoaderDelegate;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * PageController for Detail View.
 * 
 * The Detail View is the default interface for a user navigating to a project.
 * 
 *
 */
public class ProjectDetailPageController extends PageController
implements
	GenericItemLoaderDelegate, 
	ImageLoaderDelegate,
	View.OnClickListener,
	Facebook.DialogListener,
	UserSession.LoginDelegate
{

	/**
	 * Used as the name of the private SharedPreferences file into which the twitter button writes
	 * the project nid.
	 */
	public static final String PROJECT_NID = "project_nid";

	// Widgets
	private Gallery imageGallery;
	private ScrollView detailContainer;
	private TextView titleLabel;
	private TextView bodyText;
	private TextView creditLabel;
	private TextView tagsLabel;
	private TextView commentCountLabel;
	private Button facebookButton;
	private Button twitterButton;
	private Button mailButton;
	private Button commentsPostButton;
	private Button commentsToggleButton;
	private Button flagButton;
	private Button favoritesButton;
	/**
	 * Holds one inflated comment row per comment item; it is emptied when a detail load starts and
	 * hidden when that load finishes.
	 */
	private LinearLayout commentsList;

	/**
	 * Set only by onPrepareOptionsMenu when editable is true; onOptionsItemSelected recognises the
	 * edit choice by comparing against this reference.
	 */
	private MenuItem editMenuItem;

	/**
	 * A single progress dialog shared by every non-image loader: loaderStarted replaces it, and
	 * the matching finished, error or cancelled branch dismisses it.
	 */
	private ProgressDialog dialog;
	
	// Loaders
	private GenericItemLoader detailLoader;
	/**
	 * Like detailLoader, each of these is replaced by a fresh loader for every request, and the
	 * callbacks route results by comparing the sender with these references.
	 */
	private GenericItemLoader commentUploader;
	private GenericItemLoader flagLoader;
	private GenericItemLoader favoriteLoader;
	/**
	 * Non-null while an image load is in flight. loadImage sets it to null before scanning, so it
	 * stays null once every slot is filled, which lets a newly arrived photo item restart the
	 * chain.
	 */
	private HttpImageLoader imageLoader;
	
	// Menu IDs
	private static final int MENU_EDIT = Menu.FIRST + 10;
	
	// Adapters
	private ImageGalleryAdapter galleryAdapter;

	// Submodels and registers
	private Uri locator;
	/**
	 * Holds the URL of each photo item in arrival order. Index i matches slot i of galleryAdapter,
	 * and both loadImage and the gallery click handler rely on that.
	 */
	private ArrayList<String> imageData;
	private GenericItem projectData;
	/**
	 * Compared by reference in loadImage to tell which gallery slots still wait for their image,
	 * so every photo slot must start with this same instance.
	 */
	private Bitmap placeholderImage;
	/**
	 * Put into a slot whose load failed or was cancelled; because it is not the placeholder,
	 * loadImage does not retry that slot.
	 */
	private Bitmap brokenImage;
	/**
	 * Counted per comment item during a detail load and shown when the load finishes;
	 * loaderStarted resets it to 0.
	 */
	private int commentCount;
	
	/**
	 * Decides whether onPrepareOptionsMenu adds the Edit item.
	 */
	private boolean editable;
	/**
	 * Passed to the detail and image loaders when they are created. It is set true after a comment
	 * is posted and cleared when a detail load finishes, so a forced refresh covers that detail
	 * load and any image loads started before it finishes.
	 */
	private boolean forceRefresh;
	/**
	 * Records which action loginSuccess should resume after a login started from onClick; it holds
	 * one of the LOGIN_ACTION_ values.
	 */
	private int loginAction;
	
	/**
	 * Matches the field's default of 0; this value, like any unknown one, makes loginSuccess do
	 * nothing.
	 */
	private static final int LOGIN_ACTION_NONE = 0;
	private static final int LOGIN_ACTION_FACEBOOK = 1;
	private static final int LOGIN_ACTION_FAVORITES = 2;
	private static final int LOGIN_ACTION_COMMENT = 3;
	/**
	 * Constructor
	 * 
	 * @param parentController
	 * @param container
	 */
	public ProjectDetailPageController(AppController parentController, ViewGroup container) {
		// Both constructors only forward to PageController; the views are created later in
		// loadView and the loaders in loadContent and the action methods.
		super(parentController, container);
	}
	
	/**
	 * Constructor
	 * 
	 * @param parentController
	 */
	public ProjectDetailPageController(PageController parentController) {
		super(parentController);
	}

	/**
	 * Get the locator Uri for the project we are going to show.
	 * 
	 * @return A Uri representing the location of the project.
	 */
	public Uri getLocator() {
		return locator;
	}
	
	/**
	 * Set the locator Uri for the project.          
	 * 
	 * @param locator A Uri representing the location of the project.
	 */
	public void setLocator(Uri locator) {
		this.locator = locator;
	}

	/**
	 * Within this class the flag is read only by onPrepareOptionsMenu, so a change takes effect
	 * the next time the menu is prepared.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * Read at the moment loaders are created in loadContent and loadImage, so it must be set
	 * before loadContent to affect the detail load.
	 */
	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	
	@Override
	protected void loadView() {
		// Builds the view once: it decodes the two marker bitmaps, creates the empty URL list and
		// adapter, and caches widget references. Every later callback assumes these already exist.
		super.loadView();
		
		// Inflate the detail view.
		view = View.inflate(getAppController(), R.layout.detail, null);
		
		// Load the placeholder and broken images.
		Resources resources = getResources();
		// Decoded once here so every placeholder slot shares this one instance, which the
		// reference comparison in loadImage needs.
		placeholderImage = BitmapFactory.decodeResource(resources, R.drawable.spinner);
		brokenImage = BitmapFactory.decodeResource(resources, R.drawable.ic_broken_image);

		imageData = new ArrayList<String>();
		galleryAdapter = new ImageGalleryAdapter(getAppController());
		
		// Set up the image gallery; tapping an image opens its URL.
		imageGallery = (Gallery)view.findViewById(R.id.imageGallery);
		imageGallery.setAdapter(galleryAdapter);
		imageGallery.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// position can index imageData directly because each photo item adds one URL and
				// one adapter slot together; the URL is handed to whatever activity handles
				// ACTION_VIEW.
				String imageUrl = imageData.get(position);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(imageUrl));
				getAppController().startActivity(intent);
			}
		});
		
		// Cache references to the other widgets.
		detailContainer = (ScrollView)view.findViewById(R.id.detailContainer);
		titleLabel = (TextView)view.findViewById(R.id.nameLabel);  
		bodyText = (TextView)view.findViewById(R.id.descriptionText);
		creditLabel = (TextView)view.findViewById(R.id.creditLabel);
		tagsLabel = (TextView)view.findViewById(R.id.tagsLabel);
		commentCountLabel = (TextView)view.findViewById(R.id.commentsCountLabel);
		favoritesButton = (Button)view.findViewById(R.id.favoritesButton);
		// Every button routes to onClick, which tells the buttons apart by reference.
		favoritesButton.setOnClickListener(this);

		mailButton = (Button)view.findViewById(R.id.mailButton);
		mailButton.setOnClickListener(this);

		facebookButton = (Button)view.findViewById(R.id.facebookButton);
		facebookButton.setOnClickListener(this);

		twitterButton = (Button)view.findViewById(R.id.twitterButton);
		twitterButton.setOnClickListener(this);

		flagButton = (Button)view.findViewById(R.id.flagButton);
		flagButton.setOnClickListener(this);

		commentsToggleButton = (Button)view.findViewById(R.id.commentsToggleButton);
		commentsToggleButton.setOnClickListener(this);

		commentsPostButton = (Button)view.findViewById(R.id.commentsPostButton);
		commentsPostButton.setOnClickListener(this);

		commentsList = (LinearLayout)view.findViewById(R.id.commentsList);
	}


	@Override
	public void loadContent() {
		super.loadContent();
		
		// Load the project data from its locator
		detailLoader = new GenericItemLoader(getApplicationContext());
		// The flag is copied into the loader now, so a later change to forceRefresh does not
		// affect this load.
		detailLoader.setForceRefresh(forceRefresh);
		detailLoader.setListener( this );
		// locator must be set before this call; its string form is the request URL.
		detailLoader.execute(locator.toString());
	}
	
	
	/**
	 * Starts loading the next image that has not been loaded yet.
	 * note: http load only takes one image at a time
	 */
	private void loadImage() {
		// For each image in the imageData array, look in the image gallery
		// to see if it has been loaded yet.  If not, load the image.
		imageLoader = null;
		// Scans from the start each time, so slots fill in index order. For example, with URLs [a,
		// b] and two placeholders, the first call loads a; its ready callback fills slot 0 and
		// calls back here; the scan then starts b; and the next call finds nothing pending.
		for( int i=0; i<imageData.size(); i++) {
			String imageUrl = imageData.get(i);
			Object image = galleryAdapter.getItem(i);
			if( image == null || image == placeholderImage )  {
				// A slot whose URL is null or empty is passed over and keeps the placeholder.
				if (imageUrl != null && !imageUrl.equals("")) {
					imageLoader = new HttpImageLoader( getApplicationContext() );
					imageLoader.setDelegate(this);
					imageLoader.setForceRefresh( forceRefresh );
					imageLoader.execute(imageUrl);
					// Returning leaves imageLoader set, which stops loaderItemReady from starting
					// a second chain.
					return;  // Only schedule one for now
				}
			}
		}
		// Reached only when no slot is pending; setting the adapter again makes the gallery rebind
		// its views with all the delivered bitmaps.
		imageGallery.setAdapter(galleryAdapter);
	}

	/**
	 * Delivers the broken image as the result of the image load that failed or was cancelled, so
	 * it fills that load's slots and the next load starts.
	 */
	private void showBrokenImage() {
		// Must run before imageLoader is replaced, because loaderImageReady reads the failed URL
		// from it.
		loaderImageReady(imageLoader, brokenImage, false);
	}

	// ================================================
	// * Implementation of OptionsMenu methods
	// ================================================

	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// Compared by reference with the item added in onPrepareOptionsMenu; when editable is
		// false no item is added, so nothing matches and false tells the caller the selection was
		// not handled here.
		if( item == editMenuItem ) {
			// The editor gets this controller as its parent and the same locator, so it opens the
			// same project.
			ProjectEditorPageController c = new ProjectEditorPageController(this);
			c.setLocator(locator);
			c.show();
			result = true;
		}
		return result;
	}


	public boolean onPrepareOptionsMenu(Menu menu) {
		if (editable) {
			// Both Menu.add and setIcon return the new item, so editMenuItem holds the item
			// itself.
			editMenuItem = menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, "Edit").setIcon(R.drawable.ic_menu_edit);
		}
		return true;
	}
	
	// ================================================
	// * Implementation of LoaderDelegate methods
	// ================================================


	/**
	 * Clear the list. New data is coming!
	 */
	public void loaderStarted(Object loader) {
		// A detail load clears the comment rows, the count, the URLs and the gallery slots
		// together. A reload, such as the one after posting a comment, therefore starts empty and
		// the index alignment still holds.
		if( loader == detailLoader ) {
			// The last argument makes the dialog non-cancelable, so it stays up until a finish,
			// error or cancel callback dismisses it.
			dialog = ProgressDialog.show(getAppController(), null, "Loading. Please wait...", true, false);
			commentsList.removeAllViews();
			commentCount = 0;
			imageData.clear();
			galleryAdapter.clearImages();
		} else if( loader == imageLoader ) { 
			
		} else if( loader == favoriteLoader ) { 
			dialog = ProgressDialog.show(getAppController(), null, "Adding to Favorites. Please wait...", true, false);
		} else if( loader == flagLoader ) { 
			dialog = ProgressDialog.show(getAppController(), null, "Reporting to Moderator. Please wait...", true, false);
		} else if( loader == commentUploader ) { 
			dialog = ProgressDialog.show(getAppController(), null, "Posting. Please wait...", true, false);
		}
	}

	
	/**
	 * Display the error message
	 */
	public void loaderError(Object loader, Throwable throwable) {
		if( loader == detailLoader ) {
			Toast.makeText(getApplicationContext(), "Error generated", Toast.LENGTH_LONG).show();
			dialog.dismiss();
		} else if( loader == imageLoader ) {
			// A failed image gets the broken bitmap, and the chain moves on to the next slot
			// instead of stopping.
			showBrokenImage();
		} else if( loader == favoriteLoader ) {
			// The favorite loader's throwable is matched on its exact string form "1" to show the
			// favorite-specific error text; any other failure gets the generic message.
			if( throwable.toString().equals("1") ) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.SOCIAL_FAVORITE_ERR), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), "Error generated", Toast.LENGTH_LONG).show();
			}
			dialog.dismiss();
		} else if( loader == flagLoader ) {
			Toast.makeText(getApplicationContext(), "Error generated", Toast.LENGTH_LONG).show();
			dialog.dismiss();
		} else if( loader == commentUploader ) {
			Toast.makeText(getApplicationContext(), "Error generated", Toast.LENGTH_LONG).show();
			dialog.dismiss();
		}
	}


	
	/**
	 * Display the cancellation message
	 */
	public void loaderCancelled(Object loader) {
		if( loader == detailLoader ) {
			Toast.makeText(getApplicationContext(), "Load cancelled", Toast.LENGTH_LONG).show();
			dialog.dismiss();
		} else if( loader == imageLoader ) {
			// A cancelled image load is handled the same way as a failed one.
			showBrokenImage();
		} else if( loader == favoriteLoader ) {
			Toast.makeText(getApplicationContext(), "Add to Favorites cancelled", Toast.LENGTH_LONG).show();
			dialog.dismiss();
		} else if( loader == flagLoader ) {
			Toast.makeText(getApplicationContext(), "Report to Moderator cancelled", Toast.LENGTH_LONG).show();
			dialog.dismiss();
		} else if( loader == commentUploader ) {
			Toast.makeText(getApplicationContext(), "Post cancelled", Toast.LENGTH_LONG).show();
			dialog.dismiss();
		}
	}
	
	
	/**
	 * Add the item to the loaded items
	 */
	public void loaderItemReady(Object loader, GenericItem item, boolean fromCache) {
		// Items of a detail load arrive one per call and are dispatched on their "type" field.
		// Video and category items change nothing, and neither does any item that reaches the
		// favorite or flag branches.
		if( loader == detailLoader ) {
			String type = item.get("type");
			if( "project".equals(type) ) {
				// The share, flag, favorite and comment actions read nid, name or description from
				// this field without a null check, so a project item must have arrived before they
				// run.
				projectData = item;

				// Set up the project information
				String title = projectData.get("name");
				String body = projectData.get("description");
				String contributor = projectData.get("contributor");
				String tags = projectData.get("tags");
				titleLabel.setText(title);
				bodyText.setText(body);
				// A missing contributor shows "Anonymous" and missing tags show "(None)", instead
				// of concatenation producing the text "null".
				creditLabel.setText(contributor == null ? "Anonymous" : "Contributed by "+contributor);
				tagsLabel.setText(tags == null ? "(None)" : "Tags: "+tags);

			} else if( "photo".equals(type) ) {
				// The URL and the placeholder are added in the same step, so imageData index i and
				// adapter slot i refer to the same photo.
				imageData.add(item.get("url"));
				galleryAdapter.addImage(placeholderImage);
				// Starts the chain only when no image load is running; otherwise the running
				// chain's next rescan reaches this new slot.
				if( imageLoader == null ) loadImage();
			} else if( "video".equals(type) ) {
			} else if( "comment".equals(type) ) {

				// Pull out the values for this comment
				String fbuid = item.get("fbuid");
				String body = item.get("body");
				String name = item.get("author");
				String date = item.get("timestamp");
				// Only counted here; the label is written once, in loaderFinished.
				commentCount++;
				
				// Create the view and populate the values
				View row = View.inflate(getAppController(), R.layout.comment_item, null);
				TextView bodyLabel = (TextView)row.findViewById(R.id.commentBodyText);
				TextView commentCreditLabel = (TextView)row.findViewById(R.id.commentCreditLabel);
				HttpImageView portraitImageView = (HttpImageView)row.findViewById(R.id.portraitImage);
				bodyLabel.setText( body );
				commentCreditLabel.setText("Posted by "+name+" on "+date);
				// The portrait URL is built from the comment's fbuid and loaded by the
				// HttpImageView itself, outside the one-at-a-time gallery chain.
				portraitImageView.loadImage("http://graph.facebook.com/"+fbuid+"/picture", getAppController());

				// Inject the view into the comment list
				commentsList.addView(row);
			} else if( "category".equals(type) ) {
			}
		} else if( loader == favoriteLoader ) {
		} else if( loader == flagLoader ) {
		}
	}

	/**
	 * Handle the end of a load: update the comment list or report the result.
	 */
	public void loaderFinished(Object loader, int itemCount) {
		if( loader == detailLoader ) {
			// For example, three comment items give "3 comments". The list then starts hidden,
			// with the toggle reading Show.
			commentCountLabel.setText(""+commentCount+" comments");
			commentsList.setVisibility(View.GONE);
			commentsToggleButton.setText("Show");
			// After this, later loads use the cache again, including image loads the chain starts
			// after this point.
			forceRefresh = false;
			dialog.dismiss();
		} else if( loader == favoriteLoader ) {
			// Clear the cache for the favorites so that it will reload
			// when the user goes to the favorites tab.
			UserSession session = UserSession.getInstance(getApplicationContext());
			HttpCacheManager cacheManager = HttpCacheManager.getInstance(getApplicationContext());
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.SOCIAL_FAVORITE_OK), Toast.LENGTH_LONG).show();
			// The cache file is looked up by the full URL HOME_URL + USER_FAVORITE_URL + the
			// session's user id, so that exact URL is what gets invalidated.
			File file = cacheManager.getCacheFile(getResources().getString(R.string.HOME_URL)+getResources().getString(R.string.USER_FAVORITE_URL)+session.getUserId());
			file.delete();
			dialog.dismiss();
		} else if( loader == flagLoader ) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.SOCIAL_FLAG_OK), Toast.LENGTH_LONG).show();
			dialog.dismiss();
		} else if( loader == commentUploader ) {
			// Setting forceRefresh before calling loadContent makes the reload bypass the cache so
			// the new comment appears; loaderStarted then empties the old rows and images before
			// they are fetched again.
			forceRefresh = true;
			Toast.makeText(getApplicationContext(), "Comment Posted", Toast.LENGTH_LONG).show();
			dialog.dismiss();
			loadContent();
		}
	}

	
	/**
	 * imag is loaded, place in galleryAdapter and call loadImage again
	 * 
	 * @param sender
	 * @param bitmap the image to display
	 * 
	 * @return void
	 */
	public void loaderImageReady(Object sender, Bitmap bitmap, boolean fromCache)
	{
		// Ignores any sender other than the current imageLoader, so a result from a loader that
		// has already been replaced is dropped.
		if( sender == imageLoader )
		{
			// This local variable hides the locator field; it holds the URL the finished load
			// fetched.
			String locator = imageLoader.getLocator();
			for( int i=0; i<imageData.size(); i++) {
				String imageUrl = imageData.get(i);
				// Every slot with this URL is filled, so a photo listed twice gets its bitmap from
				// one load and is not fetched again.
				if( locator.equals(imageUrl)) {
					galleryAdapter.setImage(i, bitmap);
				}
			}
			// Continues the chain. loadImage resets imageLoader first, so this call must come
			// after the sender check and the slot updates above.
			loadImage();
		}
	}


	// ================================================
	// * Implementation of OnClickListener methods *
	// ================================================

	public void onClick(View sender) {
		// Each branch is chosen by reference equality with one of the cached buttons.
		Activity context = getAppController();
		
		if( sender == favoritesButton ) {
			UserSession session = UserSession.getInstance(context);
			// Without a valid session, the action is recorded and login starts; loginSuccess later
			// opens the same dialog, so the user does not have to tap again.
			if( !session.isValid() ) {
				loginAction = LOGIN_ACTION_FAVORITES;
				session.login(context, this);
			} else {
				openFavoritesDialog();				
			}
		} else if(sender == mailButton ) {
			try {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				// The share link is HOME_URL + LINK_URL + the project's nid; it is used both as
				// the href and as the visible text.
				String linkUrl = getResources().getString(R.string.HOME_URL)+getResources().getString(R.string.LINK_URL) + projectData.get("nid");
				StringBuilder html = new StringBuilder( "<html><body>" );
				emailIntent.setType( "text/html" );
				// Build up the email body
				html.append( "<h3>" ).append(projectData.get("name")).append( "</h3>" );
				html.append( "<div><a href=" ).append(linkUrl).append( ">" ).append(linkUrl).append("</a></div>");
				html.append( "<div>" ).append(projectData.get("description")).append( "</div>" );
				// Append any images
				for( int i=0; i<imageData.size(); i++) {		
					String imageUrl = imageData.get(i);
					// Each collected photo URL becomes an img element in the HTML body, in gallery
					// order.
					html.append( "<div><img src=" ).append(imageUrl).append( "/></div>" );
				}
				html.append( "</body></html>" );
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + ": " + projectData.get("name"));
				// Html.fromHtml turns the markup into styled text, and that styled text, not the
				// raw HTML string, goes into EXTRA_TEXT.
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml( html.toString() ) );
				getAppController().startActivity(Intent.createChooser(emailIntent, "Email:"));

			} catch (Exception ex) {
				// Any exception thrown while building or starting the intent is logged and
				// reported with a toast instead of propagating.
				Log.e( "email_error", "sendSimpleEmail() failed to start activity.", ex );
				Toast.makeText(getAppController(), "No handler", Toast.LENGTH_LONG).show();
			}
		} else if(sender == facebookButton ) {
			UserSession session = UserSession.getInstance(context);
			if( !session.isValid() ) {
				loginAction = LOGIN_ACTION_FACEBOOK;
				session.login(context, this);
			} else {
				openFacebookDialog();				
			}
		} else if( sender == twitterButton ) {
			// The nid is passed twice: saved under key "nid" in the preferences file named
			// PROJECT_NID, and as the TwitterActivity.START_TWITTER extra.
			SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(PROJECT_NID, Context.MODE_PRIVATE).edit();
			editor.putString("nid", projectData.get("nid"));
			editor.commit();
			Intent intent = new Intent(getApplicationContext(),TwitterActivity.class);
			Log.v("twitterButton", "projectdata nid: "+projectData.get("nid"));
			intent.putExtra(TwitterActivity.START_TWITTER, projectData.get("nid"));
			getAppController().startActivity(intent);
		} else if( sender == flagButton ) {
			// Flagging asks for confirmation first. Only Yes calls postFlag, and
			// setCancelable(false) keeps the back key from closing the dialog.
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int id) { 
					postFlag();
				} 
			}; 
			AlertDialog.Builder builder = new AlertDialog.Builder(getAppController());
			builder.setMessage(R.string.SOCIAL_FLAG_MSG) 
			.setCancelable(false) 
			.setPositiveButton("Yes", onClickListener) 
			.setNegativeButton("No", null); 
			AlertDialog alert = builder.create(); 
			alert.show(); 
		} else if( sender == commentsPostButton ) {
			UserSession session = UserSession.getInstance(context);
			if( !session.isValid() ) {
				loginAction = LOGIN_ACTION_COMMENT;
				session.login(context, this);
			} else {
				openCommentDialog();				
			}
		} else if( sender == commentsToggleButton ) {
			// The toggle reads the list's current visibility, so it stays in step with
			// loaderFinished, which hides the list and sets the label to Show.
			if( commentsList.getVisibility() == View.VISIBLE ) {
				commentsList.setVisibility(View.GONE);
				commentsToggleButton.setText("Show");
			} else {
				commentsList.setVisibility(View.VISIBLE);
				commentsToggleButton.setText("Hide");
			}
		}
	}

	/**
	 * Displays an dialog for adding favorites.
	 */
	private void openFavoritesDialog() {
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int id) { 
				// postFavorite runs only on Yes; No closes the dialog without sending a request.
				postFavorite();
			} 
		}; 
		AlertDialog.Builder builder = new AlertDialog.Builder(getAppController());
		builder.setMessage(R.string.SOCIAL_FAVORITE_MSG) 
		.setCancelable(false) 
		.setPositiveButton("Yes", onClickListener) 
		.setNegativeButton("No", null); 
		AlertDialog alert = builder.create(); 
		alert.show(); 
	}

	/**
	 * Displays the Facebook dialog for publishing the project
	 */
	private void openFacebookDialog() {
		Context context = getAppController();
		UserSession session = UserSession.getInstance(context);
		Facebook facebook = session.getFacebook();

		// The link is a fixed node URL prefix followed by the project's nid.
		String linkUrl = "http://diy-site.example/node/" + projectData.get("nid");

		// Backslashes are escaped before quotes; in the other order, the backslash added before
		// each quote would itself be doubled. For example, a"b becomes a\"b, and a\b becomes a\\b.
		String name = projectData.get("name").replace( "\\", "\\\\" ).replace( "\"", "\\\"" );
		String description = projectData.get("description");
		// The description is cut to at most 160 characters before escaping, so no escape sequence
		// gets split, and each run of whitespace, including newlines, collapses to one space. For
		// example, a 200-character description keeps its first 160.
		description = description.substring(0,Math.min(description.length(), 160)).replace( "\\", "\\\\" ).replace( "\"", "\\\"" ).replaceAll("\\s+"," ");
		StringBuffer media = new StringBuffer();
		media.append( "{" );
		media.append( "\"name\":"+"\""+name+"\"" );
		media.append( ", \"href\":"+"\""+linkUrl+"\"" );
		media.append( ", \"description\":"+"\""+description+"\"" );
		// Only the first photo is attached, and only when at least one URL has been collected.
		if( imageData.size() > 0 ) {
			String imageUrl = imageData.get(0);
			media.append( ", \"media\":[" );
			media.append( "{\"type\":\"image\", \"src\":"+"\""+imageUrl+"\", \"href\":"+"\""+imageUrl+"\"}" );
			media.append( "]" );
		}
		media.append( "}" );
		Bundle params = new Bundle();
		params.putString("api_key", session.getFacebookApiKey());
		params.putString("attachment", media.toString());
		// Because this controller is passed as the listener, the result comes back through
		// onComplete, onCancel, onError or onFacebookError below.
		facebook.dialog(context, "stream.publish", params, this);
	}

	/**
	 * Pops up a dialog in which you can enter your comment
	 */
	private void openCommentDialog() {
		final Context context = getAppController();		
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		// The Post handler captures this EditText and reads its text when the button is pressed.
		final EditText input = new EditText(context);
		alert.setTitle("Post Comment");
		alert.setMessage("Type in your comment and press Post to submit.");
		alert.setView(input);
		alert.setPositiveButton("Post", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				postComment( value );
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Toast.makeText(context, "Post Comment Cancelled", Toast.LENGTH_SHORT).show();
			}
		});
		alert.show();
	}

	/**
	 * Posts the comment to the web server
	 * @param comment the comment text
	 */
	private void postComment( String comment) {
		Context context = getAppController();
		UserSession session = UserSession.getInstance(context);

		// The form carries the project nid, the comment text and the session's user id.
		ArrayList<NameValuePair> formFields = new ArrayList<NameValuePair>();
		formFields.add(new BasicNameValuePair("nid", projectData.get("nid") ));
		formFields.add(new BasicNameValuePair("body", comment ));
		formFields.add(new BasicNameValuePair("contributorId", session.getUserId() ));

		// We need to use the POST method
		commentUploader = new GenericItemLoader();
		commentUploader.setListener(this);
		try {
			// UrlEncodedFormEntity's constructor declares UnsupportedEncodingException. If it is
			// thrown, an alert is shown and the method returns before execute, so no request is
			// sent and no progress dialog appears.
			commentUploader.setFormData(new UrlEncodedFormEntity(formFields));
		} catch (UnsupportedEncodingException ex) {
			Log.e(getClass().getName(), "Unexpected error: "+ex.toString());
			ex.printStackTrace();

			AlertDialog.Builder builder = new AlertDialog.Builder(getAppController());
			builder.setMessage("Failed to post your comment")
			.setCancelable(false)
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return;
		}
		// The comment is sent to HOME_URL + USER_COMMENT_URL; when that load finishes,
		// loaderFinished reloads the page.
		commentUploader.execute(getResources().getString(R.string.HOME_URL) + getResources().getString(R.string.USER_COMMENT_URL));

	}

	/**
	 * Posts the flag on the project
	 */
	private void postFlag() {
		Resources resources = getResources();
		String postId = projectData.get("nid");
		
		// For example, a postId of 42 gives HOME_URL + FLAG_PROJECT_URL + "42".
		String url = resources.getString(R.string.HOME_URL)+resources.getString(R.string.FLAG_PROJECT_URL)+postId;

		// Report the project to the moderator
		flagLoader = new GenericItemLoader(getApplicationContext());
		flagLoader.setListener( this );
		flagLoader.execute(url);
	}		

	/**
	 * Posts the favorite on the project
	 */
	private void postFavorite() {
		Resources resources = getResources();
		String userId = UserSession.getInstance(getApplicationContext()).getUserId();
		String postId = projectData.get("nid");
		
		// For example, user 7 and project 42 give HOME_URL + USER_ADD_FAVORITE_URL + "7/42".
		String url = resources.getString(R.string.HOME_URL)+resources.getString(R.string.USER_ADD_FAVORITE_URL)+userId+"/"+postId;

		// Add the project to the user's favorites list
		favoriteLoader = new GenericItemLoader(getApplicationContext());
		favoriteLoader.setListener( this );
		favoriteLoader.execute(url);
	}		

	// ================================================
	// * Implementation of DialogListener methods *
	// ================================================

	public void onComplete(Bundle values) {
		// Any completed dialog counts as success; the values bundle is not inspected.
		Toast.makeText(getAppController(), "Facebook status updated", Toast.LENGTH_SHORT).show();
	}


	public void onCancel() {
		Toast.makeText(getAppController(), "Facebook status update cancelled", Toast.LENGTH_SHORT).show();
	}


	public void onError(DialogError ex) {
		Toast.makeText(getAppController(), "Facebook status update error", Toast.LENGTH_SHORT).show();
		// Both error callbacks show the same toast; only the log message tells the dialog error
		// apart from the Facebook error.
		Log.e(getClass().getName(), "Facebook status update dialog error: "+ex.toString());
		ex.printStackTrace();
	}


	public void onFacebookError(FacebookError ex) {
		Toast.makeText(getAppController(), "Facebook status update error", Toast.LENGTH_SHORT).show();
		Log.e(getClass().getName(), "Facebook status update error: "+ex.toString());
		ex.printStackTrace();
	}

	// ================================================
	// * Implementation of UserSession.LoginDelegate methods *
	// ================================================

	public void loginSuccess(UserSession session) {
		// Resumes the action recorded in onClick before the login. The flag, mail and twitter
		// actions never set loginAction, because they do not need a session.
		switch( loginAction ) {
		case LOGIN_ACTION_FACEBOOK:
			openFacebookDialog();
			break;
		case LOGIN_ACTION_FAVORITES:
			openFavoritesDialog();
			break;
		case LOGIN_ACTION_COMMENT:
			openCommentDialog();
			break;
		default:
			break;
		}
	}


	public void loginCancelled(UserSession session) {
		// Cancel and failure only report the outcome; the pending action stays in loginAction and
		// is not run.
		Toast.makeText(getAppController(), "Login cancelled", Toast.LENGTH_SHORT).show();
	}


	public void loginFailedWithError(UserSession session, LoginError error) {
		Toast.makeText(getAppController(), "Login error", Toast.LENGTH_SHORT).show();
	}


}
