package com.w2.impl.engine.robots;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.w2.api.engine.components.commands.BodyLinearAngular;
import com.w2.api.engine.components.commands.EyeRing;
import com.w2.api.engine.components.commands.HeadPosition;
import com.w2.api.engine.components.commands.LightRGB;
import com.w2.api.engine.components.sensors.BodyPose;
import com.w2.api.engine.constants.RobotSensorId;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.RobotCommandSetSequenceFinished;
import com.w2.api.engine.events.RobotCommandSetSequenceStopped;
import com.w2.api.engine.events.RobotSensorSetUpdated;
import com.w2.api.engine.events.ShellCommandExecuted;
import com.w2.api.engine.events.ShellCommandFailed;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.operators.CommandSetSequence;
import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.btle.RobotLowBattery;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.Host;
import standin.StandInRobot;

/** Jobs 27 to 32, each against a connected stand-in robot. */
@RunWith(RobolectricTestRunner.class)
public class RobotImplTest extends StandInTestBase {
    @Test
    public void connectAndDisconnectPostTheirEvents() throws Exception {
        StandInRobot dot = standIn(false, "Dot-C");
        // The recorder is attached to the system bus before connecting, so RobotConnected for this
        // robot cannot be missed.
        Host.Events system = events(EventBusFactory.getSystemBus());
        RobotImpl robot = Host.connect(dot);
        // The predicate matches this robot, so connections by other tests' robots on the shared
        // system bus are ignored.
        system.await(RobotConnected.class, e -> e.getRobot() == robot);
        assertTrue(dot.isConnected());
        assertTrue(RobotManagerFactory.getRobotManager(app).getAllConnectedRobots().contains(robot));

        robot.disconnect();
        system.await(RobotDisconnected.class, e -> e.getRobot() == robot);
        assertFalse(robot.isConnected());
        assertFalse(dot.isConnected());
    }

    @Test
    public void driveHeadAndLightCommandsChangeTheStandInsState() throws Exception {
        StandInRobot dash = standIn(true, "Dash-D");
        RobotImpl robot = Host.connect(dash);
        robot.sendCommandSet(RobotCommandSet.emptySet()
                .addCommandBodyLinearAngular(new BodyLinearAngular(20, 0))
                .addCommandHeadPositionTiltAndPan(new HeadPosition(Math.toRadians(-10)),
                        new HeadPosition(Math.toRadians(30)))
                .addCommandLeftEarLight(new LightRGB(1, 0, 0))
                .addCommandEyeRing(new EyeRing(1, new boolean[]{true, false, true})));
        waitUntil(() -> dash.x > 5);
        assertEquals(0, dash.y, 0.01);
        assertEquals(-10, dash.headTilt, 0.01);
        assertEquals(30, dash.headPan, 0.01);
        assertArrayEquals(new int[]{255, 0, 0}, dash.lights.get(102));
        // The LED flags {true, false, true} come back as bitmask 0b101, and brightness 1 comes
        // back as 255.
        assertEquals(0b101, dash.eyeRingLeds);
        assertEquals(255, dash.eyeRingBrightness);

        robot.sendCommandSet(RobotCommandSet.emptySet().addCommandBodyLinearAngular(new BodyLinearAngular(0, 0)));
        waitUntil(() -> dash.linear == 0);
    }

    @Test
    public void anAnimationPlaysAndPostsFinishedAndACancelPostsStopped() throws Exception {
        StandInRobot dot = standIn(false, "Dot-A");
        RobotImpl robot = Host.connect(dot);
        Host.Events events = events(EventBusFactory.getRobotEventBus(dot.id()));
        // Two steps of 0.1 each: a light command under key '103' and then a sound. Finished is
        // awaited first; the sound is polled for afterwards.
        robot.startCommandSetSequence(sequence("{'data':[{'duration':0.1,'commands':{'103':{'r':0,'g':1,'b':0}}},"
                + "{'duration':0.1,'commands':{'300':{'file':'SYSTDASH_HI_VO','volume':1}}}]}"));
        events.await(RobotCommandSetSequenceFinished.class);
        waitUntil(() -> dot.sounds.contains("SYSTDASH_HI_VO"));
        assertArrayEquals(new int[]{0, 255, 0}, dot.lights.get(103));

        // The first step lasts 60, so the cancel lands while that step is still running and the
        // sequence cannot reach Finished.
        robot.startCommandSetSequence(sequence("{'data':[{'duration':60,'commands':{'101':{'r':1,'g':1,'b':1}}},"
                + "{'duration':1,'commands':{'300':{'file':'SYSTHAPPYLAUGH'}}}]}"));
        robot.cancelCommandSetSequence();
        events.await(RobotCommandSetSequenceStopped.class);
        assertNull(robot.getCommandSetSequence());
        // Only the first sequence may have posted Finished; a second Finished would mean the
        // cancel was ignored.
        assertEquals(1, events.of(RobotCommandSetSequenceFinished.class).size());
    }

