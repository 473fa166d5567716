/*
 * Wire codes for payload encoding; getCode returns INVALID's 0xFF as 255.
 */
package com.w2.impl.engine.robots.filetransfer;

public enum Encoding {
  NONE(0x00),
  DFU_ENCRYPTED(0x01),
  INVALID(0xFF);

  private final int code;

  Encoding(int code) {
    this.code = code;
  }

  public short getCode() {
    return (short) code;
  }
}
