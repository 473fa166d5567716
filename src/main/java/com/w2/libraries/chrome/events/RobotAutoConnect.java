package com.w2.libraries.chrome.events;

import com.w2.api.engine.robots.Robot;

/**
 * Wrapper class for sending the robot to the event bus
 *
 *
 */
public class RobotAutoConnect {

  private final Robot robot;

  /**
   * Unlike most chrome events this does not implement WWEvent; it is posted as a plain object.
   */
  public RobotAutoConnect(Robot robot) {
    this.robot = robot;
  }

  /**
   * Getter for the robot
   *
   * @return - robot
   */
  public Robot getRobot() {
    return this.robot;
  }
}
