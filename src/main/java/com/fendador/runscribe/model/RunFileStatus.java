/*
 * Lifecycle status of a run file, with an int value and mappings from status strings.
 */
package com.fendador.runscribe.model;

public enum RunFileStatus {

  ONDEVICE(0), DOWNLOADED(1), UPLOADED(2), PROCESSED(3), PROCESS_ERROR(4), OTHER(5);

  private int mValue;

  RunFileStatus(int value) {
    mValue = value;
  }

  /**
   * Only "error", "pending" and "processed" map to a status. Anything else, including null, gives
   * OTHER, and "pending" means UPLOADED.
   */
  public static RunFileStatus fromString(String value) {
    if ("error".equals(value)) {
      return PROCESS_ERROR;
    } else if ("pending".equals(value)) {
      return UPLOADED;
    } else if ("processed".equals(value)) {
      return PROCESSED;
    }
    return OTHER;
  }

  /**
   * Returns null for an int that matches no constant, such as 6.
   */
  public static RunFileStatus fromValue(int value) {
    for (RunFileStatus runFileStatus : RunFileStatus.values()) {
      if (runFileStatus.getValue() == value) {
        return runFileStatus;
      }
    }
    return null;
  }

  public int getValue() {
    return mValue;
  }
}
