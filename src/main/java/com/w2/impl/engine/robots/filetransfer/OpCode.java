/*
 * Control-point opcodes with their one-byte wire values. values holds the enum array once, and
 * fromInt scans it in order, returning null for any code that matches none, such as 0x09.
 */
package com.w2.impl.engine.robots.filetransfer;

public enum OpCode {
  START_FILE(0x01),
  INITIALIZE_PARAMS(0x02),
  RECEIVE_FIRMWARE_IMAGE(0x03),
  VALIDATE_FIRMWARE(0x04),
  ACTIVATE_RESET(0x05),
  RESET(0x06),
  REPORT_SIZE(0x07),
  REQUEST_RECEIPT(0x08),
  RESPONSE_CODE(0x10),
  RECEIPT(0x11);

  public static final OpCode values[] = OpCode.values();
  private final int opCode;

  OpCode(int opCode) {
    this.opCode = opCode;
  }

  public int getOpCode() {
    return opCode;
  }

  public static OpCode fromInt(int opCode) {
    for (OpCode code : values) {
      if (code.getOpCode() == opCode) {
        return code;
      }
    }

    return null;
  }
}
