/*
 * Parses a notification from the file-transfer control point characteristic into a value holding
 * the opcode and the fields that opcode carries. Byte 0 is the opcode, only RECEIPT and
 * RESPONSE_CODE read further bytes, and every other opcode leaves the numeric fields at zero.
 */
package com.w2.impl.engine.robots.filetransfer;

import android.bluetooth.BluetoothGattCharacteristic;

import com.w2.logging.LoggingHelper;

import java.io.IOException;

public class ControlPointData {
  private static final String TAG = "ControlPointData";
  final OpCode opCode;
  final int numPackets;
  final int numBytes;
  final int original;
  final int response;

  public ControlPointData(OpCode opCode, int numPackets, int numBytes, int original, int response) {
    this.opCode = opCode;
    this.numBytes = numBytes;
    this.numPackets = numPackets;
    this.original = original;
    this.response = response;
  }

  /**
   * Integers are read in Android's little-endian GATT formats. For example, bytes 10 03 01 give
   * RESPONSE_CODE with original 3 and response 1. RECEIPT reads a four-byte count starting at byte
   * 1. This parser never sets numPackets, so it stays 0.
   */
  public static ControlPointData fromCharacterisitc(BluetoothGattCharacteristic characteristic)
      throws IOException {

    LoggingHelper.i(TAG, "received packet: <%s>",
        LoggingHelper.byteArrayToHexString(characteristic.getValue()));

    // parse the data from the control point
    int opCodeInt = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    OpCode opCode = OpCode.fromInt(opCodeInt);

    // handle the raw data depending on opCode
    int response = 0;
    int numPackets = 0;
    int numBytes = 0;
    int original = 0;
    switch (opCode) {
      case RECEIPT:
        numBytes = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 1);
        break;
      case RESPONSE_CODE:
        original = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
        response = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
        break;
      default:
        break;
    }

    return new ControlPointData(opCode, numPackets, numBytes, original, response);
  }
}
