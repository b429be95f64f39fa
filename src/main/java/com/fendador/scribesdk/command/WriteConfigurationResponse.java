/*
 * Parses a write-configuration reply: keeps the raw bytes through setData, skips two header bytes
 * and reads the config point from bytes 2 and 3, high byte first.
 */
package com.fendador.scribesdk.command;

import java.nio.ByteBuffer;

public class WriteConfigurationResponse extends ScribeResponse {
  private int configPoint;

  public WriteConfigurationResponse(byte[] data) {
    super(ScribeCommandType.WRITE_CONFIGURATION);

    setData(data);

    ByteBuffer buffer = ByteBuffer.wrap(data);
    // skip the two leading header bytes
    buffer.get();
    buffer.get();
    // Masking each byte with 0xFF avoids sign extension, so AA 02 yields 0xAA02. Data shorter than
    // four bytes makes get throw BufferUnderflowException.
    this.configPoint = ((buffer.get() & 0xFF) << 8) | (buffer.get() & 0xFF);
  }

  public int getConfigPoint() {
    return configPoint;
  }

  @Override
  public String toString() {
    String result =
        "WriteConfigurationResponse {;\n" +
            "  configPoint: " + Integer.toHexString(this.configPoint) + "\n" +
            "}";
    return result;
  }
}
