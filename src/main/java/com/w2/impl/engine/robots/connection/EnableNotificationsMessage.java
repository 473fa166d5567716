package com.w2.impl.engine.robots.connection;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Wrapper class used to enable and disable notifications on a given characteristic.  Used internal to the connection subsystem.
 *
 */


public class EnableNotificationsMessage 
{
	
	/**
	 * A null characteristic makes the worker skip the message without writing or waiting.
	 */
	public BluetoothGattCharacteristic characteristic = null;
	public boolean enabled = false;
	
	
	public EnableNotificationsMessage( BluetoothGattCharacteristic ch, boolean en)
	{
		characteristic = ch;
		enabled = en;
	}

}
