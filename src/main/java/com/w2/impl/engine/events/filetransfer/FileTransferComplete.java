/*
 * Event carrying the robot it concerns and the elapsed transfer time in milliseconds, stored once
 * and returned unchanged.
 */
package com.w2.impl.engine.events.filetransfer;

import com.w2.api.engine.robots.Robot;

public class FileTransferComplete extends FileTransferEvent {

  private final long transferTime;

  public FileTransferComplete(Robot robot, long transferTimeMillis) {
    super(robot);

    transferTime = transferTimeMillis;
  }

  public long getTransferTimeMillis() {
    return transferTime;
  }
}
