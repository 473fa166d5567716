package com.w2.impl.engine.robots.filetransfer;

/*
 * Enum defined to specify the destination of transfer operation.
 */
public enum TransferDestination {
  /**
   * PacketUtil sends NONE to the NVT1 destination.
   */
  NONE,
  NVT1,
  NRF,
  DFU
}
