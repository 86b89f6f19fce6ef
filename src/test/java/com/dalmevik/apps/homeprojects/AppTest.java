/*
 * Base class for the Robolectric tests. Each test gets a fresh StandInServer. After each test the
 * AsyncTask pool is drained and the main looper is run, so that late results land before the next
 * test starts. waitFor is the polling loop the subclasses use to wait for background loads.
 * startMain opens MainActivity on a named page through the same extra that SplashActivity puts in
 * its intent.
 */
package com.dalmevik.apps.homeprojects;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.dalmevik.apps.homeprojects.activity.MainActivity;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Starts the stand-in server on the port HOME_URL names, from its seed, before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    /**
     * Lets the loaders that a test leaves running report to its own activity, not the next test's.
     */
    @After
    public void finishLoaders() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both checks are needed. A pool with no active thread can still hold queued tasks that
        // have not been picked up yet.
        waitFor("loaders to finish", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // A final idle delivers the results that the finished tasks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, where the loaders report, until the condition holds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after fifteen seconds. The failure message includes the latest toast, so an
        // error the app showed as a toast appears in the report.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            try {
                // The short sleep lets background threads run between passes of the looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static MainActivity startMain(String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("AppController.ShowPage", page);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }
}
