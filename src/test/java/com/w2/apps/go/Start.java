package com.w2.apps.go;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.StandInRobot;
import standin.server.UpdateServer;

/**
 * The start command (not a test: surefire's default includes skip it): runs the app as a person would, under
 * Robolectric, its host. {@code mvn -q test -Dtest=Start -Dtaps=id1,id2:2,id3@label,... [-Dstep=ms] [-Dserver=folder]}
 * GoApplication comes from the manifest; the host's part is done, a stand-in Dash and Dot are in range (and the
 * stand-in update server serves the folder given, up before the app's start-time download); the launcher starts
 * SplashScreenActivity; after its timed sequence the taps are made in order, each on the shown view with that id name
 * (name:N for the N-th, topmost window first; name@label for the one in the row labelled so), waiting up to 10 s for
 * it to show. The host starts the activities the app asks for and destroys the finishing ones. After each step the
 * current activity and its shown views are printed and the screen is saved as target/screenshots/n-step.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * How long a tap waits for its view to show before the run fails.
     */
    private static final long WAIT_MS = 10000;
    private static UpdateServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private int step;

    @BeforeClass
    public static void serverUp() throws IOException {
        // Without -Dserver no update server runs.
        String folder = System.getProperty("server");
        if (folder != null) {
            // Started before any test method, so it is up before the app's start-time download.
            server = UpdateServer.start(new File(folder), 0);
        }
    }

    @AfterClass
    public static void serverDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void run() throws Exception {
        AppHost.setUp();
        StandInRobot dash = new StandInRobot(true, "Dash");
        StandInRobot dot = new StandInRobot(false, "Dot");
        // Time let pass after each tap; -Dstep overrides the 2500 ms default.
        long stepMs = Long.getLong("step", 2500);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashScreenActivity.class);
        // setup() brings the splash to resumed; it is the first entry of running, and show()
        // always reports the last.
        running.add(Robolectric.buildActivity(SplashScreenActivity.class, launch).setup());
        // Long enough for the splash's timed sequence to finish before the first tap.
        settle(4500);
        show("launch");
        try {
            // An unset or empty property splits to one empty string, and ",," leaves empty
            // entries; the isEmpty check skips both.
            for (String tap : System.getProperty("taps", "").split(",")) {
                if (!tap.isEmpty()) {
                    View view = AppHost.find(tap);
                    // Looks every 100 ms while time passes, so activities the app starts meanwhile
                    // come up and can hold the view.
                    for (int waited = 0; view == null && waited < WAIT_MS; waited += 100) {   // as a person waits
                        settle(100);
                        view = AppHost.find(tap);
                    }
                    assertNotNull("no view " + tap + " shown", view);
                    AppHost.tap(view);
                    settle(stepMs);
                    show(tap);
                }
            }
        } finally {
            dash.close();
            dot.close();
        }
    }

    /** Lets time pass; the host starts the activities the app asks for and destroys the finishing ones. */
    private void settle(long ms) {
        for (long waited = 0; waited < ms; waited += 100) {
            AppHost.idle(100);
            // At most one started intent is taken per 100 ms tick; one without a component points
            // outside the app and is only printed.
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) {
                System.out.println("the app opens outside itself: " + intent);
            } else if (intent != null) {
                running.add(AppHost.start(intent));
            }
            // Iterates over a copy because finished controllers are removed from running inside
            // the loop.
            for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
                if (c.get().isFinishing()) {
                    c.pause().stop().destroy();
                    running.remove(c);
                }
            }
        }
    }

    /** Prints the current activity with the shown views of every window and saves the screen. */
    private void show(String what) throws IOException {
        step++;
        System.out.printf("%n== %d %s: %s%n", step, what,
                running.isEmpty() ? "no activity" : running.get(running.size() - 1).get().getClass().getSimpleName());
        for (View root : AppHost.windows()) {
            System.out.println("  window " + root.getClass().getSimpleName());
            for (View v : AppHost.views(root)) {
                // Ids above 0xffffff come from the resource table; generated ids and NO_ID have no
                // entry name, so they print as "".
                String id = v.getId() > 0xffffff ? v.getResources().getResourceEntryName(v.getId()) : "";
                String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
                // Hidden views and views with neither id nor text are left out.
                if (v.isShown() && !(id + text).isEmpty()) {
                    System.out.printf("    %s %s %s%n", v.getClass().getSimpleName(), id, text.replace('\n', ' '));
                }
            }
        }
        // ':' is replaced so a name:N tap gives a plain file name: step 3 tapping "row:2" saves
        // 3-row_2.png.
        File file = new File("target/screenshots", step + "-" + what.replace(':', '_') + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            AppHost.screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
