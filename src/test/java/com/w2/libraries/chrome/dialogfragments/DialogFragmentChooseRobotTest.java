/*
 * Shows the robot chooser over the test activity with two connected robots and reads every row
 * that the list adapter builds. It then taps the row named Dot-CR. It checks that the listener
 * received exactly that robot and that the dialog has closed.
 */
package com.w2.libraries.chrome.dialogfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.ChromeTestBase;
import com.w2.libraries.chrome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.Host;

/**
 * Choose a robot: the connected robots listed, the one tapped returned.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogFragmentChooseRobotTest extends ChromeTestBase {

    @Test
    public void listsTheConnectedRobotsAndReturnsTheOneTapped() throws Exception {
        // Both robots are connected before the dialog opens, so the list is built with them.
        // Dash-CR's RobotImpl is not kept because only its name is checked.
        Host.connect(standIn(true, "Dash-CR"));
        RobotImpl dot = Host.connect(standIn(false, "Dot-CR"));
        List<RobotImpl> chosen = new ArrayList<>();
        DialogFragmentChooseRobot.showFromActivity(activity, new DialogFragmentChooseRobot.OnRobotSelectedDialogInterface() {
            @Override
            public void onSelected(RobotImpl robot) {
                chosen.add(robot);
            }

            @Override
            public void onCancelled() {
            }
        });
        ListView list = shown(DialogFragmentChooseRobot.DIALOG_TAG).getView().findViewById(R.id.robots_list_view);
        List<String> names = new ArrayList<>();
        // Stays -1 if no row is named Dot-CR; otherwise the loop leaves it at the index of the
        // last matching row.
        int dotRow = -1;
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built straight from the adapter rather than taken from the list's children,
            // so every item is read whether or not the ListView has laid it out.
            View row = list.getAdapter().getView(i, null, list);
            names.add(text(row, R.id.about_robot_name_label));
            dotRow = names.get(i).equals("Dot-CR") ? i : dotRow;
        }
        assertEquals(2, names.size());
        assertTrue(names.contains("Dash-CR"));

        // The row index is passed as both position and id. The assertions then require the
        // listener to get the Dot-CR robot and the dialog to dismiss itself.
        list.performItemClick(null, dotRow, dotRow);
        assertEquals(List.of(dot), chosen);
        assertNull(shown(DialogFragmentChooseRobot.DIALOG_TAG));
    }
}
