package com.fendador.runscribe.activity.firmware;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.fendador.runscribe.activity.AbstractWizardActivity;
import com.fendador.runscribe.activity.SpellFragment;
import com.fendador.scribesdk.model.HardwareVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wizard activity that reads the upgrade parameters from its launch intent and starts the wizard
 * with InstallFirmwareFragment built from them.
 */
public class FirmwareUpgradeActivity extends AbstractWizardActivity {
    private static final Logger LOG = LoggerFactory.getLogger(FirmwareUpgradeActivity.class);

    //extra keys

    /**
     * address of the device
     */
    public static final String EXTRA_DEVICE_ADDRESS = "scribe.fua.device_address";
    /**
     * the hardware revision of the device
     */
    public static final String EXTRA_HARDWARE_VERSION = "scribe.fua.hardware_version";
    /**
     * the type of install to do
     */
    public static final String EXTRA_FIRMWARE_INSTALL_TYPE = "scribe.fua.firmware_install_type";
    /**
     * the firmware version being installed
     */
    public static final String EXTRA_FIRMWARE_VERSION = "scribe.fua.firmware_version";
    /**
     * the local path to the firmware image to be used
     */
    public static final String EXTRA_FIRMWARE_IMAGE_PATH = "scribe.fua.firmware_image_path";

    /**
     * the serial number of the device
     */
    public static final String EXTRA_SERIAL_NUMBER = "scribe.fua.serial_number";

    /**
     * the upgrade flags for this upgrade
     */
    public static final String EXTRA_UPGRADE_FLAGS = "scribe.fua.upgrade_flags";

    /**
     * bitflag (passed as an int extra) marking a forced update
     */
    public static final int DFU_FLAG_FORCED_UPDATE = 1;

    /**
     * bitflag (passed as an int extra) marking an automatic close
     */
    public static final int DFU_FLAG_AUTO_CLOSE = 16;

    private String mDeviceAddress;
    private String mSerialNumber;
    private HardwareVersion mHardwareVersion;
    private InstallFirmwareFragment.InstallType mInstallType;
    private String mVersion;
    private String mImagePath;
    private int mUpgradeFlags;

    /**
     * static helper for building an intent that correctly configures this activity
     *
     * @param from The Context from which we are creating the intent
     * @param deviceAddress the address of the device to install to
     * @param serialNumber the serial number of the device to be installed to
     * @param version the hardware version to be installed to
     * @param firmwareVersion the version of firmware to be installed
     * @param filePath the path to the file that is used to load & install a device
     * @param installType the type of install that will be performed
     * @param upgradeFlags the upgrade flags being used for this upgrade
     * @return an intent that will launch the update activity with the correct parameters set
     */
    public static Intent newIntent(Context from,
                                   String deviceAddress,
                                   String serialNumber,
                                   HardwareVersion version,
                                   String firmwareVersion,
                                   String filePath,
                                   InstallFirmwareFragment.InstallType installType,
                                   int upgradeFlags) {

        // HardwareVersion and InstallType go in as Serializable extras and are read back in
        // onCreate with getSerializableExtra under the same keys. The keys on both sides must stay
        // in step.
        Intent intent = new Intent(from, FirmwareUpgradeActivity.class);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);
        intent.putExtra(EXTRA_SERIAL_NUMBER, serialNumber);
        intent.putExtra(EXTRA_HARDWARE_VERSION, version);
        intent.putExtra(EXTRA_FIRMWARE_VERSION, firmwareVersion);
        intent.putExtra(EXTRA_FIRMWARE_IMAGE_PATH, filePath);
        intent.putExtra(EXTRA_FIRMWARE_INSTALL_TYPE, installType);
        intent.putExtra(EXTRA_UPGRADE_FLAGS, upgradeFlags);

        return intent;
    }

    /**
     * True only when every bit of mask is set in flags. For example, flags 17 with mask 1 gives
     * true, and flags 16 with mask 17 gives false.
     */
    public static boolean isFlagOn(int flags, int mask) {
        return (flags & mask) == mask;
    }


    @Override
    protected SpellFragment getFirstSpell() {
        // Uses the fields filled in onCreate, so it relies on them being set first.
        return InstallFirmwareFragment.newInstance(mDeviceAddress, mSerialNumber, mHardwareVersion, mImagePath, mVersion, mInstallType, mUpgradeFlags);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fields are filled and checked before super.onCreate runs. Keep this order so no
        // base-class setup starts without them.
        if(getIntent() != null) {
            mDeviceAddress = getIntent().getStringExtra(EXTRA_DEVICE_ADDRESS);
            mSerialNumber = getIntent().getStringExtra(EXTRA_SERIAL_NUMBER);
            mHardwareVersion = (HardwareVersion)getIntent().getSerializableExtra(EXTRA_HARDWARE_VERSION);
            mImagePath = getIntent().getStringExtra(EXTRA_FIRMWARE_IMAGE_PATH);
            mVersion = getIntent().getStringExtra(EXTRA_FIRMWARE_VERSION);
            mInstallType = (InstallFirmwareFragment.InstallType)getIntent().getSerializableExtra(EXTRA_FIRMWARE_INSTALL_TYPE);
            // Missing flags default to 0, so isFlagOn is false for every flag.
            mUpgradeFlags = getIntent().getIntExtra(EXTRA_UPGRADE_FLAGS, 0);
        }

        // A null or empty address aborts creation with an exception instead of opening the wizard.
        if (TextUtils.isEmpty(mDeviceAddress)) {
            LOG.warn("No device address was supplied to the firmware upgrade activity.");
            throw new RuntimeException("Please provide a device address for firmware update.");
        }

        super.onCreate(savedInstanceState);
    }

}
