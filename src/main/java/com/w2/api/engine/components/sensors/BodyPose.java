package com.w2.api.engine.components.sensors;

import com.w2.api.engine.components.RobotSensor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains information about TWO position and facing direction.
 */
public class BodyPose implements RobotSensor {
    /**
     * radians holds radians even though the JSON carries degrees; parseJson converts.
     */
    private double x, y, radians;
    private int poseWatermark;

    /**
     * JSON property name of x coordinate value.
     */
    private static final String X_POS = "x";
    /**
     * JSON property name of y coordinate value.
     */
    private static final String Y_POS = "y";
    /**
     * JSON property name of facing angle value.
     */
    private static final String ANGLE = "ang";
    /**
     * JSON property name of pose watermark value.
     */
    private static final String POSE_WATERMARK = "watermark";

    /**
     * Creates new BodyPose instance with position and angle values set to zero.
     */
    public BodyPose() {
        // The watermark also starts at 0, through the four-argument constructor.
        this(0.0, 0.0, 0.0);
    }

    /**
     * Creates new BodyPose instance with initial x coordinate, y coordinate and facing angle values.
     * @param x Initial position in x-axis of TW2.
     * @param y Initial position in y-axis of TW2.
     * @param radians Initial facing direction in radians.
     */
    public BodyPose(double x, double y, double radians) {
        this(x, y, radians, 0);
    }

    /**
     * Creates new BodyPose instance with initial x coordinate, y coordinate, facing angle and pose watermark values.
     * @param x Initial position in x-axis of TW2.
     * @param y Initial position in y-axis of TW2.
     * @param radians Initial facing direction in radians.
     * @param poseWatermark Initial pose watermark value.
     */
    public BodyPose(double x, double y, double radians, int poseWatermark) {
        this.x = x;
        this.y = y;
        this.radians = radians;
        this.poseWatermark = poseWatermark;
    }

    /**
     * Returns angle of facing direction in radians.
     *
     * @return Angle of facing direction in radians.
     */
    public double getRadians() {
        return radians;
    }

    /**
     * Returns position of TW2 on x-axis.
     *
     * @return Position of TW2 on x-axis.
     */
    public double getX() {
        return x;
    }

    /**
     * Returns the position of TW2 on y-axis.
     *
     * @return Position of TW2 on y-axis.
     */
    public double getY() {
        return y;
    }

    /**
     * Current value of TW2 pose watermark.
     *
     * @return Current body pose watermark.
     */
    public int getPoseWatermark() {
        return poseWatermark;
    }

    @Override
    public void parseJson(JSONObject params) throws JSONException {
        // "ang", "x" and "y" are required. getDouble throws JSONException for a missing one, and
        // any field assigned before it stays updated. Conversion example: 180 degrees becomes π,
        // and 90 becomes about 1.5708.
        if (params != null) {
            // TW2 returns angle values in degrees. API uses radians.
            radians = params.getDouble(ANGLE) / 180.0 * Math.PI;
            x = params.getDouble(X_POS);
            y = params.getDouble(Y_POS);
            // The watermark is optional and falls back to 0 when it is absent or not a number.
            poseWatermark = params.optInt(POSE_WATERMARK, 0);
        }
    }

}
