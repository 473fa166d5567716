/*
 * Builds GestureEvent objects whose anonymous alert handlers test the robot's sensor state:
 * reflectance limits on the distance sensors, and accelerometer thresholds for slide, drop, shake
 * and tilt. The slide and drop handlers run a state machine over EventPhase. They store the phase
 * on the event and the last transition time, in seconds, in its information map, and alert only on
 * a phase change whose bit is in the event's mask. The shake handler keeps a boolean in the same
 * map so that it alerts on the rising edge. Each factory call creates its own handler, so state is
 * kept per event, and time only advances when shouldAlert is called.
 */
package com.w2.api.engine.events.gesture;

import com.w2.api.engine.components.sensors.Accelerometer;
import com.w2.api.engine.components.sensors.Distance;
import com.w2.api.engine.constants.RobotSensorId;
import com.w2.api.engine.operators.RobotSensorHistory;
import com.w2.api.engine.operators.RobotSensorSet;
import com.w2.api.engine.robots.Robot;

public class GestureEventFactory {

    /***
     * Creates a gesture event indicating if an object is in front of the robot
     * @param sensorLimitReflectanceNumber reflectance both front sensors must exceed to alert; non-positive values yield no event
     * @param robot Which robot to hook this to
     */
    public static GestureEvent detectObjectFront(double sensorLimitReflectanceNumber, Robot robot) {
        // A limit of zero or below returns null rather than an event, so callers must check for
        // null before calling startListening.
        if (sensorLimitReflectanceNumber > 0.0) {
            return new GestureEvent(OBJECT_IN_FRONT_GESTURE_EVENT, robot, new GestureAlertHandler() {
                // Alerts only when a current state exists, both front-facing distance sensors are
                // present, and each reading is strictly above the limit; for example, a limit of
                // 0.5 with readings 0.6 and 0.5 gives false.
                @Override
                public boolean shouldAlert(GestureEvent event, RobotSensorHistory history) {
                    boolean ret = false;

                    RobotSensorSet state = history.getCurrentState();
                    if (state != null) {
                        Distance lfm = (Distance) state.getSensor(RobotSensorId.DISTANCE_FRONT_LEFT_FACING);
                        Distance rfm = (Distance) state.getSensor(RobotSensorId.DISTANCE_FRONT_RIGHT_FACING);
                        if ((lfm != null) && (rfm != null)) {
                            double lfmReflectance = lfm.getReflectance();
                            double rfmReflectance = rfm.getReflectance();

                            if ((lfmReflectance > sensorLimitReflectanceNumber) && (rfmReflectance > sensorLimitReflectanceNumber)) {
                                ret = true;
                            }
                        }
                    }

                    return ret;
                }
            });
        } else {
            return null;
        }
    }

    /***
     * Creates a gesture event indicating if an object is behind the robot
     * @param sensorLimitReflectanceNumber reflectance the back sensor must exceed to alert; non-positive values yield no event
     * @param robot Which robot to hook this to
     */
    public static GestureEvent detectObjectBack(double sensorLimitReflectanceNumber, Robot robot) {
        // Same null rule as detectObjectFront for a non-positive limit.
        if (sensorLimitReflectanceNumber > 0.0) {
            return new GestureEvent(OBJECT_BACK_GESTURE_EVENT, robot, new GestureAlertHandler() {
                // Returns false when there is no current state or no back distance sensor;
                // otherwise a reading strictly above the limit alerts.
                @Override
                public boolean shouldAlert(GestureEvent event, RobotSensorHistory history) {
                    RobotSensorSet state = history.getCurrentState();
                    if (state == null) {
                        return false;
                    }
                    Distance bd = (Distance) state.getSensor(RobotSensorId.DISTANCE_BACK);
                    return (bd != null) && (bd.getReflectance() > sensorLimitReflectanceNumber);
                }
            });
        } else {
            return null;
        }
    }

    /**
     * Creates a gesture event to track if the robot can move to a distance
     * @param number only used in the identifier; the current implementation never alerts
     * @param robot Related robot
     * @return The gesture event in question
     */
    public static GestureEvent moveToDistance(double number, Robot robot) {
        // The number is appended as Java formats a double, so 2.0 gives MoveToDistance_2.0.
        String identifier = MOVE_TO_DISTANCE_GESTURE_EVENT + "_" + number;

        return new GestureEvent(identifier, robot, new GestureAlertHandler() {
            @Override
            public boolean shouldAlert(GestureEvent event, RobotSensorHistory history) {
                return false;
            }
        });
    }

