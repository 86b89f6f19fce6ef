/*
 * Covers pages that need a signed-in user: the profile with its statuses and tabs, the friends
 * list, the friends page after a graph error, posting a comment and sharing to Facebook. The
 * public static helpers listIn and nidAt are also imported by the session tests. pictureIn tells a
 * loaded picture apart from the spinner and broken-image placeholders. It does this by comparing
 * the shown bitmap with freshly decoded copies of those drawables.
 */
package com.dalmevik.apps.homeprojects.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalmevik.apps.homeprojects.AppTest;
import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.apps.homeprojects.activity.MainActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class SignedInPagesTest extends AppTest {

    /**
     * The container differs by page: profile tabs put their list in pnlContent, and the friends
     * page puts it in contentView. In both cases the list is child 0.
     */
    public static ListView listIn(MainActivity main, int containerId) {
        return (ListView) ((ViewGroup) main.findViewById(containerId)).getChildAt(0);
    }

    public static String nidAt(ListView list, int row) {
        // Adapter items are Maps keyed by field name, and the row's "nid" is read as a String.
        return (String) ((Map<?, ?>) list.getAdapter().getItem(row)).get("nid");
    }

    /** The picture an image view shows, or null while it shows none, the spinner or the broken image. */
    static Bitmap pictureIn(View parent, int id) {
        Drawable shown = ((ImageView) parent.findViewById(id)).getDrawable();
        Bitmap bitmap = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
        // Bitmap.sameAs compares size, configuration and pixels, so a placeholder decoded again
        // still matches the one the view shows.
        for (int placeholder : new int[] {R.drawable.spinner, R.drawable.ic_broken_image}) {
            // The null check comes first, so no resource is decoded when the view shows no bitmap
            // at all.
            if (bitmap != null && bitmap.sameAs(BitmapFactory.decodeResource(parent.getResources(), placeholder))) {
                return null;
            }
        }
        return bitmap;
    }

    @Test
    public void profileShowsTheUserTheStatusesAndBothTabs() {
        MainActivity main = startMain(MainActivity.PAGE_PROFILE);
        // The profile views only exist once the profile has loaded, so the wait is on the name
        // view appearing.
        waitFor("profile", () -> main.findViewById(R.id.profile_name) != null);
        assertEquals("Sam Carpenter", ProjectDetailTest.text(main, R.id.profile_name));
        assertEquals("Weekend woodworker and tinkerer.", ProjectDetailTest.text(main, R.id.profile_quotes));
        waitFor("profile picture", () -> pictureIn(main.findViewById(R.id.pnlContent), R.id.profile_image) != null);
        WebView statuses = (WebView) main.findViewById(R.id.statusView);
        // The web view has no loaded data until the statuses arrive, so a non-null last load marks
        // the end of the load.
        waitFor("statuses", () -> shadowOf(statuses).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(statuses).getLastLoadDataWithBaseURL().data;
        // The "&amp;" check requires that status text is HTML-escaped before it is put into the
        // page.
        assertTrue(html, html.contains("Finished the cedar deck at last") && html.contains("Tiles &amp; grout"));

        main.findViewById(R.id.btnProjects).performClick();
        assertTrue(main.findViewById(R.id.btnProjects).isSelected());
        // The projects tab fills pnlContent with two rows, and the second row holds node "10".
        waitFor("own projects", () -> listIn(main, R.id.pnlContent).getAdapter().getCount() == 2);
        assertEquals("10", nidAt(listIn(main, R.id.pnlContent), 1));

        main.findViewById(R.id.btnFavorites).performClick();
        assertTrue(main.findViewById(R.id.btnFavorites).isSelected());
        // The favourites tab has no rows for this user, which shows up as the "No results
        // returned" toast and an empty adapter.
        waitFor("no favourites yet", () -> "No results returned".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, listIn(main, R.id.pnlContent).getAdapter().getCount());
    }

    @Test
    public void friendsListOpensAFriendsProjects() {
        MainActivity main = startMain(MainActivity.PAGE_FRIENDS);
        // Both the page type and the row count must hold, so the wait cannot be met by a list that
        // is not from the friends page.
        waitFor("friends", () -> main.getCurrentPage() instanceof FriendsPageController
            && listIn(main, R.id.contentView).getAdapter().getCount() == 2);
        ListView friends = listIn(main, R.id.contentView);
        assertEquals("Robin Mason", ((Map<?, ?>) friends.getAdapter().getItem(0)).get("displayName"));
        View first = friends.getAdapter().getView(0, null, friends);
        View second = friends.getAdapter().getView(1, null, friends);
        waitFor("friends' pictures", () -> pictureIn(first, R.id.imgPortrait) != null && pictureIn(second, R.id.imgPortrait) != null);
        // Each friend row must load its own portrait, so two loaded pictures that are the same
        // bitmap fail the test.
        assertFalse(pictureIn(first, R.id.imgPortrait).sameAs(pictureIn(second, R.id.imgPortrait)));
        // Clicking the first friend must show that friend's projects: one row, node "8".
        shadowOf(friends).performItemClick(0);
        waitFor("friend's projects", () -> listIn(main, R.id.contentView).getAdapter().getCount() == 1);
        assertEquals("8", nidAt(listIn(main, R.id.contentView), 0));
    }

    @Test
    public void graphErrorIsToastedAndClosesTheFriendsSpinner() throws Exception {
        MainActivity main = startMain(MainActivity.PAGE_FRIENDS);
        waitFor("friends", () -> main.getCurrentPage() instanceof FriendsPageController
            && listIn(main, R.id.contentView).getAdapter().getCount() == 2);
        // After StandInServer.start on the default port, reloading the friends page must end in a
        // toast starting with "Graph error 400".
        StandInServer.start(StandInServer.DEFAULT_PORT);
        main.findViewById(R.id.btnMainNavFriends).performClick();
        waitFor("Graph error toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Graph error 400"));
        // The latest dialog is the loading spinner, which must close after the error. Navigation
        // must still work afterwards.
        waitFor("spinner closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        main.findViewById(R.id.btnMainNavFeatured).performClick();
        assertTrue(main.getCurrentPage() instanceof FeaturedPageController);
    }

    @Test
    public void postedCommentShowsAfterTheReload() {
        MainActivity main = ProjectDetailTest.openLoadedDetail("8", "Walk-in Shower");
        assertEquals("0 comments", ProjectDetailTest.text(main, R.id.commentsCountLabel));
        main.findViewById(R.id.commentsPostButton).performClick();
        // Posting opens an alert titled "Post Comment" whose view is the EditText the comment is
        // typed into.
        waitFor("comment dialog", () -> "Post Comment".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        ((android.widget.EditText) dialog.getView()).setText("Neat drain");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The count label changing from "0 comments" to "1 comments" shows that the detail was
        // reloaded after the post.
        waitFor("reload with the comment", () -> "1 comments".equals(ProjectDetailTest.text(main, R.id.commentsCountLabel)));
        ViewGroup comments = (ViewGroup) main.findViewById(R.id.commentsList);
        assertEquals("Neat drain", ((android.widget.TextView) comments.getChildAt(0).findViewById(R.id.commentBodyText)).getText().toString());
    }

    @Test
    public void shareOnFacebookPostsTheProjectAttachment() {
        MainActivity main = ProjectDetailTest.openLoadedDetail("7", "Cedar Deck");
        main.findViewById(R.id.facebookButton).performClick();
        // Each recorded stream post is a String array. The first element must be "100", and the
        // second must be attachment JSON whose name, href and image src come from node 7.
        waitFor("stream post", () -> server.streamPosts().size() == 1);
        String[] post = server.streamPosts().get(0);
        assertEquals("100", post[0]);
        assertTrue(post[1], post[1].startsWith("{\"name\":\"Cedar Deck\", \"href\":\"http://diy-site.example/node/7\""));
        assertTrue(post[1], post[1].contains("\"src\":\"http://localhost:8642/photos/71.png\""));
    }
}
