/*
 * Drives the robot configuration dialog against a connected robot. The name field starts with the
 * robot's name, and a blank name leaves the dialog open without the check mark. A valid name, a
 * colour and a greeting close the dialog and reach the robot. Further cases cover a dialog opened
 * for an id with no connected robot, and the AnimationSelectionView greeting picker used on its
 * own.
 */
package com.w2.libraries.chrome.dialogfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.ChromeTestBase;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.views.AnimationSelectionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.StandInRobot;

/**
 * Configure: the name normalised for the robot (an empty one refused), the colour and the greeting, sent to the robot.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotManagementConfigureRobotDialogFragmentTest extends ChromeTestBase {

    @Test
    public void renamesRecoloursAndSetsTheGreetingOfTheRobot() throws Exception {
        StandInRobot dot = standIn(false, "Dot-C");
        RobotImpl robot = Host.connect(dot);
        RobotManagementConfigureRobotDialogFragment.getInstance(robot.getRobotId())
                .show(activity.getSupportFragmentManager(), "configure");
        View configure = shown("configure").getView();
        EditText name = configure.findViewById(R.id.configure_name);
        assertEquals("Dot-C", name.getText().toString());

        // A single space counts as empty: the next arrow must refuse it, keeping the dialog shown
        // and the check mark invisible.
        name.setText(" ");
        configure.findViewById(R.id.configure_next_arrow).performClick();
        assertNotNull(shown("configure"));
        assertEquals(View.INVISIBLE, configure.findViewById(R.id.checkmark_image).getVisibility());

        name.setText("Zoë the Robot");   // ten characters at most, then only what the robot can show
        // Trace: the first ten characters are "Zoë the Ro", and dropping the ë leaves "Zo the Ro",
        // nine characters.
        assertEquals("Zo the Ro", name.getText().toString());
        // Colour buttons are found by their view tag; after this tap the robot is expected to end
        // up with colour 5.
        configure.findViewWithTag("RED").performClick();
        // One step forward in the greeting selector; the robot is then expected to report
        // animation 2.
        configure.findViewById(R.id.selection_button_forth).performClick();
        configure.findViewById(R.id.configure_next_arrow).performClick();
        assertNull(shown("configure"));
        // The name reaches the robot asynchronously, so the test polls for it before checking
        // colour and greeting.
        waitUntil(() -> dot.name.equals("Zo the Ro"));
        assertEquals(5, dot.colour);
        assertEquals(2, dot.animation);
    }

    @Test
    public void dialogForARobotNotConnectedClosesOnTheFirstChange() {
        // No robot with id 4242 is connected, so the first edit of the name is expected to close
        // the dialog instead of being applied.
        RobotManagementConfigureRobotDialogFragment.getInstance(4242)
                .show(activity.getSupportFragmentManager(), "configure");
        EditText name = shown("configure").getView().findViewById(R.id.configure_name);
        name.setText("Dot");
        assertNull(shown("configure"));
    }

    @Test
    public void greetingSelectorMadeWithItsContextOnlyShowsAGreeting() {
        AnimationSelectionView greetings = new AnimationSelectionView(activity);   // as from a layout
        // The constructor that takes only a context must still load an image into the value view.
        assertNotNull(((ImageView) greetings.findViewById(R.id.selection_value_image_view)).getDrawable());
    }

    @Test
    public void greetingSelectorGivenFewerGreetingsGoesBackToTheFirst() {
        AnimationSelectionView greetings =
                new AnimationSelectionView(activity, WWConfiguration.getGreetingAnimationImages(), null);
        // Selects index 2, then replaces the values with a one-item array. The selection is now
        // out of range and must fall back to 0.
        greetings.setCurrentSelection(2);
        greetings.setValueIds(new int[]{R.drawable.chrome_customize_personality_anim_1_hi});
        assertEquals(0, greetings.getCurrentSelection());
    }
}
