/*
 * Drives MainActivity under Robolectric through its list pages and checks the rows they show. Each
 * test opens a page, waits until the ListView held as the first child of the content view reaches
 * an expected row count, then builds row views from its adapter and reads their text fields. The
 * category test clicks into a category. The search test sends search intents to a running
 * activity. The last test shows the same detail locator from two list sources and compares whether
 * the detail is editable.
 */
package com.dalmevik.apps.homeprojects.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmevik.apps.homeprojects.AppTest;
import com.dalmevik.apps.homeprojects.R;
import com.dalmevik.apps.homeprojects.activity.MainActivity;
import com.dalmevik.framework.android.ui.PageController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ProjectListTest extends AppTest {

    /**
     * Looks the list up again on every call, so the list currently shown is read even after a page
     * change has replaced the previous one.
     */
    private static ListView shownList(MainActivity main) {
        return (ListView) ((android.view.ViewGroup) main.findViewById(R.id.contentView)).getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ListView waitForRows(MainActivity main, int count) {
        // The condition calls shownList each time it is checked, so it also covers a new page
        // whose list has not yet been added.
        waitFor(count + " rows", () -> shownList(main).getAdapter().getCount() == count);
        // Returns the list found after the wait rather than one fetched before it, which may
        // already have been replaced.
        return shownList(main);
    }

    @Test
    public void categoryRowOpensItsProjects() {
        MainActivity main = startMain(MainActivity.PAGE_SEARCH);
        assertTrue(main.getCurrentPage() instanceof CategoryListPageController);
        ListView categories = waitForRows(main, 3);
        // Passing null as the convert view makes the adapter build a fresh row, so no recycled row
        // state can leak into the check.
        assertEquals("Outdoor", text(categories.getAdapter().getView(0, null, categories), R.id.name));

        // Clicking the first category row must replace the content with that category's projects,
        // which gives two rows here.
        shadowOf(categories).performItemClick(0);
        ListView projects = waitForRows(main, 2);
        View row = projects.getAdapter().getView(1, null, projects);
        assertEquals("Herb Planter", text(row, R.id.lblTitle));
        assertEquals("A window planter for kitchen herbs made from deck offcuts.", text(row, R.id.lblSummary));
        assertEquals("Sam Carpenter", text(row, R.id.lblCredit));
        assertEquals("herbs, planter, wood", text(row, R.id.lblTags));
    }

    @Test
    public void searchListsExactlyTheProjectsHoldingTheWords() {
        // Builds the activity directly instead of using startMain, so later search intents can
        // reach the same instance through controller.newIntent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, "tiles");
        // Delivering an ACTION_SEARCH intent with a QUERY extra is how a search reaches a running
        // activity, and it must show a SummaryItemListPageController.
        controller.newIntent(intent);
        assertTrue(main.getCurrentPage() instanceof SummaryItemListPageController);
        ListView list = waitForRows(main, 1);
        assertEquals("Walk-in Shower", text(list.getAdapter().getView(0, null, list), R.id.lblTitle));

        // Reuses the same intent, and putExtra replaces the earlier QUERY value.
        intent.putExtra(SearchManager.QUERY, "cedar deck");
        controller.newIntent(intent);
        // The previous query also left one row, so the condition checks the title too; a
        // count-only wait could pass before the new answer arrives.
        waitFor("two-word result", () -> shownList(main).getAdapter().getCount() == 1
            && "Cedar Deck".equals(text(shownList(main).getAdapter().getView(0, null, shownList(main)), R.id.lblTitle)));

        intent.putExtra(SearchManager.QUERY, "zebra");
        controller.newIntent(intent);
        // An answer with no matches is reported by a toast, and the assertion after it checks that
        // the earlier row was also cleared.
        waitFor("empty result toast", () -> "No results returned".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, shownList(main).getAdapter().getCount());
    }

    @Test
    public void onlyTheUsersOwnProjectListOpensEditableDetails() {
        MainActivity main = startMain(MainActivity.PAGE_FEATURED);
        String home = main.getString(R.string.HOME_URL);
        PageController featured = main.getCurrentPage();
        // Holds one flag per list source, read in order: index 0 for the browse list and index 1
        // for the user project list.
        boolean[] editable = new boolean[2];
        int[] urls = {R.string.BROWSE_URL, R.string.USER_PROJECT_URL};
        for (int i = 0; i < urls.length; i++) {
            SummaryItemListPageController page = new SummaryItemListPageController(featured);
            // The locator is HOME_URL plus the list URL plus a suffix: "1" after BROWSE_URL and
            // "100" after USER_PROJECT_URL.
            page.setLocator(android.net.Uri.parse(home + main.getString(urls[i]) + (i == 0 ? "1" : "100")));
            page.show();
            ListView list = waitForRows(main, 2);
            shadowOf(list).performItemClick(0);
            // In both passes the first row opens the detail for node 7. Only the list it came from
            // differs, so that list alone decides isEditable.
            ProjectDetailPageController detail = (ProjectDetailPageController) main.getCurrentPage();
            assertEquals(home + main.getString(R.string.DETAILS_URL) + "7", detail.getLocator().toString());
            editable[i] = detail.isEditable();
        }
        assertFalse(editable[0]);
        assertTrue(editable[1]);
    }
}
