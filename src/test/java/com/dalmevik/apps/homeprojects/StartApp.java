/*
 * Runs the app under Robolectric so a person can look at it; it makes no assertions. show collects
 * the visible texts from the activity and from any open dialog, draws the decor view into a bitmap
 * and writes it out as a PNG. waitForLoads runs between starting an activity and capturing it. The
 * screenshot of the started activity reuses the start.shot path with a -row suffix added.
 */
package com.dalmevik.apps.homeprojects;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmevik.apps.homeprojects.activity.SplashActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: shows SplashActivity, prints the texts on its screen and saves it as a PNG;
 * given -Dstart.row=N, taps that row, starts the activity the app asked for (the host's part) and
 * shows that screen once its loads end. Left out of the test run; run it with -Dtest=StartApp.
 */
public class StartApp extends AppTest {

    /**
     * Walks the tree depth-first in child order, so texts print in layout order. A hidden view
     * cuts off its whole subtree, and empty TextViews are skipped.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void show(Activity activity, String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(decor, texts);
        // A dialog has its own window, so its texts are not under the activity's decor view. Only
        // the latest dialog is read, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        // The bitmap takes the decor view's laid-out size. createBitmap throws if either the width
        // or the height is zero.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream os = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (saved as " + file + ")\n" + texts);
    }

    /** Runs the main looper until no progress dialog shows and the images have had time to load. */
    private static void waitForLoads() {
        // Always waits at least 1.5 seconds, because image loads show no dialog to watch. After
        // that, it keeps waiting while a ProgressDialog is still showing.
        long settle = System.currentTimeMillis() + 1500;
        waitFor("loads to end", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return System.currentTimeMillis() > settle && !(dialog instanceof ProgressDialog && dialog.isShowing());
        });
    }

    @Test
    public void start() throws Exception {
        String shot = System.getProperty("start.shot", "target/start.png");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitForLoads();
        show(splash, shot);

        // The empty default means only the splash screen is captured. A value that is not a number
        // fails in parseInt.
        String row = System.getProperty("start.row", "");
        if (!row.isEmpty()) {
            ListView list = (ListView) splash.findViewById(R.id.startListView);
            shadowOf(list).performItemClick(Integer.parseInt(row));
            Intent next = shadowOf(splash).getNextStartedActivity();
            // A tapped row may show a toast instead of starting an activity, so that toast is
            // printed instead.
            if (next == null) {
                System.out.println("== no activity started; toast: " + ShadowToast.getTextOfLatestToast());
                return;
            }
            // The activity is built from the class named in the intent's component and given that
            // same intent, so it receives the extras the splash set.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            waitForLoads();
            show(activity, shot.replace(".png", "-row" + row + ".png"));
        }
    }
}
