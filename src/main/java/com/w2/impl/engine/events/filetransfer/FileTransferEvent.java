package com.w2.impl.engine.events.filetransfer;

import com.w2.api.engine.events.RobotEvent;
import com.w2.api.engine.robots.Robot;

/**
 * Base class for events about a file transfer to a robot.
 */
public abstract class FileTransferEvent implements RobotEvent {

  /**
   * Set once at construction; every subclass reports the robot passed to this constructor.
   */
  private final Robot robot;

  public FileTransferEvent(Robot robot) {
    this.robot = robot;
  }

  @Override
  public Robot getRobot() {
    return robot;
  }
}
