/*
 * Connects two robots, waits until both report a serial number, and then adds
 * PersonalizeRobotControl to the test activity. Each direct child of the panel's root is read as
 * one "name firmware serial" string. Comparing these as a set makes the check independent of the
 * order in which the panel lists the robots.
 */
package com.w2.libraries.chrome.views;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.ChromeTestBase;
import com.w2.libraries.chrome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import standin.Host;
import standin.StandInRobot;

/**
 * The personalize panel: one entry per connected robot with its name, firmware and serial number.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalizeRobotControlTest extends ChromeTestBase {

    @Test
    public void showsEachConnectedRobotsNameFirmwareAndSerial() throws Exception {
        StandInRobot dash = standIn(true, "Dash-P"), dot = standIn(false, "Dot-P");
        RobotImpl first = Host.connect(dash), second = Host.connect(dot);
        // The panel is built only once both serials are known, so its entries are read with them
        // filled in rather than null.
        waitUntil(() -> first.getSerialNumber() != null && second.getSerialNumber() != null);
        PersonalizeRobotControl panel = new PersonalizeRobotControl();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();
        ViewGroup root = (ViewGroup) panel.getView();
        Set<String> shown = new HashSet<>();
        // Every direct child counts as one entry, so any extra child adds a string and fails the
        // set equality below.
        for (int i = 0; i < root.getChildCount(); i++) {
            shown.add(text(root.getChildAt(i), R.id.about_robot_name) + " " + text(root.getChildAt(i),
                    R.id.about_firmware_version) + " " + text(root.getChildAt(i), R.id.about_serial_number));
        }
        assertEquals(Set.of("Dash-P 1.2.0 " + dash.serial, "Dot-P 1.2.0 " + dot.serial), shown);
    }
}
