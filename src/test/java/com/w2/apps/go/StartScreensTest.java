package com.w2.apps.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.w2.impl.engine.robots.StandInTestBase;
import com.w2.libraries.chrome.utils.WWConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.StandInRobot;

/**
 * The start: the splash screen's button leads to the welcome screen on the first run and to the main screen after it;
 * the first run goes from the welcome screen through connect, update and configure to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest extends StandInTestBase {
    /**
     * Holds every controller set up by start, so closeTheApp can take each one down even when an
     * assertion fails partway through a test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void host() {
        AppHost.setUp();
        // Both setup calls run before any test sets the first-run flag through
        // WWConfiguration.getInstance().
        WWConfiguration.initialize(app);
    }

    @After
    public void closeTheApp() {   // its screens and dialogs leave the buses
        for (ActivityController<?> activity : started) {
            // Undoes setup's create, start and resume in reverse order, one activity at a time in
            // the order they were started.
            activity.pause().stop().destroy();
        }
    }

    private <T extends Activity> T start(ActivityController<T> activity) {
        // The controller is recorded before the activity is returned, so teardown still finds it
        // if the caller's assertions fail.
        started.add(activity.setup());
        return activity.get();
    }

    @Test
    public void theSplashButtonLeadsToTheWelcomeScreenOnTheFirstRunAndToTheMainScreenAfter() {
        // The same checks run twice, first with the first-run flag set and then with it cleared;
        // the splash activity from the first pass stays in started until teardown.
        for (boolean firstRun : new boolean[]{true, false}) {
            WWConfiguration.getInstance().setFirstUserExperience(firstRun, app);
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            SplashScreenActivity splash = start(Robolectric.buildActivity(SplashScreenActivity.class, launch));
            AppHost.idle(3500);
            // the splash picture fills the landscape screen (B: not resized to the screen turned on its side)
            Bitmap picture = ((BitmapDrawable) AppHost.<ImageView>shown("first_screen_frame_image").getDrawable())
                    .getBitmap();
            assertEquals(640, picture.getWidth());
            assertEquals(360, picture.getHeight());

            AppHost.tap(AppHost.shown("first_screen_button"));
            AppHost.idle(1000);
            Class<?> next = firstRun ? FTUE_WelcomeActivity.class : MainScreenActivity.class;
            // getNextStartedActivity returns the intent that the button asked the application to
            // start, so the check does not depend on the next screen being built.
            assertEquals(next.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void theFirstRunConnectsUpdatesConfiguresAndOpensTheMainScreen() {
        StandInRobot dash = standIn(true, "Ftue");
        WWConfiguration.getInstance().setFirstUserExperience(true, app);
        FTUE_WelcomeActivity welcome = start(Robolectric.buildActivity(FTUE_WelcomeActivity.class));
        for (String tap : new String[]{"ftue_start_btn", "robot_icon@Ftue", "firmwareupdate_next",
                "configure_next_arrow", "configure_done_next_arrow"}) {
            // Each screen appears only after earlier work has run, so each target is polled for by
            // name before it is tapped; the array lists the screens in the order the flow shows
            // them.
            waitUntil(() -> AppHost.find(tap) != null);
            AppHost.tap(AppHost.find(tap));
        }
        waitUntil(welcome::isFinishing);
        assertEquals(MainScreenActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dash.isConnected());
        assertFalse(WWConfiguration.getInstance().getFirstTimeUserExperience());
    }
}
