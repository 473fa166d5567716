/*
 * Writes a fixed byte array as the characteristic's value; the array is kept by reference, not
 * copied.
 */
package com.w2.impl.engine.robots.connection;

import android.bluetooth.BluetoothGattCharacteristic;

public class ByteArrayPacketWriter implements CommandPacketWriter
{
  private final byte[] bytes;

  public ByteArrayPacketWriter(byte[] bytes)
  {
    this.bytes = bytes;
  }

  @Override
  public void writePacket(BluetoothGattCharacteristic ch)
  {
    ch.setValue(this.bytes);
  }
}
