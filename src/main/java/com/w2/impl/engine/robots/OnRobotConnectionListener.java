package com.w2.impl.engine.robots;

import android.bluetooth.BluetoothDevice;

import com.w2.api.engine.errorhandling.APIException;

/**
 * Handles progress for the Robot in completing a connection.
 *
 */
public interface OnRobotConnectionListener {

  /**
   * Called when the full robot connection is complete and the robot is ready to execute commands.
   */
  void connected(RobotImpl robot);

  /**
   * Called when there is any sort of problem attempting to connect to a robot.
   */
  void failedToCompleteConnection(
      RobotImpl robot, BluetoothDevice device, APIException errorCode);

  /**
   * Called when the robot disconnects.
   */
  void disconnected(RobotImpl robot, boolean b);
}
