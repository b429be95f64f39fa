/*
 * Realm-persisted record of a user's device, keyed by an int remote id. It groups the device's
 * address and protocol, version strings, storage and battery state, mounting settings and mode
 * flags. The class holds no logic, and callers fill and read it only through the paired getters
 * and setters. The owning profile is linked by its id string rather than by a Realm relationship.
 */
package com.fendador.runscribe.dao.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RealmUserDevice extends RealmObject {

  // Local Metadata and Device Type
  private String address;
  private String userProfileId; // Owning User Profile
  /**
   * Keyed on remoteId, not address, so Realm lets several rows share one address but keeps only
   * one row per remoteId.
   */
  @PrimaryKey
  private int remoteId;
  private String protocol;

  // Device Version Information
  private String serialNumber;
  private String hardwareVersion;
  private String firmwareVersion;

  // Device State Information
  private int storageCapacity;
  private int storageUsed;
  private int batteryLevel;
  private int ledColor;

  // Pod-specific Settings
  private String name;
  private int mountLocation;
  private int mountFoot;

  // Other Pod Settings
  private boolean travelModeEnabled;
  private boolean rawDataEnabled;
  private boolean primaryPod;

  /**
   * Boxed, unlike the fields above, so these three can stay null; callers that unbox them into int
   * without a null check get a NullPointerException.
   */
  private Integer batteryUsageTime;
  private Integer batteryType;
  private Integer lastKnownVoltage;

  public String getUserProfileId() {
    return userProfileId;
  }

  public void setUserProfileId(String userProfileId) {
    this.userProfileId = userProfileId;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public int getRemoteId() {
    return remoteId;
  }

  /**
   * This value is the primary key, and Realm refuses to change it on an object it already manages,
   * so set it before the object is added.
   */
  public void setRemoteId(int remoteId) {
    this.remoteId = remoteId;
  }

  public String getHardwareVersion() {
    return hardwareVersion;
  }

  public void setHardwareVersion(String hardwareVersion) {
    this.hardwareVersion = hardwareVersion;
  }

  public String getFirmwareVersion() {
    return firmwareVersion;
  }

  public void setFirmwareVersion(String firmwareVersion) {
    this.firmwareVersion = firmwareVersion;
  }

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public Integer getBatteryType() {
    return batteryType;
  }

  public void setBatteryType(Integer batteryType) {
    this.batteryType = batteryType;
  }

  public Integer getBatteryUsageTime() {
    return batteryUsageTime;
  }

  public void setBatteryUsageTime(Integer batteryUsageTime) {
    this.batteryUsageTime = batteryUsageTime;
  }

  public Integer getLastKnownVoltage() {
    return lastKnownVoltage;
  }

  public void setLastKnownVoltage(Integer lastKnownVoltage) {
    this.lastKnownVoltage = lastKnownVoltage;
  }

  public int getStorageCapacity() {
    return storageCapacity;
  }

  public void setStorageCapacity(int storageCapacity) {
    this.storageCapacity = storageCapacity;
  }

  public int getStorageUsed() {
    return storageUsed;
  }

  public void setStorageUsed(int storageUsed) {
    this.storageUsed = storageUsed;
  }

  public int getBatteryLevel() {
    return batteryLevel;
  }

  public void setBatteryLevel(int batteryLevel) {
    this.batteryLevel = batteryLevel;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public int getMountLocation() {
    return mountLocation;
  }

  public void setMountLocation(int mountLocation) {
    this.mountLocation = mountLocation;
  }

  public int getMountFoot() {
    return mountFoot;
  }

  public void setMountFoot(int mountFoot) {
    this.mountFoot = mountFoot;
  }

  public int getLedColor() {
    return ledColor;
  }

  public void setLedColor(int ledColor) {
    this.ledColor = ledColor;
  }

  public boolean isPrimaryPod() {
    return primaryPod;
  }

  public void setPrimaryPod(boolean primaryPod) {
    this.primaryPod = primaryPod;
  }

  public boolean isRawDataEnabled() {
    return rawDataEnabled;
  }

  public void setRawDataEnabled(boolean rawDataEnabled) {
    this.rawDataEnabled = rawDataEnabled;
  }

  public boolean isTravelModeEnabled() {
    return travelModeEnabled;
  }

  public void setTravelModeEnabled(boolean travelModeEnabled) {
    this.travelModeEnabled = travelModeEnabled;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }


}