    /**
     * Creates a gesture event for when the robot has been slid along an axis
     * @param axisName is the axis name such as "x", "y", or "z" as located in the constants above as WW_SENSOR_VALUE_AXIS_*
     * @param isPositiveDirection indicates the direction of slide based on the axis
     * @param robot Related robot
     * @return The gesture event in question, or null for an unknown axis
     */
    public static GestureEvent gestureSlideAlongAxis(String axisName, boolean isPositiveDirection, Robot robot) {
        // multiply the value by axisScale to ensure all movement is in the positive direction
        double accAxisScale = isPositiveDirection ? 1.0 : -1.0;
        // The bias is subtracted before scaling; only the z axis uses 1.0, so a z reading of 1.0
        // maps to 0. The axis match ignores case, and a null axisName throws NullPointerException.
        double accAxisBias;

        if (axisName.equalsIgnoreCase(WW_SENSOR_VALUE_AXIS_X)) {
            accAxisBias = 0.0;
        } else if (axisName.equalsIgnoreCase(WW_SENSOR_VALUE_AXIS_Y)) {
            accAxisBias = 0.0;
        } else if (axisName.equalsIgnoreCase(WW_SENSOR_VALUE_AXIS_Z)) {
            accAxisBias = 1.0;
        } else {
            // Any other axis name returns null instead of an event.
            return null;
        }

        // The identifier joins the prefix, a space, the sign and the axis as given, for example
        // "gestureSlide -y".
        return new GestureEvent(SLIDE_ALONG_AXIS_GESTRUE_EVENT + ((isPositiveDirection) ? " +" : " -") + axisName, robot, new GestureAlertHandler() {
            // Each call advances the slide state machine by at most one step, using the event's
            // phase and its stored transition time.
            @Override
            public boolean shouldAlert(GestureEvent event, RobotSensorHistory history) {
                boolean shouldAlert = false;

                RobotSensorSet state = history.getCurrentState();

                if (state != null) {
                    Accelerometer acc = (Accelerometer) state.getSensor(RobotSensorId.ACCELEROMETER);
                    if (acc != null) {
                        double rawAxisValue = 0.0;

                        if (axisName.equalsIgnoreCase(WW_SENSOR_VALUE_AXIS_X)) {
                            rawAxisValue = acc.getX();
                        } else if (axisName.equalsIgnoreCase(WW_SENSOR_VALUE_AXIS_Y)) {
                            rawAxisValue = acc.getY();
                        } else if (axisName.equalsIgnoreCase(WW_SENSOR_VALUE_AXIS_Z)) {
                            rawAxisValue = acc.getZ();
                        }

                        // Scaling by -1 turns a negative-direction slide into a positive value;
                        // for example, negative y with a raw value of -0.5 gives (-0.5 - 0) * -1 =
                        // 0.5, which is above 0.30, so IDLE moves to STARTED.
                        double filteredAxisVal = (rawAxisValue - accAxisBias) * accAxisScale;

                        EventPhase eventPhaseOld = event.getPhase();
                        EventPhase eventPhaseNew = eventPhaseOld;

                        double currentTime = System.currentTimeMillis() / 1000.0;
                        Double lastTransitionTimeObject = (Double) event.getInformation().get(KEY_GESTURE_STATE_LAST_TRANSITION_TIME);
                        // Times are in seconds (milliseconds / 1000.0); with no stored transition
                        // the elapsed time stays 0, so no time-based step fires.
                        double timeSinceLastTransition = 0.0;
                        if (lastTransitionTimeObject != null) {
                            double lastTransitionTime = lastTransitionTimeObject.doubleValue();
                            timeSinceLastTransition = currentTime - lastTransitionTime;
                        }

                        switch (eventPhaseOld) {
                            case IDLE:
                                if (filteredAxisVal > GESTURE_THRESH_SLIDE_STARTED) {
                                    eventPhaseNew = EventPhase.STARTED;
                                }
                                break;

                            // The timeout is tested first, so once 0.14 s have passed, a reading
                            // below -0.30 still yields ESTABLISHED rather than CANCELLED.
                            case STARTED:
                                if (timeSinceLastTransition > GESTURE_THRESH_SLIDE_TIME_ESTABLISH) {
                                    eventPhaseNew = EventPhase.ESTABLISHED;
                                } else if (filteredAxisVal < GESTURE_THRESH_SLIDE_STOPPED) {
                                    eventPhaseNew = EventPhase.CANCELLED;
                                }
                                break;

                            // A reversal below -0.30 completes the slide; otherwise the slide is
                            // cancelled once 0.70 s have passed since ESTABLISHED began.
                            case ESTABLISHED:
                                if (filteredAxisVal < GESTURE_THRESH_SLIDE_STOPPED) {
                                    eventPhaseNew = EventPhase.COMPLETED;
                                } else if (timeSinceLastTransition > GESTURE_THRESH_SLIDE_TIME_CANCEL) {
                                    eventPhaseNew = EventPhase.CANCELLED;
                                }
                                break;

                            // Terminal phases fall back to IDLE on the very next call, and that
                            // change is itself a transition that can alert if IDLE's bit is in the
                            // mask.
                            case COMPLETED:
                                eventPhaseNew = EventPhase.IDLE;
                                break;

                            case CANCELLED:
                                eventPhaseNew = EventPhase.IDLE;
                                break;
                            default:
                                break;
                        }

                        // The transition time is recorded only on a change, so elapsed time counts
                        // from entry into the current phase.
                        boolean didStateChange = eventPhaseNew != eventPhaseOld;
                        if (didStateChange) {
                            event.setPhase(eventPhaseNew);
                            // currentTime is autoboxed to Double, which matches the cast used when
                            // it is read back.
                            event.getInformation().put(KEY_GESTURE_STATE_LAST_TRANSITION_TIME, currentTime);
                        }

                        // With the default mask, only the step into COMPLETED returns true.
                        shouldAlert = didStateChange && event.shouldSignalForPhase(eventPhaseNew);
                    }
                }

                return shouldAlert;
            }
        });
    }

