package com.w2.impl.engine.robots.filetransfer;

/*
 * All the various types of Checksum algos to support
 */
public enum ChecksumType {
  NONE,
  FLETCHER16;

  //get numeric value of this enum field
  public short getCode() {
    // The code is the ordinal, so reordering constants changes it.
    return (short) this.ordinal();
  }
}
