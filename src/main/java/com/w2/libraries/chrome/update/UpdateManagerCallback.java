/*
 * Callbacks that report a robot's firmware update progress as a percentage, and its success or
 * failure.
 */
package com.w2.libraries.chrome.update;

import com.w2.api.engine.robots.Robot;

public interface UpdateManagerCallback {

	public void percentageUpdate(Robot robot, int percentage);

	public void didCompleteFirmwareUpdate(Robot robot);

	public void didFailFirmwareUpdate(Robot robot);
}
