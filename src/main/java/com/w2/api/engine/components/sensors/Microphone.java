package com.w2.api.engine.components.sensors;

import com.w2.api.engine.components.RobotSensor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TW2Mini's microphone information.
 */
public class Microphone implements RobotSensor {
    /**
     * JSON property name of amplitude value.
     */
    private final static String AMPLITUDE = "amp";
    /**
     * JSON property for clap detection indication.
     */
    private final static String CLAP_DETECTED = "clap";
    /**
     * JSON property name for direction of triangulation.
     */
    private final static String TRIANGULATION_ANGLE = "mictdir";
    /***
     * JSON property name for triangulation confidence data.
     */
    private final static String TRIANGULATION_CONFIDENCE = "mictconf";

    /**
     * Value for triangulation angle when direction was not estimated with enough certainty.
     */
    public final static double ANGLE_UNDEFINED = Double.NaN;

    /**
     * Amplitude of microphone signal. Can be from 0 and above.
     */
    private double amplitude;
    /**
     * Direction of detected sound. Reliability should be sanity checked with triangulationConfidence.
     */
    private double triangulationAngle;
    /**
     * Value indicating how reliable triangulated angle is considered. Below 4 means undefined,
     * triangulation angle unreliable.
     */
    protected int triangulationConfidence;

    /**
     * Whether a clap event was detected.
     */
    protected boolean clapDetected;

    /**
     * Constructs an instance of Microphone with signal amplitude set to 0 and direction of triangulation set to
     * undefined.
     */
    public Microphone() {
        // NaN is the same value as ANGLE_UNDEFINED. With confidence 0, getTriangulationAngle
        // returns NaN anyway.
        this(0.0, Double.NaN, 0, false);
    }

    /**
     * Constructs an instance of Microphone with the specified sound amplitude and triangulation position information.
     *
     * @param amplitude           Amplitude of detected sound. Could be from 0 and above.
     * @param triangulationAngle  Direction of detected sound. Reliability should be sanity checked with
     *                            triangulationConfidence.
     * @param triangulationConfidence Value indicating how reliable triangulated angle is considered.
     *                            Below 4 means undefined, triangulation angle unreliable.
     * @param clapDetected            <code>true</code> if a clap event was detected.
     */
    public Microphone(double amplitude, double triangulationAngle,
                      int triangulationConfidence, boolean clapDetected) {
        this.amplitude = amplitude;
        // The angle is stored as given. The confidence check happens only in
        // getTriangulationAngle.
        this.triangulationAngle = triangulationAngle;
        this.triangulationConfidence = triangulationConfidence;
        this.clapDetected = clapDetected;
    }

    /**
     * Returns signal amplitude from microphone.
     *
     * @return Amplitude of detected sound. Could be from 0 and above.
     */
    public double getAmplitude() {
        return amplitude;
    }

    /**
     * Returns direction of arrival of detected sound. Returns NaN if triangulation is not reliable.
     *
     * @return Angle of detected sound direction.
     */
    public double getTriangulationAngle() {
        // Confidence 3 returns NaN, and confidence 4 or more returns the stored angle. Callers
        // must test the result with Double.isNaN, because NaN never equals anything, not even
        // ANGLE_UNDEFINED.
        final int TRIANGULATION_CONFIDENCE_THRESHOLD = 4;
        if (triangulationConfidence >= TRIANGULATION_CONFIDENCE_THRESHOLD) {
            return triangulationAngle;
        } else {
            return Double.NaN;
        }
    }


    @Override
    public void parseJson(JSONObject params) throws JSONException {
        if (params != null) {
            // Only an exact 1 counts as a clap, so 2 does not. In Button, by contrast, any nonzero
            // value means pressed.
            clapDetected = params.has(CLAP_DETECTED)
                    && params.getInt(CLAP_DETECTED) == 1;
            // A missing confidence becomes 0, which is below the threshold, so the angle is hidden
            // even if "mictdir" was sent.
            triangulationConfidence = params.has(TRIANGULATION_CONFIDENCE) ? params.getInt(TRIANGULATION_CONFIDENCE) : 0;
            triangulationAngle = !params.has(TRIANGULATION_ANGLE) ? Double.NaN : params.getDouble(TRIANGULATION_ANGLE);
            // Absent fields reset to their defaults instead of keeping the previous reading.
            amplitude = !params.has(AMPLITUDE) ? 0 : params.getDouble(AMPLITUDE);
        }
    }
}
