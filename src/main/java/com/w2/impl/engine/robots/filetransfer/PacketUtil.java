package com.w2.impl.engine.robots.filetransfer;

import android.bluetooth.BluetoothGattCharacteristic;

import com.w2.impl.engine.robots.connection.CommandPacketWriter;
import com.w2.logging.LoggingHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds CommandPacketWriters that fill a characteristic's value only when writePacket runs.
 */
public class PacketUtil {
  private static final String TAG = "PacketUtil";
  public static final int BYTE = 1;
  public static final int SHORT = 2;
  public static final int INT = 4;
  public static final int FILE_NAME_LENGTH = 16;

  /**
   * Creates commandPacketWriter for sending notification packetSize.
   */
  public static CommandPacketWriter createNotificationPktWriter(
      final int notificationPacketSizeBytes)
      throws IOException {
    return new CommandPacketWriter() {
      @Override
      public void writePacket(BluetoothGattCharacteristic characteristic) {
        // 3 bytes: opcode at 0, uint16 packet size at 1 and 2.
        final byte[] notificationPacket = new byte[3];
        int offset = 0;
        // The value is sized first because the offset writes below only fill an existing value.
        characteristic.setValue(notificationPacket);
        characteristic.setValue(OpCode.REQUEST_RECEIPT.getOpCode(), BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        characteristic
            .setValue(notificationPacketSizeBytes, BluetoothGattCharacteristic.FORMAT_UINT16, ++offset);
        LoggingHelper.i(TAG, "notificationPacket: <%s>",
            LoggingHelper.byteArrayToHexString(characteristic.getValue()));
      }
    };
  }

  /**
   * Create packet writer for initializing file transfer. This packet includes file name and file checksum.
   *
   * @param fileName Name of file to be transferred.
   * @param checksum Fletcher16 checksum of file.
   */
  public static CommandPacketWriter createInitFileTransferPktWriter(String fileName,
      final int checksum)
      throws IOException {
    final byte[] fNameBytes = fileName.getBytes("UTF-8");

    return new CommandPacketWriter() {
      @Override
      public void writePacket(BluetoothGattCharacteristic characteristic) {
        // 20 bytes: name at 0 to 15, checksum at 16 to 19. Names shorter than 16 bytes are zero
        // padded.
        byte[] notificationPacket = new byte[20];

        //write file name to packet
        System.arraycopy(fNameBytes, 0, notificationPacket, 0, fNameBytes.length);

        //cast the checksum to byte array
        ByteBuffer checksumBytes = ByteBuffer.allocate(4);
        // Little endian, so checksum 0x1234 is written as 34 12 00 00.
        checksumBytes.order(ByteOrder.LITTLE_ENDIAN);
        checksumBytes.putInt(checksum);

        //write checksum to packet
        System.arraycopy(checksumBytes.array(), 0, notificationPacket, PacketUtil.FILE_NAME_LENGTH,
            4);

        characteristic.setValue(notificationPacket);
        LoggingHelper.i(TAG, "notificationPacket: <%s>",
            LoggingHelper.byteArrayToHexString(characteristic.getValue()));
      }
    };
  }

  /**
   * Creates packet writer which simply send an opCode down over BLE.
   *
   * @param opCode OpCode to send
   */
  public static CommandPacketWriter createOpCodePktWriter(final OpCode opCode) {
    return new CommandPacketWriter() {
      @Override
      public void writePacket(BluetoothGattCharacteristic characteristic) {
        // Single byte holding the low 8 bits of the opcode.
        characteristic.setValue(new byte[]{(byte) opCode.getOpCode()});
        LoggingHelper.i(TAG, "send opCode packet: <%s>",
            LoggingHelper.byteArrayToHexString(characteristic.getValue()));
      }
    };
  }

  /**
   * Creates start command writer - a non standard interpretation of the spec. This packet is the equivalent
   * of a "START_FILE" command packet. So the robot can setup the listeners to receive data.
   *
   * @param fileLengthBytes fileLength to transfer
   * @param encoding        Encoding type (not written to the packet).
   * @param checksumType    Checksum type (not written to the packet).
   */
  public static CommandPacketWriter createStartPktWriter(
      TransferDestination transferType,
      final int fileLengthBytes,
      Encoding encoding,
      ChecksumType checksumType) {
    //create FileDest corresponding to TransferType
    FileDest fileDest;
    // NONE and any unlisted destination go to NVT1.
    switch (transferType) {
      case DFU:
        fileDest = FileDest.DFU;
        break;
      case NRF:
        fileDest = FileDest.NRF;
        break;
      case NVT1:
      case NONE:
      default:
        fileDest = FileDest.NVT1;
        break;
    }
    // The char widens to its numeric value, so 'd' becomes 100.
    final int destCode = fileDest.getCode();

    return new CommandPacketWriter() {
      @Override
      public void writePacket(BluetoothGattCharacteristic characteristic) {
        final byte[] startPacket = new byte[12];
        // The write type stays on this characteristic object for later writes until changed.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(startPacket);

        // layout: destination (uint32), file length (uint32), then two uint16 values (1 and 0)
        int offset = 0;
        characteristic.setValue(destCode, BluetoothGattCharacteristic.FORMAT_UINT32, offset );
        offset+= 4;
        characteristic.setValue(fileLengthBytes, BluetoothGattCharacteristic.FORMAT_UINT32, offset );
        offset+= 4;
        characteristic.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT16, offset  );
        offset+= 2;
        characteristic.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT16, offset);
        LoggingHelper.i(TAG, "startPacket: <%s>",
            LoggingHelper.byteArrayToHexString(characteristic.getValue()));
      }
    };
  }

  /**
   * Creates packetWriter to simply write a a chunk of bytes to the controlCharacteristic.
   */
  public static CommandPacketWriter createFileChunkWriter(final byte[] fileBytesChunk) {
    return new CommandPacketWriter() {
      @Override
      public void writePacket(BluetoothGattCharacteristic characteristic) {
        // No header is added; the chunk is the whole value.
        characteristic.setValue(fileBytesChunk);
      }
    };
  }

}
