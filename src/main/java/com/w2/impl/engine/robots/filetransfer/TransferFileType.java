package com.w2.impl.engine.robots.filetransfer;

import com.w2.logging.LoggingHelper;

/* All file types should be added to this list.
*/
public enum TransferFileType {
  FILE_TYPE_NONE(0),
  FILE_TYPE_FIRMWARE(1),
  FILE_TYPE_AUDIO(2),
  FILE_TYPE_LUA(3),
  FILE_TYPE_SPARK(4),
  FILE_TYPE_ANIM(5),
  FILE_TYPE_NRF_FILE(6),
  FILE_TYPE_NVT1_FILE(7);
  private static final String TAG = "TransferFileType";

  private int mId;

  TransferFileType(int id) {
    mId = id;
  }

  /**
   * The id is used as the ordinal index, not compared with mId, so ids must match declaration
   * order. Out of range ids throw.
   */
  public static TransferFileType getTransferFileTypeById(int id) {
    return TransferFileType.values()[id];
  }

  // each time we add a new file type, we need to make sure the destination is handled here
  public TransferDestination getTransFerDestination() {
    TransferDestination destination;
    // FILE_TYPE_NONE falls to default, logs an error and returns NONE.
    switch (this) {
      case FILE_TYPE_AUDIO:
      case FILE_TYPE_NVT1_FILE:
        destination = TransferDestination.NVT1;
        break;

      case FILE_TYPE_FIRMWARE:
        destination = TransferDestination.DFU;
        break;

      case FILE_TYPE_NRF_FILE:
      case FILE_TYPE_LUA:
      case FILE_TYPE_SPARK:
      case FILE_TYPE_ANIM:
        destination = TransferDestination.NRF;
        break;

      default:
        LoggingHelper.e(TAG, "Unknown file type");
        destination = TransferDestination.NONE;
        break;
    }

    return destination;
  }
}
