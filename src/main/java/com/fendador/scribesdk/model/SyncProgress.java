/*
 * A mutable snapshot of sync progress for one device. The device and the State are fixed at
 * construction, and the caller fills the counters, file details and timing afterwards through
 * setters. Getters then expose these values, and getPercent derives a whole-number percentage from
 * the two byte totals. A new State means building a new SyncProgress, because state has no setter.
 */
package com.fendador.scribesdk.model;

import java.io.File;

public class SyncProgress {
  /**
   * getDeviceName calls getName on this reference, so constructing with a null device makes that
   * getter throw NullPointerException.
   */
  private final ScribeDevice device;

  private final State state;

  private int totalBytesTransferred;

  private int totalBytesToTransfer;

  private int currentFileBytesTransferred;

  private int amountTransferred;

  private File file;

  private int fileBytes;

  private int transferCount;

  private long elapsedTime;

  private int fileCount;

  private int fileIndex;

  public SyncProgress(final ScribeDevice device, final State state) {
    this.device = device;
    this.state = state;
  }

  public String getDeviceName() {
    return device.getName();
  }

  public File getFile() {
    return file;
  }

  public long getElapsedTime() {
    return elapsedTime;
  }

  public int getFileBytes() {
    return fileBytes;
  }

  public int getFileCount() {
    return fileCount;
  }

  public State getState() {
    return state;
  }

  public int getTotalBytesToTransfer() {
    return totalBytesToTransfer;
  }

  public int getTotalBytesTransferred() {
    return totalBytesTransferred;
  }

  /**
   * Uses float division, then floors the result. With 250 of 1000 bytes the ratio is 0.25, which
   * gives 25. If both totals are still 0, 0f/0f is NaN and the int cast yields 0.
   */
  public int getPercent() {
    return (int) Math.floor(((float)totalBytesTransferred / (float)totalBytesToTransfer) * 100f);
  }

  public int getFileIndex() {
    return fileIndex;
  }

  public void setFile(final File file) {
    this.file = file;
  }

  public void setElapsedTime(long elapsedTime) {
    this.elapsedTime = elapsedTime;
  }

  public void setFileBytes(int fileBytes) {
    this.fileBytes = fileBytes;
  }

  public void setFileCount(int fileCount) {
    this.fileCount = fileCount;
  }

  public void setTotalBytesToTransfer(int totalBytesToTransfer) {
    this.totalBytesToTransfer = totalBytesToTransfer;
  }

  public void setTotalBytesTransferred(int totalBytesTransferred) {
    this.totalBytesTransferred = totalBytesTransferred;
  }

  public void setTransferCount(final int transferCount) {
    this.transferCount = transferCount;
  }

  public void setFileIndex(final int fileIndex) {
    this.fileIndex = fileIndex;
  }

  @Override
  public String toString() {
    return "SyncProgress{" +
        "mState=" + state +
        ", mTotalBytesTransferred=" + totalBytesTransferred +
        ", mTotalBytesToTransfer=" + totalBytesToTransfer +
        ", mCurrentFileBytesTransferred=" + currentFileBytesTransferred +
        ", mAmountTransferred=" + amountTransferred +
        ", mFile=" + file +
        '}';
  }

  /**
   * Phases of a sync, used as plain constants with no codes.
   */
  public enum State {
    FILE_LIST,
    FILE_INFO,
    PROGRESS,
    FILE_TRANSFERRED,
    FILE_TRANSFER_COMPLETE,
    FILE_UPLOAD,
    SYNC_STARTED,
  }
}
