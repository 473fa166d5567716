package com.w2.libraries.chrome;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.robots.StandInTestBase;
import com.w2.libraries.chrome.dialogfragments.RobotManagementViewDialogFragment;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWConfiguration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Chrome jobs against stand-in robots: past the first run, no robot connected, one FragmentActivity of the app
 * started (the app in the foreground); the activity is closed after the test.
 */
public abstract class ChromeTestBase extends StandInTestBase {
    protected FragmentActivity activity;
    protected ActivityController<FragmentActivity> controller;

    @Before
    public void openActivity() {
        // Past the first run. The first-run test turns this back on itself, after its dialog has
        // opened.
        WWConfiguration.getInstance().setFirstUserExperience(false, app);
        // a robot management dialog left open by an earlier test's activity would stop this test's from showing
        ReflectionHelpers.setStaticField(RobotManagementViewDialogFragment.class, "mInstance", null);
        // Robots left connected by an earlier test would show up in this test's lists.
        for (Robot robot : Helper.getAllConnectedRobotsOrEmptyList(app)) {
            robot.disconnect();
        }
        // Disconnecting does not finish at once, so wait for the list to empty.
        waitUntil(() -> Helper.getAllConnectedRobotsOrEmptyList(app).isEmpty());
        // setup() takes the activity through create, start and resume, so the app counts as in the
        // foreground.
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void closeActivity() {
        controller.close();
        // Run what closing posted, so none of it runs during the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment shown under the tag, once the main looper has run. */
    protected <T extends Fragment> T shown(String tag) {
        // Fragment shows and dismissals are committed later on the main looper. Without this idle,
        // a fresh dialog would read as null and a dismissed one as present.
        shadowOf(Looper.getMainLooper()).idle();
        // The caller picks T. A wrong type only fails where the result is used.
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
