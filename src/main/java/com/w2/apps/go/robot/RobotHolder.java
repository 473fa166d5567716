/*
 * Holds one process-wide list of robots and turns high-level calls into robot command sets. Single
 * commands are built per call and passed to sendCommand, which sends them only to robots that are
 * connected and not running a command set sequence. The sequence methods cancel each robot's
 * current sequence before starting the new one. Colors arrive as Android color ints and are split
 * into 0..1 channel values before being wrapped in light commands. The singleton exists only after
 * initializeInstance, and robots reach it only through setRobotList.
 */
package com.w2.apps.go.robot;

import android.content.Context;
import android.graphics.Color;

import com.w2.api.engine.components.commands.BodyLinearAngular;
import com.w2.api.engine.components.commands.EyeRing;
import com.w2.api.engine.components.commands.HeadPosition;
import com.w2.api.engine.components.commands.LightMono;
import com.w2.api.engine.components.commands.LightRGB;
import com.w2.api.engine.components.commands.Speaker;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.operators.CommandSetSequence;
import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.api.engine.robots.Robot;

import java.util.List;

public class RobotHolder {

    private static final String TAG = "RobotHolder";
    /**
     * Set by the first initializeInstance call; getInstance returns null until then.
     */
    private static RobotHolder instance = null;
    /**
     * setRobotList stores the given list reference, so later changes to that list are seen here.
     */
    private List<Robot> mRobotList;

    private final Context context;

    public RobotHolder(Context inContext) throws APIException {
        this.context = inContext;
    }


    /**
     * Initiate the singleton instance of RobotHolder if it does not exist yet.
     *
     * @param inContext the context of the caller.
     * @throws APIException
     */
    public static void initializeInstance(final Context inContext) throws APIException {
        // A second call keeps the first instance and its context.
        if (instance == null) {
            instance = new RobotHolder(inContext);
        }
    }

    /**
     * For after singleton is initiated, getInstance.
     *
     * @return instance of singleton RobotHolder.
     */
    public static RobotHolder getInstance() {
        return instance;
    }


    public void setRobotList(final List<Robot> robotsList) {
        this.mRobotList = robotsList;
    }

    /**
     * Only robots of the given type get the sequence; other robots keep whatever they are running.
     */
    public void executeCommandSetSequence(CommandSetSequence cmdSetSequence, RobotType ofType) {
        for (Robot robot : mRobotList) {
            if (robot.getRobotType() == ofType) {
                robot.cancelCommandSetSequence();
                robot.startCommandSetSequence(cmdSetSequence);

            }
        }
    }

    public void executeCommandSetSequence(CommandSetSequence cmdSetSequence) {
        for (Robot robot : mRobotList) {
            robot.cancelCommandSetSequence();
            robot.startCommandSetSequence(cmdSetSequence);
        }
    }

    /**
     * Every robot's current sequence is cancelled first; robots of type DOT then get dotSequence,
     * and every other type gets dashSequence.
     */
    public void executeCommandSetSequence(CommandSetSequence dashSequence, CommandSetSequence dotSequence) {
        for (Robot robot : mRobotList) {
            robot.cancelCommandSetSequence();
            if (robot.getRobotType() == RobotType.DOT) {
                robot.startCommandSetSequence(dotSequence);
            } else {
                robot.startCommandSetSequence(dashSequence);
            }
        }
    }

    public void abortLastCommandSetSequence() {
        for (Robot robot : mRobotList) {
            robot.cancelCommandSetSequence();
        }
    }

    public void playSound(Speaker speaker) {
        RobotCommandSet commandSet = RobotCommandSet.emptySet();
        commandSet.addCommandSound(speaker);
        sendCommand(commandSet);
    }

    public void moveLinearAngular(double linear, double angleinRadians) {
        RobotCommandSet commandSet = RobotCommandSet.emptySet();
        commandSet.addCommandBodyLinearAngular(new BodyLinearAngular(linear, angleinRadians));
        sendCommand(commandSet);
    }

