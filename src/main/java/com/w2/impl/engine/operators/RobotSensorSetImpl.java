/*
 * Groups sensor readings received together, keyed by the integer value of each sensor id, and
 * stamps the group with its creation time. fromJson builds a set from a JSON object whose keys
 * name sensors, creating each sensor's class reflectively and letting the sensor parse its own
 * sub-object. getSensor then looks readings up by id, and millisSinceState compares the creation
 * times of two sets.
 */
package com.w2.impl.engine.operators;

import com.w2.api.engine.components.RobotSensor;
import com.w2.api.engine.constants.RobotSensorId;
import com.w2.api.engine.operators.RobotSensorSet;
import com.w2.impl.engine.constants.RobotSensorIdInternal;
import com.w2.logging.LoggingHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Set of the RobotSensor data sent at the same time from a Robot.
 *
 */
public class RobotSensorSetImpl extends RobotSensorSet {
    private static final String TAG = RobotSensorSetImpl.class.getSimpleName();

    /**
     * Set at construction, so it records when this object was built (for fromJson, just after
     * parsing finished), not a time sent by the robot.
     */
    private Date timestamp = new Date();

    private final Map<Integer, RobotSensor> sensors;

    public RobotSensorSetImpl(RobotSensorId sensorId, RobotSensor sensor) {
        sensors = new HashMap<>();
        sensors.put(sensorId.value, sensor);
    }

    public RobotSensorSetImpl(Map<Integer, RobotSensor> sensors) {
        // The caller's map is kept as is, so later changes to that map show through this set.
        this.sensors = sensors;
    }

    public static RobotSensorSetImpl emptySet() {
        return new RobotSensorSetImpl(new HashMap<Integer, RobotSensor>());
    }

    public Set<Integer> getSensorIDs() {
        return sensors.keySet();
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public long millisSinceState(RobotSensorSet otherState) {
        // Positive when this set is newer, e.g. stamps of 1500 and 1200 ms give 300. The cast
        // means otherState must be a RobotSensorSetImpl.
        return this.timestamp.getTime() -
                ((RobotSensorSetImpl) otherState).timestamp.getTime();
    }

    @Override
    public RobotSensor getSensor(RobotSensorId id) {
        return sensors.get(id.value);
    }

    public static RobotSensorSetImpl fromJson(JSONObject json) throws JSONException {
        JSONArray names = json.names();
        Map<Integer, RobotSensor> components = new HashMap<>();
        RobotSensorId id;
        RobotSensor component;
        String key;

        // json.names() returns null for an object with no keys, which this guard turns into an
        // empty set.
        for (int i = 0; names != null && i < names.length(); i++) {
            key = names.getString(i);

            // keys that don't map to a known sensor id are skipped
            id = RobotSensorIdInternal.fromJsonKey(key);

            if (id != null) {
                component = deserializeSensor(id, json.getJSONObject(key));
                components.put(id.value, component);
            }
        }

        return new RobotSensorSetImpl(components);
    }

    protected static RobotSensor deserializeSensor(RobotSensorId id, JSONObject json)
            throws JSONException {
        RobotSensor sensor = null;

        // Returns null when the id has no sensor class or that class is not a RobotSensor, and
        // also after a logged reflection error; fromJson still stores such nulls under their id.
        if (id != null && id.getSensorClass() != null &&
                RobotSensor.class.isAssignableFrom(id.getSensorClass())) {
            try {
                sensor = (RobotSensor) id.getSensorClass().newInstance();
                sensor.parseJson(json);
            } catch (InstantiationException e) {
                LoggingHelper.i(TAG, "Sensor event class not found");
            } catch (IllegalAccessException e) {
                LoggingHelper.e(e, TAG, "Error invoking method");
            }
        }
        return sensor;
    }
}
