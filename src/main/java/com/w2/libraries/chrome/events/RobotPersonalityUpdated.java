package com.w2.libraries.chrome.events;

import com.w2.api.engine.robots.Robot;

/**
 * Announces that robot personality has been updated
 */
public class RobotPersonalityUpdated implements WWEvent {
  private final Robot robot;
  /**
   * The robot reference is stored exactly as given, with no null check.
   */
  public RobotPersonalityUpdated(Robot robot){
    this.robot = robot;
  }

  public Robot getRobot() {return robot;}
}