    /***
     * Creates a gesture event for if the robot has been dropped
     * @param robot Related robot
     * @return The gesture event in question
     */
    public static GestureEvent gestureDrop(Robot robot) {
        return new GestureEvent(DROP_GESTURE_EVENT, robot, new GestureAlertHandler() {

            // Drop detection looks for an acceleration magnitude below 0.10 that lasts long
            // enough, followed by a rise above 0.80.
            @Override
            public boolean shouldAlert(GestureEvent event, RobotSensorHistory history) {
                boolean shouldAlert = false;

                RobotSensorSet state = history.getCurrentState();

                if (state != null) {
                    Accelerometer acc = (Accelerometer) state.getSensor(RobotSensorId.ACCELEROMETER);
                    // The assert only runs with assertions enabled; the explicit null check below
                    // covers the case otherwise.
                    assert(acc != null);

                    if (acc == null) {
                        return false;
                    }

                    // Euclidean magnitude; for example, readings (0.03, 0.04, 0) give 0.05, which
                    // is below 0.10, so IDLE moves to STARTED.
                    double accMag = Math.sqrt((acc.getX() * acc.getX()) +
                            (acc.getY() * acc.getY()) +
                            (acc.getZ() * acc.getZ()));

                    EventPhase eventPhaseOld = event.getPhase();
                    EventPhase eventPhaseNew = eventPhaseOld;

                    double currentTime = System.currentTimeMillis() / 1000.0;
                    Double lastTransitionTimeObject = (Double) event.getInformation().get(KEY_GESTURE_STATE_LAST_TRANSITION_TIME);
                    double timeSinceLastTransition = 0.0;
                    if (lastTransitionTimeObject != null) {
                        double lastTransitionTime = lastTransitionTimeObject.doubleValue();
                        timeSinceLastTransition = currentTime - lastTransitionTime;
                    }

                    switch (eventPhaseOld) {
                        case IDLE:
                            if (accMag < GESTURE_THRESH_DROP_STARTED) {
                                eventPhaseNew = EventPhase.STARTED;
                            }
                            break;

                        // After 0.14 s the low reading becomes ESTABLISHED; a magnitude above 0.80
                        // before then cancels it. Readings between 0.10 and 0.80 leave the phase
                        // unchanged.
                        case STARTED:
                            if (timeSinceLastTransition > GESTURE_THRESH_DROP_TIME_ESTABLISH) {
                                eventPhaseNew = EventPhase.ESTABLISHED;
                            } else if (accMag > GESTURE_THRESH_DROP_STOPPED) {
                                eventPhaseNew = EventPhase.CANCELLED;
                            }
                            break;

                        // ESTABLISHED has no timeout: it completes only when the magnitude rises
                        // above 0.80.
                        case ESTABLISHED:
                            if (accMag > GESTURE_THRESH_DROP_STOPPED) {
                                eventPhaseNew = EventPhase.COMPLETED;
                            }
                            break;

                        case COMPLETED:
                            eventPhaseNew = EventPhase.IDLE;
                            break;

                        case CANCELLED:
                            eventPhaseNew = EventPhase.IDLE;
                            break;
                        default:
                            // Unreachable for the five declared phases; the assert fires only if
                            // assertions are enabled.
                            assert(false);
                            break;
                    }

                    boolean isStateChange = (eventPhaseNew != eventPhaseOld);
                    if (isStateChange) {
                        event.setPhase(eventPhaseNew);
                        event.getInformation().put(KEY_GESTURE_STATE_LAST_TRANSITION_TIME, new Double(currentTime));
                    }

                    shouldAlert = isStateChange && event.shouldSignalForPhase(eventPhaseNew);
                }

                return shouldAlert;
            }
        });
    }

