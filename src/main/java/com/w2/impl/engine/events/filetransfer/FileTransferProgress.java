/*
 * Immutable event holding the robot, a text label for the current activity and a completion
 * percentage, stored exactly as passed with no range checks.
 */
package com.w2.impl.engine.events.filetransfer;

import com.w2.api.engine.robots.Robot;

public class FileTransferProgress extends FileTransferEvent {

  private final String currentActivity;
  private final int percentComplete;

  public FileTransferProgress(Robot robot, String currentActivity, int percentComplete) {
    super(robot);

    this.currentActivity = currentActivity;
    this.percentComplete = percentComplete;
  }

  public String getCurrentActivity() {
    return currentActivity;
  }

  public int getPercentComplete() {
    return percentComplete;
  }
}
