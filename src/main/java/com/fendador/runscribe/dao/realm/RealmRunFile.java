/*
 * Realm-persisted mirror of a RunFile: the static factory copies each field from a RunFile and
 * derives a string primary key from its device address, datetime and index, after which the row is
 * read and changed through plain accessors.
 */
package com.fendador.runscribe.dao.realm;

import com.fendador.runscribe.model.RunFile;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RealmRunFile extends RealmObject {

  /**
   * Two RunFiles with equal address, datetime and index get the same key, so Realm treats them as
   * one row; for example, address AA, datetime 1000 and index 2 give AA-1000-2.
   */
  @PrimaryKey
  private String id;
  private String deviceAddress;

  private String path;
  private int status;
  private long datetime;
  private int index;
  private int voltage;
  private int size;

  private String uploadId;
  /**
   * Boxed, so a file with no checksum can be stored as null; unboxing it into a long without a
   * check throws NullPointerException.
   */
  private Long crc32;

  // Id is built as "<deviceAddress>-<datetime>-<index>"
  public static RealmRunFile create(RunFile runFile) {
    RealmRunFile realmRunFile = new RealmRunFile();
    // String concatenation turns a null device address into the text null rather than failing.
    realmRunFile.setId(runFile.getDeviceAddress() + "-" + runFile.getDatetime() + "-" + runFile.getIndex());
    realmRunFile.setDeviceAddress(runFile.getDeviceAddress());
    realmRunFile.setPath(runFile.getPath());
    realmRunFile.setStatus(runFile.getStatus());
    realmRunFile.setDatetime(runFile.getDatetime());
    realmRunFile.setIndex(runFile.getIndex());
    realmRunFile.setSize(runFile.getSize());
    realmRunFile.setUploadId(runFile.getUploadId());
    realmRunFile.setCrc32(runFile.getCrc32());
    realmRunFile.setVoltage(runFile.getVoltage());
    return realmRunFile;
  }

  public Long getCrc32() {
    return crc32;
  }

  public long getDatetime() {
    return datetime;
  }

  public String getDeviceAddress() {
    return deviceAddress;
  }

  public String getId() {
    return id;
  }

  public int getIndex() {
    return index;
  }

  public String getPath() {
    return path;
  }

  public int getSize() {
    return size;
  }

  public int getStatus() {
    return status;
  }

  public String getUploadId() {
    return uploadId;
  }

  public void setCrc32(Long crc32) {
    this.crc32 = crc32;
  }

  public void setDatetime(long datetime) {
    this.datetime = datetime;
  }

  public void setDeviceAddress(String deviceAddress) {
    this.deviceAddress = deviceAddress;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public void setSize(int size) {
    this.size = size;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public void setUploadId(String uploadId) {
    this.uploadId = uploadId;
  }

  public int getVoltage() {
    return voltage;
  }

  public void setVoltage(int voltage) {
    this.voltage = voltage;
  }
}
