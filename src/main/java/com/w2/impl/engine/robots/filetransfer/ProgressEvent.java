/*
 * Immutable snapshot of a transfer's progress: a label for the current activity, the current step
 * out of a total, and a completion percentage. All are fixed at construction and read only through
 * getters.
 */
package com.w2.impl.engine.robots.filetransfer;

/**
 * Object to encapsulate progress event emitted by file transfer
 */
public class ProgressEvent {
  private final String currentActivity;
  private final int currentStep;
  private final int totalSteps;
  private final int percentComplete;

  public ProgressEvent(String currentActivity, int currentStep, int totalSteps, int percentComplete) {
    this.currentActivity = currentActivity;
    this.currentStep = currentStep;
    this.totalSteps = totalSteps;
    this.percentComplete = percentComplete;
  }

  public String getCurrentActivity() {
    return currentActivity;
  }

  public int getCurrentStep() {
    return currentStep;
  }

  public int getTotalSteps() {
    return totalSteps;
  }

  public int getPercentComplete() {
    return percentComplete;
  }
}
