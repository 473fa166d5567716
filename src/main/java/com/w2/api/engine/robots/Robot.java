/*
 * Declares, without implementing, what the app can do with one robot: read its identity, type,
 * firmware and locale, connect and disconnect, send single command sets or play a
 * CommandSetSequence, read its sensor history, and subscribe to gesture events. Subclasses hold
 * all of this state.
 */
package com.w2.api.engine.robots;

import android.content.Context;

import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.events.gesture.GestureEvent;
import com.w2.api.engine.operators.CommandSetSequence;
import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.api.engine.operators.RobotSensorHistory;
import com.w2.api.engine.robots.connection.RobotConnectionState;

/**
 * A Dash or Dot robot: its identity, connection, commands, sensor history and gesture events.
 * equals/hashCode stay identity (robots are kept in hash sets and maps).
 */
public abstract class Robot {
    public abstract RobotSensorHistory getHistory();

    public abstract int getRobotId();

    public abstract RobotConnectionState getState();

    /**
     * The set is sent as its toJson output, which leaves out any command whose JSON cannot be
     * written.
     */
    public abstract void sendCommandSet(RobotCommandSet cmdSet);

    public abstract void connect(Context context);

    public abstract void disconnect();

    public abstract void subscribeEvent(GestureEvent event);

    public abstract void unsubscribeEvent(GestureEvent event);

    public abstract void unsubscribeAllEvents();

    public abstract String getName();

    public abstract RobotType getRobotType();

    public abstract boolean isConnected();

    public abstract boolean isUnconfigured();

    public abstract void reboot();

    public abstract String getFirmwareVersion();

    public abstract int getRobotFirmwareResourceVersion();

    public abstract String getRobotLocale();

    public abstract int getRobotLocaleID();

    /**
     * Gives a way to compare two robots without changing equals, which stays identity because
     * robots are hash keys.
     */
    public abstract boolean isSameRobot(Robot that);

    public abstract void resetState();

    public abstract void startCommandSetSequence(CommandSetSequence sequence);

    public abstract void cancelCommandSetSequence();

    public abstract CommandSetSequence getCommandSetSequence();
}
