/*
 * Fills a characteristic's value just before BTQueueWorker writes it.
 */
package com.w2.impl.engine.robots.connection;

import android.bluetooth.BluetoothGattCharacteristic;

public interface CommandPacketWriter
{
  public void writePacket(BluetoothGattCharacteristic ch);
}
