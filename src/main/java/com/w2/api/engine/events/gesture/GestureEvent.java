/*
 * Holds one gesture listener for a robot: an identifier, an alert handler, a phase, a phase mask
 * and an information map that handlers use as state between calls. startListening and
 * stopListening subscribe and unsubscribe it through the robot cast to RobotImpl. Handlers move
 * the phase and ask shouldSignalForPhase whether the new phase may alert.
 */
package com.w2.api.engine.events.gesture;

import com.w2.api.engine.events.RobotEvent;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.robots.RobotImpl;

import java.util.Date;
import java.util.HashMap;

public class GestureEvent implements RobotEvent {

    @Override
    public Robot getRobot() {
        return this.robot;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public GestureAlertHandler getShouldAlertHandler() {
        return this.shouldAlertHandler;
    }

    public void setShouldAlertHandler(GestureAlertHandler shouldAlertHandler) {
        this.shouldAlertHandler = shouldAlertHandler;
    }

    public HashMap<String,Object> getInformation() {
        return this.information;
    }

    public void setInformation(HashMap<String,Object> information) {
        this.information = information;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isActive() {
        return isActive;
    }

    public EventPhase getPhase() {
        return this.phase;
    }

    public void setPhase(EventPhase phase) {
        this.phase = phase;
    }

    public int getEventPhaseMask() {
        return this.eventPhaseMask;
    }

    public void setEventPhaseMask(int eventPhaseMask) {
        this.eventPhaseMask = eventPhaseMask;
    }

    /**
     * True when the phase's bit is in the mask; with the default of 8, STARTED gives 2 & 8 = 0, so
     * false.
     */
    protected boolean shouldSignalForPhase(EventPhase eventPhaseNew) {
        return (this.eventPhaseMask & eventPhaseNew.getValue()) != 0;
    }

    public GestureEvent(String identifier, Robot robot, GestureAlertHandler shouldAlertHandler) {
        this.identifier = identifier;
        this.robot = robot;
        this.shouldAlertHandler = shouldAlertHandler;
    }

    /**
     * Guarded by isActive, so repeated calls subscribe only once; a robot that is not a RobotImpl
     * throws ClassCastException.
     */
    public void startListening() {
        if (!this.isActive) {
            this.isActive = true;
            this.timestamp = new Date();
            ((RobotImpl) this.robot).subscribeEvent(this);
        }
    }

    /**
     * Unsubscribes without checking isActive, and clears the start timestamp.
     */
    public void stopListening() {
        this.isActive = false;
        this.timestamp = null;
        ((RobotImpl) this.robot).unsubscribeEvent(this);
    }

    // Variables
    private EventPhase phase = EventPhase.IDLE;
    /**
     * Only COMPLETED signals by default; OR getValue() results together to allow more phases.
     */
    private int eventPhaseMask = EventPhase.COMPLETED.getValue();
    private HashMap<String,Object> information = new HashMap<String,Object>();

    private Date timestamp;
    private String identifier;
    private boolean isActive;
    private Robot robot;
    private GestureAlertHandler shouldAlertHandler;
}
