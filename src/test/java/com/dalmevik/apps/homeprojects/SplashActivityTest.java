/*
 * Starts SplashActivity and checks that its list offers four start options, the first being
 * Featured. Tapping row 3 must start MainActivity with the how-to page in the
 * AppController.ShowPage extra.
 */
package com.dalmevik.apps.homeprojects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dalmevik.apps.homeprojects.activity.MainActivity;
import com.dalmevik.apps.homeprojects.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Uses the Robolectric runner directly instead of extending AppTest, so no server is started for
 * this test.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void listsTheStartOptionsAndOpensTheChosenPage() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ListView list = (ListView) splash.findViewById(R.id.startListView);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Featured", list.getAdapter().getItem(0));

        shadowOf(list).performItemClick(3);

        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(MainActivity.PAGE_HOWTO, started.getStringExtra("AppController.ShowPage"));
    }
}
