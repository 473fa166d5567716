/*
 * Defines the sensor identifiers as shared constant instances, each pairing a numeric id with the
 * sensor component class whose data it reports. The ids fall into bands: the 1000s for buttons,
 * the 2000s for head, pose, accelerometer and gyroscope, and the 3000s for distance, encoder and
 * microphone. Both fields are public, so the value and class can be read directly as well as
 * through getSensorClass.
 */
package com.w2.api.engine.constants;

import com.w2.api.engine.components.sensors.Accelerometer;
import com.w2.api.engine.components.sensors.BodyPose;
import com.w2.api.engine.components.sensors.Button;
import com.w2.api.engine.components.sensors.Distance;
import com.w2.api.engine.components.sensors.Encoder;
import com.w2.api.engine.components.sensors.Gyroscope;
import com.w2.api.engine.components.sensors.HeadPosition;
import com.w2.api.engine.components.sensors.Microphone;

public class RobotSensorId {
	
	/** Sensor IDs, these IDs are used to specify sensor types.
	 */
	public static final RobotSensorId SENSOR_UNKNOWN            = new RobotSensorId(   0, null            );
	/**
	 * SENSOR_UNKNOWN, just above, uses id 0 and a null class, so getSensorClass returns null for
	 * it. The four buttons from 1000 to 1003 share the Button class and differ only by id.
	 */
	public static final RobotSensorId BUTTON_MAIN               = new RobotSensorId(1000, Button.class    );
    public static final RobotSensorId BUTTON_1                  = new RobotSensorId(1001, Button.class    );
    public static final RobotSensorId BUTTON_2                  = new RobotSensorId(1002, Button.class    );
    public static final RobotSensorId BUTTON_3                  = new RobotSensorId(1003, Button.class    );
    /**
     * These HeadPosition and BodyPose classes come from the sensors package, not the command
     * classes of the same names.
     */
    public static final RobotSensorId HEAD_POSITION_PAN         = new RobotSensorId(2000, HeadPosition.class);
    public static final RobotSensorId HEAD_POSITION_TILT        = new RobotSensorId(2001, HeadPosition.class);
    public static final RobotSensorId MOTION_BODY_POSE          = new RobotSensorId(2002, BodyPose.class    );
    public static final RobotSensorId ACCELEROMETER             = new RobotSensorId(2003, Accelerometer.class);
    public static final RobotSensorId GYROSCOPE                 = new RobotSensorId(2004, Gyroscope.class   );
    public static final RobotSensorId DISTANCE_FRONT_LEFT_FACING= new RobotSensorId(3000, Distance.class    );
    public static final RobotSensorId DISTANCE_FRONT_RIGHT_FACING=new RobotSensorId(3001, Distance.class    );
    public static final RobotSensorId DISTANCE_BACK             = new RobotSensorId(3002, Distance.class    );
    public static final RobotSensorId ENCODER_LEFT_WHEEL        = new RobotSensorId(3003, Encoder.class     );
    public static final RobotSensorId ENCODER_RIGHT_WHEEL       = new RobotSensorId(3004, Encoder.class     );
    public static final RobotSensorId MICROPHONE                = new RobotSensorId(3005, Microphone.class  );

    /**
     * equals is not overridden, so instances compare by identity, as with the constants in
     * RobotCommandId.
     */
    public final int value;
    public final Class sensorClass;

    public RobotSensorId(int value, Class sensorClass) {
        this.value = value;
        this.sensorClass = sensorClass;
    }

    /**
     * get the class of internal sensor that is being reported
     */
    public Class getSensorClass() {
        return this.sensorClass;
    }


}
