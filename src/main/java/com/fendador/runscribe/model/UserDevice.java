/*
 * Keeps the app's record of one sensor pod: identity strings, mount and LED codes, storage and
 * battery readings, and the protocol version it speaks. Integer mount and LED codes are decoded
 * into display strings, a default device name, and an SDK Configuration ready to send to the pod.
 * The protocol version, defaulting to "1.0" until a non-empty one is set, decides whether LED
 * colour goes into the configuration and which battery check applies. Battery thresholds come from
 * the ConfigurationManager singleton. Two instances are equal exactly when they share a class and
 * a serial number.
 */
package com.fendador.runscribe.model;

import android.content.Context;
import android.graphics.Color;

import com.fendador.runscribe.ConfigurationManager;
import com.fendador.runscribe.util.LedColorUtils;
import com.fendador.scribesdk.model.BatteryType;
import com.fendador.scribesdk.model.Configuration;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.Placement;
import com.fendador.scribesdk.model.protocol.Protocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDevice {

    private static final Logger LOG = LoggerFactory.getLogger(UserDevice.class);

    private String address;
    private String firmwareVersion;
    private String hardwareVersion;
    private String name;
    private String serialNumber;
    private String userProfileId;

    /**
     * Colour code: 1 to 4 map to names in ledColorString, and the same code is turned into RGB by
     * LedColorUtils in getConfiguration.
     */
    private int ledColor;
    private int remoteId;
    private int storageCapacity;
    private int storageUsed;
    private int batteryLevel;
    /**
     * Mount codes are stored raw and decoded by Placement.fromCode and Foot.fromCode each time
     * they are read.
     */
    private int mountLocation;
    private int mountFoot;

    /**
     * Boxed so an unknown value can be null; a null lastKnownVoltage sends isBatteryChargeOk to
     * its 5 percent fallback.
     */
    private Integer batteryType;
    private Integer batteryUsageTime;
    private Integer lastKnownVoltage;

    private boolean travelModeEnabled;
    private boolean rawDataEnabled;

    /**
     * Replaced only by setProtocol with a non-empty string; getConfiguration checks for 2.0 and
     * isBatteryChargeOk checks for 1.7.
     */
    private Protocol mProtocol = new Protocol("1.0");

    private boolean primaryPod;

    public UserDevice() {
    }

    /**
     * Returns "left" or "right", and null for any other decoded Foot value.
     */
    public String footString() {
        String footString = null;
        Foot foot = Foot.fromCode(mountFoot);
        switch (foot) {
            case LEFT:
                footString = "left";
                break;
            case RIGHT:
                footString = "right";
                break;
        }

        return footString;
    }

    /**
     * Sacral placement wins whatever the foot; otherwise LEFT gives the left name and any other
     * foot, null included, gives the right name, so (RIGHT, HEEL) and (null, LACES) both give the
     * right name.
     */
    public static String generateDeviceName(Foot foot, Placement placement) {
        String deviceName;

        if (placement == Placement.SACRAL) {
            deviceName = "Sacral RunScribe";
        } else if (foot == Foot.LEFT) {
            deviceName = "Left RunScribe";
        } else {
            deviceName = "Right RunScribe";
        }

        return deviceName;
    }

    public String getAddress() {
        return address;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public Integer getBatteryType() {
        return batteryType;
    }

    public Integer getBatteryUsageTime() {
        return batteryUsageTime;
    }

    /**
     * Foot, placement and the fixed configPoint are always set; LED channels are filled only when
     * the protocol is at least 2.0 and otherwise keep Configuration's defaults.
     */
    public Configuration getConfiguration(Context context) {
        final Foot foot = Foot.fromCode(mountFoot);
        final Placement placement = Placement.fromCode(mountLocation);

        final Configuration configuration = new Configuration();
        configuration.configPoint = 43524;
        configuration.foot = foot;
        configuration.placement = placement;

        if (mProtocol.isAtLeast2_0()) {
            // The colour code becomes a packed colour int, and Color.red/green/blue pull out its 0
            // to 255 channels.
            final int ledColor = LedColorUtils.getColorHex(context, this.ledColor, true);

            configuration.ledRed = Color.red(ledColor);
            configuration.ledGreen = Color.green(ledColor);
            configuration.ledBlue = Color.blue(ledColor);
        }

        return configuration;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public Integer getLastKnownVoltage() {
        return lastKnownVoltage;
    }

    public int getLedColor() {
        return ledColor;
    }

    public int getMountFoot() {
        return mountFoot;
    }

    public int getMountLocation() {
        return mountLocation;
    }

    public String getName() {
        return name;
    }

    public Protocol getProtocol() {
        return mProtocol;
    }

    public int getRemoteId() {
        return remoteId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getStorageCapacity() {
        return storageCapacity;
    }

    public int getStorageUsed() {
        return storageUsed;
    }

    public String getUserProfileId() {
        return userProfileId;
    }

    @Override
    public int hashCode() {
        // Hashes the serial number alone, matching equals.
        return serialNumber.hashCode();
    }

    /**
     * Looks up the erase threshold in millivolts and logs it; hardwareVersion must be non-null
     * because the log line reads its version.
     */
    public static int getMinBatteryVoltageForErasing(BatteryType batteryType, HardwareVersion hardwareVersion) {
        final int minVoltageErase = ConfigurationManager.getInstance().getMinVoltageErase(batteryType, hardwareVersion);
        LOG.info("Min battery voltage for erasing is {} mV (battery type {} and hardware version {})", minVoltageErase, batteryType, hardwareVersion.getVersion());
        return minVoltageErase;
    }

    /**
     * With protocol at least 1.7 and a known voltage, the hardware string is parsed: unparseable
     * gives false, 2.0 or newer compares batteryLevel with the threshold, older compares
     * lastKnownVoltage. Otherwise batteryLevel must be at least 5, so 4 fails and 5 passes.
     */
    public boolean isBatteryChargeOk() {
        boolean result = true;

        if (mProtocol.isAtLeast1_7() && lastKnownVoltage != null) {
            final HardwareVersion hardwareVersion = HardwareVersion.fromVersionString(this.hardwareVersion);
            final int minBatteryChargeThreshold = getMinBatteryChargeThreshold(BatteryType.fromCode(batteryType), hardwareVersion);

            if (hardwareVersion == null) {
                result = false;
            } else if (hardwareVersion.isAtLeast(HardwareVersion.SCRIBE_HW_V2_0)) {
                // A level equal to the threshold passes; only a strictly lower value fails.
                result = !(batteryLevel < minBatteryChargeThreshold);
            } else {
                // Older hardware: compare the last known voltage against the threshold
                result = !(lastKnownVoltage < minBatteryChargeThreshold);
            }
        } else {
            // Fall back to requiring at least 5% battery
            result = !(batteryLevel < 5);
        }

        return result;
    }

    /**
     * Reads the low-voltage threshold, used by isBatteryChargeOk for both the percentage and the
     * voltage comparison.
     */
    public static int getMinBatteryChargeThreshold(BatteryType batteryType, HardwareVersion hardwareVersion) {
        return ConfigurationManager.getInstance().getLowVoltageThreshold(batteryType, hardwareVersion);
    }

    public boolean isPrimaryPod() {
        return primaryPod;
    }

    public boolean isRawDataEnabled() {
        return rawDataEnabled;
    }

    public boolean isTravelModeEnabled() {
        return travelModeEnabled;
    }

    /**
     * Code 3 gives "blue"; any code outside 1 to 4 gives null.
     */
    public String ledColorString() {
        String ledColorString = null;

        switch (ledColor) {
            case 1:
                ledColorString = "green";
                break;
            case 2:
                ledColorString = "yellow";
                break;
            case 3:
                ledColorString = "blue";
                break;
            case 4:
                ledColorString = "purple";
                break;
        }

        return ledColorString;
    }

    /**
     * Only HEEL and LACES get a string; any other placement, such as SACRAL, returns null.
     */
    public String locationString() {
        String locationString = null;

        Placement placement = Placement.fromCode(mountLocation);
        switch (placement) {
            case HEEL:
                locationString = "heel";
                break;

            case LACES:
                locationString = "laces";
                break;
        }

        return locationString;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setBatteryType(Integer batteryType) {
        this.batteryType = batteryType;
    }

    public void setBatteryUsageTime(Integer batteryUsageTime) {
        this.batteryUsageTime = batteryUsageTime;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setLastKnownVoltage(Integer lastKnownVoltage) {
        this.lastKnownVoltage = lastKnownVoltage;
    }

    public void setLedColor(int ledColor) {
        this.ledColor = ledColor;
    }

    public void setMountFoot(int mountFoot) {
        this.mountFoot = mountFoot;
    }

    public void setMountLocation(int mountLocation) {
        this.mountLocation = mountLocation;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrimaryPod(boolean primaryPod) {
        this.primaryPod = primaryPod;
    }

    /**
     * A null or empty string leaves the current protocol in place, so the "1.0" default survives.
     */
    public void setProtocol(String protocol) {
        if (protocol != null && !"".equals(protocol))
            this.mProtocol = new Protocol(protocol);
    }

    public void setRawDataEnabled(boolean rawDataEnabled) {
        this.rawDataEnabled = rawDataEnabled;
    }

    public void setRemoteId(int remoteId) {
        this.remoteId = remoteId;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setStorageCapacity(int storageCapacity) {
        this.storageCapacity = storageCapacity;
    }

    public void setStorageUsed(int storageUsed) {
        this.storageUsed = storageUsed;
    }

    public void setTravelModeEnabled(boolean travelModeEnabled) {
        this.travelModeEnabled = travelModeEnabled;
    }

    public void setUserProfileId(String userProfileId) {
        this.userProfileId = userProfileId;
    }

    @Override
    public String toString() {
        return "UserDevice{" +
                "address='" + address + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                ", name='" + name + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", ledColor='" + ledColor + '\'' +
                ", remoteId=" + remoteId +
                ", storageCapacity=" + storageCapacity +
                ", storageUsed=" + storageUsed +
                ", batteryLevel=" + batteryLevel +
                ", mountLocation=" + mountLocation +
                ", mountFoot=" + mountFoot +
                ", batteryType=" + batteryType +
                ", batteryUsageTime=" + batteryUsageTime +
                ", lastKnownVoltage=" + lastKnownVoltage +
                ", travelModeEnabled=" + travelModeEnabled +
                ", rawDataEnabled=" + rawDataEnabled +
                ", mProtocol=" + mProtocol +
                ", primaryPod=" + primaryPod +
                '}';
    }

    /**
     * Requires the exact same class, so a subclass instance is never equal, then compares serial
     * numbers only.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserDevice that = (UserDevice) o;

        return serialNumber.equals(that.serialNumber);
    }
}