    public void setLeftEarLight(int red, int green, int blue) {
        RobotCommandSet commandSet = RobotCommandSet.emptySet();
        commandSet.addCommandLeftEarLight(new LightRGB(red, green, blue));
        sendCommand(commandSet);
    }

    public void setRightEarLight(int red, int green, int blue) {
        RobotCommandSet commandSet = RobotCommandSet.emptySet();
        commandSet.addCommandRightEarLight(new LightRGB(red, green, blue));
        sendCommand(commandSet);
    }

    public void setHeadLight(int red, int green, int blue) {
        RobotCommandSet commandSet = RobotCommandSet.emptySet();
        commandSet.addCommandChestLight(new LightRGB(red, green, blue));
        sendCommand(commandSet);
    }

    public void setEyeLight(double normalizedBrightness, boolean[] ledPattern) {
        RobotCommandSet commandSet = RobotCommandSet.emptySet();
        commandSet.addCommandEyeRing(new EyeRing(normalizedBrightness, ledPattern));
        sendCommand(commandSet);
    }

    public void setEyeLight(int ledColor, boolean[] ledPattern) {
        // The eye ring takes only a brightness, so the color's HSV value (0..1) is used and hue
        // and saturation are dropped; pure red and pure blue both give 1.0.
        float hsv[] = new float[3];
        Color.colorToHSV(ledColor, hsv);
        float brightness = hsv[2];
        setEyeLight(brightness, ledPattern);
    }

    public void setButtonLight(double normalizedBrightness) {
        RobotCommandSet commandSet = RobotCommandSet.emptySet();
        commandSet.addCommandMainButtonLight(new LightMono(normalizedBrightness));
        sendCommand(commandSet);
    }

    public void setTailLight(double normalizedBrightness) {
        RobotCommandSet commandSet = RobotCommandSet.emptySet();
        commandSet.addCommandTailLight(new LightMono(normalizedBrightness));
        sendCommand(commandSet);
    }

    public void panTiltHead(double panInR, double tiltInR) {
        RobotCommandSet commandSet = RobotCommandSet.emptySet();
        // The tilt HeadPosition is passed first and pan second, matching the tilt-and-pan command;
        // both angles are in radians.
        commandSet.addCommandHeadPositionTiltAndPan(new HeadPosition(tiltInR), new HeadPosition(panInR));
        sendCommand(commandSet);
    }


    private void sendCommand(RobotCommandSet commandSet) {
        // With no list set, nothing is sent.
        if (mRobotList != null) {
            for (Robot robot : mRobotList) {
                // Robots that are disconnected or in the middle of a sequence are skipped, so a
                // direct command never reaches them.
                if (robot.isConnected() && robot.getCommandSetSequence() == null) {
                    robot.sendCommandSet(commandSet);
                }
            }
        }
    }

    public void setEarChestLights(int earColor, int chestColor) {
        RobotCommandSet commandSet = RobotCommandSet.emptySet();
        // One buffer serves both colors; each LightRGB is built right after its normalizeColor
        // call, before the buffer is overwritten.
        double colorVal[] = new double[3];
        normalizeColor(earColor, colorVal);
        LightRGB lightEarsColor = new LightRGB(colorVal[0], colorVal[1], colorVal[2]);
        normalizeColor(chestColor, colorVal);
        LightRGB lightChestColor = new LightRGB(colorVal[0], colorVal[1], colorVal[2]);
        // Both ears get the same color.
        commandSet.addCommandLeftAndRightEarLight(lightEarsColor, lightEarsColor);
        commandSet.addCommandChestLight(lightChestColor);
        sendCommand(commandSet);
    }

    private void normalizeColor(int color, double colorVal[]) {
        // Maps 0..255 channels to 0..1, so 0xFF8000 gives 1.0, about 0.502 and 0.0; alpha is
        // ignored.
        colorVal[0] = Color.red(color) / 255.0;
        colorVal[1] = Color.green(color) / 255.0;
        colorVal[2] = Color.blue(color) / 255.0;
    }


}
