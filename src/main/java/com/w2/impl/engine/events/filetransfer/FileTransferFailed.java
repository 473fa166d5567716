package com.w2.impl.engine.events.filetransfer;

import com.w2.api.engine.robots.Robot;

/**
 * A file transfer to a robot failed.
 */
public class FileTransferFailed extends FileTransferEvent {

  private final String message;
  private final Exception cause;

  public FileTransferFailed(Robot robot, String message, Exception cause) {
    super(robot);

    this.message = message;
    this.cause = cause;
  }

  public String getMessage() {
    return message;
  }

  /**
   * @return The exception that made the transfer fail, or null.
   */
  public Exception getCause() {
    return cause;
  }
}
