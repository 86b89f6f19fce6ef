/*
 * Drives ProjectEditorPageController through both of its flows. The edit test signs in and opens
 * the user's own projects. It edits the first one from the menu, deletes a photo, renames the
 * project and waits for the refreshed detail. The create test checks that submit reports missing
 * fields in a fixed order: name, category, description, photos. It then holds the photo upload on
 * a hand-run AsyncTask executor to show that submit is refused while the upload is pending.
 */
package com.dalmevik.apps.homeprojects.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmevik.apps.homeprojects.AppTest;
import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.apps.homeprojects.activity.MainActivity;
import com.dalmevik.framework.android.session.UserSessionTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class ProjectEditorTest extends AppTest {

    private static String label(LinearLayout images, int row) {
        return ((TextView) images.getChildAt(row).findViewById(R.id.label)).getText().toString();
    }

    private static void clickYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click runs whatever the dialog's handler posted to the main looper
        // before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    private static void submitExpecting(MainActivity main, String toast) {
        // The reset keeps a toast from an earlier step from satisfying this check.
        ShadowToast.reset();
        main.findViewById(R.id.submitButton).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editsAProjectDeletesAPhotoAndReturnsToTheRefreshedDetail() {
        MainActivity main = startMain(MainActivity.PAGE_FEATURED);
        UserSessionTest.signIn(main);
        SummaryItemListPageController own = new SummaryItemListPageController(main.getCurrentPage());
        // Builds the own-projects URL from HOME_URL, USER_PROJECT_URL and user id 100. The list
        // must then hold two projects.
        own.setLocator(Uri.parse(main.getString(R.string.HOME_URL) + main.getString(R.string.USER_PROJECT_URL) + "100"));
        own.show();
        waitFor("own projects", () -> SignedInPagesTest.listIn(main, R.id.contentView).getAdapter().getCount() == 2);
        shadowOf(SignedInPagesTest.listIn(main, R.id.contentView)).performItemClick(0);
        waitFor("detail", () -> ProjectDetailTest.text(main, R.id.commentsCountLabel).equals("2 comments"));

        Menu menu = new RoboMenu(main);
        main.onPrepareOptionsMenu(menu);
        // Edit is expected to be the last menu item, and its title is checked before it is
        // selected.
        MenuItem edit = menu.getItem(menu.size() - 1);
        assertEquals("Edit", edit.getTitle().toString());
        main.onOptionsItemSelected(edit);
        assertTrue(main.getCurrentPage() instanceof ProjectEditorPageController);

        LinearLayout images = (LinearLayout) main.findViewById(R.id.imagesList);
        // The editor fills its fields from a load, so the test waits for the second row's label
        // and for the category together.
        waitFor("project in the editor", () -> images.getChildCount() == 2 && label(images, 1).equals("photo-2")
            && ProjectDetailTest.text(main, R.id.categoryLabel).equals("Outdoor"));
        assertEquals("Cedar Deck", ProjectDetailTest.text(main, R.id.nameInput));

        // A long click asks to delete the row. After Yes, the one row left is labelled photo-1, so
        // labels are numbered by row position.
        images.getChildAt(0).performLongClick();
        assertEquals("Delete photo-1?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickYes();
        assertEquals(1, images.getChildCount());
        assertEquals("photo-1", label(images, 0));

        ((EditText) main.findViewById(R.id.nameInput)).setText("Cedar Deck Mk II");
        main.findViewById(R.id.submitButton).performClick();
        waitFor("refreshed detail", () -> main.getCurrentPage() instanceof ProjectDetailPageController
            && ProjectDetailTest.text(main, R.id.nameLabel).equals("Cedar Deck Mk II"));
        // The refreshed detail must show one photo, matching the deletion above.
        waitFor("one photo left", () -> ((android.widget.Gallery) main.findViewById(R.id.imageGallery)).getAdapter().getCount() == 1);
    }

    @Test
    public void createsAProjectFromAPickedPhotoAfterValidatingInOrder() {
        MainActivity main = startMain(MainActivity.PAGE_UPLOAD);
        // Opening the upload page goes through sign-in first, so the editor appears only after a
        // wait.
        waitFor("editor after sign-in", () -> main.getCurrentPage() instanceof ProjectEditorPageController);
        submitExpecting(main, "Name Required");
        ((EditText) main.findViewById(R.id.nameInput)).setText("Garden Bench");
        submitExpecting(main, "Category Required");

        View categories = main.findViewById(R.id.categoryLabel);
        // The click is repeated inside the wait until a dialog titled Select Categories is
        // showing, since one click may not bring it up yet.
        waitFor("category selector", () -> {
            categories.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && "Select Categories".equals(shadowOf(dialog).getTitle());
        });
        AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
        // Ticks items 0 and 1. After Yes, the label joins their names with a comma and a space.
        shadowOf(selector).clickOnItem(0);
        shadowOf(selector).clickOnItem(1);
        clickYes();
        assertEquals("Outdoor, Kitchen", ProjectDetailTest.text(main, R.id.categoryLabel));
        submitExpecting(main, "Description Required");
        ((EditText) main.findViewById(R.id.descriptionInput)).setText("Oak slats on a steel frame.");
        submitExpecting(main, "Photos Required");

        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // The shadow content resolver serves the picked URI from the PNG bytes of a 640×480
        // bitmap.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));

        main.findViewById(R.id.uploadImageButton).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        // Background work is run by hand, so the upload can be held while submit is tried.
        List<Runnable> background = new ArrayList<Runnable>();
        // From here on, every task the app submits to AsyncTask is queued in the list instead of
        // being run.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        LinearLayout images = (LinearLayout) main.findViewById(R.id.imagesList);
        // Right after the pick, before any queued task has run, submit is already refused.
        submitExpecting(main, "Please wait until photo upload is completed to submit");
        // Runs queued tasks one at a time, idling the main looper after each, until the first row
        // reads Uploading.... remove(0) throws if the queue runs empty first.
        while (!label(images, 0).equals("Uploading...")) {
            background.remove(0).run();
            ShadowLooper.idleMainLooper();
        }
        submitExpecting(main, "Please wait until photo upload is completed to submit");
        // The normal pool is restored before the next task runs, so any task it submits runs
        // normally and the upload can finish.
        ShadowPausedAsyncTask.overrideExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        background.remove(0).run();

        // Once the upload ends, the row shows the server's name for the photo, photo-1.
        waitFor("server copy of the photo", () -> label(images, 0).equals("photo-1"));
        main.findViewById(R.id.submitButton).performClick();
        waitFor("new project's detail", () -> main.getCurrentPage() instanceof ProjectDetailPageController
            && ProjectDetailTest.text(main, R.id.nameLabel).equals("Garden Bench"));
        waitFor("its photo", () -> {
            Object photo = ((android.widget.Gallery) main.findViewById(R.id.imageGallery)).getAdapter().getItem(0);
            // The 640×480 upload comes back as a 320×240 image in the detail gallery.
            return photo != null && ((Bitmap) photo).getWidth() == 320 && ((Bitmap) photo).getHeight() == 240;
        });
        // The tags come from the chosen categories, joined by a comma with no space.
        assertEquals("Tags: Outdoor,Kitchen", ProjectDetailTest.text(main, R.id.tagsLabel));
    }
}
