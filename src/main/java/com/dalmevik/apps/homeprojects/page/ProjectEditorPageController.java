/*
 * Drives a screen for creating or editing a project: name and description fields, a multi-choice
 * category picker and a list of photos, all posted as one multipart form. When a locator is set,
 * loadContent fetches the existing entry, and it always fetches the category list; each fetch uses
 * its own GenericItemLoader. Every loader, image loader and encoder reports back to this one
 * object, and each callback tells them apart by comparing the sender with the fields that hold
 * them. A photo picked from the gallery goes through a chain: a scaled load, PNG encoding to a
 * private file, upload, then download of the server's copy, with its ImageItem holding the worker
 * for each stage. Submit sends the fields plus the server ids of the uploaded photos. It then
 * either flags the parent detail page for refresh and closes, or opens a detail page for the newly
 * created entry.
 */
package com.dalmevik.apps.homeprojects.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.framework.android.session.LoginError;
import com.dalmevik.framework.android.session.UserSession;
import com.dalmevik.framework.android.ui.AppController;
import com.dalmevik.framework.android.ui.PageController;
import com.dalmevik.framework.android.ui.image.ContentImageLoader;
import com.dalmevik.framework.android.ui.image.HttpImageLoader;
import com.dalmevik.framework.android.ui.image.ImageEncoder;
import com.dalmevik.framework.android.ui.image.ImageEncoderDelegate;
import com.dalmevik.framework.android.ui.image.ImageLoaderDelegate;
import com.dalmevik.framework.android.xml.generic.GenericItem;
import com.dalmevik.framework.android.xml.generic.GenericItemLoader;
import com.dalmevik.framework.android.xml.generic.GenericItemLoaderDelegate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class ProjectEditorPageController extends PageController implements View.OnClickListener, GenericItemLoaderDelegate, ImageLoaderDelegate,
    DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener, UserSession.LoginDelegate, ImageEncoderDelegate, View.OnLongClickListener {

  /**
   * Request code sent with the gallery pick intent; onActivityResult ignores results that carry
   * any other code.
   */
  private static final int REQUEST_PICK_PHOTO = 1;

  /**
   * Project fields as loaded from the server or typed in; nid is set only from the detail feed and
   * is appended to the update URL.
   */
  private class DetailItem {

    String nid;
    String name;
    String description;

  }

  /**
   * One selectable category; tid is the key kept in selectedCategories and sent as categories, and
   * name is shown in the picker and label and sent as tags.
   */
  private class CategoryItem {

    String tid;
    String name;

  }

  /**
   * Per-photo state. Callbacks find the item by matching the sender against the worker fields, and
   * a photo is accepted by submit only once nid is set and uploader is null.
   */
  private class ImageItem {

    View itemView;
    ImageView imageView;
    TextView labelView;

    /**
     * Set only for photos picked from the gallery; loads a scaled bitmap from the chosen content
     * URI.
     */
    ContentImageLoader galleryLoader;
    HttpImageLoader downloader;
    /**
     * Non-null from the start of the upload until loaderFinished clears it; while any item still
     * holds one, submit refuses to post.
     */
    GenericItemLoader uploader;
    ImageEncoder imageEncoder;

    /**
     * Label of the form photo-N; it is also the view tag shown in the delete prompt and the base
     * of the PNG file name.
     */
    String name;
    String url;
    /**
     * Server id of the photo, taken from the detail feed or from the upload response.
     */
    String nid;
    Bitmap image;
    File imageFile;

  }

  private EditText nameInput;
  private EditText descriptionInput;
  /**
   * Every category the server offers, in feed order; this order sets the picker indices and the
   * order of the label and form values.
   */
  private ArrayList<CategoryItem> categoryData;
  /**
   * Holds tids of the chosen categories, filled from the detail feed or from the picker.
   */
  private HashSet<String> selectedCategories;
  private Button categoryLabel;
  private LinearLayout imagesList;
  private Button uploadImageButton;
  private Button submitButton;
  private Bitmap brokenImage;
  private Bitmap placeholderImage;

  /**
   * Photo items kept in the same order as their views in imagesList; position plus one gives the
   * photo-N names.
   */
  private ArrayList<ImageItem> photoData;

  /**
   * URL of the project's detail feed; null means a new project is being created, which switches
   * both the load path and the submit path.
   */
  private Uri locator;
  private DetailItem projectData;

  private AlertDialog categorySelector;
  /**
   * Blocking progress dialog opened by loaderStarted for the detail or submit loader and dismissed
   * by whichever end callback that loader reaches.
   */
  private ProgressDialog dialog;
  /**
   * Loader fields stay non-null while their request runs and are cleared on finish, error or
   * cancel; onClick uses categoryLoader being null to know the categories are loaded.
   */
  private GenericItemLoader detailLoader;
  private GenericItemLoader categoryLoader;
  private GenericItemLoader submitLoader;
  private View deleteView;

  public ProjectEditorPageController(AppController appController, ViewGroup container) {
    super(appController, container);
  }

  public ProjectEditorPageController(PageController parentController) {
    super(parentController);
  }

  public Uri getLocator() {
    return locator;
  }

  /**
   * Must be set before the page loads its content to edit an existing project instead of creating
   * one.
   */
  public void setLocator(Uri locator) {
    this.locator = locator;
  }

  /**
   * Lets the page show only with a valid session. Otherwise it starts a login with this as
   * delegate and returns false, and loginSuccess calls show again to retry.
   */
  @Override
  protected boolean shouldShow() {
    boolean result;
    UserSession session = UserSession.getInstance(getApplicationContext());
    if (session.isValid()) {
      result = true;
    } else {
      result = false;
      session.login(getAppController(), this);
    }
    return result;
  }

  @Override
  protected void loadView() {
    super.loadView();

    view = View.inflate(getAppController(), R.layout.editor, null);
    nameInput = (EditText)view.findViewById(R.id.nameInput);
    descriptionInput = (EditText)view.findViewById(R.id.descriptionInput);
    categoryLabel = (Button)view.findViewById(R.id.categoryLabel);
    categoryLabel.setOnClickListener(this);
    // Collections are created here rather than at declaration, so loadView must run before any
    // loader callback or click handler uses them.
    categoryData = new ArrayList<CategoryItem>();
    selectedCategories = new HashSet<String>();
    imagesList = (LinearLayout)view.findViewById(R.id.imagesList);
    uploadImageButton = (Button)view.findViewById(R.id.uploadImageButton);
    uploadImageButton.setOnClickListener(this);
    submitButton = (Button)view.findViewById(R.id.submitButton);
    submitButton.setOnClickListener(this);
    photoData = new ArrayList<ImageItem>();
  }

  @Override
  public void loadContent() {
    super.loadContent();

    // Both requests start together and their results arrive on their own, so the category label is
    // rebuilt when either one finishes.
    loadDetails();
    loadCategories();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The row is created and added before loading, so it shows at once while the picked image
    // loads, capped at a width of 320 and a height of 240.
    if (requestCode == REQUEST_PICK_PHOTO) {
      if (resultCode == Activity.RESULT_OK) {
        ImageItem imageItem = createImageItem();
        Uri imageUri = data.getData();
        imageItem.galleryLoader = new ContentImageLoader(getApplicationContext());
        imageItem.galleryLoader.setDelegate(this);
        imageItem.galleryLoader.setMaxWidth(320);
        imageItem.galleryLoader.setMaxHeight(240);
        imageItem.galleryLoader.execute(imageUri);
      }
    }
  }

  private void loadDetails() {
    // Without a locator there is nothing to fetch and the form starts empty.
    if (locator != null) {
      detailLoader = new GenericItemLoader(getApplicationContext());
      detailLoader.setListener(this);
      detailLoader.execute(locator.toString());
    }
  }

  private void loadCategories() {
    categoryLoader = new GenericItemLoader(getApplicationContext());
    categoryLoader.setListener(this);
    // The category feed URL is the HOME_URL string resource with the CATEGORIES_URL resource
    // appended.
    categoryLoader.execute(getResources().getString(R.string.HOME_URL)+getResources().getString(R.string.CATEGORIES_URL));
  }

  private void downloadImage(ImageItem imageItem) {
    // Items without a url are left as they are and no download starts.
    if (imageItem.url != null) {
      imageItem.downloader = new HttpImageLoader(getApplicationContext());
      imageItem.downloader.setDelegate(this);
      imageItem.downloader.execute(imageItem.url);
    }
  }

  /**
   * Adds the row to both imagesList and photoData before naming it, so the first photo is photo-1
   * and the third is photo-3, matching the numbering that deleteImageView restores.
   */
  private ImageItem createImageItem() {
    ImageItem imageItem = new ImageItem();
    imageItem.itemView = View.inflate(getAppController(), R.layout.image_item, null);
    imageItem.imageView = (ImageView)imageItem.itemView.findViewById(R.id.image);
    imageItem.labelView = (TextView)imageItem.itemView.findViewById(R.id.label);
    imagesList.addView(imageItem.itemView);
    photoData.add(imageItem);
    imageItem.name = "photo-"+photoData.size();
    imageItem.itemView.setTag(imageItem.name);
    imageItem.itemView.setOnLongClickListener(this);
    return imageItem;
  }

  /**
   * Copies the text fields into projectData, creating it for a new project so validate and submit
   * can read it; a nid already loaded is kept.
   */
  private void updateProjectData() {
    if (projectData == null) {
      projectData = new DetailItem();
    }
    projectData.name = nameInput.getText().toString();
    projectData.description = descriptionInput.getText().toString();
  }

  /**
   * Joins the names of the selected categories in categoryData order. For example, selected tids 3
   * and 7 named Kitchen and Garden give "Kitchen, Garden"; with none selected, the button falls
   * back to its prompt.
   */
  private void updateCategoryLabel() {
    StringBuilder sb = new StringBuilder();
    for (CategoryItem categoryItem : categoryData) {
      if (selectedCategories.contains(categoryItem.tid)) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(categoryItem.name);
      }
    }
    if (sb.length() > 0) {
      categoryLabel.setText(sb.toString());
    } else {
      categoryLabel.setText("Select Categories");
    }
  }

  /**
   * Checks name, categories, description, then photos, in that order, and shows a toast only for
   * the first failure; an empty name with no photos reports just Name Required. It reads
   * projectData, so updateProjectData must run first.
   */
  private boolean validate() {
    boolean result = true;

    String title = projectData.name;
    if (title == null || title.equals("")) {
      result = false;
      Toast.makeText(getApplicationContext(), "Name Required", Toast.LENGTH_LONG).show();
    } else {
      if (selectedCategories.size() == 0) {
        result = false;
        Toast.makeText(getApplicationContext(), "Category Required", Toast.LENGTH_LONG).show();
      } else {
        String description = projectData.description;
        if (description == null || description.equals("")) {
          result = false;
          Toast.makeText(getApplicationContext(), "Description Required", Toast.LENGTH_LONG).show();
        } else {
          if (photoData.size() == 0) {
            result = false;
            Toast.makeText(getApplicationContext(), "Photos Required", Toast.LENGTH_LONG).show();
          }
        }
      }
    }
    return result;
  }

  /**
   * Gathers the form from projectData, the selections and the uploaded photo ids, then posts it. A
   * locator selects the update URL with the nid appended; otherwise the create URL is used.
   */
  private void submit() {
    Context applicationContext = getApplicationContext();
    UserSession session = UserSession.getInstance(applicationContext);

    StringBuffer photos = new StringBuffer();
    // A photo that is still loading, encoding or uploading has no nid yet or still has its
    // uploader, so submitting is refused. For example, nids 12 and 15 give "12,15".
    for (ImageItem photo : photoData) {
      if (photo.uploader != null || photo.nid == null) {
        Toast.makeText(getApplicationContext(), "Please wait until photo upload is completed to submit", Toast.LENGTH_LONG).show();
        return;
      }
      if (photos.length() > 0) {
        photos.append(",");
      }
      photos.append(photo.nid);
    }

    // Categories and tags are built in one pass, so the i-th tid matches the i-th name. For
    // example, (3, Kitchen) and (7, Garden) give categories "3,7" and tags "Kitchen,Garden".
    StringBuffer categories = new StringBuffer();
    StringBuffer tags = new StringBuffer();
    for (CategoryItem categoryItem : categoryData) {
      if (selectedCategories.contains(categoryItem.tid)) {
        if (categories.length() > 0) {
          categories.append(",");
        }
        categories.append(categoryItem.tid);
        if (tags.length() > 0) {
          tags.append(",");
        }
        tags.append(categoryItem.name);
      }
    }

    String submitUrl;
    // When editing, the nid that came from the detail feed completes the URL.
    if (locator != null) {
      submitUrl = getResources().getString(R.string.HOME_URL)+getResources().getString(R.string.USER_UPDATE_PROJECT_URL)+projectData.nid;
    } else {
      submitUrl = getResources().getString(R.string.HOME_URL)+getResources().getString(R.string.USER_UPLOAD_PROJECT_URL);
    }

    // StringBody can throw UnsupportedEncodingException, so any failure here stops the submit with
    // a toast before a request starts.
    MultipartEntity form = new MultipartEntity();
    try {
      form.addPart("name", new StringBody(projectData.name));
      form.addPart("description", new StringBody(projectData.description));
      form.addPart("tags", new StringBody(tags.toString()));
      form.addPart("categories", new StringBody(categories.toString()));
      form.addPart("photos", new StringBody(photos.toString()));
      form.addPart("contributorId", new StringBody(session.getUserId()));
      form.addPart("contributorName", new StringBody(session.getDisplayName()));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      Toast.makeText(getApplicationContext(), "Error preparing post for upload", Toast.LENGTH_LONG).show();
      return;
    }
    Log.i("form data", photos.toString());

    // Response items and completion come back through the loader callbacks, with submitLoader as
    // the sender.
    submitLoader = new GenericItemLoader(getApplicationContext());
    submitLoader.setFormData(form);
    submitLoader.setListener(this);
    submitLoader.setForceRefresh(true);
    submitLoader.execute(submitUrl);
  }

  /**
   * Hides the keyboard for both text fields before any action, then acts on which button was
   * tapped.
   */
  public void onClick(View sender) {
    InputMethodManager imm = (InputMethodManager)getAppController().getSystemService(
      Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(descriptionInput.getWindowToken(), 0);
    if (sender == categoryLabel) {
      // The picker opens only once the category request has ended; taps while it runs do nothing.
      if (categoryLoader == null) {
        // Picker index i maps to categoryData index i, which the multi-choice callback relies on;
        // checked states come from selectedCategories.
        String[] labels = new String[categoryData.size()];
        boolean[] selections = new boolean[labels.length];
        for (int i = 0; i < labels.length; i++) {
          CategoryItem selectableCategory = categoryData.get(i);
          labels[i] = selectableCategory.name;
          selections[i] = selectedCategories.contains(selectableCategory.tid);
        }
        categorySelector = new AlertDialog.Builder(getAppController()).setTitle("Select Categories").setMultiChoiceItems(labels,
          selections, this).setPositiveButton("OK", this).create();
        categorySelector.show();
      }
    } else if (sender == uploadImageButton) {
      // The result is handled in onActivityResult under REQUEST_PICK_PHOTO.
      Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      getAppController().startActivityForResult(intent, REQUEST_PICK_PHOTO);
    } else if (sender == submitButton) {
      // Text is copied into projectData first because validate reads from there.
      updateProjectData();
      if (validate()) {
        submit();
      }
    }
  }

  /**
   * Toggles a category as the user checks it; the change applies at once, even before OK is
   * pressed.
   */
  public void onClick(DialogInterface selector, int which, boolean isChecked) {
    CategoryItem categoryItem = categoryData.get(which);
    if (isChecked) {
      selectedCategories.add(categoryItem.tid);
    } else {
      selectedCategories.remove(categoryItem.tid);
    }
  }

  /**
   * Only the OK button uses this listener; it rebuilds the label from the current selections.
   */
  public void onClick(DialogInterface selector, int which) {
    updateCategoryLabel();
    categorySelector.dismiss();
  }

  /**
   * The detail load blocks the screen and clears the form so reloaded data does not mix with old
   * rows. The category load empties the list it will refill, the submit blocks the screen, and the
   * per-photo workers update their row label.
   */
  public void loaderStarted(Object sender) {
    if (sender == detailLoader) {
      dialog = ProgressDialog.show(getAppController(), null, "Loading. Please wait...", true, false);
      nameInput.setText("");
      descriptionInput.setText("");
      categoryLabel.setText("Select Categories");
      imagesList.removeAllViews();
      photoData.clear();
    } else if (sender == categoryLoader) {
      categoryData.clear();
    } else if (sender == submitLoader) {
      dialog = ProgressDialog.show(getAppController(), null, "Submitting. Please wait...", true, false);
    } else {
      for (ImageItem imageItem : photoData) {
        if (imageItem.downloader == sender) {
          imageItem.labelView.setText("Downloading...");
        } else if (imageItem.uploader == sender) {
          imageItem.labelView.setText("Uploading...");
          // Shows the loaded bitmap during upload, so the row displays the gallery image before
          // the server copy arrives.
          if (imageItem.image != null) {
            imageItem.imageView.setImageBitmap(imageItem.image);
          }
        } else if (imageItem.galleryLoader == sender) {
          imageItem.labelView.setText("Loading...");
        }
      }
    }
  }

  /**
   * A cancelled download keeps its row and shows brokenImage, while a cancelled gallery load or
   * upload drops the photo entirely.
   */
  public void loaderCancelled(Object sender) {
    if (sender == detailLoader) {
      dialog.dismiss();
      dialog = null;
      detailLoader = null;
    } else if (sender == categoryLoader) {
      categoryLoader = null;
    } else if (sender == submitLoader) {
      dialog.dismiss();
      dialog = null;
      submitLoader = null;
    } else {
      // The match is only recorded in the loop and removed after it, so photoData is not changed
      // while being iterated.
      ImageItem removeMe = null;
      for (ImageItem imageItem : photoData) {
        if (imageItem.downloader == sender) {
          Log.w(getClass().getName(), "Image download cancelled");
          imageItem.labelView.setText(imageItem.name);
          imageItem.imageView.setImageBitmap(brokenImage);
          break;
        } else if (imageItem.uploader == sender) {
          Log.w(getClass().getName(), "Image upload cancelled");
          removeMe = imageItem;
          break;
        } else if (imageItem.galleryLoader == sender) {
          Log.w(getClass().getName(), "Image upload cancelled");
          removeMe = imageItem;
          break;
        }
      }
      if (removeMe != null) {
        imagesList.removeView(removeMe.itemView);
        photoData.remove(removeMe);
      }
    }
  }

  /**
   * Same sender dispatch as loaderCancelled, plus a toast; the photo error toast is shown for any
   * other sender, including a failed download whose row is kept.
   */
  public void loaderError(Object sender, Throwable error) {
    if (sender == detailLoader) {
      dialog.dismiss();
      dialog = null;
      detailLoader = null;
      Toast.makeText(getApplicationContext(), "Error loading post", Toast.LENGTH_LONG).show();
    } else if (sender == categoryLoader) {
      categoryLoader = null;
      Toast.makeText(getApplicationContext(), "Error loading categories", Toast.LENGTH_LONG).show();
    } else if (sender == submitLoader) {
      dialog.dismiss();
      dialog = null;
      submitLoader = null;
      Toast.makeText(getApplicationContext(), "Error submitting post", Toast.LENGTH_LONG).show();
    } else {
      ImageItem removeMe = null;
      for (ImageItem imageItem : photoData) {
        if (imageItem.downloader == sender) {
          Log.w(getClass().getName(), "Image download error: "+error);
          imageItem.labelView.setText(imageItem.name);
          imageItem.imageView.setImageBitmap(brokenImage);
          break;
        } else if (imageItem.uploader == sender) {
          Log.w(getClass().getName(), "Image upload error: "+error);
          removeMe = imageItem;
          break;
        } else if (imageItem.galleryLoader == sender) {
          Log.w(getClass().getName(), "Image upload error: "+error);
          removeMe = imageItem;
          break;
        }
      }
      if (removeMe != null) {
        imagesList.removeView(removeMe.itemView);
        photoData.remove(removeMe);
      }
      Toast.makeText(getApplicationContext(), "Error uploading photo", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Called once per item the server returns. In the detail feed, the project item fills the text
   * fields, each photo becomes a row that downloads its image, each category preselects its tid,
   * and video and comment items are ignored.
   */
  public void loaderItemReady(Object sender, GenericItem item, boolean fromCache) {
    if (sender == detailLoader) {
      String itemType = item.get("type");
      if ("project".equals(itemType)) {
        projectData = new DetailItem();
        projectData.name = item.get("name");
        projectData.description = item.get("description");
        projectData.nid = item.get("nid");
        nameInput.setText(projectData.name);
        descriptionInput.setText(projectData.description);
      } else if ("photo".equals(itemType)) {
        ImageItem imageItem = createImageItem();
        imageItem.url = item.get("url");
        imageItem.nid = item.get("nid");
        downloadImage(imageItem);
      } else if ("video".equals(itemType)) {

      } else if ("comment".equals(itemType)) {

      } else if ("category".equals(itemType)) {
        // Only the tid is stored; the label shows the name once the category list is also loaded.
        String tid = item.get("tid");
        selectedCategories.add(tid);
      }
    } else if (sender == categoryLoader) {
      CategoryItem categoryItem = new CategoryItem();
      categoryItem.tid = item.get("tid");
      categoryItem.name = item.get("name");
      categoryData.add(categoryItem);
    } else if (sender == submitLoader) {
      // After an update, a parent of class ProjectDetailPageController is flagged to refresh and
      // this editor closes; with a parent of any other class the editor stays open.
      if (locator != null) {
        if (getParent().getClass() == ProjectDetailPageController.class) {
          ((ProjectDetailPageController)getParent()).setForceRefresh(true);
          close();
        }
      } else {
        // For a new project, the nid from the response builds the detail URL of the created entry,
        // which is shown in the same container.
        String nid = item.get("nid");
        ProjectDetailPageController page = new ProjectDetailPageController(getAppController(), getContainerView());
        page.setForceRefresh(true);
        page.setLocator(Uri.parse(getResources().getString(R.string.HOME_URL)+getResources().getString(R.string.DETAILS_URL)+nid));
        page.show();
      }
    } else {
      // The upload response carries the photo's server nid and url; downloading that url replaces
      // the local preview with the server copy.
      for (ImageItem imageItem : photoData) {
        if (imageItem.uploader == sender) {
          imageItem.nid = item.get("nid");
          imageItem.url = item.get("url");
          downloadImage(imageItem);
        }
      }
    }
  }

  /**
   * Clears each finished loader field, which enables the category picker and lets submit accept
   * uploaded photos. The label is rebuilt after both the detail and the category load, since
   * either may finish last.
   */
  public void loaderFinished(Object sender, int objectCount) {
    if (sender == detailLoader) {
      dialog.dismiss();
      dialog = null;
      detailLoader = null;
      updateCategoryLabel();
    } else if (sender == categoryLoader) {
      categoryLoader = null;
      updateCategoryLabel();
    } else if (sender == submitLoader) {
      dialog.dismiss();
      dialog = null;
      submitLoader = null;
    } else {
      for (ImageItem imageItem : photoData) {
        if (imageItem.uploader == sender) {
          // Clearing uploader marks the photo as ready; its nid arrived earlier in
          // loaderItemReady.
          imageItem.uploader = null;
        }
      }
    }
  }

  /**
   * Handles a bitmap from either a download, which just fills the row, or a gallery load, which
   * starts the upload chain by writing the bitmap to a PNG file in app storage.
   */
  public void loaderImageReady(Object sender, Bitmap image, boolean fromCache) {
    for (ImageItem imageItem : photoData) {
      if (imageItem.downloader == sender) {
        imageItem.image = image;
        imageItem.imageView.setImageBitmap(imageItem.image);
        imageItem.labelView.setText(imageItem.name);
        imageItem.downloader = null;
      } else if (imageItem.galleryLoader == sender) {
        imageItem.image = image;
        // getFileStreamPath gives a path under the app's private files directory; mkdirs returns
        // false when the folder already exists, so existence and type are checked next.
        File uploadFolder = getApplicationContext().getFileStreamPath("upload");
        if (uploadFolder.mkdirs()) {
          Log.i(getClass().getName(), "Application upload folder created: "+uploadFolder.getAbsolutePath());
        } else if (!uploadFolder.exists()) {
          Log.w(getClass().getName(), "Application upload folder cannot be created: "+uploadFolder.getAbsolutePath());
          imagesList.removeView(imageItem.itemView);
          photoData.remove(imageItem);
          return;
        } else if (!uploadFolder.isDirectory()) {
          Log.w(getClass().getName(), "Application upload folder is not a directory: "+uploadFolder.getAbsolutePath());
          imagesList.removeView(imageItem.itemView);
          photoData.remove(imageItem);
          return;
        } else {
          Log.d(getClass().getName(), "Application upload folder already exists: "+uploadFolder.getAbsolutePath());
        }

        // For example, the second row is written to upload/photo-2.png.
        imageItem.imageFile = new File(uploadFolder, imageItem.name+".png");
        FileOutputStream os;
        try {
          imageItem.imageFile.createNewFile();
          os = new FileOutputStream(imageItem.imageFile);
        } catch (Exception e) {
          e.printStackTrace();
          Toast.makeText(getApplicationContext(), "Error preparing image for upload", Toast.LENGTH_LONG).show();
          imagesList.removeView(imageItem.itemView);
          photoData.remove(imageItem);
          return;
        }

        // Compresses the bitmap to PNG into the open stream and reports through the encoder
        // callbacks; encoderFinished then uploads the file.
        imageItem.imageEncoder = new ImageEncoder();
        imageItem.imageEncoder.setDelegate(this);
        imageItem.imageEncoder.setOutputStream(os);
        imageItem.imageEncoder.setFormat(Bitmap.CompressFormat.PNG);
        imageItem.imageEncoder.setQuality(90);
        imageItem.imageEncoder.execute(image);
      }
    }
  }

  /**
   * Only relabels the row whose encoder matches.
   */
  public void encoderStarted(Object source) {
    for (ImageItem imageItem : photoData) {
      if (imageItem.imageEncoder == source) {
        imageItem.labelView.setText("Encoding...");
      }
    }
  }

  /**
   * Builds the upload form from the session's user id and the encoded file, then starts that
   * photo's uploader, whose callbacks later set nid and url.
   */
  public void encoderFinished(Object source) {
    for (ImageItem imageItem : photoData) {
      if (imageItem.imageEncoder == source) {

        Context applicationContext = getApplicationContext();
        UserSession session = UserSession.getInstance(applicationContext);
        String userId = session.getUserId();

        MultipartEntity form = new MultipartEntity();
        try {
          // The user id from the session goes in a text part beside the file part.
          form.addPart("facebookUid", new StringBody(userId));
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
          Toast.makeText(getApplicationContext(), "Error preparing image for upload", Toast.LENGTH_LONG).show();
          imagesList.removeView(imageItem.itemView);
          photoData.remove(imageItem);
          return;
        }
        form.addPart("files[photo]", new FileBody(imageItem.imageFile));

        imageItem.uploader = new GenericItemLoader(getApplicationContext());
        imageItem.uploader.setListener(this);
        imageItem.uploader.setFormData(form);
        imageItem.uploader.execute(getResources().getString(R.string.HOME_URL)+getResources().getString(R.string.IMAGE_UPLOAD_URL));
      }
    }
  }

  /**
   * Drops the photo whose encoder was cancelled; the toast is shown even if no row matched.
   */
  public void encoderCancelled(Object source) {
    ImageItem removeMe = null;
    for (ImageItem imageItem : photoData) {
      if (imageItem.imageEncoder == source) {
        removeMe = imageItem;
      }
    }
    if (removeMe != null) {
      imagesList.removeView(removeMe.itemView);
      photoData.remove(removeMe);
    }
    Toast.makeText(getApplicationContext(), "Encoding cancelled", Toast.LENGTH_LONG).show();
  }

  /**
   * Drops the photo whose encoder failed; the toast is shown even if no row matched.
   */
  public void encoderError(Object source, Throwable error) {
    ImageItem removeMe = null;
    for (ImageItem imageItem : photoData) {
      if (imageItem.imageEncoder == source) {
        removeMe = imageItem;
      }
    }
    if (removeMe != null) {
      imagesList.removeView(removeMe.itemView);
      photoData.remove(removeMe);
    }
    Toast.makeText(getApplicationContext(), "Error encoding photo", Toast.LENGTH_LONG).show();
  }

  /**
   * Retries showing the page once login succeeds, which runs shouldShow again.
   */
  public void loginSuccess(UserSession sender) {
    show();
  }

  public void loginCancelled(UserSession sender) {
    // do nothing
  }

  /**
   * A failed login only shows a toast; the page stays hidden since shouldShow returned false.
   */
  public void loginFailedWithError(UserSession sender, LoginError error) {
    Toast.makeText(getApplicationContext(), "Error logging into Facebook", Toast.LENGTH_LONG).show();
  }

  /**
   * A long press on a photo row asks whether to delete it; the row's tag gives its photo-N name
   * for the prompt, and the view is kept in deleteView for the Yes handler. Returning true
   * consumes the long click.
   */
  public boolean onLongClick(View v) {
    deleteView = v;
    DialogInterface.OnClickListener deletePhotoListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        deleteImageView();
      }
    };
    AlertDialog.Builder builder = new AlertDialog.Builder(getAppController());
    builder.setMessage("Delete "+v.getTag()+"?")
       .setCancelable(true)
       .setPositiveButton("Yes", deletePhotoListener)
       .setNegativeButton("No", null);
    AlertDialog alert = builder.create();
    alert.show();
    return true;
  }

  /**
   * Removes the row whose view matches deleteView, then renumbers the rest.
   */
  protected void deleteImageView() {
    ImageItem removeMe = null;
    for (ImageItem imageItem : photoData) {
      if (imageItem.itemView == deleteView) {
        removeMe = imageItem;
      }
    }
    imagesList.removeView(removeMe.itemView);
    photoData.remove(removeMe);

    // Renumbers every remaining row from 1 in name, label and tag; deleting photo-2 of three turns
    // photo-3 into photo-2.
    int i = 0;
    for (ImageItem imageItem : photoData) {
      String newName = "photo-"+ (++i);
      imageItem.name = newName;
      imageItem.labelView.setText(newName);
      imageItem.itemView.setTag(newName);
    }

  }

}
