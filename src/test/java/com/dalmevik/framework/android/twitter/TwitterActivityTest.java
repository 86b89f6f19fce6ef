/*
 * Runs the Twitter share flow for a project. The detail page's Twitter button starts
 * TwitterActivity, which loads an OAuth authorise page in its web view. The test then plays the
 * browser's part: it requests that URL without following redirects to read the callback. Finally
 * it delivers the callback as a new intent, which leads to the post dialog. The tests then post
 * the typed status or cancel.
 */
package com.dalmevik.framework.android.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import com.dalmevik.apps.homeprojects.AppTest;
import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.apps.homeprojects.activity.MainActivity;
import com.dalmevik.apps.homeprojects.page.ProjectDetailTest;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class TwitterActivityTest extends AppTest {

    /** From a project's detail, the Twitter button up to the dialog that the callback leads to. */
    private static AlertDialog authoriseFromDetail(TwitterActivity[] started) throws Exception {
        // The Twitter button does not post directly. It starts TwitterActivity, which is built
        // here from the intent it sent, and that activity is handed back through started.
        MainActivity main = ProjectDetailTest.openLoadedDetail("7", "Cedar Deck");
        main.findViewById(R.id.twitterButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<TwitterActivity> controller = Robolectric.buildActivity(TwitterActivity.class, intent).setup();
        started[0] = controller.get();

        WebView page = (WebView) started[0].findViewById(R.id.webContent);
        waitFor("authorise page", () -> shadowOf(page).getLastLoadedUrl() != null);
        String authorise = shadowOf(page).getLastLoadedUrl();
        // The authorise URL must carry an oauth_token query parameter.
        assertTrue(authorise, authorise.startsWith("https://twitter.com/oauth/authorize?oauth_token=rt"));
        // The browser's part: the authorise page sends it on to the app's callback.
        HttpURLConnection allow = (HttpURLConnection) new URL(authorise).openConnection();
        // With redirects not followed, the Location header can be read: the callback on the
        // homeprojects scheme.
        allow.setInstanceFollowRedirects(false);
        String callback = allow.getHeaderField("Location");
        assertTrue(callback, callback.startsWith("homeprojects://twitter?oauth_token=rt"));

        // The callback arrives as an ACTION_VIEW intent to the same activity, as a browser opening
        // that link would deliver it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        waitFor("post dialog", () -> "Share Project on Twitter".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void postsTheTypedStatusWithTheStoredAccessToken() throws Exception {
        TwitterActivity[] activity = new TwitterActivity[1];
        AlertDialog dialog = authoriseFromDetail(activity);
        EditText input = (EditText) shadowOf(dialog).getView();
        // The dialog's text starts prefilled with the app name and the project link, and is
        // replaced before posting.
        assertTrue(input.getText().toString(), input.getText().toString().startsWith("Home Projects http://localhost:8642/node/7 on "));
        input.setText("Built a deck");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity finishes once the post is done, so isFinishing marks its end.
        waitFor("post", () -> activity[0].isFinishing());
        assertEquals("Tweet Posted", ShadowToast.getTextOfLatestToast());
        assertEquals("[Built a deck]", server.tweets().toString());
        // The access token is kept in the "tweet_token" preferences under "access_token".
        String token = activity[0].getSharedPreferences("tweet_token", Context.MODE_PRIVATE).getString("access_token", null);
        assertTrue(String.valueOf(token), token.startsWith("100-at"));
    }

    @Test
    public void cancelPostsNothing() throws Exception {
        AlertDialog dialog = authoriseFromDetail(new TwitterActivity[1]);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work queued by the cancel click, so the toast is shown
        // before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Post Cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.tweets().size());
    }
}