    /***
     * Creates a gesture event for if the robot has been shaken
     * @param robot Related robot
     * @return The gesture event in question
     */
    public static GestureEvent orientationShake( Robot robot) {
        GestureEvent event = new GestureEvent(SHAKE_GESTURE_EVENT, robot, new GestureAlertHandler() {

            // Sums accelerometer readings over a window anchored at the state returned by
            // getCurrentState, then stores whether shaking was seen so the next call can compare.
            @Override
            public boolean shouldAlert(GestureEvent event, RobotSensorHistory history) {
                // Unboxing throws NullPointerException unless the key holds a Boolean, which is
                // why the factory seeds it before returning.
                boolean wasShakingLastTime = (Boolean) event.getInformation().get("WasShakingLastTime");
                boolean isShaking = false;

                if (history.getCount() > 0) {
                    RobotSensorSet anchor = history.getCurrentState();

                    if (anchor == null) {
                        return false;
                    }

                    double cumulativeG = 0;
                    int i = 0;
                    // Walks from index 0 and stops at the first state that millisSinceState puts
                    // more than 800 ms from the anchor; i then counts the states inside the
                    // window.
                    for (i = 0; i < history.getCount(); ++i) {
                        RobotSensorSet state = history.pastStateAtIndex(i);
                        if (anchor.millisSinceState(state) > 800) {
                            break;
                        }

                        Accelerometer acc = (Accelerometer) state.getSensor(RobotSensorId.ACCELEROMETER);
                        assert(acc != null);

                        // Skipped samples still count in i, so they lower the average.
                        if (acc == null) {
                            continue;
                        }

                        // This is the sum of absolute axis values, not the Euclidean magnitude;
                        // for example, 10 samples of 2.5 each give 25 / 10 = 2.5, which is above
                        // 2, so the robot is shaking.
                        double gravity = Math.abs(acc.getX()) + Math.abs(acc.getY()) + Math.abs(acc.getZ());
                        cumulativeG += gravity;
                    }

                    // shaking needs more than 8 samples within the window and an average above 2 g
                    if (i <= 8) {
                        isShaking = false;
                    } else {
                        isShaking = (cumulativeG / i) > 2;
                    }
                }

                // Stored on every call that reaches this point, including an empty history, which
                // resets the flag to false; the early return on a null anchor leaves it unchanged.
                event.getInformation().put("WasShakingLastTime", new Boolean(isShaking));

                // alert only when shaking begins
                return wasShakingLastTime ? false : isShaking;
            }
        });

        // Seeds the flag read at the start of each shouldAlert call.
        event.getInformation().put("WasShakingLastTime", new Boolean(false));

        return event;
    }