    @Test
    public void sensorSetsCarryTheStandInsPoseAndALowBatteryIsReported() throws Exception {
        StandInRobot dash = standIn(true, "Dash-P");
        RobotImpl robot = Host.connect(dash);
        // Sensor updates arrive on the public bus and low-battery events on the internal one, so
        // one recorder listens to both.
        Host.Events events = events(EventBusFactory.getRobotEventBus(dash.id()),
                EventBusFactoryInternal.getRobotInternalEventBus(dash.id()));
        // Command 205 sets the pose with x 12, y -4 and 90 degrees; the reported pose must give
        // π/2 radians, about 1.5708.
        robot.sendCommandSet(RobotCommandSet.fromJson(new JSONObject("{'205':{'x':12,'y':-4,'degree':90,'time':0}}")));
        waitUntil(() -> pose(events) != null && pose(events).getX() == 12);
        assertEquals(-4, pose(events).getY(), 1e-9);
        assertEquals(Math.PI / 2, pose(events).getRadians(), 1e-9);
        assertEquals(dash.y, pose(events).getY(), 1e-9);
        assertTrue(events.of(RobotLowBattery.class).isEmpty());
        // The history is first allowed to grow past 10 entries, then limited to 10. The test waits
        // for more than two further sensor updates so trimming has had a chance to run before the
        // count is checked.
        waitUntil(() -> robot.getHistory().getCount() > 10);
        robot.getHistory().setLimit(10);
        int updates = events.of(RobotSensorSetUpdated.class).size();
        waitUntil(() -> events.of(RobotSensorSetUpdated.class).size() > updates + 2);
        assertTrue(robot.getHistory().getCount() <= 10);

        dash.batteryLevel = 1;
        assertSame(robot, events.await(RobotLowBattery.class).getRobot());
    }

    @Test
    public void nameTypeFirmwareAndSerialNumberReadBack() throws Exception {
        StandInRobot dot = standIn(false, "Dot-I");
        dot.firmware = new int[]{1, 0, 3};
        RobotImpl robot = Host.connect(dot);
        assertEquals("Dot-I", robot.getName());
        assertEquals(RobotType.DOT, robot.getRobotType());
        assertFalse(robot.isDFU());
        // Firmware parts {1, 0, 3} are joined with dots to give "1.0.3".
        assertEquals("1.0.3", robot.getFirmwareVersion());
        assertEquals(2, robot.getRobotFirmwareResourceVersion());
        assertEquals("en", robot.getRobotLocale());
        // The serial number is polled rather than asserted at once, so the check passes whenever
        // it arrives within the timeout.
        waitUntil(() -> dot.serial.equals(robot.getSerialNumber()));

        robot.setName("Zippy");
        waitUntil(() -> dot.name.equals("Zippy"));
    }

    @Test
    public void aShellCommandCompletesAndOneTheRobotDoesNotAnswerFails() throws Exception {
        StandInRobot dash = standIn(true, "Dash-H");
        // A file is stored first so that the format command's effect shows as an empty map.
        dash.files.put("SYSTOLD", new byte[1]);
        RobotImpl robot = Host.connect(dash);
        Host.Events events = events(EventBusFactoryInternal.getRobotInternalEventBus(dash.id()));
        robot.sendShellCommand("FS FORMAT");
        assertEquals("OK", events.await(ShellCommandExecuted.class, e -> e.getCommand().equals("FS FORMAT"))
                .getResult());
        assertTrue(dash.files.isEmpty());

        robot.sendShellCommand("NO SUCH COMMAND", 0.5);
        assertEquals("NO SUCH COMMAND", events.await(ShellCommandFailed.class).getCommand());
    }

    private static CommandSetSequence sequence(String json) throws Exception {
        // Parses the JSON into a new sequence; the strings use single quotes, which org.json
        // accepts.
        CommandSetSequence sequence = new CommandSetSequence();
        sequence.fromJson(new JSONObject(json));
        return sequence;
    }

    /**
     * Returns the body pose from the most recent sensor update recorded, or null when no update
     * has arrived yet.
     */
    private static BodyPose pose(Host.Events events) {
        List<RobotSensorSetUpdated> updates = events.of(RobotSensorSetUpdated.class);
        return updates.isEmpty() ? null : (BodyPose) updates.get(updates.size() - 1).getRobotSensorSet()
                .getSensor(RobotSensorId.MOTION_BODY_POSE);
    }
}
