package com.w2.apps.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.apps.go.fragments.ColorPickerView;
import com.w2.apps.go.fragments.ControlFragment;
import com.w2.apps.go.settings.Preferences;
import com.w2.impl.engine.robots.StandInTestBase;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Host;
import standin.StandInRobot;

/**
 * The Control screen and the story with stand-in robots: drive, head, lights, eye ring, sounds and animations reach
 * the robot; the tabs follow the robots connected.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlTest extends StandInTestBase {
    /**
     * Set by open; stays null if a test fails before the activity is built, which closeTheApp
     * checks.
     */
    private ActivityController<MainScreenActivity> main;

    @Before
    public void host() {
        AppHost.setUp();
        // Marking the drawer learned keeps it from opening by itself over Control at start.
        Preferences.setIsUserLearnedDrawer(app, true);
        WWConfiguration.initialize(app);
        WWConfiguration.getInstance().setFirstUserExperience(false, app);
    }

    @After
    public void closeTheApp() {
        if (main != null) {   // its screens leave the buses
            main.pause().stop().destroy();
        }
    }

    /** The main screen (Control first) with these robots connected. */
    private void open(StandInRobot... robots) throws APIException {
        for (StandInRobot robot : robots) {
            Host.connect(robot);
        }
        // The activity is built only once the app lists every connected robot, so Control starts
        // with the matching tabs; with no robots this holds at once.
        waitUntil(() -> Helper.getAllConnectedRobotsOrEmptyList(app).size() == robots.length);
        main = Robolectric.buildActivity(MainScreenActivity.class).setup();
        AppHost.idle(300);
    }

    @Test
    public void theJoystickDrivesTheDashAndAReleaseRampsDownToAStop() throws Exception {
        StandInRobot dash = standIn(true, "Dash");
        open(dash);
        // The finger moves 20 right and 40 up from the joystick's centre, which the robot must
        // read as forward with a negative (rightward) angular speed.
        AppHost.Finger finger = AppHost.press(AppHost.shown("wheel_control")).move(20, -40);
        waitUntil(() -> dash.linear > 50 && dash.angular < 0);   // forward, turning right
        List<Double> speeds = new ArrayList<>();
        finger.up(20, -40);
        // List.add always returns true, so each poll records the current speed, and the wait ends
        // when the speed reaches 0.
        waitUntil(() -> speeds.add(dash.linear) && dash.linear == 0);
        // A speed strictly between 0 and 50 seen on the way down shows the stop was ramped rather
        // than immediate.
        assertTrue(speeds.stream().anyMatch(s -> s > 0 && s < 50));
        // A: a later tap on the joystick does not drive again
        AppHost.tap(AppHost.shown("wheel_control"));
        // Half a second with no speed shows that a tap alone sends no drive.
        assertFalse(AppHost.within(500, () -> dash.linear != 0));
    }

    @Test
    public void aDotAloneDisablesTheDriveAndHeadTabs() throws Exception {
        open();
        assertNotNull(AppHost.find("wheel_control"));
        Host.connect(standIn(false, "Dot"));
        AppHost.idle(300);
        View drive = AppHost.shown("drive_tab_off");
        View head = AppHost.shown("head_tab_off");
        // The off tabs take no clicks; the taps below must leave the joystick and head dragger
        // hidden while the eye and sound controls stay shown.
        assertFalse(drive.isClickable() || head.isClickable());
        AppHost.tap(drive);
        AppHost.tap(head);
        assertNull(AppHost.find("wheel_control"));
        assertNull(AppHost.find("head_controls_dragger"));
        AppHost.shown("eyelights_colorpicker");
        AppHost.shown("siren_image");
    }

    @Test
    public void theHeadDraggerMovesTheHead() throws Exception {
        StandInRobot dash = standIn(true, "Dash");
        open(dash);
        AppHost.Finger finger = AppHost.press(AppHost.shown("head_controls_dragger")).move(40, -20);
        waitUntil(() -> dash.headPan != 0 && dash.headTilt != 0);
        finger.up(40, -20);
        waitUntil(() -> dash.headPan == 0 && dash.headTilt == 0);
    }

    @Test
    public void lightsAndBlinkModesReachTheRobot() throws Exception {
        StandInRobot dash = standIn(true, "Dash");
        open(dash);
        AppHost.tap(AppHost.shown("light_tab_off"));
        AppHost.idle(300);
        // In pulse mode the ears (102) and chest (104) light in turn, so each phase is awaited
        // separately.
        waitUntil(() -> lit(dash, 102) && !lit(dash, 104));   // pulse: the ears, then the chest
        waitUntil(() -> !lit(dash, 102) && lit(dash, 104));
        AppHost.tap(AppHost.shown("mode_arrow_left"));   // constant
        waitUntil(() -> lit(dash, 102) && lit(dash, 103) && lit(dash, 104));
        // The copy keeps the ear colour as it was before the drag, whether the robot later changes
        // that array or replaces it.
        int[] ears = dash.lights.get(102).clone();
        // The first colour picker dragger, counted topmost window first, is dragged 100 to the
        // right.
        AppHost.press(AppHost.shown("colorpicker_dragger_frame:1")).move(100, 0).up(100, 0);
        waitUntil(() -> !Arrays.equals(ears, dash.lights.get(102)));
        // With the picker switched to grey scale, the next drag must give equal red, green and
        // blue.
        AppHost.<ColorPickerView>shown("view_ear_colorpicker").setIsBlackWhite(true);   // its colours: the grey scale
        AppHost.idle(300);
        AppHost.press(AppHost.shown("colorpicker_dragger_frame:1")).move(-50, 0).up(-50, 0);
        waitUntil(() -> dash.lights.get(102)[0] == dash.lights.get(102)[1]
                && dash.lights.get(102)[1] == dash.lights.get(102)[2]);
        AppHost.tap(AppHost.shown("mode_arrow_left"));   // off
        waitUntil(() -> !lit(dash, 102) && !lit(dash, 103) && !lit(dash, 104));
    }

    /**
     * A light never set gives null and counts as unlit; otherwise any non-zero channel counts as
     * lit.
     */
    private static boolean lit(StandInRobot robot, int light) {
        int[] rgb = robot.lights.get(light);
        return rgb != null && rgb[0] + rgb[1] + rgb[2] > 0;
    }

    @Test
    public void eyeLedsAndBrightnessReachTheRobot() throws Exception {
        StandInRobot dash = standIn(true, "Dash");
        open(dash);
        AppHost.tap(AppHost.shown("eye_tab_off"));
        AppHost.idle(300);
        // The LED is the view tagged "3" among the eye frame's views.
        View led = AppHost.views(AppHost.shown("eyelights_frame")).stream().filter(v -> "3".equals(v.getTag()))
                .findFirst().get();
        AppHost.tap(led);
        // After the tap, the robot's eye ring mask must have exactly 11 bits set.
        waitUntil(() -> Integer.bitCount(dash.eyeRingLeds) == 11);
        int brightness = dash.eyeRingBrightness;
        AppHost.press(AppHost.shown("colorpicker_dragger_frame")).move(60, 0).up(60, 0);
        // Dragging the brightness picker right must raise the brightness while the same number of
        // LEDs stay on.
        waitUntil(() -> dash.eyeRingBrightness > brightness && Integer.bitCount(dash.eyeRingLeds) == 11);
    }

    @Test
    public void soundAndAnimationButtonsPlayOnTheRobotOrOpenRobotManagement() throws Exception {
        // Without a robot, each sound button opens robot management, which is closed before the
        // next button is tried.
        open();
        AppHost.tap(AppHost.shown("sound_tab_off"));
        for (String button : new String[]{"siren_image", "excited_image"}) {
            AppHost.tap(AppHost.shown(button));
            AppHost.idle(300);
            AppHost.tap(AppHost.shown("dialogfragment_rm_close"));   // robot management opened; closed again
            AppHost.idle(300);
        }
        StandInRobot dash = standIn(true, "Dash");
        Host.connect(dash);
        AppHost.idle(300);
        AppHost.tap(AppHost.shown("sound_tab_off"));   // a Dash connected: Control shows drive and head again
        AppHost.tap(AppHost.shown("siren_image"));
        waitUntil(() -> heard(dash, "X_SIREN_02"));
        AppHost.tap(AppHost.shown("excited_image"));
        waitUntil(() -> heard(dash, "YIPPEE"));   // dash_happy_go_excited
    }

    private static boolean heard(StandInRobot robot, String sound) {
        return robot.sounds.stream().anyMatch(s -> s.contains(sound));
    }

    @Test
    public void theStoryPlaysItsAnimationsAtItsMarksAndLetsGoOpensControl() throws Exception {
        StandInRobot dash = standIn(true, "Dash");
        open(dash);
        // Drawer item 1 is the Story screen.
        main.get().onNavigationDrawerItemSelected(1);
        waitUntil(() -> heard(dash, "WHEEYEEYEE"));   // at 0 s
        // Moves the main looper's clock 12 s ahead in one step, so the story's timed marks come
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12000));
        // The laugh must not have played yet at this point.
        assertFalse(AppHost.within(300, () -> heard(dash, "HAPPYLAUGH")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitUntil(() -> heard(dash, "HAPPYLAUGH"));   // at 12.58 s
        // The video's end is signalled by calling its completion listener directly, after which
        // the Let's Go button must be shown.
        shadowOf(AppHost.<VideoView>shown("VideoView")).getOnCompletionListener().onCompletion(null);
        AppHost.tap(AppHost.shown("story_letsgo_button"));
        waitUntil(() -> heard(dash, "LETS_GO"));
        AppHost.idle(300);
        // Let's Go must leave ControlFragment in the container.
        assertEquals(ControlFragment.class, main.get().getSupportFragmentManager()
                .findFragmentById(R.id.container).getClass());
    }
}
