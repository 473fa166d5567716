/*
 * Immutable event value holding a text, a RobotType and a duration in milliseconds, all fixed by
 * the constructor and only read back through getters; it implements the WWEvent marker interface.
 */
package com.w2.libraries.chrome.events;

import com.w2.api.engine.constants.RobotType;

/**
 * Triggered to show a dialog with a message for a robot type
 */
public class ChromeDialogShow implements WWEvent {
  private final String text;
  private final RobotType robotType;
  private final long durationMillis;

  public ChromeDialogShow(String text, RobotType robotType, long durationMillis) {
    this.text = text;
    this.robotType = robotType;
    this.durationMillis = durationMillis;
  }

  public String getText() {
    return this.text;
  }

  public RobotType getRobotType() {
    return this.robotType;
  }

  public long getDurationMillis() {
    return this.durationMillis;
  }
}
