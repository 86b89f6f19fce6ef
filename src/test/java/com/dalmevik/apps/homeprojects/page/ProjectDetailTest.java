/*
 * Checks the project detail page against projects the server knows. It covers the text fields, the
 * photo gallery, the comments toggle, a photo missing on the server, an unknown project, flagging
 * and mailing. openDetail builds a ProjectDetailPageController from the featured page's controller
 * and points it at a project id. openLoadedDetail then waits for the data to arrive, because the
 * page fills from background loads. The editor tests reuse these static helpers.
 */
package com.dalmevik.apps.homeprojects.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmevik.apps.homeprojects.AppTest;
import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.apps.homeprojects.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProjectDetailTest extends AppTest {

    /** Opens a project's detail from the featured page, as a tap on a row or cover does. */
    public static MainActivity openDetail(String nid) {
        MainActivity main = startMain(MainActivity.PAGE_FEATURED);
        ProjectDetailPageController page = new ProjectDetailPageController(main.getCurrentPage());
        // The URL is HOME_URL, then DETAILS_URL, then the id, joined with nothing between them.
        // Any separator before the id must therefore be part of DETAILS_URL.
        page.setLocator(Uri.parse(main.getString(R.string.HOME_URL) + main.getString(R.string.DETAILS_URL) + nid));
        page.show();
        return main;
    }

    public static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    public static MainActivity openLoadedDetail(String nid, String name) {
        MainActivity main = openDetail(nid);
        // Waits for both labels together. A count ending in "comments" shows the comments have
        // loaded, and the name shows the project itself has.
        waitFor("detail of " + name, () -> text(main, R.id.commentsCountLabel).endsWith("comments")
            && text(main, R.id.nameLabel).equals(name));
        return main;
    }

    @Test
    public void showsTheProjectItsPhotosAndItsComments() {
        MainActivity main = openLoadedDetail("7", "Cedar Deck");
        assertEquals("Contributed by Sam Carpenter", text(main, R.id.creditLabel));
        assertEquals("Tags: deck, cedar, wood", text(main, R.id.tagsLabel));
        assertTrue(text(main, R.id.descriptionText).startsWith("A cedar deck"));

        Gallery gallery = (Gallery) main.findViewById(R.id.imageGallery);
        // Photos fill in separately, so the test waits for the count and for both bitmaps to be
        // 320 pixels wide.
        waitFor("both photos", () -> gallery.getAdapter().getCount() == 2
            && ((Bitmap) gallery.getAdapter().getItem(0)).getWidth() == 320
            && ((Bitmap) gallery.getAdapter().getItem(1)).getWidth() == 320);

        // Clicks position 1, the second photo, with id 2. The app must answer with an ACTION_VIEW
        // intent for that photo's URL.
        gallery.performItemClick(null, 1, 2);
        Intent photo = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, photo.getAction());
        assertEquals("http://localhost:8642/photos/72.png", photo.getDataString());

        assertEquals("2 comments", text(main, R.id.commentsCountLabel));
        LinearLayout comments = (LinearLayout) main.findViewById(R.id.commentsList);
        // The comments start hidden, but their rows already exist, so a row's credit text can be
        // read before the toggle is pressed.
        assertEquals(View.GONE, comments.getVisibility());
        TextView credit = (TextView) comments.getChildAt(0).findViewById(R.id.commentCreditLabel);
        assertEquals("Posted by Robin Mason on 2026-12-02 10:00", credit.getText().toString());
        // The toggle switches the list's visibility and its own label between Show and Hide.
        main.findViewById(R.id.commentsToggleButton).performClick();
        assertEquals(View.VISIBLE, comments.getVisibility());
        assertEquals("Hide", text(main, R.id.commentsToggleButton));
        main.findViewById(R.id.commentsToggleButton).performClick();
        assertEquals("Show", text(main, R.id.commentsToggleButton));
    }

    @Test
    public void aPhotoTheServerLacksIsBrokenInItsOwnSlotAlone() {
        MainActivity main = openLoadedDetail("11", "Pantry Shelves");
        Gallery gallery = (Gallery) main.findViewById(R.id.imageGallery);
        // sameAs compares the bitmaps' pixels and configuration, so slot 1 must hold exactly this
        // decoded resource.
        Bitmap broken = BitmapFactory.decodeResource(main.getResources(), R.drawable.ic_broken_image);
        waitFor("the missing photo's broken image", () -> gallery.getAdapter().getCount() == 2
            && broken.sameAs((Bitmap) gallery.getAdapter().getItem(1)));
        // The photo that exists still loads into slot 0, so the failure stays in its own slot.
        assertEquals(320, ((Bitmap) gallery.getAdapter().getItem(0)).getWidth());
    }

    @Test
    public void unknownProjectShowsTheErrorToast() {
        openDetail("99");
        // Project 99 is unknown to the server, and the page reports this with a toast, which is
        // checked by its text.
        waitFor("error toast", () -> "Error generated".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void flagAsksThenReportsToTheModerator() {
        MainActivity main = openLoadedDetail("8", "Walk-in Shower");
        main.findViewById(R.id.flagButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.SOCIAL_FLAG_MSG), shadowOf(confirm).getMessage().toString());
        // The flag is sent only after the positive button is pressed. The server's flagCount then
        // records one flag for project 8.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("flag answer", () -> main.getString(R.string.SOCIAL_FLAG_OK).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.flagCount("8"));
    }

    @Test
    public void mailOffersAChooserWithTheProjectAsHtml() {
        MainActivity main = openLoadedDetail("8", "Walk-in Shower");
        main.findViewById(R.id.mailButton).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", mail.getType());
        assertEquals("Home Projects: Walk-in Shower", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The HTML body must carry the project's node link and its description text.
        assertTrue(body, body.contains("http://localhost:8642/node/8"));
        assertTrue(body, body.contains("Tiled a walk-in shower"));
    }
}
