/*
 * Defines the robot command identifiers as shared constant instances, each pairing a numeric id
 * with the command component class that carries its data. The id's decimal string serves as its
 * JSON key, and fromJsonKey hands such a key to RobotCommandIdInternal to resolve it. Because
 * equals is not overridden, instances compare by identity, so a newly constructed instance with
 * the same id and class is not equal to the matching constant.
 */
package com.w2.api.engine.constants;

import com.w2.api.engine.components.commands.BodyCoast;
import com.w2.api.engine.components.commands.BodyLinearAngular;
import com.w2.api.engine.components.commands.BodyPose;
import com.w2.api.engine.components.commands.BodyWheels;
import com.w2.api.engine.components.commands.EyeRing;
import com.w2.api.engine.components.commands.HeadBang;
import com.w2.api.engine.components.commands.HeadPosition;
import com.w2.api.engine.components.commands.LauncherFling;
import com.w2.api.engine.components.commands.LauncherReload;
import com.w2.api.engine.components.commands.LightMono;
import com.w2.api.engine.components.commands.LightRGB;
import com.w2.api.engine.components.commands.Speaker;
import com.w2.impl.engine.constants.RobotCommandIdInternal;

public class RobotCommandId {

	/** Enumeration of command data for each component
	 */
	//Light
	public static final RobotCommandId EYE_RING               = new RobotCommandId(  100, EyeRing.class      );
	/**
	 * Ids are grouped by hundreds (1xx lights, 2xx motion, 300 audio, 4xx launcher) and are not
	 * consecutive within a group. Several ids share one class; for example, 101 to 104 all use
	 * LightRGB, so the class alone does not identify the command.
	 */
	public static final RobotCommandId LIGHT_RGB_EYE          = new RobotCommandId(  101, LightRGB.class  );
	public static final RobotCommandId LIGHT_RGB_LEFT_EAR     = new RobotCommandId(  102, LightRGB.class  );
	public static final RobotCommandId LIGHT_RGB_RIGHT_EAR    = new RobotCommandId(  103, LightRGB.class  );
    public static final RobotCommandId LIGHT_RGB_CHEST        = new RobotCommandId(  104, LightRGB.class  );
	public static final RobotCommandId LIGHT_MONO_TAIL        = new RobotCommandId(  105, LightMono.class );
	public static final RobotCommandId LIGHT_MONO_BUTTON_MAIN = new RobotCommandId(  106, LightMono.class );

	//Motion
	public static final RobotCommandId HEAD_POSITION_TILT   = new RobotCommandId(  202, HeadPosition.class      );
	/**
	 * Both head axes, 202 and 203, map to HeadPosition and are told apart only by their id.
	 */
	public static final RobotCommandId HEAD_POSITION_PAN    = new RobotCommandId(  203, HeadPosition.class      );
	public static final RobotCommandId BODY_LINEAR_ANGULAR  = new RobotCommandId(  204, BodyLinearAngular.class );
	public static final RobotCommandId BODY_POSE            = new RobotCommandId(  205, BodyPose.class          );
	public static final RobotCommandId MOTOR_HEAD_BANG      = new RobotCommandId(  210, HeadBang.class          );
	public static final RobotCommandId BODY_WHEELS          = new RobotCommandId(  211, BodyWheels.class        );
	public static final RobotCommandId BODY_COAST           = new RobotCommandId(  212, BodyCoast.class         );
	
	//Audio
	public static final RobotCommandId SPEAKER              = new RobotCommandId(  300, Speaker.class        );

    //Launcher
    public static final RobotCommandId LAUNCHER_FLING       = new RobotCommandId(  400, LauncherFling.class  );
    public static final RobotCommandId LAUNCHER_RELOAD      = new RobotCommandId(  401, LauncherReload.class );

	/**
	 * The raw Class leaves the field untyped; getCommandClass returns it as stored, and nothing
	 * here checks that it is a command type.
	 */
	@SuppressWarnings("rawtypes")
	private final Class commandClass;
	private final int value;
	
	@SuppressWarnings("rawtypes")
	public RobotCommandId(int value, Class commandClass) {
		this.value = value;
		this.commandClass = commandClass;
	}

    /**
     * get the class of internal command that goes with the external ID
     */
    @SuppressWarnings("rawtypes")
	public Class getCommandClass() {
		return this.commandClass;
	}
    
    public int getValue() {
        return value;
    }

    /**
     * Example: SPEAKER yields "300", the same number getValue returns, in text form.
     */
    public String getJsonKey() {
        return String.valueOf(value);
    }

    /**
     * The lookup is not done here; the key is passed straight to RobotCommandIdInternal and its
     * result returned.
     */
    public static RobotCommandId fromJsonKey(String jsonKey) {
        return RobotCommandIdInternal.fromJsonKey(jsonKey);
    }
    
}