    /***
     * Creates a gesture event indicating which direction the robot's head is pointed.
     * @param robot Related robot
     * @return The gesture event in question
     */
    public static GestureEvent orientationPitchAndRoll(Robot robot) {
        GestureEvent event = new GestureEvent(PITCH_ROLL_GESTURE_EVENT, robot, new GestureAlertHandler() {
                    // Unlike shake, there is no edge detection: it alerts on every call while
                    // either tilt reaches the threshold, and rewrites Pitch and Roll in the
                    // information map each time.
                    @Override
                    public boolean shouldAlert(GestureEvent event, RobotSensorHistory history) {

                        boolean shouldAlert = false;

                        RobotSensorSet state = history.getCurrentState();

                        if (state != null) {
                            Accelerometer acc = (Accelerometer) state.getSensor(RobotSensorId.ACCELEROMETER);
                            assert (acc != null);

                            // Pitch and Roll keep their previous values when the accelerometer is
                            // missing.
                            if (acc == null) {
                                return shouldAlert;
                            }

                            double abs_x = Math.abs(acc.getX());
                            double abs_y = Math.abs(acc.getY());

                            // States
                            boolean pitch = false;
                            boolean roll = false;

                            // The threshold is inclusive, so x = -0.8 gives Forward and x = 0.79
                            // gives None; negative x maps to Forward and positive x to Backward.
                            if ((acc.getX() < 0) && (abs_x >= PITCH_AND_ROLL_UP_THRESHOLD)) {
                                event.getInformation().put("Pitch", "Forward");
                                pitch = true;
                            } else if ((acc.getX() > 0) && (abs_x >= PITCH_AND_ROLL_UP_THRESHOLD)) {
                                event.getInformation().put("Pitch", "Backward");
                                pitch = true;
                            } else {
                                event.getInformation().put("Pitch", "None");
                            }

                            // Same rule on y: negative is Left, positive is Right.
                            if ((acc.getY() < 0) && (abs_y >= PITCH_AND_ROLL_UP_THRESHOLD)) {
                                event.getInformation().put("Roll", "Left");
                                roll = true;
                            } else if ((acc.getY() > 0) && (abs_y >= PITCH_AND_ROLL_UP_THRESHOLD)) {
                                event.getInformation().put("Roll", "Right");
                                roll = true;
                            } else {
                                event.getInformation().put("Roll", "None");
                            }

                            shouldAlert = (pitch || roll);
                        }

                        return shouldAlert;
                    }
                });

        return event;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    public static final String SLIDE_ALONG_AXIS_GESTRUE_EVENT = "gestureSlide";
    public static final String DROP_GESTURE_EVENT = "gestureDrop";
    public static final String OBJECT_IN_FRONT_GESTURE_EVENT = "DetectObjectFront";
    public static final String OBJECT_BACK_GESTURE_EVENT = "DetectObjectBack";
    public static final String MOVE_TO_DISTANCE_GESTURE_EVENT = "MoveToDistance";
    public static final String PITCH_ROLL_GESTURE_EVENT = "OrientationPitchAndRoll";
    public static final String SHAKE_GESTURE_EVENT = "OrientationShake";


    /**
     * Axis names are matched with equalsIgnoreCase, so "X" works as well.
     */
    public static final String WW_SENSOR_VALUE_AXIS_X = "x";
    public static final String WW_SENSOR_VALUE_AXIS_Y = "y";
    public static final String WW_SENSOR_VALUE_AXIS_Z = "z";

    /**
     * Key under which the slide and drop handlers store the last transition time, in seconds, as a
     * Double in the event's information map.
     */
    private static final String KEY_GESTURE_STATE_LAST_TRANSITION_TIME = "last_transition_time";

    /**
     * Drop thresholds on acceleration magnitude, in the sensor's own units: below 0.10 starts a
     * drop, and above 0.80 cancels or completes it.
     */
    private static final double GESTURE_THRESH_DROP_STARTED = 0.10;
    private static final double GESTURE_THRESH_DROP_STOPPED = 0.80;

    /**
     * Seconds a low reading must last in STARTED before it becomes ESTABLISHED.
     */
    private static final double GESTURE_THRESH_DROP_TIME_ESTABLISH = 0.14;

    /**
     * Inclusive limit on |x| or |y| for a pitch or roll.
     */
    private static final double PITCH_AND_ROLL_UP_THRESHOLD = 0.8;

    /**
     * A filtered axis value above 0.30 starts a slide, and one below -0.30 stops it.
     */
    private static final double GESTURE_THRESH_SLIDE_STARTED = 0.30;
    private static final double GESTURE_THRESH_SLIDE_STOPPED = -0.30;

    /**
     * Seconds: 0.14 moves STARTED to ESTABLISHED, and 0.70 cancels an ESTABLISHED slide that has
     * not reversed.
     */
    private static final double GESTURE_THRESH_SLIDE_TIME_ESTABLISH = 0.14;
    private static final double GESTURE_THRESH_SLIDE_TIME_CANCEL = 0.70;
}
