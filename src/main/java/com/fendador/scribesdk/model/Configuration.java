/*
 * Holds one device configuration as public mutable fields and carries it between Android
 * components through a Parcel. writeToParcel and the Parcel constructor work as a pair: they must
 * write and read the same fields in the same order and with the same types, because a Parcel
 * stores values without names. CREATOR passes each incoming parcel to that constructor. An
 * instance made with the no-argument constructor starts from the field defaults, while one rebuilt
 * from a Parcel takes every value from the stream.
 */
package com.fendador.scribesdk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Configuration implements Parcelable {
  /**
   * Android looks for this static CREATOR field to rebuild parcelled instances. It delegates to
   * the protected Parcel constructor and sizes arrays for typed-array unparcelling.
   */
  public static final Creator<Configuration> CREATOR = new Creator<Configuration>() {
    @Override
    public Configuration createFromParcel(final Parcel in) {
      return new Configuration(in);
    }

    @Override
    public Configuration[] newArray(final int size) {
      return new Configuration[size];
    }
  };

  public int configPoint;

  public long dateSeconds;

  public int sampleRate;

  /**
   * These initialisers apply to every constructor. The Parcel constructor then overwrites each
   * field, so the defaults only survive on instances built with the no-argument constructor.
   */
  public int sensitivity = 7;

  public int timeout = 250;

  public int deviceFilter = 2;

  public int packetDelay;

  public int minConnInterval = 20;

  public int maxConnInterval = 40;

  public int slaveLatency;

  public int led = 0;

  /**
   * foot and placement may be null. The parcel code writes -1 for null and reads -1 back as null.
   */
  public Foot foot;

  public Placement placement;

  public int strideRate = 75;

  public String deviceId;

  public String deviceName;

  public int scaleFactorA;

  public int scaleFactorB;

  public int rawData;

  public int minRecordingVoltage;

  public int deepSleepVoltage;

  public int ledRed;

  public int ledGreen;

  public int ledBlue;

  public boolean autoStartStop;

  public boolean nightModeEnabled;

  public int distanceMode;

  public int fitDebug;

  public int fitRide;

  public int fitSwing;

  public int fitRate;

  public Configuration() {}

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    return "Configuration{" +
        "configPoint=" + configPoint +
        ", mDateSeconds=" + dateSeconds +
        ", sampleRate=" + sampleRate +
        ", sensitivity=" + sensitivity +
        ", timeout=" + timeout +
        ", deviceFilter=" + deviceFilter +
        ", packetDelay=" + packetDelay +
        ", minConnInterval=" + minConnInterval +
        ", maxConnInterval=" + maxConnInterval +
        ", slaveLatency=" + slaveLatency +
        ", led=" + led +
        ", foot=" + foot +
        ", placement=" + placement +
        ", strideRate=" + strideRate +
        ", deviceId='" + deviceId + '\'' +
        ", deviceName='" + deviceName + '\'' +
        ", scaleFactorA=" + scaleFactorA +
        ", scaleFactorB=" + scaleFactorB +
        ", rawData=" + rawData +
        ", minRecordingVoltage=" + minRecordingVoltage +
        ", deepSleepVoltage=" + deepSleepVoltage +
        ", ledRed=" + ledRed +
        ", ledGreen=" + ledGreen +
        ", ledBlue=" + ledBlue +
        ", autoStartStop=" + autoStartStop +
        ", nightModeEnabled=" + nightModeEnabled +
        ", distanceMode=" + distanceMode +
        ", fitDebug=" + fitDebug +
        ", fitRide=" + fitRide +
        ", fitSwing=" + fitSwing +
        ", fitRate=" + fitRate +
        '}';
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    // Parcel writes are positional, so this order must match the reads in the Parcel constructor
    // exactly. If a field is added or moved on only one side, every later field is read from the
    // wrong slot.
    dest.writeInt(this.configPoint);
    dest.writeLong(this.dateSeconds);
    dest.writeInt(this.sampleRate);
    dest.writeInt(this.sensitivity);
    dest.writeInt(this.timeout);
    dest.writeInt(this.deviceFilter);
    dest.writeInt(this.packetDelay);
    dest.writeInt(this.minConnInterval);
    dest.writeInt(this.maxConnInterval);
    dest.writeInt(this.slaveLatency);
    dest.writeInt(this.led);
    // Enums are stored by ordinal, not by code. Foot.LEFT is written as 1, its position in
    // values(), even though its code is 0. Reordering the constants in Foot or Placement therefore
    // changes how existing parcels decode.
    dest.writeInt(this.foot == null ? -1 : this.foot.ordinal());
    dest.writeInt(this.placement != null ? this.placement.ordinal() : -1);
    dest.writeInt(this.strideRate);
    dest.writeString(this.deviceId);
    dest.writeString(this.deviceName);
    dest.writeInt(this.scaleFactorA);
    dest.writeInt(this.scaleFactorB);
    dest.writeInt(this.rawData);
    dest.writeInt(this.minRecordingVoltage);
    dest.writeInt(this.deepSleepVoltage);
    dest.writeInt(this.ledRed);
    dest.writeInt(this.ledGreen);
    dest.writeInt(this.ledBlue);
    // Booleans travel as the int 1 for true and 0 for false.
    dest.writeInt(this.autoStartStop ? 1 : 0);
    dest.writeInt(this.nightModeEnabled ? 1 : 0);
    dest.writeInt(this.distanceMode);
    dest.writeInt(this.fitDebug);
    dest.writeInt(this.fitRide);
    dest.writeInt(this.fitSwing);
    dest.writeInt(this.fitRate);
  }

  /**
   * Reads each field in the same sequence and with the same types that writeToParcel used.
   */
  protected Configuration(final Parcel in) {
    this.configPoint = in.readInt();
    this.dateSeconds = in.readLong();
    this.sampleRate = in.readInt();
    this.sensitivity = in.readInt();
    this.timeout = in.readInt();
    this.deviceFilter = in.readInt();
    this.packetDelay = in.readInt();
    this.minConnInterval = in.readInt();
    this.maxConnInterval = in.readInt();
    this.slaveLatency = in.readInt();
    this.led = in.readInt();
    final int tmpFoot = in.readInt();
    // Any stored value other than -1 is used directly as an array index. A value outside the range
    // of Foot.values() throws ArrayIndexOutOfBoundsException.
    this.foot = tmpFoot == -1 ? null : Foot.values()[tmpFoot];
    final int tmpPlacement = in.readInt();
    this.placement = tmpPlacement == -1 ? null : Placement.values()[tmpPlacement];
    this.strideRate = in.readInt();
    this.deviceId = in.readString();
    this.deviceName = in.readString();
    this.scaleFactorA = in.readInt();
    this.scaleFactorB = in.readInt();
    this.rawData = in.readInt();
    this.minRecordingVoltage = in.readInt();
    this.deepSleepVoltage = in.readInt();
    this.ledRed = in.readInt();
    this.ledGreen = in.readInt();
    this.ledBlue = in.readInt();
    // Only an exact 1 becomes true; any other int gives false.
    this.autoStartStop = in.readInt() == 1;
    this.nightModeEnabled = in.readInt() == 1;
    this.distanceMode = in.readInt();
    this.fitDebug = in.readInt();
    this.fitRide = in.readInt();
    this.fitSwing = in.readInt();
    this.fitRate = in.readInt();
  }
}
