/*
 * Checks MainActivity under Robolectric: launching through the manifest's launcher intent, the
 * blow-count spinner and toggle, starting or stopping BlowDetectionService when the screen is
 * left, the crash handler, and the rate and more buttons. Service requests are read from the
 * application shadow's queues of started and stopped services. The open helper is shared with
 * BlowDetectionServiceTest. Because the activity replaces the default uncaught-exception handler,
 * each test saves the handler in place when it is built and puts it back afterwards.
 */
package com.meltatra.blowtounlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so this captures the handler before that test's
     * activity replaces it.
     */
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    /** Starts the activity that the manifest's launcher intent names, as a launcher does. */
    static ActivityController<MainActivity> open() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the launcher intent and asserts that it names MainActivity, so moving the
        // launcher in the manifest breaks every caller; setup then runs the lifecycle through
        // resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    @Test
    public void launcherOpensTheScreenWithDefaultsAndStopsDetection() {
        MainActivity activity = open().get();
        Spinner spinner = activity.findViewById(R.id.spNumBlow);
        assertEquals(5, spinner.getCount());
        // Items are the strings "1" to "5", so position i means i + 1 blows.
        for (int i = 0; i < 5; i++)
            assertEquals("" + (i + 1), spinner.getItemAtPosition(i));
        assertEquals("1", spinner.getSelectedItem());
        assertFalse(((ToggleButton) activity.findViewById(R.id.tbActivate)).isChecked());
        // Opening the screen with the toggle off requests that detection stop.
        assertEquals(BlowDetectionService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void leavingWithToggleOnStartsDetectionAndReopeningShowsTheSettings() {
        ActivityController<MainActivity> controller = open();
        ((ToggleButton) controller.get().findViewById(R.id.tbActivate)).setChecked(true);
        ((Spinner) controller.get().findViewById(R.id.spNumBlow)).setSelection(3);
        controller.pause().stop();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BlowDetectionService.class.getName(), started.getComponent().getClassName());
        assertEquals(4, started.getIntExtra("numBlow", 0));

        // A fresh activity must show the toggle and count chosen before, so both outlast the first
        // instance.
        MainActivity reopened = open().get();
        assertTrue(((ToggleButton) reopened.findViewById(R.id.tbActivate)).isChecked());
        assertEquals("4", ((Spinner) reopened.findViewById(R.id.spNumBlow)).getSelectedItem());
    }

    @Test
    public void backClosesTheScreen() {
        MainActivity activity = open().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uncaughtExceptionFinishesTheScreenAndEndsTheProcess() {
        MainActivity activity = open().get();
        // Calls whichever default handler the activity installed, as a real crash would;
        // ShadowProcess records the kill instead of ending the test process.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void rateOpensMarketElseWebPageElseToast() {
        assertMarketChain(R.id.btnRate, "com.meltatra.blowtounlock");
    }

    @Test
    public void moreOpensMarketElseWebPageElseToast() {
        assertMarketChain(R.id.btnMore, "com.meltatra.redstonepuzzle");
    }

    private void assertMarketChain(int button, String pkg) {
        MainActivity activity = open().get();
        View view = activity.findViewById(button);
        // Makes startActivity throw when no activity resolves the intent, which is what drives the
        // fallback chain.
        shadowOf(app).checkActivities(true);

        // With no handler registered, both attempts fail and only the toast shows.
        view.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Could not open Android market, please install the market app.", ShadowToast.getTextOfLatestToast());

        // The web page is registered first, then the market link; after each step a click must
        // start exactly that URI, so the market link wins once it resolves and the web page is the
        // fallback.
        for (String page : new String[] {"https://play.google.com/store/apps/details?id=", "market://details?id="}) {
            Intent handled = new Intent(Intent.ACTION_VIEW, Uri.parse(page + pkg));
            ResolveInfo handler = new ResolveInfo();
            handler.activityInfo = new ActivityInfo();
            handler.activityInfo.packageName = "handler";
            handler.activityInfo.name = "handler.Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(handled, handler);
            view.performClick();
            assertEquals(handled.getData(), shadowOf(activity).getNextStartedActivity().getData());
        }
    }
}
