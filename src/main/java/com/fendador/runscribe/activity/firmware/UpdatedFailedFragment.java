/*
 * Shows the failure screen of the firmware wizard. It clears the update manager's statuses, picks
 * a device picture and offers two ways out. The picture comes from the hardware version argument
 * when one is present. Otherwise a DFU_DEVICE_NEW install gets the default picture, and any other
 * install type looks the device up in the local database by address and uses its stored hardware
 * version. Try again uses the activity's back navigation, and install later closes the activity.
 */
package com.fendador.runscribe.activity.firmware;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.SpellFragment;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.databinding.FragmentFirmwareFailedBinding;
import com.fendador.runscribe.firmware.FirmwareUpdateManager;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.model.HardwareVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatedFailedFragment extends SpellFragment<FragmentFirmwareFailedBinding> {
    private static final Logger LOG = LoggerFactory.getLogger(UpdatedFailedFragment.class);

    private static final String ARG_DEVICE_ADDRESS = "ARG_DEVICE_PATH";
    private static final String ARG_HARDWARE_VERSION = "ARG_HARDWARE_VERSION";
    private static final String ARG_INSTALL_TYPE = "ARG_INSTALL_TYPE";

    /**
     * The values go into the argument Bundle so they survive recreation of the fragment.
     * hardwareVersion and installType may be null, and onCreateView handles both cases.
     */
    public static UpdatedFailedFragment newInstance(String deviceAddress, HardwareVersion hardwareVersion, InstallFirmwareFragment.InstallType installType) {
        UpdatedFailedFragment fragment = new UpdatedFailedFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEVICE_ADDRESS, deviceAddress);
        args.putSerializable(ARG_HARDWARE_VERSION, hardwareVersion);
        args.putSerializable(ARG_INSTALL_TYPE, installType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initOnClickListeners() {

        binding.tryAgain.setOnClickListener(v -> {
            LOG.info(Constants.LoggingMarker.USER_ACTION, "User decided to try again update the device");
            // Retrying goes through the activity's back handling rather than restarting the
            // install from this fragment, so the screen the user returns to depends on the
            // wizard's back stack.
            mActivity.onBackPressed();
        });

        binding.installLater.setOnClickListener(v -> {
            LOG.info(Constants.LoggingMarker.USER_ACTION, "User decided to skip the firmware update");
            // finish is called without setResult, so the launching activity receives the default
            // RESULT_CANCELED and no extras.
            mActivity.finish();
        });
    }

    @Override
    protected FragmentFirmwareFailedBinding getViewBinding() {
        return FragmentFirmwareFailedBinding.inflate(getLayoutInflater());
    }

    @Override
    public boolean isHistorical() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        FirmwareUpdateManager.getInstance().clearStatuses();

        Bundle arguments = getArguments();
        // Assumes the fragment was built by newInstance, because getArguments would be null
        // otherwise.
        HardwareVersion hardwareVersion = (HardwareVersion) arguments.getSerializable(ARG_HARDWARE_VERSION);
        InstallFirmwareFragment.InstallType installType = (InstallFirmwareFragment.InstallType) arguments.getSerializable(ARG_INSTALL_TYPE);

        if (hardwareVersion != null) {
            setImageUsingHardwareVersion(hardwareVersion);
        } else {
            if (installType == InstallFirmwareFragment.InstallType.DFU_DEVICE_NEW) {
                setDefaultImage();
            } else {
                String deviceAddress = arguments.getString(ARG_DEVICE_ADDRESS);
                UserDeviceDAO userDeviceDAO = new UserDeviceDAO();
                // blockingFirst(null) blocks the UI thread until the DAO emits. It returns null
                // when the DAO completes without an item, which leads to the default picture.
                UserDevice userDevice = userDeviceDAO.findUserDevice(deviceAddress).blockingFirst(null);
                if (userDevice != null) {
                    setImageUsingHardwareVersion(HardwareVersion.fromVersionString(userDevice.getHardwareVersion()));
                } else {
                    setDefaultImage();
                }
            }
        }

        return v;
    }

    /**
     * The default is the same image used for the 1.5 and 2.0 hardware.
     */
    private void setDefaultImage() {
        binding.scribe.setImageResource(R.drawable.runscribe_1_5_off);
    }

    /**
     * V4_0 and V3_0 each get their own image, and V2_0 and V1_5 share the 1.5 image. Any other
     * value, including one that fromVersionString cannot match, falls through to the 1.0 image.
     */
    private void setImageUsingHardwareVersion(HardwareVersion hardwareVersion) {
        if (hardwareVersion == HardwareVersion.SCRIBE_HW_V4_0) {
            binding.scribe.setImageResource(R.drawable.runscribe_4_0_off);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V3_0) {
            binding.scribe.setImageResource(R.drawable.runscribe_3_0_off);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V2_0 ||
                hardwareVersion == HardwareVersion.SCRIBE_HW_V1_5) {
            binding.scribe.setImageResource(R.drawable.runscribe_1_5_off);
        } else {
            binding.scribe.setImageResource(R.drawable.runscribe_1_0_off);
        }
    }

}
