/*
 * Transfer destinations, each sent on the wire as one ASCII character.
 */
package com.w2.impl.engine.robots.filetransfer;

public enum FileDest {
  DFU('d'),
  NRF('f'),
  NVT1('v');

  private final char code;

  FileDest(char code) {
    this.code = code;
  }

  public char getCode() {
    return code;
  }
}
