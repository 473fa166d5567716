/*
 * Ten named states for robot management, from Start to NoRobotsFound.
 */
package com.w2.libraries.chrome.dialogfragments;

public enum RobotManagementState
{
	Start, BluetoothOff, Searching, Selection, Connecting, Connected,
	FailedConnection, ConfirmDisconnect, Disconnecting, NoRobotsFound
}
