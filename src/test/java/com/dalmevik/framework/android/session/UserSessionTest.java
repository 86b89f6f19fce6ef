/*
 * Tests UserSession sign-in as the app uses it. Waiting records each LoginDelegate callback it
 * hears. signIn starts a login and waits until the session is valid. The tests cover a favourite
 * that waits for sign-in and then resumes, a failed sign-in, several logins queued at once, and
 * logout from the More menu followed by a second user whose profile tabs show their own data.
 * server.setSignedIn decides which user, if any, the next sign-in produces.
 */
package com.dalmevik.framework.android.session;

import static com.dalmevik.apps.homeprojects.page.SignedInPagesTest.listIn;
import static com.dalmevik.apps.homeprojects.page.SignedInPagesTest.nidAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;

import com.dalmevik.apps.homeprojects.AppTest;
import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.apps.homeprojects.activity.MainActivity;
import com.dalmevik.apps.homeprojects.page.FeaturedPageController;
import com.dalmevik.apps.homeprojects.page.MorePageController;
import com.dalmevik.apps.homeprojects.page.ProfilePageController;
import com.dalmevik.apps.homeprojects.page.ProjectDetailTest;
import com.dalmevik.framework.android.http.cache.HttpCacheManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class UserSessionTest extends AppTest {

    /** Records what a waiting action hears from the session. */
    static class Waiting implements UserSession.LoginDelegate {
        /**
         * Callbacks are recorded in the order they arrive, so a list of one entry proves the
         * delegate was called exactly once.
         */
        final List<String> heard = new ArrayList<String>();

        public void loginSuccess(UserSession session) {
            heard.add("success");
        }

        public void loginFailedWithError(UserSession session, LoginError error) {
            heard.add("failed");
        }

        public void loginCancelled(UserSession session) {
            heard.add("cancelled");
        }
    }

    public static UserSession signIn(MainActivity main) {
        UserSession session = UserSession.getInstance(main);
        session.login(main, new Waiting());
        waitFor("sign-in", session::isValid);
        return session;
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void signInResumesTheWaitingFavouriteAndRegistersTheUser() throws Exception {
        MainActivity main = ProjectDetailTest.openLoadedDetail("9", "Painted Kitchen Cabinets");
        // This is the cache file of the favourites list for user "100", used later to check that
        // adding a favourite removes it.
        String favourites = main.getString(R.string.HOME_URL) + main.getString(R.string.USER_FAVORITE_URL) + "100";
        File cached = HttpCacheManager.getInstance(main).getCacheFile(favourites);

        // With no session, clicking the favourite button starts a sign-in. After it succeeds, the
        // pending favourite action continues to its confirmation dialog.
        main.findViewById(R.id.favoritesButton).performClick();
        waitFor("favourite confirmation", () -> latestDialog() != null
            && main.getString(R.string.SOCIAL_FAVORITE_MSG).equals(shadowOf(latestDialog()).getMessage().toString()));
        assertEquals("Sam Carpenter", UserSession.getInstance(main).getDisplayName());
        waitFor("registration", () -> server.registeredUsers().contains("100"));

        // Creates an empty cache file for the favourites list. It must be gone once the favourite
        // is added, so the list is fetched again afterwards.
        assertTrue(cached.createNewFile());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("favourite added", () -> main.getString(R.string.SOCIAL_FAVORITE_OK).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());

        ProfilePageController profile = new ProfilePageController(main.getCurrentPage());
        profile.show();
        main.findViewById(R.id.btnFavorites).performClick();
        // The favourites tab fills pnlContent, and it must now list node "9".
        android.widget.ListView list = (android.widget.ListView) ((android.view.ViewGroup) main.findViewById(R.id.pnlContent)).getChildAt(0);
        waitFor("favourites list", () -> list.getAdapter().getCount() == 1);
        assertEquals("9", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("nid"));
    }

    @Test
    public void failedSignInIsReportedAndTheQueueServesEveryWaitingAction() {
        MainActivity main = startMain(MainActivity.PAGE_FEATURED);
        UserSession session = UserSession.getInstance(main);
        // A null signed-in user makes sign-in fail. The profile click must then show the failure
        // dialog and stay on the featured page.
        server.setSignedIn(null);
        main.findViewById(R.id.btnMainNavProfile).performClick();
        assertEquals("Failed to log in to Facebook", shadowOf(latestDialog()).getMessage().toString());
        assertTrue(main.getCurrentPage() instanceof FeaturedPageController);

        server.setSignedIn("100");
        Waiting first = new Waiting();
        Waiting second = new Waiting();
        // Both logins are queued while one is running, and each waiting delegate must hear exactly
        // one success.
        session.login(main, first);
        session.login(main, second);
        waitFor("both waiting actions", () -> first.heard.size() == 1 && second.heard.size() == 1);
        assertEquals("[success]", first.heard.toString());
        assertEquals("[success]", second.heard.toString());
    }

    @Test
    public void logoutFromTheMoreMenuEndsTheSessionAndTheNextUserSeesTheirOwnTabs() throws Exception {
        // Adds node 9 to user 101's favourites with a direct request to the server before the app
        // starts.
        new java.net.URL("http://localhost:" + StandInServer.DEFAULT_PORT + "/user/favorites/add/101/9").openStream().close();
        MainActivity main = startMain(MainActivity.PAGE_PROFILE);
        UserSession session = UserSession.getInstance(main);
        waitFor("profile", () -> main.findViewById(R.id.profile_name) != null);
        main.findViewById(R.id.btnProjects).performClick();
        waitFor("first user's projects", () -> listIn(main, R.id.pnlContent).getAdapter().getCount() == 2);
        main.findViewById(R.id.btnFavorites).performClick();
        waitFor("first user's favourites", () -> "No results returned".equals(ShadowToast.getTextOfLatestToast()));

        RoboMenu menu = new RoboMenu(main);
        // The options menu is filled by onPrepareOptionsMenu. Item 3 opens the More page.
        main.onPrepareOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(3));
        assertTrue(main.getCurrentPage() instanceof MorePageController);
        // The menu is prepared again on the More page, where item 5 must be Logout. Logout asks
        // for confirmation before the session ends.
        main.onPrepareOptionsMenu(menu);
        MenuItem logout = menu.findItem(5);
        assertEquals("Logout", logout.getTitle().toString());
        main.onOptionsItemSelected(logout);
        assertEquals(main.getString(R.string.logout_confirm), shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("logout", () -> !session.isValid());

        // With the session ended and sign-in set to fail, opening Friends must ask for a sign-in
        // again and report the failure.
        server.setSignedIn(null);
        main.findViewById(R.id.btnMainNavFriends).performClick();
        assertEquals("Failed to log in to Facebook", shadowOf(latestDialog()).getMessage().toString());

        server.setSignedIn("101");
        main.findViewById(R.id.btnMainNavProfile).performClick();
        waitFor("second user's profile", () -> main.findViewById(R.id.profile_name) != null
            && "Robin Mason".equals(ProjectDetailTest.text(main, R.id.profile_name)));
        // The second user's tabs must show their own rows: one project, node "8", and the
        // favourite node "9" added at the start. None of the first user's lists may carry over.
        main.findViewById(R.id.btnProjects).performClick();
        waitFor("second user's projects", () -> listIn(main, R.id.pnlContent).getAdapter().getCount() == 1 && "8".equals(nidAt(listIn(main, R.id.pnlContent), 0)));
        main.findViewById(R.id.btnFavorites).performClick();
        waitFor("second user's favourites", () -> listIn(main, R.id.pnlContent).getAdapter().getCount() == 1 && "9".equals(nidAt(listIn(main, R.id.pnlContent), 0)));
    }
}
