/*
 * Checks a file name and checksum, then packs them into a characteristic value: the name's UTF-8
 * bytes followed by the checksum as a four-byte unsigned integer.
 */
package com.w2.impl.engine.robots.filetransfer;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Representation of FileInfo object.
 * Used to write any info regarding file being written
 */
public class FileInfo {
  public static final int MAX_FILE_NAME_LENGTH = 16;
  final byte[] fileName;
  final int checksum;

  /**
   * The limit counts UTF-8 bytes, not characters: nine two-byte characters make 18 bytes and are
   * rejected. An empty name is rejected too.
   */
  public FileInfo(String fileName, int checksum) throws UnsupportedEncodingException {
    if (fileName.length() <= 0 || fileName.getBytes("UTF-8").length > MAX_FILE_NAME_LENGTH) {
      throw new IllegalArgumentException(
          String.format("File name length must be between 1 and %s bytes",
              MAX_FILE_NAME_LENGTH));
    }

    this.fileName = fileName.getBytes("UTF-8");
    this.checksum = checksum;
  }

  /**
   * Example: the name "abc" gives a 7-byte value with the checksum in bytes 3 to 6. If either
   * setValue call returns false, an IOException is thrown.
   */
  public BluetoothGattCharacteristic updateCharacteristic(BluetoothGattCharacteristic characteristic)
      throws IOException {
    byte newValue[] = new byte[fileName.length + 4];
    System.arraycopy(fileName, 0, newValue, 0, fileName.length);
    boolean success = characteristic.setValue(newValue)
        && characteristic.setValue(checksum, BluetoothGattCharacteristic.FORMAT_UINT32, fileName.length);

    if (!success) {
      throw new IOException(
          String.format("Failed write FileInfo(%s, %d) to fileTransferControlCharacteristic",
              new String(fileName), checksum));
    } else {
      return characteristic;
    }
  }
}
