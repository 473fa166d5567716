package com.w2.impl.engine.robots.filetransfer;

/**
 * Every callback defaults to a no-op, so subclasses override only the ones they need.
 */
public abstract class ProgressListener {
  /** Called when the progress changed
   * @param progressEvent progressEvent describing change in progress
   */
  public void progressChanged(ProgressEvent progressEvent) {}

  /** Called when the progress reached 100%
   * @param progressEvent  The progress event that represents progress complete
   */
  public void progressComplete(ProgressEvent progressEvent) {}

  /** Called when the associated transfer failed.
   * @param progressEvent progress object that triggered the failure
   * @param e Original throwable associated with failure
   */
  public void failed(ProgressEvent progressEvent, Throwable e) {}

  /** Called when the associated transfer is cancelled.
   */
  public void cancelled() {}
}
