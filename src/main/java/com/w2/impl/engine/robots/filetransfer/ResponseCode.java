package com.w2.impl.engine.robots.filetransfer;

/**
 * ResponseCodes enum is the collection of responses that the peripheral can
 * give to a request made on the FileTransfer Control Characteristic.
 */
public enum ResponseCode {
  UNKNOWN,
  SUCCESS,
  INVALID_STATE,
  NOT_SUPPORTED,
  DATA_SIZE_EXCEEDS_LIMIT,
  CRC_ERROR,
  OPERATION_FAILED,
  BAD_ADDRESS,
  EXISTS,
  INTERNAL_PACKET_LOSS;

  public static final ResponseCode values[] = ResponseCode.values();

  /**
   * The ordinal maps directly: 0 is UNKNOWN, 1 is SUCCESS. Values outside 0 to 9 throw
   * ArrayIndexOutOfBoundsException.
   */
  public static ResponseCode fromOrdinal(int ordinal) {
    return values[ordinal];
  }
}
